/*
 * Coordinates two SipPocEngine instances, each with its own server profile, as a master and
 * standby pair. Start, register and halt go to both engines, while most call, group and
 * function-number operations go only to the engine in master mode, found by getActiveEngine. When
 * the local network id matches the other server and that engine is registered, switchMaster swaps
 * the modes and then, on a background thread, copies the cell id, temporary groups and double-head
 * state from the former master to the new one. The engine references and the online and list flags
 * are static, so every instance shares them. notifyOnline and notifyOffline update those flags and
 * decide when service status notifications fire.
 */
package com.syrodex.poc.sipua;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.data.Profile;
import com.syrodex.poc.groupcall.DoubleHeadHandler;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.RenewRegister;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.utils.UtilsHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.zoolu.tools.Log;

public class DoubleCenterEngine {

	/**
	 * Static and reassigned by each constructor call, so a new instance replaces the engines that
	 * every other instance sees.
	 */
	private static SipPocEngine engine1 = null;
	private static SipPocEngine engine2 = null;

	/**
	 * Each is set by notifyOnline and cleared by notifyOffline, so the list queries in
	 * notifyOnline run once for each transition from offline to online, not on repeated online
	 * notices.
	 */
	private static boolean engine1Status = false;
	private static boolean engine2Status = false;

	/**
	 * Each is set by syncFnDataFromFnList for the engine in that mode and cleared by notifyOffline
	 * for that mode; function-number sync needs both to be true.
	 */
	private static boolean masterFnListStatus = false;
	private static boolean slaveFnListStatus = false;

	private static RenewRegister renewRegister = null;

	private static DoubleCenterEngine instance;

	private static final String TAG = "DoubleCenterEngine";

	private DoubleCenterEngine() {
		engine1 = new SipPocEngine();
		engine2 = new SipPocEngine();
	}

	public static DoubleCenterEngine getInstance() {
		if (instance == null) {
			instance = new DoubleCenterEngine();
		}
		return instance;
	}

	/**
	 * Because the constructor writes the static engine fields, this drops both current engines for
	 * all callers, including code still holding the old instance.
	 */
	public static DoubleCenterEngine resetInstance() {
		instance = new DoubleCenterEngine();
		return instance;
	}

	public boolean startEngine() {
		// Both calls always run, because the local variables avoid short-circuiting; the result is
		// true when at least one engine started.
		boolean start1 = engine1.startEngine(6666);
		boolean start2 = engine2.startEngine(6667);
		return start1 || start2;
	}

	public boolean startService() {
		boolean start1 = engine1.startService();
		boolean start2 = engine2.startService();
		return start1 || start2;
	}

	public void halt() {
		engine1.halt();
		engine2.halt();
	}

	/**
	 * Both engines are always asked to register even if the first fails; true means at least one
	 * attempt reported success.
	 */
	public boolean register() {
		boolean register1 = engine1.register();
		boolean register2 = engine2.register();
		
		return (register1 || register2);
	}

	/**
	 * notifyOffline uses this to fire the offline status only once neither engine is registered.
	 */
	public boolean isRegistered() {
		return engine1.isRegistered() || engine2.isRegistered();
	}

	/**
	 * Both engines get the address change, the active one first, but only the active engine's
	 * result is returned.
	 */
	public boolean switchForIpChange(String last_local_ip, String local_ip) {
		boolean activeResult = getActiveEngine().switchForIpChange(last_local_ip, local_ip);
		boolean standbyResult = getStandbyEngine().switchForIpChange(last_local_ip, local_ip);
		return activeResult;
	}

	/**
	 * Only registered engines are deregistered, and the result reflects the active engine alone.
	 * Before setMasterEngine has assigned modes, both lookups fall back to engine1, so the same
	 * engine may be checked twice.
	 */
	public boolean deregister() {
		SipPocEngine activeEngine = this.getActiveEngine();
		SipPocEngine standbyEngine = this.getStandbyEngine();
		
		boolean result = false;
		boolean standbyResult = false;
		
		if(activeEngine.isRegistered()) {
			result = activeEngine.deregister();
		}
		
		if(standbyEngine.isRegistered()) {
			standbyResult = standbyEngine.deregister();
		}
		return result;
	}

	/**
	 * This method and the ones that follow up to setMute forward to the active engine only; the
	 * standby gets the same state later through the sync steps in switchMaster.
	 */
	public boolean answercall(String call_id, String answer_type) {
		return getActiveEngine().answercall(call_id, answer_type);
	}

	public boolean refuseCall(String call_id, String reason) {
		return getActiveEngine().refuseCall(call_id, reason);
	}

	public boolean cancelCall(String call_id, String reason) {
		return getActiveEngine().cancelCall(call_id, reason);
	}

	public boolean closeCall(String call_id, String reason) {
		return getActiveEngine().closeCall(call_id, reason);
	}

	public boolean call(int priority, String target, String callerFn, boolean isGroup, ServiceManager.CallIdListener callIdListener) {
		return getActiveEngine().call(priority, target, callerFn, isGroup, callIdListener);
	}

	public boolean holdCall(String call_id) {
		return getActiveEngine().holdCall(call_id);
	}

	public boolean retrieveCall(String call_id) {
		return getActiveEngine().retrieveCall(call_id);
	}

	public boolean quitcall(String callID, String reason) {
		return getActiveEngine().quitcall(callID, reason);
	}

	public boolean pushToTalk(String callId, int pttCode, String callerFn) {
		return getActiveEngine().pushToTalk(callId, pttCode, callerFn);
	}

	/**
	 * Both registered engines are sent the location. The return value is the active engine's
	 * result; the standby's is kept apart.
	 */
	public boolean publishLocation(String cellId) {
		boolean result = false;
		boolean standbyResult = false;
		if(this.getActiveEngine().isRegistered()) {
			result = this.getActiveEngine().publishLocation(cellId);
		}
		
		if(this.getStandbyEngine().isRegistered()) {
			standbyResult = this.getStandbyEngine().publishLocation(cellId);
		}
		
		return result;
	}

	public boolean queryGroupCallList() {
		return getActiveEngine().queryGroupCallList();
	}

	public boolean registerFnNumber(String function_num) {
		return getActiveEngine().registerFnNumber(function_num);
	}

	public boolean deregisterFnNumber(String function_num) {
		return getActiveEngine().deregisterFnNumber(function_num);
	}

	public boolean forceDeregisterFnNumber(String function_num, String target_user) {
		return getActiveEngine().forceDeregisterFnNumber(function_num, target_user);
	}

	public boolean querySingleFnNumber(String function_num) {
		return getActiveEngine().querySingleFnNumber(function_num);
	}

	public boolean queryFnNumberList() {
		return getActiveEngine().queryFnNumberList();
	}

	public boolean doubleHead(int sdhFlag, String masterEn, String hostEn) {
		return getActiveEngine().doubleHead(sdhFlag, masterEn, hostEn, null, null);
	}

	public boolean createTmpGroup(String groupName, int groupPriority, int groupMaxIdleTime, int groupLifespan, ArrayList<String> memberList) {
		return getActiveEngine().createTmpGroup(groupName, groupPriority, groupMaxIdleTime, groupLifespan, memberList, null, null);
	}

	public boolean removeTmpGroup(String groupNumber) {
		return getActiveEngine().removeTmpGroup(groupNumber);
	}

	public boolean modifyTmpGroup(String groupNumber, int groupPriority, ArrayList<String> memberList) {
		return getActiveEngine().modifyTmpGroup(groupNumber, null, groupPriority, memberList);
	}

	public boolean setCallForward(int type, int enable, String number, int time) {
		return getActiveEngine().setCallForward(type, enable, number, time);
	}

	public boolean queryCallForward(int type) {
		return getActiveEngine().queryCallForward(type);
	}

	public boolean setMute(String callID, boolean isMute) {
		return getActiveEngine().setMute(callID, isMute);
	}


	/* double center */
	private String getServer1Ip() {
		// A non-empty IP in the profile wins; otherwise the domain is resolved by a blocking
		// lookup. The result is an empty string when both are empty or the lookup fails.
		Profile profile1 = engine1.getServiceProfile();
		String server1Ip = "";

		if(!"".equals(profile1.serverIPAddress)) {
			server1Ip = profile1.serverIPAddress;
		} else if(!"".equals(profile1.serverDomain)) {
			try {
				server1Ip = InetAddress.getByName(profile1.serverDomain).getHostAddress();
			} catch (UnknownHostException e) {
				Log.exception(TAG, e);
			}
		}

		return server1Ip;
	}

	private String getServer2Ip() {
		// Same lookup as getServer1Ip, applied to the second engine's profile.
		Profile profile2 = engine2.getServiceProfile();
		String server2Ip = "";

		if(!"".equals(profile2.serverIPAddress)) {
			server2Ip = profile2.serverIPAddress;
		} else if(!"".equals(profile2.serverDomain)) {
			try {
				server2Ip = InetAddress.getByName(profile2.serverDomain).getHostAddress();
			} catch (UnknownHostException e) {
				Log.exception(TAG, e);
			}
		}

		return server2Ip;
	}

	/**
	 * Resolves both server addresses first, which may block on name lookups, then applies the mode
	 * choice.
	 */
	public void setMasterEngine(String local_ip) {
		String server1Ip = getServer1Ip();
		String server2Ip = getServer2Ip();
		Log.info(TAG, "setMasterEngine::networkId:" + local_ip + " server1Ip:" + server1Ip + " server2Ip:" + server2Ip);
		setMasterEngine(local_ip, server1Ip, server2Ip);
	}

	public void setMasterEngine(String local_ip, String server1Ip, String server2Ip) {
		Log.info(TAG, "setMasterEngine::engine1.isRegistered:" + engine1.isRegistered() + " engine2.isRegistered:" + engine2.isRegistered());

		// When local_ip equals server1Ip, engine1 becomes master even if server2Ip is equal too.
		// When local_ip matches neither address, both modes stay unchanged. Example: server1Ip
		// "a", server2Ip "b", local_ip "b" makes engine1 slave and engine2 master.
		if(server1Ip.equals(local_ip)) {
			engine1.setDoubleCenterMode(Constants.DOUBLE_CENTER_MASTER);
			engine2.setDoubleCenterMode(Constants.DOUBLE_CENTER_SLAVE);
		} else if(server2Ip.equals(local_ip)) {
			engine1.setDoubleCenterMode(Constants.DOUBLE_CENTER_SLAVE);
			engine2.setDoubleCenterMode(Constants.DOUBLE_CENTER_MASTER);
		}
		Log.info(TAG, "setMasterEngine::engine1 mode:" + engine1.getDoubleCenterMode() + " engine2 mode:" + engine2.getDoubleCenterMode());
	}

	private boolean checkActiveServerChange(String local_ip) {
		// Reads the profile of whichever engine is master now, with the same IP-then-domain rule
		// as getServer1Ip.
		String serverIp = getActiveEngine().getServiceProfile().serverIPAddress;
		String serverDomain = getActiveEngine().getServiceProfile().serverDomain;
		String serverAddr = "";

		if(!"".equals(serverIp)) {
			serverAddr = serverIp;
		} else if(!"".equals(serverDomain)) {
			try {
				serverAddr = InetAddress.getByName(serverDomain).getHostAddress();
			} catch (UnknownHostException e) {
				Log.exception(TAG, e);
			}
		}

		Log.debug(TAG, "checkActiveServerChange::serverAddr:" + serverAddr);
		// True means the active engine already points at local_ip, so switchMaster treats the call
		// as needing no switch.
		return local_ip.equals(serverAddr);
	}

	public void switchMaster(final String local_ip) {
		Log.info(TAG, "switchMaster::networkId:" + local_ip + " engine1.isRegistered:" + engine1.isRegistered() + " engine2.isRegistered:" + engine2.isRegistered());
		if(local_ip == null ||  local_ip.equals("")) {
			Log.info(TAG, "networkId is null.");
			return;
		}
		String server1Ip = getServer1Ip();
		String server2Ip = getServer2Ip();

		Log.info(TAG, "switchMaster::server1Ip:" + server1Ip + " server2Ip:" + server2Ip);

		// The guards run in order: an empty id, an id that already belongs to the active server,
		// and a target engine that is not registered each end the switch with no change.
		if(checkActiveServerChange(local_ip)) {
			Log.info(TAG, "networkId not change.");
			return;
		}

		if (!checkNetworkIdOnline(local_ip, server1Ip, server2Ip)) {
			Log.info(TAG, "networkId not online.");
			return;
		}

		// Calls and the active group are cleared on the old master before the modes flip, because
		// after setMasterEngine getActiveEngine returns the other engine.
		getActiveEngine().clearCall();
		getActiveEngine().clearActiveGroup();
		setMasterEngine(local_ip, server1Ip, server2Ip);

		// The thread starts after setMasterEngine has returned, so getStandbyEngine here yields
		// the former master as the data source and getActiveEngine the new master as the target.
		new Thread(){
			@Override
			public void run() {
				SipPocEngine standbyEngine = getStandbyEngine();
				SipPocEngine activeEngine = getActiveEngine();
				syncCellIdData(standbyEngine,activeEngine);
				syncTempGroupData(standbyEngine,activeEngine);
				syncDoubleHeadData(standbyEngine,activeEngine);
				// After syncing, each registered engine refreshes its group call list before
				// listeners get the switch notice.
				if (engine1.isRegistered()) {
					engine1.queryGroupCallList();
				}
				if (engine2.isRegistered()) {
					engine2.queryGroupCallList();
				}
				ServiceNotify.fireDoubleCenterSwitchNotify();
			}
		}.start();
	}

	private void syncDoubleHeadData(SipPocEngine sourceEngine, SipPocEngine targetEngine) {
		// Both arrays are read before the try block; any exception inside it, such as an array
		// shorter than four entries, is logged and ends the sync.
		String[] sourceDoubleHead = sourceEngine.getDoubleHead();
		String[] targetDoubleHead = targetEngine.getDoubleHead();
		try {
			Log.info(TAG, "syncDoubleHeadData::sourceDh:" + Arrays.toString(sourceDoubleHead) + " targetDh:" + Arrays.toString(targetDoubleHead));
			if(sourceDoubleHead != null) {

				// A join with the source's four values is sent when the target has no entry or
				// differs in element 0; when element 0 matches, nothing is sent.
				if(targetDoubleHead == null) {
					targetEngine.doubleHead(DoubleHeadHandler.TYPE_JOIN, sourceDoubleHead[0], sourceDoubleHead[1], sourceDoubleHead[2], sourceDoubleHead[3]);
				} else {
					if(!targetDoubleHead[0].equals(sourceDoubleHead[0])){
						targetEngine.doubleHead(DoubleHeadHandler.TYPE_JOIN, sourceDoubleHead[0], sourceDoubleHead[1], sourceDoubleHead[2], sourceDoubleHead[3]);
					}
				}

			} else if (sourceDoubleHead == null && targetDoubleHead != null) {
				// When the source has nothing but the target does, the target leaves using
				// elements 1 and 2 of its own entry.
				targetEngine.doubleHead(DoubleHeadHandler.TYPE_UNJOIN, targetDoubleHead[1], targetDoubleHead[2], null, null);
			}
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	public void syncFnDataFromFnList(SipPocEngine sipPocEngine) {
		// Marks whichever mode's list has arrived; an engine in neither mode sets no flag.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			masterFnListStatus = true;
		} else if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_SLAVE) {
			slaveFnListStatus = true;
		}

		Log.info(TAG, "syncFnDataFromFnList::masterFnStatus:" + masterFnListStatus + " slaveFnStatus:" + slaveFnListStatus );
		// Sync runs only once both lists are in, from the active engine to the standby. The flags
		// stay true until notifyOffline, so each later call repeats the sync.
		if(masterFnListStatus && slaveFnListStatus) {
			this.syncFnData(getActiveEngine(), getStandbyEngine());
		}
	}

	private void syncFnData(SipPocEngine sourceEngine, SipPocEngine targetEngine) {
		try {
			@SuppressWarnings("unchecked")
			Vector<String> sourceFnList = (Vector<String>)sourceEngine.getFnCache().clone();
			@SuppressWarnings("unchecked")
			Vector<String> targetFnList = (Vector<String>)targetEngine.getFnCache().clone();

			Log.info(TAG, "syncFnData::sourceFn:" + Arrays.toString(sourceFnList.toArray()) + " targetFn" + Arrays.toString(targetFnList.toArray()));

			boolean isExist = false;

			// The first pass deregisters target codes missing from the source, and the second pass
			// registers source codes missing from the target. Example: source [A, B] and target
			// [B, C] give deregister C, then register A.
			for(String targetFuncCode : targetFnList) {
				for(String sourceFuncCode: sourceFnList) {
					if(sourceFuncCode.equals(targetFuncCode)) {
						isExist = true;
						break;
					}
				}

				if(!isExist) {
					targetEngine.deregisterFnNumber(targetFuncCode);
				}

				// Reset for each outer element, since the flag only records a match for the
				// current code.
				isExist = false;
			}

			isExist = false;

			for(String sourceFuncCode: sourceFnList) {
				for(String targetFuncCode : targetFnList) {
					if(sourceFuncCode.equals(targetFuncCode)) {
						isExist = true;
						break;
					}
				}

				if(!isExist) {
					targetEngine.registerFnNumber(sourceFuncCode);
				}

				isExist = false;
			}

		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	private boolean syncTempGroupData(SipPocEngine sourceEngine, SipPocEngine targetEngine) {
		boolean isModify = false;
		try {

			// Both maps hold only temporary groups created by this engine's user, keyed by group
			// id.
			Hashtable<String, String[]> sourceTempGroupList = getTempGroupList(sourceEngine);
			Hashtable<String, String[]> targetTempGroupList = getTempGroupList(targetEngine);

			StringBuffer sourceTempGroupStr = new StringBuffer();
			Enumeration<String[]> sourceTempGroupEnum = sourceTempGroupList.elements();
			while(sourceTempGroupEnum.hasMoreElements()) {
				sourceTempGroupStr.append(Arrays.toString(sourceTempGroupEnum.nextElement())).append("\r\n");
			}

			StringBuffer targetTempGroupStr = new StringBuffer();
			Enumeration<String[]> targetTempGroupEnum = targetTempGroupList.elements();
			while(targetTempGroupEnum.hasMoreElements()) {
				targetTempGroupStr.append(Arrays.toString(targetTempGroupEnum.nextElement())).append("\r\n");
			}
			Log.info(TAG, "syncTempGroupData::sourceTmp:" + sourceTempGroupStr.toString() + " targetTmp:" + targetTempGroupStr.toString());

			boolean isExist = false;
			String[] targetGroupCall = null;

			// Target groups whose id is missing from the source are removed, using element 1 of
			// the target entry as the group number.
			for(String targetGroupId : targetTempGroupList.keySet()) {
				targetGroupCall = targetTempGroupList.get(targetGroupId);
				for(String sourceGroupId: sourceTempGroupList.keySet()) {
					if(sourceGroupId.equals(targetGroupId)) {
						isExist = true;
						break;
					}
				}

				if(!isExist) {
					targetEngine.removeTmpGroup(targetGroupCall[1]);
				}

				isExist = false;
			}

			isExist = false;

			for(String sourceGroupId: sourceTempGroupList.keySet()) {
				String[] sourceGroupCall = sourceTempGroupList.get(sourceGroupId);
				for(String targetGroupId : targetTempGroupList.keySet()) {
					targetGroupCall = targetTempGroupList.get(targetGroupId);
					if(sourceGroupId.equals(targetGroupId)) {
						// For an id present in both maps, a modify is issued only when element 3
						// or element 6 differs. The method returns true only when at least one
						// modify was sent, not on removals or creations.
						if(!sourceGroupCall[3].equals(targetGroupCall[3]) || !sourceGroupCall[6].equals(targetGroupCall[6])) {
							isModify = true;
							UtilsHelper.modifyTempGroup(sourceGroupCall, targetEngine);
						}
						isExist = true;
						break;
					}
				}

				// Source groups with no matching target id are created on the target from the full
				// source entry.
				if(!isExist) {
					UtilsHelper.createTempGroup(sourceGroupCall, targetEngine);
				}

				isExist = false;
			}

		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		return isModify;
	}

	private Hashtable<String, String[]> getTempGroupList(SipPocEngine sipPocEngine) {
		Hashtable<String, String[]> tempGroupList = new Hashtable<String, String[]>();
		String username = sipPocEngine.getServiceProfile().username;
		@SuppressWarnings("unchecked")
		Hashtable<String, String[]> groupList = (Hashtable<String, String[]>)sipPocEngine.getGroupList().clone();
		for(String groupId: groupList.keySet()) {
			String[] tempGroups = groupList.get(groupId);
			// type 4 marks a temporary group; only the ones created by this user are kept
			if(tempGroups[0].equals("4")
					&& tempGroups[4] != null
					&& tempGroups[4].equals(username)) {
				tempGroupList.put(groupId, tempGroups);
			}
		}
		return tempGroupList;
	}

	private void syncCellIdData(SipPocEngine sourceEngine, SipPocEngine targetEngine) {
		// The source's cell id is published on the target whatever the target's registration
		// state, unlike publishLocation above.
		String cellId = sourceEngine.getCellId();
		Log.info(TAG, "syncCellIdData::cellId:" + cellId);
		targetEngine.publishLocation(cellId);
	}

	private boolean checkNetworkIdOnline(String networkId, String server1Ip, String server2Ip) {
		Log.info(TAG, "checkNetworkIdOnline");

		// True only when networkId matches a server address and that server's engine is
		// registered; server 1 is checked first.
		if(server1Ip.equals(networkId)) {
			return engine1.isRegistered();

		} else if(server2Ip.equals(networkId)) {
			return engine2.isRegistered();
		}

		return false;
	}

	public SipPocEngine getActiveEngine() {
		// The engine in master mode wins, engine1 before engine2. When neither is master, engine1
		// is returned, so callers always get an engine.
		if(engine1.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			Profile profile1 = engine1.getServiceProfile();
			Log.debug(TAG, "active::host:" + (profile1.serverIPAddress != null && profile1.serverIPAddress.length() != 0 ? profile1.serverIPAddress : profile1.serverDomain));
			return engine1;
		} else if(engine2.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			Profile profile2 = engine2.getServiceProfile();
			Log.debug(TAG, "active::host:" + (profile2.serverIPAddress != null && profile2.serverIPAddress.length() != 0 ? profile2.serverIPAddress : profile2.serverDomain));
			return engine2;
		}
		
		return engine1;
	}

	public SipPocEngine getStandbyEngine() {

		// Mirrors getActiveEngine for slave mode, with the same fallback to engine1, which can be
		// the same engine getActiveEngine returns when no modes are set.
		if(engine1.getDoubleCenterMode() == Constants.DOUBLE_CENTER_SLAVE) {
			Profile profile1 = engine1.getServiceProfile();
			Log.info(TAG, "standby:engine1 host:" + (profile1.serverIPAddress == null ? profile1.serverDomain : profile1.serverIPAddress));
			return engine1;
		} else if(engine2.getDoubleCenterMode() == Constants.DOUBLE_CENTER_SLAVE) {
			Profile profile2 = engine2.getServiceProfile();
			Log.info(TAG, "standby:engine2 host:" + (profile2.serverIPAddress == null ? profile2.serverDomain : profile2.serverIPAddress));
			return engine2;
		}
		return engine1;
	}

	public void setRenewRegisterTime(String realm, int reg_times) {
		Log.info(TAG, "setRenewRegisterTime::realm:" + realm + " reg_times:" + reg_times + "engine1.isRegistered:" + engine1.isRegistered() + " engine2.isRegistered:" + engine2.isRegistered());
		 Profile profile1 = engine1.getServiceProfile();
		 Profile profile2 = engine2.getServiceProfile();

		 // realm is matched against each profile's IP and domain, profile 1 first; a realm
		 // matching neither changes nothing. setRenewRegister must have been called first, since
		 // renewRegister starts as null.
		 if (profile1.serverIPAddress.equals(realm) || profile1.serverDomain.equals(realm)) {
			 // The per-server value in ConfigParam is written only when it differs, but the next
			 // renew time is reset either way.
			 if(ConfigParam.REG1_TIMES != reg_times) {
				 ConfigParam.REG1_TIMES = reg_times;
			 }
			 renewRegister.resetEngine1NextRenewTime();
		 } else if (profile2.serverIPAddress.equals(realm) || profile2.serverDomain.equals(realm)) {
			 if(ConfigParam.REG2_TIMES != reg_times) {
				 ConfigParam.REG2_TIMES = reg_times;
			 }
			 renewRegister.resetEngine2NextRenewTime();
		 }
	}

	public void notifyOnline(SipPocEngine sipPocEngine) {
		int doubleCenterMode = sipPocEngine.getDoubleCenterMode();
		String host = sipPocEngine.user_profile.realm;
		Log.info(TAG, "notifyOnline::doubleCenterMode:" + doubleCenterMode + " host:" + host + " engine1Status:" + engine1Status  + " engine2Status"+ engine2Status);
		// Engines are identified by comparison with the static fields; an engine that is neither
		// one updates no flag but can still fire a status notice below.
		if(engine1.equals(sipPocEngine)){
			// Function-number and group lists are queried only on the first online notice since
			// the last offline one.
			if(!engine1Status) {
				sipPocEngine.queryFnNumberList();
				sipPocEngine.queryGroupCallList();
			}
			engine1Status = true;
		} else if(engine2.equals(sipPocEngine)){
			if(!engine2Status) {
				sipPocEngine.queryFnNumberList();
				sipPocEngine.queryGroupCallList();
			}
			engine2Status = true;
		}

		// A master coming online always reports status 0, while a slave does so only when the
		// active engine is not registered, so the slave alone keeps the service reported as up.
		if(doubleCenterMode == Constants.DOUBLE_CENTER_MASTER) {
			ServiceNotify.fireServiceStatusNotify(0, "");
		} else if (doubleCenterMode == Constants.DOUBLE_CENTER_SLAVE) {
			if(!getActiveEngine().isRegistered()) {
				ServiceNotify.fireServiceStatusNotify(0, "");
			}
		}
	}

	public void notifyOffline(SipPocEngine sipPocEngine, String reason) {
		int doubleCenterMode = sipPocEngine.getDoubleCenterMode();
		String host = sipPocEngine.user_profile.realm;
		Log.info(TAG, "notifyOffline::doubleCenterMode:" + doubleCenterMode + " host:" + host + " reason:" + reason + " isRegistered:" + isRegistered());

		// The per-engine flag is cleared so the next notifyOnline queries the lists again.
		if(engine1.equals(sipPocEngine)){
			engine1Status = false;
		} else if(engine2.equals(sipPocEngine)){
			engine2Status = false;
		}

		// Clearing the flag for this mode holds back function-number sync until this engine's list
		// arrives again.
		if(doubleCenterMode == Constants.DOUBLE_CENTER_MASTER) {
			masterFnListStatus = false;
		} else if(doubleCenterMode == Constants.DOUBLE_CENTER_SLAVE) {
			slaveFnListStatus = false;
		}

		// The -1 status with the reason is reported only when neither engine remains registered.
		if(!isRegistered()) {
			ServiceNotify.fireServiceStatusNotify(-1, reason);
		}
	}

	public SipPocEngine getEngine1() {
		return engine1;
	}

	public void setEngine1(SipPocEngine engine1) {
		// Writes the static field, so the change is seen by every instance and by the sync thread
		// in switchMaster.
		DoubleCenterEngine.engine1 = engine1;
	}

	public SipPocEngine getEngine2() {
		return engine2;
	}

	public void setEngine2(SipPocEngine engine2) {
		DoubleCenterEngine.engine2 = engine2;
	}

	public void setRenewRegister(RenewRegister renewRegister) {
		// Required before setRenewRegisterTime, which calls into this object without a null check.
		DoubleCenterEngine.renewRegister = renewRegister;
	}

}
