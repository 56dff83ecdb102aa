/*
 * Relays events from the rest of the program to a single listener held by the ServiceManager
 * singleton, with one static method per kind of event. Every method looks up the current listener
 * on each call instead of caching it, so whichever listener is registered at that moment receives
 * the event. With no listener set, the method logs an error and returns; otherwise it logs the
 * arguments, forwards them unchanged, logs the int the listener returns and then discards it. Any
 * Exception thrown while logging or inside the listener is caught and logged, so callers never see
 * a listener failure and get no result back.
 */
package com.syrodex.poc.utils;

import com.syrodex.android.lte_r.ServiceEventListener;
import com.syrodex.android.lte_r.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zoolu.tools.Log;

/**
 * All members are static and the only field is the log tag, so callers invoke the methods
 * directly, and no instance or shared mutable state exists between calls or threads.
 */
public class ServiceNotify {

	/**
	 * One tag is used for every log line written here, so all relayed events can be filtered
	 * together in the log output.
	 */
	private static final String TAG = "PocInterface.ServiceEventListener";
	
	/**
	 * 描述：业务状态通知
	 * @param nStatus
	 * @param szReason
	 */
	public static void fireServiceStatusNotify(int nStatus, String szReason) {
		// The listener is fetched fresh on each call. This lookup sits outside the try block, so
		// only failures from the logging and the listener call below are absorbed.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		// With no listener registered, the event is dropped after an error log. Nothing is queued
		// or retried, so an event fired before a listener is set is lost.
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		// The try block wraps both the log line and the listener call, so a listener that throws
		// cannot unwind into the caller's thread, and the caller learns nothing of the failure.
		try {
			Log.info(TAG, "serviceStatusNotify:: nStatus:" + nStatus + " szReason:" + szReason);
			// The listener's int result is only logged and never returned, because this method is
			// void, so nothing here branches on success or failure.
			int excuteResult = serviceEventListener.serviceStatusNotify(nStatus, szReason);
			Log.info(TAG, "serviceStatusNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			// Only Exception is caught; an Error thrown by the listener still propagates to
			// whoever fired the event.
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：链路状态通知
	 * @param nStatus
	 * @param szReason
	 */
	public static void fireLinkStatusNotify(int nStatus, String szReason) {
		// This method uses the same lookup, null check and forwarding as the service status
		// method; only the listener method called and the log label differ.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "linkStatusNotify:: nStatus:" + nStatus + " szReason:" + szReason);
			// Status and reason pass through untouched. A null reason is logged as the text null
			// by string concatenation and is still forwarded as null.
			int excuteResult = serviceEventListener.linkStatusNotify(nStatus, szReason);
			Log.info(TAG, "linkStatusNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：心跳通知
	 */
	public static void fireHeartbeatEvent() {
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			// This event alone logs at debug level; every other method here logs its arguments and
			// result at info.
			Log.debug(TAG, "heartbeatEvent.");
			int excuteResult = serviceEventListener.heartbeatEvent();
			// The result line also uses debug, which keeps both heartbeat lines at the same level.
			Log.debug(TAG, "heartbeatEvent:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 呼入通知
	 * 
	 * @param nCallType
	 * @param nPriority
	 */
	public static void fireIncomingCallNotify(String szCallID, int nCallType, String szCallerNum, String szCreateNum,
			String szCalleeUN, int nPriority, int nCallRole) {
		// The listener receives the seven arguments in exactly the order given here. Three of them
		// are number strings of the same type, so swapping them at a call site compiles without
		// complaint.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			// The full argument set is logged before the call, so even if the listener throws, the
			// incoming call details are already in the log.
			Log.info(TAG, "incomingCallNotify:: szCallID:" + szCallID + " nCallType:" + nCallType
					+ " szCallerNum:" + szCallerNum + " szCreateNum:" + szCreateNum + " szCalleeUN:" + szCalleeUN
					+ " nPriority:" + nPriority + " nCallRole:" + nCallRole);
			int excuteResult = serviceEventListener.incomingCallNotify(szCallID, nCallType, szCallerNum, szCreateNum,
					szCalleeUN, nPriority, nCallRole);
			Log.info(TAG, "incomingCallNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：呼叫状态通知
	 * @param szCallID
	 * @param nCallType
	 * @param nStatus
	 * @param nPriority
	 * @param nCallRole
	 * @param szReason
	 */
	public static void fireCallStatusNotify(String szCallID, int nCallType, int nStatus, int nPriority, int nCallRole,
			String szReason) {
		// Six arguments, including the call ID, are forwarded unchanged. Nothing here checks that
		// the ID matches any call seen earlier.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			// Logging before the listener call means a status change that makes the listener throw
			// is still recorded with all its values.
			Log.info(TAG, "callStatusNotify:: szCallID:" + szCallID + " nCallType:" + nCallType + " nStatus:"
					+ nStatus + " nPriority:" + nPriority + " nCallRole:" + nCallRole + " szReason:" + szReason);
			int excuteResult = serviceEventListener.callStatusNotify(szCallID, nCallType, nStatus, nPriority, nCallRole,
					szReason);
			Log.info(TAG, "callStatusNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 呼叫保持结果通知
	 */
	public static void fireHoldCallResponse(String szCallID, int nResult, String szReason) {
		// Hold results carry the call ID, a result code and a reason; none of them is checked, so
		// a null ID reaches the listener as it is.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "holdCallResponse:: szCallID:" + szCallID + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.holdCallResponse(szCallID, nResult, szReason);
			Log.info(TAG, "holdCallResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：呼叫恢复结果通知
	 * @param szCallID
	 * @param nResult
	 * @param szReason
	 */
	public static void fireRecoveryCallResponse(String szCallID, int nResult, String szReason) {
		// This method mirrors the hold response method with a different listener call, so a change
		// to one shape usually needs the same change in the other.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "recoveryCallResponse:: szCallID:" + szCallID + " nResult:" + nResult + " szReason:"
					+ szReason);
			int excuteResult = serviceEventListener.recoveryCallResponse(szCallID, nResult, szReason);
			Log.info(TAG, "recoveryCallResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：呼叫前转设置通知
	 * @param nCode
	 * @param nResult
	 * @param szReason
	 */
	public static void fireCallForwardSetResponse(int nCode, int nResult, String szReason) {
		// Call forward set results carry no call ID, only a code, a result and a reason, all
		// passed through in declared order.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "callForwardSetResponse:: nCode:" + nCode + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.callForwardSetResponse(nCode, nResult, szReason);
			Log.info(TAG, "callForwardSetResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}
	
	/**
	 * 描述：呼叫前转设置查询通知
	 * @param nCode
	 * @param nEnable
	 * @param szFwNum
	 * @param nTime
	 * @param nResult
	 * @param szReason
	 */
	public static void fireCallForwardSetQueryResponse(int nCode, int nEnable, String szFwNum, int nTime, int nResult,
			String szReason) {
		// The query result adds the enable flag, forward number and time to the set-response
		// fields; the listener gets all six in the order declared.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "callForwardSetQueryResponse:: nCode:" + nCode + " nEnable:" + nEnable + " szFwNum:"
					+ szFwNum + " nTime:" + nTime + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.callForwardSetQueryResponse(nCode, nEnable, szFwNum, nTime,
					nResult, szReason);
			Log.info(TAG, "callForwardSetQueryResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：呼叫等待设置通知
	 * @param nCode
	 * @param nResult
	 * @param szReason
	 */
	public static void fireCallWaitingSetResponse(int nCode, int nResult, String szReason) {
		// Call waiting set results follow the same three-argument code, result and reason shape as
		// the forward set response.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "callWaitingSetResponse:: nCode:" + nCode + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.callWaitingSetResponse(nCode, nResult, szReason);
			Log.info(TAG, "callWaitingSetResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：呼叫等待设置查询通知
	 * @param nCode
	 * @param nResult
	 * @param szReason
	 */
	public static void fireCallWaitingSetQueryResponse(int nCode, int nResult, String szReason) {
		// The query variant here takes the same three values as the set response, with no extra
		// enable flag, unlike the forward query method.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "callWaitingSetQueryResponse:: nCode:" + nCode + " nResult:" + nResult + " szReason:"
					+ szReason);
			int excuteResult = serviceEventListener.callWaitingSetQueryResponse(nCode, nResult, szReason);
			Log.info(TAG, "callWaitingSetQueryResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：ptt呼叫结果通知
	 * @param szCallID
	 * @param nCode
	 * @param nResult
	 * @param szReason
	 */
	public static void firePttOperateResponse(String szCallID, int nCode, int nResult, String szReason) {
		// The call ID and the operation code are forwarded together with the result, so the
		// listener can match the result to a specific call.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "pttOperateResponse:: szCallID:" + szCallID + " nCode:" + nCode + " nResult:" + nResult
					+ " szReason:" + szReason);
			int excuteResult = serviceEventListener.pttOperateResponse(szCallID, nCode, nResult, szReason);
			Log.info(TAG, "pttOperateResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：抢占ptt呼叫通知
	 * @param szCallID
	 * @param szReason
	 */
	public static void firePreemptPTTNotify(String szCallID, String szReason) {
		// A preempt notice carries only the call ID and reason; both are forwarded and logged as
		// given, null included.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "preemptPTTNotify:: szCallID:" + szCallID + " szReason:" + szReason);
			int excuteResult = serviceEventListener.preemptPTTNotify(szCallID, szReason);
			Log.info(TAG, "preemptPTTNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：ptt状态通知
	 * @param szCallID
	 * @param nStatus
	 * @param szSpeakerNum
	 */
	public static void firePttStatusNotify(String szCallID, int nStatus, String szSpeakerNum) {
		// The speaker number is forwarded as received; a null value is logged as null and is not
		// replaced.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "pttStatusNotify:: szCallID:" + szCallID + " nStatus:" + nStatus + " szSpeakerNum:"
					+ szSpeakerNum);
			int excuteResult = serviceEventListener.pttStatusNotify(szCallID, nStatus, szSpeakerNum);
			Log.info(TAG, "pttStatusNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：通知允许ptt的用户信息
	 * @param groupList
	 */
	public static void fireActiveGroupListNotify(List<String[]> groupList) {
		// The list is passed to the listener as the same object, not a copy, so changes the
		// listener makes to it are visible to the caller afterwards.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			// Only this method uses a no-listener message that names itself; all other methods log
			// the shared text, so this one can be told apart in the log.
			Log.error(TAG, "fireActiveGroupListNotify, no listeners...");
			return;
		}

		try {
			// The text built here is used only for the log line; the listener receives the
			// original list, not this rendering.
			StringBuffer groups = new StringBuffer();
			// A null list skips the loop, so the log shows an empty group list, yet the null is
			// still forwarded to the listener below.
			if (groupList != null) {
				for (String[] strs : groupList) {
					// Each row is rendered with Arrays.toString and ended with CRLF; for the rows
					// {"1","A"} and {"2","B"} the log holds [1, A] and [2, B] on separate lines. A
					// null row prints as null.
					groups.append(Arrays.toString(strs)).append("\r\n");
				}
			}
			Log.info(TAG, "activeGroupListNotify:: groupList:" + groups);
			int excuteResult = serviceEventListener.activeGroupListNotify(groupList);
			// The result is labelled activeGroupItemNotify in the log, so search for that label,
			// not the method name, when reading results.
			Log.info(TAG, "activeGroupItemNotify:: excuteResult:"
					+ excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：组列表通知
	 * @param groupList
	 */
	public static void fireGroupListNotify(List<String[]> groupList) {
		// Group list events use the same null check and rendering as the active group list method,
		// but log the shared no-listener text.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			// The log text is built apart from the list, and the listener still gets the original
			// list reference.
			StringBuffer groups = new StringBuffer();
			if (groupList != null) {
				for (String[] strs : groupList) {
					groups.append(Arrays.toString(strs)).append("\r\n");
				}
			}
			// An empty list and a null list both log as an empty group list, so the log alone
			// cannot tell them apart, while the listener sees the difference.
			Log.info(TAG, "groupListNotify:: groupList:" + groups);
			int excuteResult = serviceEventListener.groupListNotify(groupList);
			Log.info(TAG, "groupListNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：发布位置结果通知
	 * @param szCellID
	 * @param nResult
	 * @param szReason
	 */
	public static void firePublishLocationResult(String szCellID, int nResult, String szReason) {
		// The cell ID, result and reason are forwarded in the same order. Nothing here interprets
		// the result code.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "publishLocationResult:: szCellID:" + szCellID + " nResult:" + nResult + " szReason:"
					+ szReason);
			int excuteResult = serviceEventListener.publishLocationResult(szCellID, nResult, szReason);
			Log.info(TAG, "publishLocationResult:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：功能码注册结果通知
	 * @param szFN
	 * @param nResult
	 * @param szReason
	 */
	public static void fireFnRegisterResponse(String szFN, int nResult, String szReason) {
		// Function code registration results pass the code string, result and reason straight
		// through.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fnRegisterResponse:: szFN:" + szFN + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.fnRegisterResponse(szFN, nResult, szReason);
			Log.info(TAG, "fnRegisterResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：功能码注销结果通知
	 * @param szFN
	 * @param nResult
	 * @param szReason
	 */
	public static void fireFnUnregisterResponse(String szFN, int nResult, String szReason) {
		// The unregister result has the same shape as the register result and differs only in the
		// listener method and the log label.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fnUnregisterResponse:: szFN:" + szFN + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.fnUnregisterResponse(szFN, nResult, szReason);
			Log.info(TAG, "fnUnregisterResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：功能码查询结果通知
	 * @param szFN
	 * @param szUN
	 * @param nResult
	 * @param szReason
	 */
	public static void fireFnQueryResponse(String szFN, String szUN, int nResult, String szReason) {
		// The query result adds a user number after the function code; both strings are forwarded
		// in that order.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fireFnQueryResponse::szFN:" + szFN + " szUN:" + szUN + " nResult:" + nResult + " szReason:"
					+ szReason);
			int excuteResult = serviceEventListener.fnQueryResponse(szFN, szUN, nResult, szReason);
			Log.info(TAG, "fireFnQueryResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：功能码列表查询通知
	 * @param functionCodeList
	 * @param code
	 */
	public static void fireFnQueryListResponse(ArrayList<String> functionCodeList, int code) {
		// This method takes a concrete ArrayList instead of a List, so callers holding another
		// List type must copy into an ArrayList first.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		// Unlike every other method here, a null collection stops the event: it is logged and
		// never reaches the listener. An empty list still passes and is forwarded.
		if (functionCodeList == null) {
			Log.error(TAG, "fireFnQueryListResponse, functionCodeList is null.");
			return;
		}

		try {
			// The list's toString renders its items in brackets, for example [a, b] for two codes.
			// The null check above means this call cannot fail on a null list.
			Log.info(TAG, "fireFnQueryListResponse:: functionCodeList:" + functionCodeList.toString() + " code:"
					+ code);
			int excuteResult = serviceEventListener.fnQueryListResponse(functionCodeList, code);
			Log.info(TAG, "fireFnQueryListResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}
	
	/**
	 * 描述：功能码强制注销结果通知
	 * @param szFN
	 * @param szUN
	 * @param nResult
	 * @param szReason
	 */
	public static void fireFnForceUnregisteredResponse(String szFN, String szUN, int nResult, String szReason) {
		// The force-unregister result puts the user number second, after the function code and
		// before the result, and forwards them in that order.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fnForceUnregisterResponse:: szFN:" + szFN + " szUN:" + szUN + " nResult:" + nResult
					+ " szReason" + szReason);
			int excuteResult = serviceEventListener.fnForceUnregisterResponse(szFN, szUN, nResult, szReason);
			Log.info(TAG, "fnForceUnregisterResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：功能码被强制注销通知
	 * @param szFN
	 * @param szReason
	 * @param szUN
	 */
	public static void fireFnForceUnregisteredNotify(String szFN, String szReason, String szUN) {
		// This notice takes the reason before the user number, unlike the response above, which
		// takes the user number second; keep this order when calling.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fnForceUnregisteredNotify:: szFN:" + szFN + " szReason:" + szReason + " szUN:" + szUN);
			int excuteResult = serviceEventListener.fnForceUnregisteredNotify(szFN, szReason, szUN);
			Log.info(TAG, "fnForceUnregisteredNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}
	
	/**
	 * 描述：加入双频重叠组结果通知
	 * @param szMasterEN
	 * @param szHostEN
	 * @param szGroupRefID
	 * @param nResult
	 * @param szReason
	 */
	public static void fireJoinDoubleHeadingGroupResponse(String szMasterEN, String szHostEN, String szGroupRefID,
			int nResult, String szReason) {
		// Joining returns the master, host and group reference strings with the result, and all
		// five values reach the listener in declared order.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fireJoinDoubleHeadingGroupResponse:: szMasterEN:" + szMasterEN + " szHostEN:" + szHostEN
					+ " szGroupRefID:" + szGroupRefID + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.joinDoubleHeadingGroupResponse(szMasterEN, szHostEN, szGroupRefID,
					nResult, szReason);
			Log.info(TAG, "fireJoinDoubleHeadingGroupResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：退出双频重叠组结果通知
	 * @param szMasterEN
	 * @param szHostEN
	 * @param szGroupRefID
	 * @param nResult
	 * @param szReason
	 */
	public static void fireUnjoinDoubleHeadingGroupResponse(String szMasterEN, String szHostEN, String szGroupRefID,
			int nResult, String szReason) {
		// Leaving uses the same five arguments as joining, so both paths log the same set of
		// fields.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "fireUnjoinDoubleHeadingGroupResponse:: szMasterEN:" + szMasterEN + " szHostEN:" + szHostEN
					+ " szGroupRefID:" + szGroupRefID + " nResult:" + nResult + " szReason:" + szReason);
			int excuteResult = serviceEventListener.unjoinDoubleHeadingGroupResponse(szMasterEN, szHostEN,
					szGroupRefID, nResult, szReason);
			Log.info(TAG, "fireUnjoinDoubleHeadingGroupResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：抢占退出双频重叠组通知
	 * @param szMasterEN
	 * @param szHostEN
	 * @param szGroupRefID
	 */
	public static void firePreemptUnjoinDoubleHeadingGroupNotify(String szMasterEN, String szHostEN,
			String szGroupRefID) {
		// A preemptive leave carries only the three identifiers, with no result or reason, and
		// returns the listener's code only to the log.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			Log.info(TAG, "preemptUnjoinDoubleHeadingGroupNotify:: szMasterEN:" + szMasterEN + " szHostEN:" + szHostEN
					+ " szGroupRefID:" + szGroupRefID);
			int excuteResult = serviceEventListener.preemptUnjoinDoubleHeadingGroupNotify(szMasterEN, szHostEN,
					szGroupRefID);
			Log.info(TAG, "preemptUnjoinDoubleHeadingGroupNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * 描述：通告库上的注册用户数目
	 * @param szCallID
	 * @param szFN
	 * @param szUN
	 * @param nOnLineUserCount
	 */
	public static void fireGroupNumberNotify(String szCallID, String[] szFN, String[] szUN, int nOnLineUserCount) {
		// Both arrays are forwarded by reference, and the online count is passed as given.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();

		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}

		try {
			// Arrays.toString renders a null array as null instead of throwing, and the count is
			// not compared to either array's length.
			Log.info(TAG, "groupNumberNotify:: szCallID:" + szCallID + " szFN:" + Arrays.toString(szFN) + " szUN:" + Arrays.toString(szUN)
					+ " nOnLineUserCount:" + nOnLineUserCount);
			int excuteResult = serviceEventListener.groupNumberNotify(szCallID, szFN, szUN, nOnLineUserCount);
			Log.info(TAG, "groupNumberNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}

	}

	/**
	 * Forwards a call ID, two strings and a type code to the listener's group notification in the
	 * order they arrive, using the same lookup and catch pattern.
	 */
	public static void fireGroupSANotify(String szCallID, String szInsideSA, String szOutsideSA, int nType) {

		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}
		try {
			// The inside and outside values appear in the log under the labels szFN and szUN, so
			// read those fields that way when tracing this event.
			Log.info(TAG, "fireGroupSANotify:: szCallID:" + szCallID + " szFN:" + szInsideSA + " szUN:" + szOutsideSA + " nType:"
					+ nType);
			int excuteResult = serviceEventListener.groupSANotify(szCallID, szInsideSA, szOutsideSA, nType);
			Log.info(TAG, "fireGroupSANotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	/**
	 * 描述：双中心切换事件通知
	 */
	public static void fireDoubleCenterSwitchNotify() {
		// This switch event carries no arguments, so the only logged details are the bare label
		// and the listener's result.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}
		try {
			Log.info(TAG, "fireDoubleCenterSwitchNotify:: ");
			int excuteResult = serviceEventListener.doubleCenterSwitchNotify();
			Log.info(TAG, "fireDoubleCenterSwitchNotify:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}
	
	/**
	 * 描述：临时组创建结果通知
	 * @param nResult
	 * @param objTempGroup
	 * @param szReason
	 */
	public static void fireTmpGroupCreateResponse(int nResult, String[] objTempGroup, String szReason) {
		// The temporary group array is passed to the listener by reference, so it sees the same
		// elements the caller built.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}
		try {
			// For a two-element array such as {"g1","name"}, the log shows [g1, name]; a null
			// array logs as null and is still forwarded.
			Log.info(TAG, "fireTmpGroupCreateResponse:: nResult:" + nResult + " objTempGroup:"
					+ Arrays.toString(objTempGroup) + " szReason:" + szReason);
			int excuteResult = serviceEventListener.tmpGroupCreateResponse(nResult, objTempGroup, szReason);
			Log.info(TAG, "fireTmpGroupCreateResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}
	
	/**
	 * 描述：临时组修改结果回复
	 * @param nResult
	 * @param objTempGroup
	 * @param szReason
	 */
	public static void fireTmpGroupModifyResponse(int nResult, String[] objTempGroup, String szReason) {
		
		// The modify result has the same argument shape as the create result, and its array is
		// logged and forwarded the same way.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}
		try {
			Log.info(TAG, "fireTmpGroupModifyResponse:: nResult:" + nResult + " objTempGroup:"
					+ Arrays.toString(objTempGroup) + " szReason:" + szReason);
			int excuteResult = serviceEventListener.tmpGroupModifyResponse(nResult, objTempGroup, szReason);
			Log.info(TAG, "fireTmpGroupModifyResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}
	
	/**
	 * 描述：临时组删除结果回复
	 * @param nResult
	 * @param szGroupNumber
	 * @param szReason
	 */
	public static void fireTmpGroupRemoveResponse(int nResult, String szGroupNumber, String szReason) {
		// Removal identifies the group by a single number string instead of the array used for
		// create and modify.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}
		try {
			Log.info(TAG, "fireTmpGroupRemoveResponse:: nResult:" + nResult + " szGroupNumber:" + szGroupNumber
					+ " szReason:" + szReason);
			int excuteResult = serviceEventListener.tmpGroupRemoveResponse(nResult, szGroupNumber, szReason);
			Log.info(TAG, "fireTmpGroupRemoveResponse:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}
	
	/**
	 * 描述：新号码规划
	 * @param szVersion
	 * @param szFilePath
	 */
	public static void fireNewNumberPlanning(String szVersion, String szFilePath) {
		// The version and file path are forwarded as strings. Nothing here opens or checks the
		// path.
		ServiceEventListener serviceEventListener = ServiceManager.getInstance().getServiceEventListener();
		if (serviceEventListener == null) {
			Log.error(TAG, "no listener...");
			return;
		}
		try {
			Log.info(TAG, "fireNewNumberPlanning:: szVersion: " + szVersion + " szFilePath:" + szFilePath);
			int excuteResult = serviceEventListener.newNumberPlanning(szVersion, szFilePath);
			Log.info(TAG, "fireNewNumberPlanning:: excuteResult:" + excuteResult);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}
}
