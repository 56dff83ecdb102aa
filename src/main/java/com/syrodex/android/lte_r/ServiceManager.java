/*
 * Validates the arguments of each public PoC operation and forwards it to the DoubleCenterEngine,
 * which holds two SIP PoC engines, one for the main server (master) and one for the
 * disaster-recovery server (slave). Setup has an order: setServerAddress, setUserAccount and
 * setUserNum fill a private ServiceProfile; initialize starts the engine; startService with an
 * empty previous IP copies that profile into both engines, starts register renewal, then starts
 * service and registers. Most operations return 0 on success, -2 on a rejected argument without
 * calling the engine, and -1 when the engine reports failure or an exception is caught. State is
 * shared through static fields (engine, profile, renewRegister, listener) and the global flags in
 * ConfigParam, which the diagnosis, logging, muting and call-waiting methods read and write.
 */
package com.syrodex.android.lte_r;

import android.content.Context;
import android.content.Intent;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.data.Profile;
import com.syrodex.poc.groupcall.DoubleHeadHandler;
import com.syrodex.poc.httpserver.HttpServerService;
import com.syrodex.poc.media.JAudioLauncher;
import com.syrodex.poc.media.RtpStreamSender_Android;
import com.syrodex.poc.media.RtpStreamSender_Java;
import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.Context_Android;
import com.syrodex.poc.utils.RenewRegister;
import com.syrodex.poc.utils.ServiceNotify;

import java.util.ArrayList;
import java.util.Hashtable;

import org.zoolu.net.IpAddress;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.tools.Log;

/**
 * Public entry point; callers reach it through getInstance, and every method below uses the static
 * engine created in the private constructor.
 */
public class ServiceManager {

    /**
     * CallId回调接口CallIdListener
     */
    public interface CallIdListener {

        /**
         * 处理生成的CallId
         *
         * @param callId
         */
        void callIdNotify(String callId);
    }

    private static final String TAG = "PocInterface.ServiceManager";

    /**
     * Only one listener is held at a time; registering another replaces it, and
     * unRegisterServiceEventListener sets it back to null.
     */
    private static ServiceEventListener serviceEventListener = null;

    /**
     * Replaced by reset with a new DoubleCenterEngine instance, so methods must read this field on
     * each call rather than keep their own copy.
     */
    private static DoubleCenterEngine engine = null;

    private static ServiceManager instance = null;

    /**
     * Used only by the local loopback methods; each startLocalLoopback stops the previous launcher
     * and puts a new one here.
     */
    private JAudioLauncher jAudioLauncher = null;

    /**
     * Holds what the caller sets before startService: user identity, the local IP, and a domain
     * and an IP for each server, where 1 is the main server and 2 the disaster-recovery server.
     * setServerAddress fills either the domain or the IP of a server and empties the other;
     * setServiceProfile later copies server 1 to engine1 and server 2 to engine2.
     */
    private class ServiceProfile {

        private String ISDNNumber = "";
        private String username = "";
        private String password = "";
        private String localIp = "";

        private String serverIPAddress1 = "";
        private String serverDomain1 = "";
        private String serverIPAddress2 = "";
        public String serverDomain2 = "";

        private int workMode = 1;
        private int serviceMode = 1;
    }

    private static ServiceProfile profile = null;

    private static RenewRegister renewRegister = null;

    /**
     * loadSystem runs first so ConfigParam.SYSTEM is set before the engine is obtained.
     * RenewRegister and the engine are linked in both directions so the renewal logic can
     * re-register through the engine and the engine can reach the renewal.
     */
    private ServiceManager() {
        loadSystem();
        engine = DoubleCenterEngine.getInstance();
        profile = new ServiceProfile();
        renewRegister = new RenewRegister();
        renewRegister.setEngine(engine);
        engine.setRenewRegister(renewRegister);
    }

    /**
     * 获取ServiceManager的实例。
     *
     * @return 获得的ServiceManager的实例。
     */
    public static ServiceManager getInstance() {
        // Lazily creates the single instance on first use; later calls return the same object and
        // do not run the constructor again.
        if (instance == null)
            instance = new ServiceManager();
        return instance;

    }

    /**
     * 检测运行系统：没有android.os.Build时按Java系统处理
     */
    private void loadSystem() {
        // On Android the Build class loads and SYSTEM keeps its existing value; on a plain JVM the
        // lookup throws and SYSTEM becomes 2, which setMuted uses to pick RtpStreamSender_Java.
        try {
            Class.forName("android.os.Build");

        } catch (ClassNotFoundException e) {
            ConfigParam.SYSTEM = 2;
        }

    }

    /**
     * 设置Android环境的上下文。
     *
     * @param context 需要设置的Android上下文。
     */
    public void setContext(Context context) {
        // Stored in the static Context_Android.context, which getContext returns and diagnosis
        // needs to start or stop the HTTP server service.
        Context_Android.context = context;
    }

    /**
     * 获取PoC接口模块使用的上下文。
     *
     * @return 上下文。
     */
    public Context getContext() {
        return Context_Android.context;
    }

    /**
     * 设置服务器地址。
     *
     * @param nAddressType 0：默认域名；1：默认IP，2：指定域名；3：指定IP。
     * @param szAddress1   主服务器地址。
     * @param szAddress2   容灾服务器地址。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int setServerAddress(int nAddressType, String szAddress1,
            String szAddress2) {
        // Only the profile is changed here; the addresses reach the engines when startService is
        // called with an empty previous IP. Any type other than the default-domain constant, 2 or
        // 3 returns -2 and leaves the profile as it was.
        Log.info(TAG, "setServerAddress:: nAddressType: " + nAddressType
                + ", szAddress1:" + szAddress1 + ", szAddress2" + szAddress2);

        if (nAddressType == ServiceConstant.ADDRESS_TYPE_DEFAULTDOMAIN) {
            profile.serverDomain1 = "sip1.pocserver.example";
            profile.serverIPAddress1 = "";
            profile.serverDomain2 = "sip2.pocserver.example";
            profile.serverIPAddress2 = "";
        } else if (nAddressType == 2) {
            // A request is rejected only when both addresses are empty. If just one is given, the
            // other is stored as passed, so type 2 with a non-empty first address and a null
            // second one sets serverDomain2 to null.
            if ((szAddress1 == null || szAddress1.equals(""))
                    && (szAddress2 == null || szAddress2.equals(""))) {
                return -2;
            }
            profile.serverDomain1 = szAddress1;
            profile.serverIPAddress1 = "";
            profile.serverDomain2 = szAddress2;
            profile.serverIPAddress2 = "";

        } else if (nAddressType == 3) {
            if ((szAddress1 == null || szAddress1.equals(""))
                    && (szAddress2 == null || szAddress2.equals(""))) {
                return -2;
            }
            // For type 3 the arguments are stored as IP addresses and both domains are emptied,
            // the reverse of type 2.
            profile.serverIPAddress1 = szAddress1;
            profile.serverDomain1 = "";
            profile.serverIPAddress2 = szAddress2;
            profile.serverDomain2 = "";

        } else {
            return -2;
        }
        return 0;
    }

    /**
     * 设置用户的Account
     *
     * @param szUserName 用户名。
     * @param szPassword 密码。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int setUserAccount(String szUserName, String szPassword) {
        // The password is masked in the log. Both values must be non-empty; if either check fails,
        // neither field of the profile is changed.
        Log.info(TAG, "setUserAccount:: szUserName:" + szUserName
                + ", szPassword:******");
        if (szUserName == null || szUserName.equals(""))
            return -2;

        if (szPassword == null || szPassword.equals(""))
            return -2;

        profile.username = szUserName;
        profile.password = szPassword;

        return 0;
    }

    /**
     * 设置用户电话号码。
     *
     * @param szUN 电话号码。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int setUserNum(String szUN) {
        Log.info(TAG, "setUserNum:: szUN:" + szUN);

        // A null or empty number returns -2 and keeps any number set earlier.
        if (szUN != null && !szUN.equals(""))
            profile.ISDNNumber = szUN;
        else
            return -2;
        return 0;
    }

    /**
     * 设置单元初始化模式
     *
     * @param nMode 1：代理模式；2：路由模式。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int initialize(int nMode) {
        Log.info(TAG, "initialize:: nMode:" + nMode);
        // Modes 1 and 2 take the same path: the mode is stored in the profile and the engine is
        // started. Any other value returns -2 without starting the engine.
        if (nMode == 1) {
            profile.workMode = nMode;
            return initialize();
        } else if (nMode == 2) {
            profile.workMode = nMode;
            return initialize();
        } else
            return -2;
    }

    private int initialize() {
        // Shared by initialize(int) and reset; the engine's boolean start result maps to 0 or -1.
        boolean isStart = engine.startEngine();
        if (isStart) {
            Log.info(TAG, "initialize success.");
            return 0;
        }
        Log.error(TAG, "initialize failed.");
        return -1;
    }

    /**
     * 解除单元初始化。
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int unInitialize() {
        // Register renewal is switched off before the engine halts, so renewal is stopped first.
        // Any exception from either step is logged and gives -1.
        try {
            Log.info(TAG, "unInitialize ...");
            renewRegister.setRenewRegister(false);
            engine.halt();
            Log.info(TAG, "unInitialize success.");
            return 0;
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }
        return -1;
    }

    /**
     * 单元复位。
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int reset() {
        try {
            Log.info(TAG, "reset ...");
            // Order matters: the old engine is uninitialized before a new one is created, and if
            // that fails no new engine is made and the method returns -1.
            int result = unInitialize();
            if (result == 0) {
                // resetInstance replaces the engine. renewRegister keeps the old instance, but the
                // two SipPocEngines and the engine's renewRegister are static, so it renews the new ones.
                engine = DoubleCenterEngine.resetInstance();
                result = initialize();

                if (result == 0) {
                    Log.info(TAG, "reset success.");
                    return 0;
                }
            }
            Log.error(TAG, "reset failed.");
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
        return -1;
    }

    /**
     * 启动服务。
     *
     * @param nReason 变更原因：1power on；2：restart service；3：ip changed。
     * @param szPreIP 先前IP地址，如果为空，则为首次启动服务。
     * @param szCurIP 当前IP地址，不能为空。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int startService(int nReason, String szPreIP, String szCurIP) {
        // The reason must be 1 to 3 and the current IP non-empty; otherwise -2 is returned before
        // anything is stored.
        Log.info(TAG, "startService:: nReason:" + nReason + " szPreIP:"
                + szPreIP + " szCurIP:" + szCurIP);
        if (nReason < 1 || nReason > 3) {
            return -2;
        }
        if (szCurIP == null || szCurIP.equals("")) {
            return -2;
        }
        try {
            // The reason and local IP are stored and the global local IP is set before the engine
            // is used, so these values stay changed even when the start below fails.
            profile.serviceMode = nReason;
            profile.localIp = szCurIP;
            IpAddress.setLocalIpAddress(szCurIP);

            boolean result = false;

            // An empty previous IP means a first start: both engines get their profiles, renewal
            // monitoring starts, and registration is attempted only if the engine's service
            // started. For example startService(1, null, ip) follows this path, while
            // startService(3, old, new) with different IPs calls switchForIpChange instead.
            if (szPreIP == null || szPreIP.equals("")) {

                setServiceProfile();
                renewRegister.monitorRegister();

                result = engine.startService();
                if (result) {
                    result = engine.register();
                }
            } else {
                // A previous IP equal to the current one leaves result false, so the call returns
                // -1 without contacting the engine.
                if (!szPreIP.equals(szCurIP)) {
                    result = engine.switchForIpChange(szPreIP, szCurIP);
                }
            }
            if (result) {
                Log.info(TAG, "startService success.");
                return 0;
            }
            Log.error(TAG, "startService failed.");
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
        return -1;
    }

    /**
     * 停止服务。
     *
     * @param nReason 停止原因：1：power off；2：S3 enter；3：system error。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int stopService(int nReason) {
        Log.info(TAG, "stopService:: nReason:" + nReason);
        if (nReason < 1 || nReason > 3) {
            return -2;
        }
        // nReason is only range-checked. Renewal is switched off before deregistering and stays
        // off even when deregistration fails.
        renewRegister.setRenewRegister(false);
        boolean result = engine.deregister();
        if (result) {
            Log.info(TAG, "stopService success.");
            return 0;
        }
        Log.error(TAG, "stopService failed.");
        return -1;
    }

    private void setServiceProfile() {
        Log.info(TAG, "setServiceProfile");
        // The engine's existing Profile is reused when present, so only the fields set here
        // change; a new Profile is made when the engine has none.
        Profile profile1 = engine.getEngine1().getServiceProfile();
        if (profile1 == null) {
            profile1 = new Profile();
        }
        // Identity and local IP are the same for both engines; only the server fields and the
        // double-center mode differ.
        profile1.ISDNNumber = profile.ISDNNumber;
        profile1.username = profile.username;
        profile1.password = profile.password;
        profile1.localIp = profile.localIp;
        profile1.serverDomain = profile.serverDomain1;
        profile1.serverIPAddress = profile.serverIPAddress1;
        engine.getEngine1().setProfile(profile1);
        // Engine1 gets server 1's domain and IP and is marked master; engine2 below gets server
        // 2's and is marked slave.
        engine.getEngine1().setDoubleCenterMode(Constants.DOUBLE_CENTER_MASTER);

        Profile profile2 = engine.getEngine2().getServiceProfile();
        if (profile2 == null) {
            profile2 = new Profile();
        }
        profile2.ISDNNumber = profile.ISDNNumber;
        profile2.username = profile.username;
        profile2.password = profile.password;
        profile2.localIp = profile.localIp;

        profile2.serverDomain = profile.serverDomain2;
        profile2.serverIPAddress = profile.serverIPAddress2;

        engine.getEngine2().setProfile(profile2);
        engine.getEngine2().setDoubleCenterMode(Constants.DOUBLE_CENTER_SLAVE);

    }

    /**
     * 应答呼叫。
     *
     * @param szCallID     被应答的呼叫CallID。
     * @param szAnswerType 应答级别：“10”：正常应答；“11”：高优先级。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int answerCall(String szCallID, String szAnswerType) {
        Log.info(TAG, "answerCall:: szCallID:" + szCallID + " szAnswerType:"
                + szAnswerType);
        if (szCallID == null || szCallID.equals(""))
            return -2;

        try {
            // The answer type is passed to the engine unchecked. Unlike the other call operations,
            // an exception here is caught and turned into -1.
            boolean result = engine.answercall(szCallID, szAnswerType);
            if (!result)
                return -1;
            return 0;
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
        return -1;
    }

    /**
     * 拒绝呼叫。
     *
     * @param szCallID 待拒绝的呼叫CallID。
     * @param szReason 拒绝原因：见拒绝原因定义。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int rejectCall(String szCallID, String szReason) {
        Log.info(TAG, "rejectCall:: szCallID:" + szCallID + " szReason:"
                + szReason);

        if (szCallID == null || szCallID.equals(""))
            return -2;

        // The reason is passed unchecked; only the CallID must be non-empty. An exception from the
        // engine is not caught here.
        boolean result = engine.refuseCall(szCallID, szReason);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 取消呼叫。
     *
     * @param szCallID 被取消的呼叫CallID。
     * @param szReason 取消原因：见取消原因定义。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int cancelCall(String szCallID, String szReason) {
        Log.info(TAG, "cancelCall:: szCallID:" + szCallID + " szReason:"
                + szReason);

        if (szCallID == null || szCallID.equals(""))
            return -2;

        // Cancels an outgoing call through the engine; same checks and return mapping as
        // rejectCall.
        boolean result = engine.cancelCall(szCallID, szReason);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 呼叫结束动作。
     *
     * @param szCallID 结束的呼叫CallID。
     * @param szReason 结束原因：见结束原因定义。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int endCall(String szCallID, String szReason) {
        Log.info(TAG, "endCall:: szCallID:" + szCallID + " szReason:" + szReason);

        if (szCallID == null || szCallID.equals(""))
            return -2;

        // Ends the call through the engine's closeCall; only the CallID is checked.
        boolean result = engine.closeCall(szCallID, szReason);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 发起呼叫/在组呼叫/Pretalk/自组大呼/紧急呼叫/拓展紧急呼叫，具体请看呼叫类型定义。
     *
     * @param nCallType      呼叫类型。
     * @param szCallerFN     主叫功能编号
     * @param szCalleeNum    被叫号码
     * @param nPriority      —1：已被抢占，无法获得优先级，只能重新申请 0：服务占用 1：紧急应答 2：紧急呼叫 3：组呼叫，单呼应答
     *                       4：单呼
     * @param callIdListener 设置CallId的回调函数
     * @return 0：成功；其他：失败。（返回码待讨论
     */
    public int makeCall(int nCallType, String szCallerFN, String szCalleeNum,
            int nPriority, CallIdListener callIdListener) {
        Log.info(TAG, "makeCall:: nCallType:" + nCallType + " szCallerFN:"
                + szCallerFN + " szCalleeNum:" + szCalleeNum + " nPriority:"
                + nPriority);

        if (szCalleeNum == null || szCalleeNum.equals(""))
            return -2;

        // Priority must lie in -1 to 4, so for example 5 or -2 returns -2. The engine gets the
        // callee number, the caller function number, false for a non-group call, and the listener
        // through which it reports the CallId it creates.
        if (nPriority < -1 || nPriority > 4)
            return -2;

        boolean isCallOut = engine.call(nPriority, szCalleeNum, szCallerFN,
                false, callIdListener);
        if (isCallOut)
            return 0;
        return -1;
    }

    /**
     * 呼叫保持。
     *
     * @param szCallID 被保持呼叫的CallID。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int holdCall(String szCallID) {
        Log.info(TAG, "holdCall:: szCallID:" + szCallID);

        if (szCallID == null || szCallID.equals(""))
            return -2;

        // Holding and recovering a call go to engine.holdCall and engine.retrieveCall with the
        // same CallID check.
        boolean result = engine.holdCall(szCallID);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 呼叫恢复。
     *
     * @param szCallID 被恢复呼叫的CallID。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int recoveryCall(String szCallID) {
        Log.info(TAG, "recoveryCall:: szCallID:" + szCallID);

        if (szCallID == null || szCallID.equals(""))
            return -2;

        boolean result = engine.retrieveCall(szCallID);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 设置呼叫转移
     *
     * @param nCode   呼叫条件：0: Unconditional 1: Busy 2: No reply 3: Not reachable
     * @param nEnable 呼叫激活 0: Not active 1: Active
     * @param szFwNum 被转移到的手机号码
     * @param nTime   无应答转移时的等待应答时间
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int callForwardSet(int nCode, int nEnable, String szFwNum,
            int nTime) {
        Log.info(TAG, "callForwardSet:: nCode:" + nCode + " nEnable:" + nEnable
                + " szFwNum:" + szFwNum + " nTime:" + nTime);

        // Every condition must hold: code 0 to 3, enable 0 or 1, a non-empty forward number and a
        // non-negative time. For example code 2, enable 1, a number and time 0 is accepted, while
        // enable 2 returns -2.
        if (nCode < 0
                || nCode > 3
                || nEnable > 1
                || nEnable < 0
                || szFwNum == null || szFwNum.equals("") || nTime < 0)
            return -2;

        boolean result = engine.setCallForward(nCode, nEnable, szFwNum,
                nTime);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 查询呼叫转移状态
     *
     * @param nCode 呼叫条件：0: Unconditional 1: Busy 2: No reply 3: Not reachable
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int callForwardSetQuery(int nCode) {
        Log.info(TAG, "callForwardSet:: nCode:" + nCode);

        if (nCode < 0 || nCode > 3)
            return -2;

        // Only the code range is checked before the query is handed to the engine.
        boolean result = engine.queryCallForward(nCode);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 设置呼叫等待
     *
     * @param nCode 0：Deactive 1：Active
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int callWaitingSet(int nCode) {
        // Only the range is checked. The setting is kept in the SDK; the server is not contacted.
        Log.info(TAG, "callWaitingSet:: nCode:" + nCode);
        if (nCode < 0 || nCode > 1)
            return -2;
        // The flag is stored globally and a response with result 0 and empty text is fired through
        // ServiceNotify before this method returns.
        ConfigParam.CALL_WAITING = nCode == 1;
        ServiceNotify.fireCallWaitingSetResponse(nCode, 0, "");
        return 0;
    }

    /**
     * 查询呼叫等待状态
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int callWaitingSetQuery() {
        Log.info(TAG, "callWaitingSetQuery");
        // Answers from the stored flag, reporting 1 for on and 0 for off, without asking the
        // engine.
        ServiceNotify.fireCallWaitingSetQueryResponse(ConfigParam.CALL_WAITING ? 1 : 0, 0, "");
        return 0;
    }

    /**
     * 退出呼叫。
     *
     * @param szCallID 被退出呼叫CallID。
     * @param szReason 退出原因，不能为空。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int exitCall(String szCallID, String szReason) {
        Log.info(TAG, "exitCall:: szCallID:" + szCallID + " szReason:"
                + szReason);

        if (szCallID == null || szCallID.equals(""))
            return -2;

        // Unlike rejectCall or endCall, the reason is required here and an empty one returns -2.
        if (szReason == null || szReason.equals(""))
            return -2;

        boolean result = engine.quitcall(szCallID, szReason);
        if (result)
            return 0;
        return -1;
    }

    /**
     * PTT动作。
     *
     * @param szCallID   当前呼叫CallID。
     * @param nCode      PTT按键动作：0或1。
     * @param szCallerFN 主叫功能编号。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int pttOperate(String szCallID, int nCode, String szCallerFN) {
        Log.info(TAG, "pttOperate:: szCallID:" + szCallID + " nCode:" + nCode
                + " szCallerFN:" + szCallerFN);
        if (szCallID == null || szCallID.equals(""))
            return -2;

        // The PTT code must be 0 or 1; the caller function number is passed without a check.
        if (nCode < 0 || nCode > 1)
            return -2;

        boolean result = engine.pushToTalk(szCallID, nCode, szCallerFN);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 加入一个Active的项目组创建的呼叫/邀请和创建加入一个项目组/邀请一个项目组成员加入确定的项目组，具体请看呼叫类型定义。
     *
     * @param nCallType      呼叫类型。
     * @param szGroupRef     组参考号码。
     * @param szCallerFN     主叫功能编号。
     * @param nPriority      占用的优先级：—1：已被抢占，无法获得优先级，只能重新申请0：服务占用1：紧急应答2：紧急呼叫3：组呼叫，单呼应答4：单呼
     * @param callIdListener 设置CallId的回调函数
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int joinActiveGroup(int nCallType, String szGroupRef,
            String szCallerFN, int nPriority, CallIdListener callIdListener) {
        Log.info(TAG, "joinActiveGroup:: nCallType:" + nCallType
                + " szGroupRef:" + szGroupRef + " szCallerFN:" + szCallerFN
                + " nPriority:" + nPriority);

        if (szGroupRef == null || szGroupRef.equals(""))
            return -2;

        if (nPriority < -1 || nPriority > 4)
            return -2;

        // Same engine call as makeCall, but the target is the group reference and the group flag
        // is true.
        boolean isCallOut = engine.call(nPriority, szGroupRef, szCallerFN,
                true, callIdListener);
        if (isCallOut)
            return 0;
        return -1;
    }

    /**
     * 上报驻留小区ID。
     *
     * @param szCellID 驻留小区ID。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int publishLocation(String szCellID) {
        Log.info(TAG, "publishLocation:: szCellID:" + szCellID);

        // The cell ID must be non-empty; the engine publishes it.
        if (szCellID == null || szCellID.equals(""))
            return -2;

        boolean result = engine.publishLocation(szCellID);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 查询用户组列表
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int queryGroupList() {
        Log.info(TAG, "queryGroupList");
        // Takes no arguments, so the only failure is the engine returning false, which gives -1.
        boolean result = engine.queryGroupCallList();
        if (result)
            return 0;
        return -1;
    }

    /**
     * 功能编号注册
     *
     * @param szFN 注册的功能编号
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int fnRegister(String szFN) {
        Log.info(TAG, "fnRegister:: szFN:" + szFN);

        if (szFN == null || szFN.equals(""))
            return -2;

        // Registration, deregistration and query of a function number all require a non-empty
        // number and map the engine's boolean to 0 or -1.
        boolean result = engine.registerFnNumber(szFN);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 功能编号去注册
     *
     * @param szFN 要注销的功能编号
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int fnUnregister(String szFN) {
        Log.info(TAG, "fnUnregister:: szFN:" + szFN);

        if (szFN == null || szFN.equals(""))
            return -2;

        boolean result = engine.deregisterFnNumber(szFN);
        if (result)
            return 0;
        return -1;
    }

    /**
     * 功能编号强行去注册
     *
     * @param szFN 被去注册的功能编号
     * @param szUN 用户名
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int fnForceUnregister(String szFN, String szUN) {
        Log.info(TAG, "fnForceUnregister:: szFN:" + szFN + " szUN:" + szUN);

        if (szFN == null || szFN.equals(""))
            return -2;

        if (szUN == null || szUN.equals(""))
            return -2;

        // Forced deregistration also needs the user name, and both values must be non-empty.
        boolean result = engine.forceDeregisterFnNumber(szFN, szUN);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 功能编号域内查询
     *
     * @param szFN 被查询功能编号
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int fnQuery(String szFN) {
        Log.info(TAG, "fnQuery:: szFN:" + szFN);

        if (szFN == null || szFN.equals(""))
            return -2;

        boolean result = engine.querySingleFnNumber(szFN);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 功能编号域内列表查询
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int fnQueryList() {
        Log.info(TAG, "fnQueryList");
        // The list query has no arguments to check.
        boolean result = engine.queryFnNumberList();
        if (result)
            return 0;
        return -1;
    }

    /**
     * 诊断开关
     *
     * @param bOn 开关打开:true,开关关闭:false。
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int diagnosis(boolean bOn) {
        Log.info(TAG, "diagnosis:: bOn:" + bOn);

        // Asking for the state that is already set returns -1 without touching the HTTP service.
        // Without a context it returns -1: on Android the flag is put back, so that a call once the
        // context is set starts the service; on a plain JVM it stays, for dumpAudioData.
        if (ConfigParam.diagnosis == bOn)
            return -1;

        // The flag is set before the context check, so the code after it sees the requested state.
        ConfigParam.diagnosis = bOn;

        // The context set through setContext is the one used to start or stop HttpServerService;
        // the flag tracks the switch, not whether the service actually runs.
        Context context = getContext();
        if (context == null) {
            if (ConfigParam.SYSTEM == 1)
                ConfigParam.diagnosis = !bOn;
            return -1;
        }
        try {

            Intent intent = new Intent(context, HttpServerService.class);
            // An exception from starting or stopping the service returns -1.
            if (bOn) {
                context.startService(intent);

            } else {
                context.stopService(intent);
            }
        } catch (Exception ex) {
            // On an exception the flag keeps the requested value, so a repeated call with the same
            // value returns -1 at the early check.
            Log.exception(TAG, ex);
            return -1;
        }
        return 0;
    }

    /**
     * 设置捕获的日志信息存储路径
     * 
     * @param szLogPath 诊断信息存储路径
     * @param nMaxSize 提交服务器的日志文件最大尺寸
     * @return 0
     */
    public int setLogPath(String szLogPath, int nMaxSize) {
        Log.info(TAG, "setLogPath:: szLogPath:" + szLogPath + " nMaxSize:"
                + nMaxSize);
        // The recordings path is derived from the log path, so "/data/log" gives
        // "/data/log/recordings/". Neither the path nor the size is checked. A later dumpAudioData
        // replaces this recordings path, and a later setLogPath sets it back.
        ConfigParam.LOG_FILEPATH = szLogPath;
        ConfigParam.TEST_RECORDEINGS_PATH = ConfigParam.LOG_FILEPATH
                + "/recordings/";
        ConfigParam.LOG_MAXSIZE = nMaxSize;
        // Called after the fields are set, so the log file restart can use the new path and size.
        org.zoolu.tools.Log.startLogFile();
        return 0;
    }

    /**
     * 捕获系统日志信息开关
     * 
     * @param bOn 开关打开:true,开关关闭:false。
     * @return 0
     */
    public int logSystem(boolean bOn) {
        Log.info(TAG, "logSystem:: bOn:" + bOn);
        // Switches system log capture on or off; the result is always 0.
        if (bOn) {
            org.zoolu.tools.LogSystem.startLogFile();
        } else {
            org.zoolu.tools.LogSystem.stopLogFile();
        }

        return 0;
    }

    /**
     * 转储发送和接收的音频码流数据开关
     * 
     * @param szPath 音频码流数据转储路径
     * @param bDumpOut 转储开关打开:true,转储开关关闭:false，发送方向。
     * @param bDumpIn 转储开关打开:true,转储开关关闭:false，接收方向。
     * @return 0：成功；-1：路径为空或诊断开关关闭
     */
    public int dumpAudioData(String szPath, boolean bDumpOut, boolean bDumpIn) {
        Log.info(TAG, "dumpAudioData:: szPath:" + szPath + ":bDumpOut:"
                + bDumpOut + " bDumpIn:" + bDumpIn);
        // Needs a non-empty path and the diagnosis switch on; either failure returns -1 and keeps
        // the previous dump settings.
        if (szPath == null || szPath.equals(""))
            return -1;
        if (!ConfigParam.diagnosis) {
            Log.info(TAG, "diagnosis switch is off.");
            return -1;
        }

        // Out and in are the sending and receiving directions, stored as the record and track
        // flags that the media code reads.
        ConfigParam.TEST_RECORDEINGS_PATH = szPath;
        ConfigParam.TEST_RECORDEINGS_RECORD = bDumpOut;
        ConfigParam.TEST_RECORDEINGS_TRACK = bDumpIn;
        return 0;
    }

    /**
     * 服务侧事件注册接口。<br>
     * 注意，同一时间只能有一个监听器在监听消息，不能注册多个监听器。
     *
     * @param listener 事件监听器。
     */
    public void registerServiceEventListener(ServiceEventListener listener) {
        Log.info(TAG, "registerServiceEventListener ...");
        // A null listener is only logged; the listener registered before stays in place.
        if (listener != null) {
            serviceEventListener = listener;
            Log.info(TAG, "registerServiceEventListener successed.");
        } else {
            Log.error(TAG, "The registerServiceEventListener is null.");
        }
    }

    /**
     * 服务侧事件解除注册接口
     */
    public void unRegisterServiceEventListener() {
        Log.info(TAG, "unRegisterServiceEventListener ...");
        serviceEventListener = null;

    }

    /**
     * 获得已注册的监听器。
     *
     * @return 被调用的监听器。
     */
    public ServiceEventListener getServiceEventListener() {
        return serviceEventListener;
    }

    /**
     * 设置是否允许打开Debug Log.
     *
     * @param isEnabled true打开。
     */
    public void setDebugLogEnabled(boolean isEnabled) {
        // Sets the global debug logging flag; no return code.
        ConfigParam.LOG_DEBUG = isEnabled;
    }

    /**
     * 获取POC SDK版本号
     *
     * @return SDK版本号
     */
    public String getPocSdkVersion() {
        // Returns a fixed string.
        return "MDS6800_POC_SDK_V3.0.82_D20150508";
    }

    /**
     * 双头挂机（特殊用户专享）
     *
     * @param szMasterEN 手机号码
     * @param szHostEN 功能编号
     * @return 0：成功；其他：失败
     */
    public int joinDoubleHeadingGroup(String szMasterEN, String szHostEN) {
        Log.info(TAG, "JoinDoubleHeadingGroup:: szMasterEN:" + szMasterEN
                + " szHostEN:" + szHostEN);
        if (szMasterEN == null || szMasterEN.equals(""))
            return -2;
        if (szHostEN == null || szHostEN.equals(""))
            return -2;

        // Both the number and the function number must be non-empty; the engine does the join.
        boolean result = engine.doubleHead(DoubleHeadHandler.TYPE_JOIN, szMasterEN, szHostEN);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 双头摘机（特殊用户专享）
     *
     * @param szMasterEN 手机号码
     * @param szHostEN 功能编号
     * @param szGroupRefID 所在的大组功能编号
     * @return 0：成功；其他：失败
     */
    public int unjoinDoubleHeadingGroup(String szMasterEN, String szHostEN,
            String szGroupRefID) {
        Log.info(TAG, "unjoinDoubleHeadingGroup:: szMasterEN:" + szMasterEN
                + " szHostEN:" + szHostEN);
        if (szMasterEN == null || szMasterEN.equals(""))
            return -2;
        if (szHostEN == null || szHostEN.equals(""))
            return -2;

        // Only szMasterEN and szHostEN are sent. szGroupRefID is accepted but not passed on or
        // checked. The mode is TYPE_UNJOIN here and TYPE_JOIN in joinDoubleHeadingGroup.
        boolean result = engine.doubleHead(DoubleHeadHandler.TYPE_UNJOIN, szMasterEN, szHostEN);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 创建固定的临时组
     *
     * @param szGroupName 组名
     * @param nGroupPriority 组优先级，有效值为-1到4
     * @param nGroupMaxIdleTime 组最大空闲时间，有效值为0到8，分别对应
     *            不同的时间，0表示永不空闲
     * @param nGroupLifespan 组存续期时间（单位秒）
     * @param objMemberList 成员数组（这里传入一个成员字符串arrayList，成员是手机号码或者IMSI账号，成员数至少2个成员）
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int createTmpGroup(String szGroupName, int nGroupPriority,
            int nGroupMaxIdleTime, int nGroupLifespan,
            ArrayList<String> objMemberList) {
        Log.info(TAG, "createTmpGroup:: szGroupName:" + szGroupName
                + " nGroupPriority:" + nGroupPriority + " nGroupMaxIdleTime:"
                + nGroupMaxIdleTime + " nGroupLifespan" + nGroupLifespan
                + " objMemberList:"
                + (objMemberList == null ? "" : objMemberList.toString()));

        // Priority -1 to 4, idle time 0 to 8 and at least two members are required; the name and
        // lifespan are not checked. For example a list with one member returns -2 even when the
        // other values are valid.
        if (nGroupPriority < -1 || nGroupPriority > 4)
            return -2;
        if (nGroupMaxIdleTime < 0 || nGroupMaxIdleTime > 8)
            return -2;
        if (objMemberList == null || objMemberList.size() < 2)
            return -2;

        boolean result = engine.createTmpGroup(szGroupName, nGroupPriority,
                nGroupMaxIdleTime, nGroupLifespan, objMemberList);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 删除Active状态的临时组或者Active状态的固定临时组
     *
     * @param szGroupNumber 被删除临时组的功能编号
     * @return 0：成功；其他：失败
     */
    public int removeTmpGroup(String szGroupNumber) {
        Log.info(TAG, "removeTmpGroup:: szGroupNumber:" + szGroupNumber);
        if (szGroupNumber == null || szGroupNumber.equals(""))
            return -2;

        // Only the group number is checked before the engine removes the group.
        boolean result = engine.removeTmpGroup(szGroupNumber);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 修改临时组的部分属性
     *
     * @param szGroupNumber 被修改临时组的功能编号
     * @param nGroupPriority 组优先级，有效值为-1到4
     * @param objMemberList 组成员数组（这里传入一个成员字符串arrayList，成员是手机号码或者IMSI账号，成员数至少2个成员）
     * @return 0：成功；其他：失败
     */
    public int modifyTmpGroup(String szGroupNumber, int nGroupPriority,
            ArrayList<String> objMemberList) {
        Log.info(TAG, "modifyTmpGroup:: szGroupNumber:" + szGroupNumber
                + "nGroupPriority:" + nGroupPriority + "objMemberList:"
                + (objMemberList == null ? "" : objMemberList.toString()));

        // Same priority and member rules as createTmpGroup, plus a non-empty group number.
        if (szGroupNumber == null || szGroupNumber.equals(""))
            return -2;
        if (nGroupPriority < -1 || nGroupPriority > 4)
            return -2;
        if (objMemberList == null || objMemberList.size() < 2)
            return -2;
        boolean result = engine.modifyTmpGroup(szGroupNumber, nGroupPriority,
                objMemberList);
        if (result)
            return 0;
        return -1;

    }

    /**
     * 开始本地环路
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int startLocalLoopback() {
        Log.info(TAG, "local loopback start...");
        try {
            // A fixed SDP describing audio on the loopback address is parsed only so
            // Codecs.getCodec can pick the codec for the launcher.
            SessionDescriptor local_sdp = new SessionDescriptor(""
                    + "v=0\r\n"
                    + "s=Session SIP/SDP\r\n"
                    + "c=IN IP4 127.0.0.1\r\n"
                    + "t=0 0\r\n"
                    + "m=audio 21002 RTP/AVP 121 101\r\n"
                    + "a=rtpmap:121 OPUS/8000\r\n"
                    + "a=rtpmap:101 telephone-event/8000\r\n"
                    + "a=fmtp:101 0-15");

            Codecs.Map c = Codecs.getCodec(local_sdp);
            // The media port comes from engine1's user profile, and the same port is set as the
            // remote, so packets the launcher sends come back to it.
            int local_audio_port = engine.getEngine1().userAgent.user_profile.getAudio_port();

            // Any earlier launcher is stopped before being replaced, so only one loopback launcher
            // is kept at a time.
            if (jAudioLauncher != null) {
                jAudioLauncher.stopMedia();
            }
            jAudioLauncher = new JAudioLauncher(local_audio_port, 0, c, 0, null);
            jAudioLauncher.setRemote("127.0.0.1", local_audio_port);

            // Starting the media decides the result; an exception from parsing, codec lookup or
            // launcher setup is logged and gives -1.
            boolean isStart = jAudioLauncher.startMedia();
            if (isStart) {
                Log.info(TAG, "local loopback start successed.");
                return 0;
            }
            Log.error(TAG, "local loopback start failed.");
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }

        return -1;
    }

    /**
     * 停止本地环路
     *
     * @return 0：成功；其他：失败。（返回码待讨论）
     */
    public int stopLocalLoopback() {
        Log.info(TAG, "local loopback stop...");

        // Without a launcher the result stays false and -1 is returned. The launcher is kept after
        // stopping, so a second stop calls stopMedia again.
        boolean isStop = false;
        if (jAudioLauncher != null) {
            isStop = jAudioLauncher.stopMedia();
        }
        if (isStop) {
            Log.info(TAG, "local loopback stop successed.");
            return 0;
        }
        Log.error(TAG, "local loopback stop failed.");
        return -1;
    }

    /**
     * 设置静音使能
     *
     * @param bOn 静音使能true开启，false关闭
     * @return 0：成功；其他：失败
     */
    public int setMuted(boolean bOn) {
        Log.info(TAG, "setMuted:: bOn:" + bOn);
        boolean muted = false;
        // Mutes all sending through the sender class that matches ConfigParam.SYSTEM: 1 for
        // Android, 2 for a plain JVM; any other value leaves muted false and returns -1.
        if (ConfigParam.SYSTEM == 1)
            muted = RtpStreamSender_Android.setMuted(bOn);
        else if (ConfigParam.SYSTEM == 2)
            muted = RtpStreamSender_Java.setMuted(bOn);
        if (muted)
            return 0;
        return -1;
    }

    /**
     * 设置指定呼叫是否静音传送
     *
     * @param szCallID 指定发送静音功能需要作用的当前呼叫
     * @param bOn 静音使能true开启，false关闭
     * @return 0：成功；其他：失败
     */
    public int setMute(String szCallID, boolean bOn) {
        Log.info(TAG, "setMuted:: szCallID:" + szCallID + " bOn:" + bOn);
        if (szCallID == null || szCallID.equals(""))
            return -2;

        // Unlike setMuted, this mutes one call through the engine, chosen by its CallID.
        boolean muted = engine.setMute(szCallID, bOn);
        if (muted)
            return 0;
        return -1;
    }

    /**
     * 获取通话列表接口，包括所有主叫和被叫
     *
     * @return 返回值中String数组的各项依次为：CallID/CallType/CallerNum
     *         /CreaterFN/CalleeNum
     *         /Priority/CallRole(标识本端主被叫的变量：1主叫，2被叫)；无通话时返回null
     */
    public ArrayList<String[]> getCurrentCallList() {
        // Only the active engine's calls are listed. The table is cloned so the loop works on a
        // snapshot that later changes to the engine's table do not affect.
        Hashtable<String, ExtendedCall> calls = (Hashtable<String, ExtendedCall>) engine
                .getActiveEngine().getAllCall().clone();

        if (calls == null || calls.size() == 0)
            return null;

        ArrayList<String[]> callList = new ArrayList<String[]>();
        // Reset on every pass: 1 when this side placed the call, 2 when it received it.
        int callRole = 2;

        for (ExtendedCall call : calls.values()) {
            String[] callStrs = new String[8];
            // The entries listed in the Javadoc fill indexes 0 to 6 in that order; the order of
            // calls in the list follows Hashtable iteration.
            callStrs[0] = call.getCallId();
            callStrs[1] = String.valueOf(call.getCallType());
            callStrs[2] = String.valueOf(call.getStatus());
            callStrs[2] = call.getCallerNumber();
            callStrs[3] = call.getCreaterFn();
            callStrs[4] = call.getCalleeNumber();
            callStrs[5] = String.valueOf(call.getPriority());

            if (call.isCallingPart()) {
                callRole = 1;
            } else {
                callRole = 2;
            }
            callStrs[6] = String.valueOf(callRole);

            callList.add(callStrs);
        }

        return callList;
    }

    /**
     * 设置客户端类型 业务类型（普通PoC客户，“取消呼叫”未实现上报，GSM/W/LTE 双模客户，“取消呼叫”上报）
     * @param nClientType 客户端类型，有效值为1或2
     * @return 0：成功；其他：失败
     */
    public int setClientType(int nClientType) {
        Log.info(TAG, "setClientType::nClientType" + nClientType);
        // Only 1 or 2 is accepted; the value is stored globally in ConfigParam.CLIENT_TYPE.
        if (nClientType != 1
                && nClientType != 2) {
            return -2;
        }
        ConfigParam.CLIENT_TYPE = nClientType;
        return 0;
    }

}
