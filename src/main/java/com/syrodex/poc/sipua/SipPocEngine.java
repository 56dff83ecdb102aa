/*
 * Runs one SIP client session for a group-call service: it sets up the SIP provider, the user
 * agent, the registration agent, the heartbeats and an event handler that routes incoming
 * notifications to listeners. Calls are made in order: startEngine builds the provider, setProfile
 * derives the SIP user profile from a service Profile and needs that provider, startService builds
 * the user and registration agents from both, and register then signs in. Call control goes
 * straight to UserAgent. Each service request builds an XML message, subscribes a fresh handler
 * under the message's request id on the shared event handler, then sends it. Registration results
 * from RegisterAgent are passed on to the DoubleCenterEngine singleton.
 */
package com.syrodex.poc.sipua;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.callforward.CallForwardQueryHandler;
import com.syrodex.poc.callforward.CallForwardSettingHandler;
import com.syrodex.poc.data.Profile;
import com.syrodex.poc.doublecenter.DoubleCenterEventListener;
import com.syrodex.poc.event.NotifyEventHandler;
import com.syrodex.poc.fn.FnDeregisterHandler;
import com.syrodex.poc.fn.FnForceDeregisterEventListener;
import com.syrodex.poc.fn.FnForceDeregisterHandler;
import com.syrodex.poc.fn.FnQueryHandler;
import com.syrodex.poc.fn.FnQueryListHandler;
import com.syrodex.poc.fn.FnRegisterHandler;
import com.syrodex.poc.groupcall.DoubleHeadEventListener;
import com.syrodex.poc.groupcall.DoubleHeadHandler;
import com.syrodex.poc.groupcall.GroupCallEventListener;
import com.syrodex.poc.groupcall.PushGroupListEventListener;
import com.syrodex.poc.groupcall.QueryGroupCallListHandler;
import com.syrodex.poc.groupcall.TmpGroupHandler;
import com.syrodex.poc.location.PublishLocationHandler;
import com.syrodex.poc.net.KeepAliveSip;
import com.syrodex.poc.ptt.PushToTalkHandler;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.KeepAliveSdk;
import com.syrodex.poc.utils.PerfTestHelper;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.utils.UtilsHelper;
import com.syrodex.poc.version.VersionEventListener;
import com.syrodex.poc.version.VersionHandler;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.zoolu.net.IpAddress;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.tools.Log;

/**
 * RegisterAgent reports registration outcomes back through the listener methods below, and those
 * drive registerSuccessed and the online and offline notices.
 */
public class SipPocEngine implements RegisterAgentListener {
	private static final String TAG = "SipPocEngine";
	public SipProvider sip_provider;
	public UserAgent userAgent;
	public UserAgentProfile user_profile;
	public RegisterAgent regAgent;
	PushToTalkHandler pttHandler;
	/**
	 * Only created when ConfigParam.HEARTBEAT_SERVER_ is set, so it can stay null, and
	 * getKeepAlive can return null.
	 */
	private KeepAliveSip keepAlive;// 心跳包
	/**
	 * Volatile because the registration callbacks write it while the polling loop in halt reads
	 * it, and halt only sees the change if the write is visible across threads.
	 */
	private volatile boolean registerSuccessed=false;
	Profile serviceProfile;
	NotifyEventHandler eventHandler;
	/**
	 * In the shown code it is only ever set to null, by onMWIUpdate.
	 */
	String lastmsg;
	/**
	 * Stored through setDoubleCenterMode, written into most log lines, and passed on to
	 * FnForceDeregisterHandler.
	 */
	private int doubleCenterMode;
	private String cellId;
	private KeepAliveSdk keepAliveSdk;
	/**
	 * Entries are stored with a leading "086" removed, and addFn keeps them free of duplicates;
	 * getFnCache hands out this same Vector, not a copy.
	 */
	private Vector<String> fnCache = new Vector<String>();
	
	/**
	 * A plain holder: setDoubleHead stores the array reference and getDoubleHead returns it
	 * unchanged.
	 */
	private String[] doubleHead;
	
	
	/**
	 * Can be called again on a running engine. An existing provider is halted and replaced, and
	 * the heartbeat, the event handler and the SDK keep-alive are halted and rebuilt, so the event
	 * subscriptions below are made again on the new handler. Returns false on any exception,
	 * which can leave the setup half done.
	 */
	public boolean startEngine(int localPort) {
		Log.info(TAG, "startEngine");
		try {
			// Transports are set after init, so UDP replaces whatever default transport list init
			// left in place.
			SipStack.init(null);
			SipStack.default_transport_protocols = new String[] { "udp" };
			// The user-agent header value is the device model followed by a fixed identification
			// string; sendVersionInformation reports the same string.
			SipStack.ua_info= UtilsHelper.getModel()+"MDS6800_POC_SDK_V3.0.82_D20150508";
			// The old provider is halted before a new one is built on localPort, so a restart does
			// not leave two providers running.
			if (sip_provider != null) {
				sip_provider.halt();
			}
			sip_provider = new SipProvider(IpAddress.localIpAddress,localPort);
			// The back-reference lets the provider reach this engine.
			sip_provider.setSipPocEngine(this);
			if (ConfigParam.HEARTBEAT_SERVER_) {
				// 启动心跳服务
				if (keepAlive!=null){
					try{
						keepAlive.halt();
					}catch(Exception e){
						Log.exception(TAG, e);
					}
				}
				keepAlive = new KeepAliveSip(sip_provider, ConfigParam.HEARTBEAT_SERVER_TIME);

			}
			if (eventHandler!=null){
				try{
					eventHandler.halt();
				}catch(Exception e){
					Log.exception(TAG, e);
				}
			}
			// The new handler listens on the new provider and starts with no subscriptions, so
			// every event name below is subscribed again on each start.
			eventHandler = new NotifyEventHandler(sip_provider);
			// 订阅强制去注册事件
			FnForceDeregisterEventListener fnForceDeregisterEventListener = new FnForceDeregisterEventListener();
			fnForceDeregisterEventListener.setSipPocEngine(this);
			eventHandler.subscribe("FN-Force-Unregister-Notify",
					fnForceDeregisterEventListener);

			// 订阅版本查询
			eventHandler.subscribe("Version-Query-Request",
					new VersionEventListener());

			// Two separate listener instances serve the current-list push and the full-list push,
			// and each gets the engine reference.
			PushGroupListEventListener pushCurrentGroupListEventListener = new PushGroupListEventListener();

			pushCurrentGroupListEventListener.setSipPocEngine(this);

			eventHandler.subscribe("CurrentGroupCallList_Push_Request",
					pushCurrentGroupListEventListener);

			PushGroupListEventListener pushGroupListEventListener = new PushGroupListEventListener();

			pushGroupListEventListener.setSipPocEngine(this);

			eventHandler.subscribe("GroupCallList_Push_Request",
					pushGroupListEventListener);
			
			
			// Unlike the other listeners here, this one gets no engine reference.
			DoubleCenterEventListener doubleCenterEventListener = new DoubleCenterEventListener();
			eventHandler.subscribe("Switch_Home_Notify",
					doubleCenterEventListener);
			// A single listener instance handles both the number push and the SA push
			// notifications.
			GroupCallEventListener groupCallEventListener = new GroupCallEventListener();
			groupCallEventListener.setSipPocEngine(this);
			eventHandler.subscribe("GroupCallNumber_Push_Notify",
					groupCallEventListener);
			eventHandler.subscribe("GroupCall_SA_Push_Notify",
					groupCallEventListener);
			// One listener covers both the unbind notice and the last-call-time push.
			DoubleHeadEventListener listener = new DoubleHeadEventListener();
			listener.setSipPocEngine(this);
			eventHandler.subscribe("double-heading-Unbind-Notify",
					listener);
			eventHandler.subscribe("double-heading-last-call-time-push",
					listener);
			
			// Unlike the SIP heartbeat, this halt is not wrapped in its own try, so an exception
			// here goes to the outer catch and startEngine returns false.
			if (ConfigParam.HEARTBEAT_POC){
				if (keepAliveSdk!=null){
					keepAliveSdk.halt();
				}
				keepAliveSdk = new KeepAliveSdk();
				keepAliveSdk.start();
			}
		} catch (Exception e) {
			Log.exception(TAG, e);
			return false;
		}
		return true;
	}

	/**
	 * Needs sip_provider from startEngine and user_profile from setProfile. Any old calls are hung
	 * up and the old registration agent is halted before the replacements are built, and listen
	 * then arms the new user agent for incoming calls. Returns false on any exception.
	 */
	public boolean startService() {
		Log.info(TAG, "startService");
		try {
			if (userAgent != null) {
				try {
					userAgent.hangupAll();
				} catch (Exception e1) {
					Log.exception(TAG, e1);
				}
			}
			userAgent = new UserAgent(sip_provider, user_profile);
			userAgent.setSipPocEngine(this);
			if (regAgent != null) {
				try {
					regAgent.halt();
				} catch (Exception e) {
					Log.exception(TAG, e);
				}
			}
			regAgent = new RegisterAgent(sip_provider, this, user_profile);
			listen();
			return true;
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		return false;
	}

	/**
	 * Builds a fresh profile from serviceProfile, so it fails if no Profile has been set. When
	 * serverDomain is empty the realm falls back to serverIPAddress. realm_orig keeps that realm
	 * for the poc-server targets, and from_url starts as the bare username; setContactURL later
	 * adds the realm to it.
	 */
	public UserAgentProfile getUserAgentProfile() {
		UserAgentProfile user_profile = new UserAgentProfile(null);
		user_profile.username = serviceProfile.username;
		user_profile.passwd = serviceProfile.password;
		if (serviceProfile.serverDomain.length() == 0) {
			user_profile.realm = serviceProfile.serverIPAddress;
		} else {
			user_profile.realm = serviceProfile.serverDomain;
		}
		user_profile.realm_orig = user_profile.realm;
		user_profile.from_url = user_profile.username;
		return user_profile;
	}

	public void setContactURL() {
		user_profile.contact_url = getContactURL(user_profile.username);
		Log.info(TAG, "setContactURL::" + "user_profile.contact_url"
				+ user_profile.contact_url);
		if (!user_profile.from_url.contains("@")) {
			user_profile.from_url = user_profile.from_url + "@"
					+ user_profile.realm;
		}
	}

	private String getContactURL(String username) {
		int i = username.indexOf("@");
		if (i != -1) {
			username = username.substring(0, i);
		}
		return username + "@" + sip_provider.getViaAddress()
				+ (sip_provider.getPort() != 0 ? ":" + sip_provider.getPort()
						: "") + ";transport=" + sip_provider.getDefaultTransport();
	}

	/**
	 * sip_provider must already exist. The via address is set before prepareProfile because the
	 * contact URL built there reads it.
	 */
	public void setProfile(Profile profile) {
		this.serviceProfile = profile;
		sip_provider.setViaAddress(profile.localIp);
		prepareProfile();
	}

	public Profile getServiceProfile() {
		return serviceProfile;
	}

	/**
	 * Replaces user_profile with a new object, so contact_url and from_url are rebuilt from
	 * serviceProfile each time.
	 */
	public void prepareProfile() {
		user_profile = getUserAgentProfile();
		setContactURL();
	}

	/**
	 * Hangs up only when the call cache holds at least one call; an exception is logged and not
	 * rethrown, so halt can go on.
	 */
	public void clearCall() {
		Log.info(TAG, "clearCall::" + "doubleCenterMode:" + doubleCenterMode);
		if (userAgent != null) {
			try {
				int callSize = userAgent.getCallCache().size();
				Log.info(TAG, "clearCall::" + " callSize:" + callSize);
				if (callSize > 0) {
					userAgent.hangupAll();
				}
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}
	}

	public boolean register() {
		return register(null);
	}
	
	/**
	 * Returns false without sending when the username is empty or the realm is null or empty.
	 * contact_url is rebuilt from from_url because the via address may have changed since
	 * setContactURL, for example after switchForIpChange. lastLocalIp goes to RegisterAgent
	 * unchanged, and the no-argument overload passes null.
	 */
	public boolean register(String lastLocalIp) {
		try {
			Log.info(TAG, "register::" + "lastLocalIp:" + lastLocalIp
					+ " doubleCenterMode:" + doubleCenterMode + " host:"
					+ user_profile.realm);
			if (user_profile == null) {
				Log.info(TAG, "register::user_profile is null.");
				return false;
			} else if (user_profile.username.equals("")
					|| user_profile.realm == null
					|| user_profile.realm.equals("")) {
				Log.info(TAG, "register::" + "username:"
						+ user_profile.username + "realm:"
						+ user_profile.realm);
				return false;
			} else {
				user_profile.contact_url = getContactURL(user_profile.from_url);
				return regAgent.register(lastLocalIp);
			}
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		return false;
	}

	/**
	 * True only when a registration agent exists and its deregister call reports success.
	 */
	public boolean deregister() {
		Log.info(TAG, "deregister::" + "doubleCenterMode:" + doubleCenterMode
				+ " host:" + user_profile.realm);
		if (regAgent != null) {
			if (regAgent.deregister())
				return true;
		}
		return false;
	}

	public boolean isRegistered() {
		return (regAgent != null && regAgent.isRegistered());
	}

	/**
	 * Only agent states 3 and 1 are acted on: 3 sets registerSuccessed and reports online, 1
	 * clears it and reports offline with an empty reason, and any other state changes nothing.
	 * Clearing the flag here is what ends the wait loop in halt.
	 */
	public void onUaRegistrationSuccess(RegisterAgent reg_ra,
			NameAddress target, NameAddress contact, String result) {
		Log.info(TAG, "onUaRegistrationSuccess::" + " currentState:"
				+ reg_ra.currentState + " doubleCenterMode:" + doubleCenterMode
				+ " host:" + user_profile.realm);
		if (reg_ra.currentState == 3) {
			registerSuccessed=true;
			DoubleCenterEngine.getInstance().notifyOnline(this);
		} else if (reg_ra.currentState == 1) {
			registerSuccessed=false;
			DoubleCenterEngine.getInstance().notifyOffline(this, "");
		}

	}

	/**
	 * Only the non-voicemail case has an effect, and that effect is clearing lastmsg.
	 */
	public void onMWIUpdate(RegisterAgent mwi_ra, boolean voicemail,
			int number, String vmacc) {
		if (voicemail) {
			String msgs = "";
			if (number != 0) {
				msgs = msgs + ": " + number;
			}
		} else {
			lastmsg = null;
		}
	}

	public void onUaRegistrationFailure(RegisterAgent reg_ra,
			NameAddress target, NameAddress contact, String result) {
		// Failures whose target display name differs from this profile's username are ignored, so
		// only this account's failures are reported.
		if (!target.getDisplayName().equals(serviceProfile.username)) {
			return;
		}

		Log.info(TAG, "onUaRegistrationFailure::" + " currentState:"
				+ reg_ra.currentState + " doubleCenterMode:" + doubleCenterMode
				+ " host:" + user_profile.realm);
		// Only state 1 is reported. Result "404" gives reason "forbidUser", "403" gives
		// "forbidUpline", and any other result gives an empty reason.
		if (reg_ra.currentState == 1) {
			registerSuccessed=false;
			String reason = "";
			if (result.equals("404")) {
				reason = "forbidUser";
			} else if (result.equals("403")) {
				reason = "forbidUpline";
			}

			DoubleCenterEngine.getInstance().notifyOffline(this, reason);
		}
	}

	/**
	 * Returns the user agent's own call table, not a copy, or null when there is no user agent or
	 * no table.
	 */
	public Hashtable<String, ExtendedCall> getAllCall() {
		if (userAgent != null && userAgent.getCallCache() != null) {
			return userAgent.getCallCache();
		}
		return null;
	}

	public void info(String callid, char dtmf_tone, int dtmf_duration) {
		userAgent.info(callid, dtmf_tone, dtmf_duration);
	}

	/**
	 * Does nothing before startService has built a user agent; the media check only adds a log
	 * line.
	 */
	public void listen() {
		if (userAgent != null) {
			Log.debug("SipPocEngine.listen", "UAS: WAITING FOR INCOMING CALL");
			if (!userAgent.user_profile.audio
					&& !userAgent.user_profile.video) {
				Log.debug("SipPocEngine.listen", "ONLY SIGNALING, NO MEDIA");
			}
			userAgent.listen();
		}
	}

	/**
	 * When ConfigParam.TEST_CALL is set, caller, callee and start time are recorded for timing.
	 * This overload passes no caller and passes addActiveGroup through to the user agent.
	 */
	public boolean call(int priority, String target_url, String funNumber,
			boolean addActiveGroup, ServiceManager.CallIdListener callIdListener) {
		Log.info(TAG, "call::" + "target_url" + target_url + " funNumber:"
				+ funNumber + " priority:" + priority + " activeGroup:"
				+ addActiveGroup + "doubleCenterMode:" + doubleCenterMode
				+ " host:" + user_profile.realm);
		if (ConfigParam.TEST_CALL) {
			PerfTestHelper.CALLPREF.setCallerNumber(getServiceProfile().username);
			PerfTestHelper.CALLPREF.setCalleeNumber(target_url);
			PerfTestHelper.CALLPREF.setMakeCall(System.currentTimeMillis());
		}
		if (userAgent == null) {
			Log.error(TAG, "userAgent is null");
			return false;
		}
		return userAgent.call(priority, target_url, funNumber, false, null,
				addActiveGroup, callIdListener);
	}

	/**
	 * Passes an explicit caller and always sets addActiveGroup to false; it logs nothing about the
	 * realm and returns false when startService has not run.
	 */
	public boolean call(int priority, String target_url, String funNumber,
			String caller, ServiceManager.CallIdListener callIdListener) {

		Log.debug(TAG, "call:: UAC: CALLING " + target_url + ", funNumber="
				+ funNumber + ", priority=" + priority);
		if (userAgent == null)
			return false;

		if (!userAgent.user_profile.audio
				&& !userAgent.user_profile.video) {
			Log.debug("SipPocEngine.call", "ONLY SIGNALING, NO MEDIA");
		}
		return userAgent.call(priority, target_url, funNumber,
				false, caller, false, callIdListener);
	}

	/**
	 * This method and the call-control methods after it call userAgent with no null check, so
	 * startService must have run first.
	 */
	public boolean answercall(String callID, String answerType) {
		Log.info(TAG, "answercall::" + " callID" + callID + " answerType:"
				+ answerType + "doubleCenterMode:" + doubleCenterMode
				+ " host:" + user_profile.realm);
		if (ConfigParam.TEST_CALL) {
			PerfTestHelper.CALLPREF.setAnswerCall(System.currentTimeMillis());
		}
		return userAgent.accept(callID, answerType);
	}

	public boolean setMute(String callID, boolean isMute) {
		Log.info(TAG, "setMuted::" + " callID:" + callID + " mute:" + isMute
				+ "doubleCenterMode:" + doubleCenterMode + " host:"
				+ user_profile.realm);
		return userAgent.setMute(callID, isMute);
	}

	public boolean cancelCall(String callID, String disconnect_reason) {
		Log.info(TAG, "cancelCall::" + " callID:" + callID
				+ "doubleCenterMode:" + doubleCenterMode + " releaseReason:"
				+ disconnect_reason + " host:" + user_profile.realm);

		return userAgent.cancelCall(callID, disconnect_reason);
	}

	public boolean closeCall(String callID, String disconnect_reason) {

		Log.info(TAG,
				"closeCall::" + " callID:" + callID + "doubleCenterMode:"
						+ doubleCenterMode + " releaseReason:"
						+ disconnect_reason + " host:" + user_profile.realm);

		return userAgent.closeCall(callID, disconnect_reason);
	}

	public boolean refuseCall(String callID, String disconnect_reason) {
		Log.info(TAG, "refuseCall::" + " callID:" + callID
				+ "doubleCenterMode:" + doubleCenterMode + " releaseReason:"
				+ disconnect_reason + " host:" + user_profile.realm);
		return userAgent.refuseCall(callID, disconnect_reason);
	}

	/**
	 * Uses reason code 0 and drops the boolean result.
	 */
	public void hangupcall(String callID) {
		hangupcall(callID, 0);
	}

	public boolean hangupcall(String callID, int disconnect_reason) {
		Log.info(TAG, "hangupcall::" + " target_url:" + callID
				+ "doubleCenterMode:" + doubleCenterMode + " host:"
				+ user_profile.realm);

		return userAgent.hangup(callID, disconnect_reason);
	}

	/**
	 * Records the quit time first when ConfigParam.TEST_CALL is set, and turns an exception from
	 * the user agent into false.
	 */
	public boolean quitcall(String callID, String disconnect_reason) {
		Log.info(TAG, "quitcall::" + " callID:" + callID + "doubleCenterMode:"
				+ doubleCenterMode + " host:" + user_profile.realm);
		if (ConfigParam.TEST_CALL) {
			// 在退出通话时设置当前时间
			PerfTestHelper.CALLPREF.setQuitCall(System.currentTimeMillis());
		}

		try {
			return userAgent.quitcall(callID, disconnect_reason);
		} catch (Exception e) {
			Log.exception("SipPocEngine.quitcall", e);
			return false;
		}

	}

	/**
	 * Any exception gives false and is not logged.
	 */
	public boolean holdCall(String callID) {
		Log.info(TAG,
				"holdCall::" + "callID:" + callID + "doubleCenterMode:"
						+ doubleCenterMode + " host:" + user_profile.realm);
		try {
			return userAgent.holdCall(callID);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean retrieveCall(String callID) {
		Log.info(TAG, "retrieveCall::" + "callID:" + callID
				+ "doubleCenterMode:" + doubleCenterMode + " host:"
				+ user_profile.realm);
		return userAgent.retrieveCall(callID);
	}

	/**
	 * An empty or null cellId gives false before anything is sent. The parameter hides the cellId
	 * field, which is not updated here. setContactURL runs first so the handler gets a contact URL
	 * built from the current via address.
	 */
	public boolean publishLocation(String cellId) {
		Log.info(TAG,
				"publishLocation::" + "doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		if (cellId == null || cellId.equals("")) {
			return false;
		}
		try {
			setContactURL();
			PublishLocationHandler publishHandler = new PublishLocationHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, this);
			publishHandler.send(cellId);
			return true;
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		return false;
	}

	/**
	 * The Fn requests share one pattern: subscribe the handler under the message's request id,
	 * then send the XML, so the asynchronous reply reaches it. Here the message is sent only
	 * when a user agent exists, but the subscription is made either way.
	 */
	public boolean registerFnNumber(String fn) {
		try {
			Log.info(TAG, "registerFnNumber::fn" + fn + " doubleCenterMode:"
					+ doubleCenterMode + " host:" + user_profile.realm);
			// Makes sure from_url carries "@realm" before it goes into the message.
			setContactURL();
			FnRegisterHandler fnRegisterHandler = new FnRegisterHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, fn, user_profile.username, this);
			// Send Reg msg
			XmlMessage xmlMessage = XmlMessageFactory.createFnRegMsg(
					user_profile.from_url, fn);
			// The handler is subscribed before the send so it is already in place when the reply
			// with this request id comes back.
			eventHandler
					.subscribe(xmlMessage.getRequestId(), fnRegisterHandler);
			if (userAgent != null) {
				fnRegisterHandler.send("fn-operate", xmlMessage);
			}
		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * Unlike registerFnNumber, this sends whether or not a user agent exists.
	 */
	public boolean deregisterFnNumber(String fn) {

		try {
			Log.info(TAG, "deregisterFnNumber::fn" + fn + " doubleCenterMode:"
					+ doubleCenterMode + " host:" + user_profile.realm);
			setContactURL();
			FnDeregisterHandler fnDeregisterHandler = new FnDeregisterHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, fn, user_profile.username, this);

			// Send DeReg msg
			XmlMessage xmlMessage = XmlMessageFactory.createFnDeregMsg(
					user_profile.from_url, fn);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					fnDeregisterHandler);
			fnDeregisterHandler.send("fn-operate", xmlMessage);

		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * Does not call setContactURL, so it uses the current contact_url. The user is identified by
	 * serviceProfile.ISDNNumber, and the handler gets the double-center mode in place of an engine
	 * reference.
	 */
	public boolean forceDeregisterFnNumber(String fn, String num) {

		try {
			Log.info(TAG, "forceDeregisterFnNumber::fn" + fn + " num" + num
					+ " doubleCenterMode:" + doubleCenterMode + " host:"
					+ user_profile.realm);
			FnForceDeregisterHandler fnForceDeregisterHandler = new FnForceDeregisterHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, fn, num, doubleCenterMode);

			// Send force DeReg msg
			XmlMessage xmlMessage = XmlMessageFactory.createFnForceDeregMsg(
					serviceProfile.ISDNNumber, num, fn);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					fnForceDeregisterHandler);
			fnForceDeregisterHandler.send("fn-operate", xmlMessage);
		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * Identifies the user by ISDNNumber and gives the handler no engine reference; the reply is
	 * routed by request id alone.
	 */
	public boolean querySingleFnNumber(String fn) {

		try {
			Log.info(TAG, "querySingleFnNumber::fn" + fn + " doubleCenterMode:"
					+ doubleCenterMode + " host:" + user_profile.realm);
			FnQueryHandler fnQueryHandler = new FnQueryHandler(sip_provider,
					"poc-server@" + user_profile.realm_orig,
					user_profile.contact_url);

			// Send single query msg
			XmlMessage xmlMessage = XmlMessageFactory.createFnSingleQueryMsg(
					serviceProfile.ISDNNumber, fn);
			eventHandler.subscribe(xmlMessage.getRequestId(), fnQueryHandler);
			fnQueryHandler.send("fn-operate", xmlMessage);

		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * Uses from_url without calling setContactURL first, so it relies on prepareProfile or an
	 * earlier call having already added the realm.
	 */
	public boolean queryFnNumberList() {

		try {
			Log.info(TAG, "queryFnNumberList::doubleCenterMode:"
					+ doubleCenterMode + " host:" + user_profile.realm);
			FnQueryListHandler fnQueryListHandler = new FnQueryListHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, this);

			// Send list query msg
			XmlMessage xmlMessage = XmlMessageFactory
					.createFnQueryMsg(user_profile.from_url);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					fnQueryListHandler);
			fnQueryListHandler.send("fn-operate", xmlMessage);

		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * The mode goes both to the handler and into the message, and the message is sent under the
	 * "Double-heading" event type.
	 */
	public boolean doubleHead(int mode, String master_en, String host_en,
			String sa, String last_call_time) {

		try {
			Log.info(TAG, "doubleHead::mode" + mode + " master_en" + master_en
					+ " host_en" + host_en + " sa" + sa + " last_call_time"
					+ last_call_time + " doubleCenterMode:" + doubleCenterMode
					+ " host:" + user_profile.realm);
			setContactURL();
			DoubleHeadHandler doubleHeadHandler = new DoubleHeadHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, mode, this);

			// Send double-heading msg
			XmlMessage xmlMessage = XmlMessageFactory.createDoubleHeadMsg(
					mode, master_en, host_en, sa, last_call_time);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					doubleHeadHandler);
			doubleHeadHandler.send("Double-heading", xmlMessage);

		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * The message carries the bare username, not from_url. The engine reference is set on the
	 * handler before it is subscribed, so it is in place for any reply.
	 */
	public boolean queryGroupCallList() {

		try {
			Log.info(TAG, "queryGroupCallList::" + "doubleCenterMode:"
					+ doubleCenterMode + " host:" + user_profile.realm);
			setContactURL();
			QueryGroupCallListHandler queryGroupListHandler = new QueryGroupCallListHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url);

			// Send query msg
			XmlMessage xmlMessage = XmlMessageFactory
					.createQueryGroupCallListMsg(user_profile.username);
			queryGroupListHandler.setSipPocEngine(this);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					queryGroupListHandler);
			queryGroupListHandler.send("GroupCallList", xmlMessage);

		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * The member list is joined into one comma-separated string; a null list throws inside
	 * parseListToString and gives false.
	 */
	public boolean createTmpGroup(String groupName, int groupPriority,
			int groupMaxIdleTime, int groupLifespan,
			ArrayList<String> memberList, String sa, String createTime) {

		try {
			Log.info(TAG, "createTmpGroup::groupName" + groupName
					+ " groupPriority" + groupPriority + " groupMaxIdleTime"
					+ groupMaxIdleTime + " groupLifespan" + groupLifespan
					+ "sa" + sa + " createTime" + createTime
					+ " doubleCenterMode:" + doubleCenterMode + " host:"
					+ user_profile.realm);
			TmpGroupHandler tempHandler = new TmpGroupHandler(sip_provider,
					"poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, this);

			// Send create temp group msg
			XmlMessage xmlMessage = XmlMessageFactory.createTmpGroupCreateMsg(
					user_profile.username, groupName, groupPriority,
					groupMaxIdleTime, groupLifespan,
					parseListToString(memberList), sa, createTime);
			eventHandler.subscribe(xmlMessage.getRequestId(), tempHandler);
			tempHandler.send("Tmp_Group", xmlMessage);

		} catch (Exception e) {
			Log.exception(TAG, e);

			return false;
		}
		return true;

	}

	/**
	 * Joins with commas and no trailing separator: ["a","b","c"] gives "a,b,c", a one-item list
	 * gives that item, and an empty list gives "".
	 */
	private String parseListToString(ArrayList<String> memberList) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < memberList.size(); i++) {
			if (i == 0) {
				buffer.append(memberList.get(i));
			} else {
				buffer.append(",").append(memberList.get(i));
			}
		}
		return buffer.toString();
	}

	/**
	 * Each temporary-group request gets its own TmpGroupHandler, so each request id is routed to
	 * its own handler.
	 */
	public boolean modifyTmpGroup(String groupNumber, String groupName,
			int priority, ArrayList<String> groupList) {

		try {
			Log.info(TAG, "modifyTmpGroup::groupNumber" + groupNumber
					+ " groupName" + groupName + " groupPriority" + priority
					+ " doubleCenterMode:" + doubleCenterMode + " host:"
					+ user_profile.realm);
			TmpGroupHandler tempHandler = new TmpGroupHandler(sip_provider,
					"poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, this);

			// Send modify temp group msg
			XmlMessage xmlMessage = XmlMessageFactory.createTmpGroupModifyMsg(
					user_profile.username, groupNumber, groupName, priority,
					parseListToString(groupList));
			eventHandler.subscribe(xmlMessage.getRequestId(), tempHandler);
			tempHandler.send("Tmp_Group", xmlMessage);

		} catch (Exception e) {
			Log.exception("SipPocEngine.modifyTmpGroup", e);

			return false;
		}

		return true;
	}

	public boolean removeTmpGroup(String groupNumber) {

		try {
			Log.info(TAG, "removeTmpGroup::groupNumber" + groupNumber
					+ " doubleCenterMode:" + doubleCenterMode + " host:"
					+ user_profile.realm);
			TmpGroupHandler tempHandler = new TmpGroupHandler(sip_provider,
					"poc-server@" + user_profile.realm_orig,
					user_profile.contact_url, this);

			// Send remove temp group msg
			XmlMessage xmlMessage = XmlMessageFactory.createTmpGroupRemoveMsg(
					user_profile.username, groupNumber);
			eventHandler.subscribe(xmlMessage.getRequestId(), tempHandler);
			tempHandler.send("Tmp_Group", xmlMessage);

		} catch (Exception e) {
			Log.exception("SipPocEngine.removeTmpGroup", e);

			return false;
		}

		return true;
	}

	/**
	 * The settings are stored on the handler as well as in the message. The user part of from_url
	 * is taken with split: "1001@r" gives "1001", and a from_url with no "@" is used whole.
	 */
	public boolean setCallForward(int type, int valid, String forwardNumber,
			int waitTime) {
		try {
			setContactURL();
			CallForwardSettingHandler callForwardSettingHandler = new CallForwardSettingHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url);
			callForwardSettingHandler.setCallForwardType(type);
			callForwardSettingHandler.setEnabled(valid);
			callForwardSettingHandler.setForwardee(forwardNumber);
			callForwardSettingHandler.setTime(waitTime);

			XmlMessage xmlMessage = XmlMessageFactory.createSetCallForwardMsg(
					user_profile.from_url.split("@")[0], type, valid,
					forwardNumber, waitTime);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					callForwardSettingHandler);
			callForwardSettingHandler.send("cf-operator", xmlMessage);
		} catch (Exception e) {
			Log.exception("SipPocEngine.setCallForward", e);
			return false;
		}
		return true;
	}

	/**
	 * Here the handler gets no settings; the forwarding numbers and the no-answer item go only
	 * into the message.
	 */
	public boolean setCallForward(String unconditional,
			String noAnswerNumber, int noAnswerItem, String busyNumber,
			String outCoverageNumber) {
		try {
			setContactURL();
			CallForwardSettingHandler callForwardSettingHandler = new CallForwardSettingHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url);
			XmlMessage xmlMessage = XmlMessageFactory
					.createSetCallForwardMsg(user_profile.from_url
							.split("@")[0], unconditional, noAnswerNumber,
							noAnswerItem, busyNumber, outCoverageNumber);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					callForwardSettingHandler);
			callForwardSettingHandler.send("cf-operator", xmlMessage);
		} catch (Exception e) {
			Log.exception("SipPocEngine.setCallForward", e);
			return false;
		}
		return true;
	}

	/**
	 * Unlike the setters, this builds contact_url only when it is null and leaves from_url as it
	 * is.
	 */
	public boolean queryCallForward(int type) {
		try {
			if (user_profile.contact_url == null) {
				user_profile.contact_url = getContactURL(user_profile.username);
			}
			Log.debug("queryCallForward",
					"user_profile.contact_url:" + user_profile.contact_url
							+ " user_profile.from_url:"
							+ user_profile.from_url + " user_profile.username:"
							+ user_profile.username);
			CallForwardQueryHandler callForwardQueryHandler = new CallForwardQueryHandler(
					sip_provider, "poc-server@" + user_profile.realm_orig,
					user_profile.contact_url);
			callForwardQueryHandler.setCallForwardType(type);
			XmlMessage xmlMessage = XmlMessageFactory
					.createQueryCallForwardMsg(user_profile.from_url
							.split("@")[0]);
			eventHandler.subscribe(xmlMessage.getRequestId(),
					callForwardQueryHandler);
			callForwardQueryHandler.send("cf-operator", xmlMessage);
		} catch (Exception e) {
			Log.exception("SipPocEngine.queryCallForward", e);
			return false;
		}
		return true;
	}

	/**
	 * The call is looked up by the group number as its cache key. With ConfigParam.TEST_PTT set,
	 * seize_status 0 records a request time and any other value a release time. Returns false when
	 * no call has that key or when pushInfo throws.
	 */
	public boolean pushToTalk(String groupNum, int seize_status, String speak_id) {
		ExtendedCall extendedCall = userAgent.getCallCache().get(groupNum);
		if (ConfigParam.TEST_PTT && extendedCall != null) {
			PerfTestHelper.PTTPREF.setCallNumber(extendedCall.getCallerNumber());
			PerfTestHelper.PTTPREF.setGroupNumber(extendedCall.getCalleeNumber());
			if (seize_status == 0) {
				// 设置话权请求时刻
				PerfTestHelper.PTTPREF
						.setPttRequest(System.currentTimeMillis());
			} else {
				// 设置释放话权时刻
				PerfTestHelper.PTTPREF
						.setPttRelease(System.currentTimeMillis());
			}
		}
		if (extendedCall != null) {
			Log.debug(TAG, "pushtoTalk:: groupId=" + groupNum);
			try {
				extendedCall.pushInfo(groupNum, seize_status, speak_id);
				return true;
			} catch (Exception e) {
				Log.exception(TAG, e);
				return false;
			}
		}
		return false;
	}

	/**
	 * The order matters: calls are cleared, then a registered client deregisters and waits up to
	 * about one second (10 rounds of 100 ms) for the registration callback to clear
	 * registerSuccessed, and only then are the heartbeat, agents and provider stopped, with the
	 * provider after the agents that use it. The flag is cleared at the end even if no callback
	 * came.
	 */
	public void halt() {
		Log.error(TAG, "halt::doubleCenterMode:" + doubleCenterMode);
		try {
			clearCall();
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		try {
			if(isRegistered()){
				deregister();
				int i=0;
				while(registerSuccessed){
					i++;
					Thread.sleep(100);
					if(i==10){
						break;
					}
				}

			}

		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		if (keepAlive != null) {
			keepAlive.halt();
		}
		if (regAgent != null) {
			regAgent.halt();
		}
		if (userAgent != null) {
			userAgent.hangupAll();
		}
		if (sip_provider != null) {
			sip_provider.halt();
		}
		if (keepAliveSdk != null) {
			keepAliveSdk.halt();
		}
		registerSuccessed = false;
	}

	public boolean switchForIpChange(String lastLocalIp, String currentIp) {
		Log.info("SipPocEngine.switchHost", "lastLocalIp:" + lastLocalIp
				+ " currentIp:" + currentIp + " host:" + user_profile.realm);
		// A null lastLocalIp gives false before the via address is touched.
		if (null == lastLocalIp) {
			return false;
		}
		try {
			// The via address is changed before register, so the contact URL built there uses the
			// new IP.
			sip_provider.setViaAddress(currentIp);
			return register(lastLocalIp);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		return false;
	}

	/**
	 * Sends a one-way answer to the request with the given id and subscribes no handler. The
	 * TD-LTE and LTE-R fields are sent empty, and the return value is always 0.
	 */
	public int sendVersionInformation(String version_REQ_ID) {

		setContactURL();
		VersionHandler versionHandler = new VersionHandler(sip_provider,
				"poc-server@" + user_profile.realm_orig,
				user_profile.contact_url);
		String clientVersion = "MDS6800_POC_SDK_V3.0.82_D20150508";
		String TD_LTEVersion = "";
		String LTE_RVersion = "";
		XmlMessage xmlMessage = XmlMessageFactory.createVersionResponseMsg(
				version_REQ_ID, clientVersion, TD_LTEVersion, LTE_RVersion);
		versionHandler.send("Version-Operator", xmlMessage);
		return 0;

	}

	public KeepAliveSip getKeepAlive() {
		return keepAlive;
	}

	/**
	 * This and the group-list methods below give false, null or nothing when startService has not
	 * built a user agent.
	 */
	public boolean deleteActiveGroup(String groupNum) {
		Log.info("SipPocEngine", "deleteActiveGroup::groupNum:" + groupNum
				+ "doubleCenterMode:" + doubleCenterMode + " host:"
				+ user_profile.realm);
		if (userAgent == null)
			return false;
		userAgent.deleteActiveGroup(groupNum);
		return true;
	}

	public boolean clearActiveGroup() {
		Log.info("SipPocEngine",
				"clearActiveGroup::" + "doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		if (userAgent == null) {
			return false;
		}
		userAgent.clearActiveGroup();
		return true;
	}

	public boolean changeGroupList(List<String[]> groupList) {
		Log.info("SipPocEngine",
				"changeGroupList::" + "doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		if (userAgent == null)
			return false;
		return userAgent.changeGroupList(groupList);
	}

	public void notifyGroupList() {
		Log.info("SipPocEngine",
				"notifyGroupList::" + "doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		if (userAgent == null)
			return;
		userAgent.notifyGroupList();
	}

	public boolean clearGroupList() {
		Log.info("SipPocEngine",
				"clearGroupList::doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		if (userAgent == null) {
			return false;
		}
		userAgent.clearGroupList();
		return true;

	}

	public Hashtable<String, String[]> getGroupList() {
		if (userAgent == null) {
			return null;
		}
		return userAgent.getGroupList();
	}

	public int getDoubleCenterMode() {
		return doubleCenterMode;
	}

	public void setDoubleCenterMode(int doubleCenterMode) {
		Log.info(TAG, "setDoubleCenterMode:: doubleCenterMode:"
				+ doubleCenterMode + " host:" + user_profile.realm);
		this.doubleCenterMode = doubleCenterMode;
	}

	/**
	 * Gives 0 when there is no user agent, otherwise the registration agent's last register time.
	 */
	public long getLastRegisterTime() {
		if (userAgent == null) {
			return 0;
		}
		return regAgent.lastRegisterTime;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	/**
	 * Each entry goes through addFn, so prefixes are removed and duplicates skipped in the same
	 * way.
	 */
	public void addAllFn(Collection<String> collection) {
		Log.info(TAG,
				"addAllFn::" + "doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		for (String string : collection) {
			addFn(string);
		}
	}

	public void addFn(String fnNumber) {
		Log.info(TAG, "addFn::fn" + fnNumber + "doubleCenterMode:"
				+ doubleCenterMode + " host:" + user_profile.realm);
		// A leading "086" is removed, so "086123" is stored as "123". A null passes this check and
		// is stored like any other value, at most once.
		if (fnNumber != null && fnNumber.startsWith("086")) {
			fnNumber = fnNumber.substring(3);
		}
		if (!fnCache.contains(fnNumber)) {
			fnCache.add(fnNumber);
		}
	}

	public void removeFn(String fnNumber) {
		Log.info(TAG,
				"removeFn::" + "fn" + fnNumber + "doubleCenterMode:"
						+ doubleCenterMode + " host:" + user_profile.realm);
		// The same prefix rule as addFn applies, so "086123" removes "123"; only the first match
		// is removed, and a missing number changes nothing.
		if (fnNumber != null && fnNumber.startsWith("086")) {
			fnNumber = fnNumber.substring(3);
		}
		fnCache.remove(fnNumber);
	}

	/**
	 * Callers get the live Vector, so changes they make affect the cache directly.
	 */
	public Vector<String> getFnCache() {
		return fnCache;
	}

	public void clearFn() {
		Log.info(TAG,
				"clearFn::" + "doubleCenterMode:" + doubleCenterMode + " host:"
						+ user_profile.realm);
		fnCache.clear();
	}

	public void nofityFnList() {
		Log.info(TAG,
				"nofityFnList::" + "doubleCenterMode:" + doubleCenterMode
						+ " host:" + user_profile.realm);
		// A snapshot copy is sent, so later cache changes do not affect the list already fired
		// with status 0.
		ArrayList<String> fnInfo = new ArrayList<String>();
		fnInfo.addAll(fnCache);
		ServiceNotify.fireFnQueryListResponse(fnInfo, 0);
	}

	public String[] getDoubleHead() {
		return doubleHead;
	}

	public void setDoubleHead(String[] doubleHead) {
		this.doubleHead = doubleHead;
	}
	

}
