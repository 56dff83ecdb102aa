package com.syrodex.android.lte_r;

import java.util.ArrayList;
import java.util.List;

// 服务事件回调类
public interface ServiceEventListener {
    /**
     * 服务状态通知
     * @param status 服务状态：0-服务就绪，1-服务不可用
     * @param message 描述信息，最大长度64
     * @return 0-成功，
     */
    int serviceStatusNotify(int status, String message);

    /**
     * 链路状态通知
     * @param status 链路状态：0-注册成功，1-鉴权成功，2-设置服务器成功，3-网络链路断开，4-超时未收到服务器消息，5-等同删除伪位置包，6-链接状态改变次数超限，7-网络质量差，8-服务器强制注销
     * @param message 描述信息，最大长度64
     * @return 0-成功，
     */
    int linkStatusNotify(int status, String message);

    /**
     * 服务定时上报心跳通知
     */
    int heartbeatEvent();

    /**
     * 呼叫到达通知
     * @param callId 呼叫ID，最大长度64
     * @param callType 呼叫类型：0-单播呼叫，1-组呼，2-漫游用户呼入，3-固定终端呼入
     * @param callerId 主叫id，最大长度64
     * @param calleeId 被叫id，最大长度64
     * @param callerName 主叫名称
     * @param emergency 紧急呼叫标识：0-普通呼叫，1-紧急呼叫
     * @param mode 呼叫模式：0-正常模式，1-静音模式
     */
    int incomingCallNotify(String callId, int callType, String callerId, String calleeId, String callerName, int emergency, int mode);

    /**
     * 呼叫状态通知
     * @param callId 呼叫ID，最大长度64
     * @param status 呼叫状态：
     *          0-空闲状态，1-外线呼入收到振铃，2-外线呼入接通，
     *          3-外线呼叫发起，4-外线呼出振铃，5-外线呼出接通，6-外线呼出失败，
     *          7-TCR呼叫发起，8-TCR请求拒绝，9-TCR呼叫失败，10-TCR去电连通，
     *          11-TCR呼叫呼入中，12-TCR呼入振铃，13-TCR呼入接通，14-通话保持，
     *          15-通话恢复，16-预占成功，17-预占失败，18-预占中，19-组呼在呼出建立中，
     *          20-组呼在会议中，21-组呼没有在会议中，22-组呼状态未建立，23-组呼会议中有成员发言，
     *          24-组呼会议中有成员暂停发言，25-组呼会议锁定，26-组呼会议解锁，
     *          27-终端状态设置成功，28-终端强制拆线成功，29-终端调度室状态设置成功，
     *          30-警笛啸叫成功，31-状态抑制/激活成功，32-告警抑制/激活成功，
     *          33-强插成功呼出呼叫建立中，34-强插成功会议中，35-监听成功语音接收中，
     *          36-监听取消成功，37-辅助建立侦听成功，38-辅助建立侦听失败，39-辅助释放侦听成功，
     *          40-辅助释放侦听失败，41-辅助通话建立，42-辅助通话释放，43-辅助通话建立失败，
     *          44-辅助通话释放失败
     * @param reason 错误码：
     *         0-成功 1-无效命令 2-重复命令 3-服务不可用
     *         4-无终端 5-无权限 6-呼叫在会话中 7-呼叫不在会话中
     *         8-呼叫不在建立中 9-终端无效 10-通道无效 11-资源无效
     *         12-状态机错误 13-组呼已在会议中 14-组呼未在会议中 15-过呼返回
     *         16-过呼错误 17-未知错误 18-无呼叫 19-媒体协商错误
     *         20-会议已满 21-未找到组会话 22-找不到组号 23-等待重定向
     *         24-被叫不在线 25-被叫忙 26-被叫不可达 27-被叫不在服务区
     *         28-对端拒绝 29-无应答未接听 30-服务器错误 31-请求超时
     * @param value1 附加参数
     * @param value2 附加参数
     * @param info 附加信息
     */
    int callStatusNotify(String callId, int status, int reason, int value1, int value2, String info);

    /**
     * 呼叫保持响应
     * @param callId 呼叫ID
     * @param result 结果
     * @param info 错误信息
     */
    int holdCallResponse(String callId, int result, String info);

    /**
     * 呼叫恢复响应
     * @param callId 呼叫ID
     * @param result 结果
     * @param info 错误信息
     */
    int recoveryCallResponse(String callId, int result, String info);

    /**
     * 呼叫转移设置响应
     * @param type 转移类型
     * @param result 结果
     * @param info 错误信息
     */
    int callForwardSetResponse(int type, int result, String info);

    /**
     * 呼叫转移设置查询响应
     * @param type 转移类型
     * @param status 状态
     * @param number 转移号码
     * @param value1 附加参数
     * @param result 结果
     * @param info 错误信息
     */
    int callForwardSetQueryResponse(int type, int status, String number, int value1, int result, String info);

    /**
     * 呼叫等待设置响应
     * @param status 状态
     * @param result 结果
     * @param info 错误信息
     */
    int callWaitingSetResponse(int status, int result, String info);

    /**
     * 呼叫等待设置查询响应
     * @param status 状态
     * @param result 结果
     * @param info 错误信息
     */
    int callWaitingSetQueryResponse(int status, int result, String info);

    /**
     * PTT操作结果
     * @param groupId 组号，最大长度64
     * @param status 语音组状态：0-不在会议中,1-会议建立中，2-发言建立中，3-正在发言，4-取消发言建立中
     * @param cause 错误码：0-已占用，1-成功，2-资源不可用，3-失败，4-无权限，5-用户之前PTT未释放，6-PTT预占资源激活失败，7-用户之前已经有PTT呼叫激活，8-语音组不存在
     * @param info 错误信息
     */
    int pttOperateResponse(String groupId, int status, int cause, String info);

    /**
     * 预占通知
     * @param groupId 组号或者呼叫号码，最大长度64
     * @param callerId 发起预占的号码，最大长度64
     */
    int preemptPTTNotify(String groupId,String callerId);

    /**
     * PTT状态通知
     * @param groupId 组号或者呼叫号码，最大长度64
     * @param status 状态：0-保持，1-发言,2-进入发言状态,3-结束发言状态,4-会议锁定，5-会议解锁，6-预占成功，7-预占失败，8-短数据预占，9-预占中
     * @param callerId 发言用户的号码，状态是1时有效，最大长度64
     */
    int pttStatusNotify(String groupId,int status,String callerId);

    /**
     * 激活组列表通知
     * @param groups 组列表，二维数组
     */
    int activeGroupListNotify(List<String[]> groups);

    /**
     * 组列表通知
     * @param groups 二维数组 组号，组名
     */
    int groupListNotify(List<String[]> groups);

    /**
     * 股呼结果
     * @param groupId 组号，最大长度64
     * @param status 结果：0-成功，1-未在股呼通道中，2-未找到组会话
     * @param info 错误信息，最大长度64
     */
    int publishLocationResult(String groupId,int status,String info);

    /**
     * 号码注册响应
     * @param number 注册号码，最大长度64
     * @param cause 错误码：0-成功，1-无资源，2-无权限，3-失败，4-无法找到对应的通道f_fn_new_call_id_with_channel_id，5-服务器错误，6-无效命令，7-服务器不可用，8-终端无效，9-未定义错误
     * @param reason 失败错误信息，最大长度64
     */
    int fnRegisterResponse(String number,int cause,String reason);

    /**
     * 号码反注册响应
     * @param number 反注册号码，最大长度64
     * @param cause 错误码：0-成功，1-无资源，2-无权限，3-失败，4-无法找到对应的通道f_fn_new_call_id_with_channel_id，5-服务器错误，6-无效命令，7-服务器不可用，8-终端无效，9-未定义错误
     * @param reason 失败错误信息，最大长度64
     */
    int fnUnregisterResponse(String number,int cause,String reason);

    /**
     * 号码查询结果
     * @param number 查询号码，最大长度64
     * @param userNum 接管用户号码，最大长度64，状态为1时获取
     * @param cause 错误码：0-在线，1-只有离线注册，2-离线，3-未定义错误
     * @param reason 错误信息
     */
    int fnQueryResponse(String number,String userNum,int cause,String reason);

    /**
     * 号码组合查询结果
     * @param numberArr 查询号码数组，最大长度为N，数组中每个成员长度为64
     * @param cause 错误码：0-成功，1-未定义错误
     */
    int fnQueryListResponse(ArrayList<String> numberArr, int cause);

    /**
     * 强制注销结果
     * @param number 被注销号码，最大长度64，强制注销时使用
     * @param operNumber 操作号码
     * @param cause 错误码：0-成功，1-无效命令，2-重复命令，3-服务不可用，4-无终端，5-无权限，6-呼叫在会话中，7-呼叫不在会话中，8-呼叫不在建立中，9-终端无效，10-通道无效，11-资源无效，12-状态机错误，13-组呼已在会议中，14-组呼未在会议中，15-过呼返回，16-过呼错误，17-未知错误，18-无呼叫，19-媒体协商错误，20-会议已满，21-未找到组会话，22-找不到组号，23-等待重定向，24-被叫不在线，25-被叫忙，26-被叫不可达，27-被叫不在服务区，28-对端拒绝，29-无应答未接听，30-服务器错误，31-请求超时
     * @param reason 错误信息，最大长度64，强制注销时使用,cause不是0时才会携带
     */
    int fnForceUnregisterResponse(String number,String operNumber,int cause,String reason);

    /**
     * 号码状态变更通知
     * @param num 状态变更的号码，最大长度64
     * @param dispatchNum 调度号码，最大长度为64
     * @param operation 变更的操作，新用户上线:add,用户注销:del,下线:offline,上线:online
     */
    int fnForceUnregisteredNotify(String num,String dispatchNum,String operation);

    /**
     * 折返组加入响应
     * @param groupId 组号，最大长度64
     * @param mergedGroupId 加入组号，最大长度64
     * @param reserved 保留，最大长度64
     * @param cause 错误码：0-成功，1-无效命令，2-重复命令，3-服务不可用，4-无终端，5-无权限，6-呼叫在会话中，7-呼叫不在会话中，8-呼叫不在建立中，9-终端无效，10-通道无效，11-资源无效，12-状态机错误，13-组呼已在会议中，14-组呼未在会议中，15-过呼返回，16-过呼错误，17-未知错误，18-无呼叫，19-媒体协商错误，20-会议已满，21-未找到组会话，22-找不到组号，23-等待重定向，24-被叫不在线，25-被叫忙，26-被叫不可达，27-被叫不在服务区，28-对端拒绝，29-无应答未接听，30-服务器错误，31-请求超时
     * @param info 错误信息，最大长度64,cause不是0时才会携带
     */
    int joinDoubleHeadingGroupResponse(String groupId, String mergedGroupId, String reserved, int cause, String info);

    /**
     * 折返组退出响应
     * @param groupId 组号，最大长度64
     * @param mergedGroupId 退出组号，最大长度64
     * @param reserved 保留，最大长度64
     * @param cause 错误码：0-成功，1-无效命令，2-重复命令，3-服务不可用，4-无终端，5-无权限，6-呼叫在会话中，7-呼叫不在会话中，8-呼叫不在建立中，9-终端无效，10-通道无效，11-资源无效，12-状态机错误，13-组呼已在会议中，14-组呼未在会议中，15-过呼返回，16-过呼错误，17-未知错误，18-无呼叫，19-媒体协商错误，20-会议已满，21-未找到组会话，22-找不到组号，23-等待重定向，24-被叫不在线，25-被叫忙，26-被叫不可达，27-被叫不在服务区，28-对端拒绝，29-无应答未接听，30-服务器错误，31-请求超时
     * @param info 错误信息，最大长度64,cause不是0时才会携带
     */
    int unjoinDoubleHeadingGroupResponse(String groupId, String mergedGroupId, String reserved, int cause, String info);


    /**
     * 折返组退出通知
     * @param groupId-组号 | mergedGroupId-抢占者号码 | reservedField-保留字段
     * @return 0-成功
     */
    int preemptUnjoinDoubleHeadingGroupNotify(String groupId, String mergedGroupId, String reservedField);

    /**
     * 编号与号码对应关系通知
     * @param groupId 组号，最大长度64
     * @param ids 调度台编号，最大长度N，数组中每个成员长度为64
     * @param names 调度台号码，最大长度N，数组中每个成员长度为64
     * @param cnt 编号和号码总数
     */
    int groupNumberNotify(String groupId, String[] ids, String[] names, int cnt);

    /**
     * 组模式更新通知
     * @param groupId 组号，最大长度64
     * @param values 该组对应的模式
     * @param msg 异常信息，最大长度64
     * @param status 设置结果
     * @return 0-成功
     */
    int groupSANotify(String groupId, String values, String msg, int status);

    /**
     * 双中心切换通知
     * @return 0-成功
     */
    int doubleCenterSwitchNotify();

    /**
     * 临时组创建响应
     * @param status 创建结果
     * @param groupInfo 长度为N,组内成员号码/编号，最大长度为64
     * @param info 错误信息 最大64字节
     * @return 0-成功
     */
    int tmpGroupCreateResponse(int status, String[] groupInfo, String info);

    /**
     * 临时组修改响应
     * @param status 修改结果
     * @param numbers 号码 长度为N,组内成员号码/编号，最大长度为64
     * @param reason 失败原因
     * @return 0-成功
     */
    int tmpGroupModifyResponse(int status, String[] numbers, String reason);

    /**
     * 临时组解散响应
     * @param status 解散结果
     * @param groupId 组号
     * @param reserved 保留字段
     * @return 0-成功
     */
    int tmpGroupRemoveResponse(int status, String groupId, String reserved);

    /**
     * 新编号/新号码变更点通知
     * @param oldNumber-旧编号/号码
     * @param newNumber-新编号/号码
     * @return 0-成功
     */
    int newNumberPlanning(String oldNumber, String newNumber);
}
