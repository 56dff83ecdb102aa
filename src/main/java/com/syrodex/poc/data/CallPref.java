/*
 * Holds one call's record: the caller and callee numbers, the call type, and one long value for
 * each step of call setup and teardown. The steps run from pressing the call button, through the
 * INVITE, 100 Trying, 180, 200 OK and ACK exchange and the audio channel setup, to BYE and its 200
 * OK. Each field has a plain getter and setter with no checks, so any value, including a null
 * number, is stored as given. No method synchronizes, so a record written on one thread and read
 * on another needs outside synchronization.
 */
package com.syrodex.poc.data;

public class CallPref {

	/**
	 * Both numbers are kept as Strings exactly as set, with no format check, and start as null.
	 */
	private String callerNumber;// 呼叫方号码
	private String calleeNumber;// 被呼叫方号码
	/**
	 * No constants for the call types exist here, so any int is accepted; the field starts at 0.
	 */
	private int callType;// 会话类型（单呼，组呼）
	/**
	 * Every long step field starts at 0 until its setter runs, so a reader cannot tell a step that
	 * was never recorded from one that was set to 0.
	 */
	private long pressCall;// 单击呼叫按钮
	private long makeCall;// 申请呼叫
	private long closeCall;// 关闭呼叫
	private long quitCall;// 退话权
	private long sendInvite;// 发送Invite
	private long receiveInvite;// 接收Invite
	private long send100Trying;// 发送100Trying
	private long receive100Trying;// 收到100Trying
	private long send180;// 发送180
	private long receive180;// 收到180
	/**
	 * Separate from receiveBye200Ok, which the field list places after BYE, so the setup's 200 OK
	 * and the BYE's 200 OK are stored apart.
	 */
	private long receive200Ok;// 收到200Ok
	private long send200Ok;// 发送200Ok
	private long receiveAck;// 收到Ack
	private long sendAck;// 发送Ack
	private long answerCall;// 应答
	private long audioReadyStart;// 开始初始化语音通道
	private long audioReceiveStart;// 开始初始化接收语音通道
	private long audioSendStart;// 开始初始化发送语音通道
	private long callReadyOk;// 呼叫准备好
	private long audioReceiveOk;// 接收音频处理准备好
	private long audioSendOk;// 发送音频处理准备好
	/**
	 * Single calls and group calls each have their own audio-ready field, so a reader picks the
	 * one that matches callType.
	 */
	private long audioReadyOkSingle;// 音频处理准备好(单呼) 开始话音响
	private long audioReadyOkGroup;// 音频处理准备好 (组呼) 收到 200OK
	private long sendBye;// 发送Bye
	private long receiveBye;// 收到Bye
	private long receiveBye200Ok;// 收到200Ok

	public long getPressCall() {
		return pressCall;
	}

	public void setPressCall(long pressCall) {
		this.pressCall = pressCall;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public void setCallerNumber(String callerNumber) {
		this.callerNumber = callerNumber;
	}

	public String getCalleeNumber() {
		return calleeNumber;
	}

	public void setCalleeNumber(String calleeNumber) {
		this.calleeNumber = calleeNumber;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public long getMakeCall() {
		return makeCall;
	}

	public void setMakeCall(long makeCall) {
		this.makeCall = makeCall;
	}

	public long getQuitCall() {
		return quitCall;
	}

	public void setQuitCall(long quitCall) {
		this.quitCall = quitCall;
	}

	public long getCloseCall() {
		return closeCall;
	}

	public void setCloseCall(long closeCall) {
		this.closeCall = closeCall;
	}

	public long getSendInvite() {
		return sendInvite;
	}

	public void setSendInvite(long sendInvite) {
		this.sendInvite = sendInvite;
	}

	public long getReceiveInvite() {
		return receiveInvite;
	}

	public void setReceiveInvite(long receiveInvite) {
		this.receiveInvite = receiveInvite;
	}

	public long getReceive200Ok() {
		return receive200Ok;
	}

	/**
	 * Records the 200 OK from the setup exchange; the 200 OK that answers BYE goes through
	 * setReceiveBye200Ok instead.
	 */
	public void setReceive200Ok(long receive200Ok) {
		this.receive200Ok = receive200Ok;
	}

	public long getSend100Trying() {
		return send100Trying;
	}

	public void setSend100Trying(long send100Trying) {
		this.send100Trying = send100Trying;
	}

	public long getReceive100Trying() {
		return receive100Trying;
	}

	public void setReceive100Trying(long receive100Trying) {
		this.receive100Trying = receive100Trying;
	}

	public long getSend180() {
		return send180;
	}

	public void setSend180(long send180) {
		this.send180 = send180;
	}

	public long getReceive180() {
		return receive180;
	}

	public void setReceive180(long receive180) {
		this.receive180 = receive180;
	}

	public long getSend200Ok() {
		return send200Ok;
	}

	public void setSend200Ok(long send200Ok) {
		this.send200Ok = send200Ok;
	}

	public long getReceiveBye200Ok() {
		return receiveBye200Ok;
	}

	/**
	 * Writes only the BYE's 200 OK; the setup's 200 OK is stored by setReceive200Ok.
	 */
	public void setReceiveBye200Ok(long receiveBye200Ok) {
		this.receiveBye200Ok = receiveBye200Ok;
	}

	public long getReceiveBye() {
		return receiveBye;
	}

	public void setReceiveBye(long receiveBye) {
		this.receiveBye = receiveBye;
	}

	public long getReceiveAck() {
		return receiveAck;
	}

	public void setReceiveAck(long receiveAck) {
		this.receiveAck = receiveAck;
	}

	public long getSendAck() {
		return sendAck;
	}

	public void setSendAck(long sendAck) {
		this.sendAck = sendAck;
	}

	public long getAnswerCall() {
		return answerCall;
	}

	public void setAnswerCall(long answerCall) {
		this.answerCall = answerCall;
	}

	public long getAudioReadyOkSingle() {
		return audioReadyOkSingle;
	}

	public void setAudioReadyOkSingle(long audioReadyOkSingle) {
		this.audioReadyOkSingle = audioReadyOkSingle;
	}

	public long getAudioReadyOkGroup() {
		return audioReadyOkGroup;
	}

	public void setAudioReadyOkGroup(long audioReadyOkGroup) {
		this.audioReadyOkGroup = audioReadyOkGroup;
	}

	public long getAudioReceiveOk() {
		return audioReceiveOk;
	}

	public void setAudioReceiveOk(long audioReceiveOk) {
		this.audioReceiveOk = audioReceiveOk;
	}

	public long getAudioSendOk() {
		return audioSendOk;
	}

	public void setAudioSendOk(long audioSendOk) {
		this.audioSendOk = audioSendOk;
	}

	public long getSendBye() {
		return sendBye;
	}

	public void setSendBye(long sendBye) {
		this.sendBye = sendBye;
	}

	public long getAudioReadyStart() {
		return audioReadyStart;
	}

	public void setAudioReadyStart(long audioReadyStart) {
		this.audioReadyStart = audioReadyStart;
	}

	public long getAudioReceiveStart() {
		return audioReceiveStart;
	}

	public void setAudioReceiveStart(long audioReceiveStart) {
		this.audioReceiveStart = audioReceiveStart;
	}

	public long getAudioSendStart() {
		return audioSendStart;
	}

	public void setAudioSendStart(long audioSendStart) {
		this.audioSendStart = audioSendStart;
	}

	public long getCallReadyOk() {
		return callReadyOk;
	}

	/**
	 * Like every setter here, replaces the stored value outright, so if the same step is set twice
	 * only the latest value is kept.
	 */
	public void setCallReadyOk(long callReadyOk) {
		this.callReadyOk = callReadyOk;
	}

}
