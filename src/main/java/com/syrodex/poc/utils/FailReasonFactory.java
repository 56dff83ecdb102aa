/*
 * Maps numeric failure codes, passed as strings, from group call operations to fixed reason
 * strings, with one static method per operation and its own code range. Every method returns an
 * empty string for null or empty input. Unknown codes also give an empty string in every method
 * except getFnDeregisterFailReason, which returns the code unchanged. The methods share no state
 * and can be called in any order.
 */
package com.syrodex.poc.utils;

/**
 * 错误码对应原因
 */
public class FailReasonFactory {

	/**
	 * 按PTT按键失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getPttPressFailReason(String failcode){
		// Checks compare whole strings with equals, so a code with spaces or leading zeros, such
		// as " 5100", falls through to the final empty result.
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5100")){
			return "PTT_REQUEST_FAILED_NOT_VGCS";
		}else if(failcode.equals("5101")){
			return "PTT_REQUEST_FAILED_CONFLICT";
		}else if(failcode.equals("5102")){
			return "PTT_REQUEST_FAILED";
		}else {
			return "";
		}
	}

	/**
	 * 松开PTT按键失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getPttReleaseFailReason(String failcode){
		// Release codes sit twenty above the press codes but map to the same three reasons, so
		// 5100 and 5120 both give PTT_REQUEST_FAILED_NOT_VGCS; the result alone does not tell
		// press from release.
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5120")){
			return "PTT_REQUEST_FAILED_NOT_VGCS";
		}else if(failcode.equals("5121")){
			return "PTT_REQUEST_FAILED_CONFLICT";
		}else if(failcode.equals("5122")){
			return "PTT_REQUEST_FAILED";
		}else {
			return "";
		}
	}

	/**
	 * 注销编组组呼失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getFnDeregisterFailReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5020")){
			return "fnDeregFailed_cancelled";
		}else if(failcode.equals("5022")){
			return "fnDeregFailed_unAuthorized";
		}else if(failcode.equals("5021")){
			return "fnDeregFailed_failed";
		}else if(failcode.equals("5023")){
			return "fnDeregFailed_not_owner";
		}else{
			// Unlike the other methods here, an unmapped code is passed back as it is, so 5024
			// returns "5024" rather than an empty string.
			return failcode;
		}
	}

	/**
	 * 强制注销失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getForceDeregisterFailReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5080")){
			return "force_fnDeregFailed_unAuthorized";
		}else if(failcode.equals("5081")){
			return "force_fnDeregFailed_failed";
		}else if(failcode.equals("5082")){
			return "force_fnDeregFailed_fn_unregister";
		}else if(failcode.equals("5083")){
			return "force_fnDeregFailed_user_unregister";
		}else if(failcode.equals("5084")){
			return "force_fnDeregFailed_user_fail";
		}else{
			return "";
		}
	}

	/**
	 * 查询编组组呼失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getFnQueryFailReason(String failcode){
		// Query codes run from 5060 to 5062; anything else, including neighbouring register codes,
		// gives an empty string.
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5060")){
			return "FN_QUERY_FAILED_UNAUTHORIZED";
		}else if(failcode.equals("5061")){
			return "FN_QUERY_FAILED";
		}else if(failcode.equals("5062")){
			return "FN_QUERY_FAILED_FN_UNREGISTER";
		}else{
			return "";
		}
	}
	/**
	 * 注册编组组呼失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getFnRegisterFailReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5003")){
			return "fnRegFailed_conflict";
		}else if(failcode.equals("5000")){
			return "fnRegFailed_unAuthorized";
		}else if(failcode.equals("5004")){
			return "fnRegFailed_tooManyRegister";
		}else if(failcode.equals("5001") || failcode.equals("5002")){
			return "fnRegFailed_inadequateSeviceCapacity";
		}else if(failcode.equals("5005")){
			return "fnRegFailed_locked";
		}else{
			return "";
		}
	}

	/**
	 * 删除临时组失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getTmpRemoveFailReason(String failcode){
		// Remove codes are checked in the order 5321, 5320, 5322; the order does not matter, since
		// each test is an exact match.
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5321")){
			return "tmpRemoveFailed_handle";
		}else if(failcode.equals("5320")){
			return "tmpRemoveFailed_notExist";
		}else if(failcode.equals("5322")){
			return "tmpRemoveFailed_forbid";
		}else{
			return "";
		}
	}

	/**
	 * 创建临时组失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getTmpCreateFailReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5300")){
			return "tmpCreateFailed_outside";
		}else if(failcode.equals("5301")){
			return "tmpCreateFailed_handle";
		}else if(failcode.equals("5303")){
			return "tmpCreateFailed_memberOutside";
		}else if(failcode.equals("5304")){
			return "tmpCreateFailed_paramError";
		}else if(failcode.equals("5305")){
			return "tmpCreateFailed_unauthorized";
		}else{
			// Gaps in the listed range end here too: 5302 has no branch and yields an empty
			// string.
			return "";
		}
	}

	/**
	 * 更新临时组失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getTmpModifyFailReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5341")){
			return "tmpModifyFailed_handle";
		}else if(failcode.equals("5342")){
			return "tmpModifyFailed_forbid";
		}else if(failcode.equals("5343")){
			return "tmpModifyFailed_memberOutside";
		}else if(failcode.equals("5344")){
			return "tmpModifyFailed_paramError";
		}else if(failcode.equals("5345")){
			return "tmpModifyFailed_notExist";
		}else{
			return "";
		}
	}

	/**
	 * 动态组加入失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getJoinFailReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5201")){
			return "doubleHeadJoinFailed_handle";
		}else if(failcode.equals("5200")){
			return "doubleHeadJoinFailed_outside";
		}else if(failcode.equals("5203")){
			return "doubleHeadJoinFailed_memberOutside";
		}else{
			// 5202 is not among the matched join codes, so it also ends here with an empty string.
			return "";
		}
	}

	/**
	 * 动态组退出失败的原因
	 * @param failcode
	 * @return
	 */
	public static String getUnjoinFailedReason(String failcode){
		if(failcode == null || failcode.equals("")){
			return "";
		}else if(failcode.equals("5221")){
			return "doubleHeadUnjoinFailed_handle";
		}else if(failcode.equals("5220")){
			return "doubleHeadUnjoinFailed_notExist";
		}else{
			return "";
		}
	}
}
