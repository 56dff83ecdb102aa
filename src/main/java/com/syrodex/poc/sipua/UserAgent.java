/*
 * Acts as the app's SIP user agent. Public methods place, answer, refuse, hold, retrieve and end
 * calls, and the CallListenerAdapter overrides react to the stack's call events. Calls and their
 * audio launchers sit in static tables keyed by call id, so every instance shares them, and
 * removeCallFromCache stops a call's media before it drops both entries. Outgoing calls run from
 * call() through onCallRinging and onCallAccepted. Incoming calls run from onCallIncoming through
 * accept() and onCallConfirmed. At each step SDP is built or intersected, a launcher is started
 * muted and later unmuted by openMediaApplication for the call types it allows, and the new
 * numeric status goes out through ServiceNotify. Active-group records are sent as a whole list
 * whenever one changes, while the group list is sent only by notifyGroupList, and setSipPocEngine
 * must come before calls are placed or received because those paths read the engine's
 * double-center mode.
 */
package com.syrodex.poc.sipua;

import android.text.TextUtils;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.codecs.Codec;
import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.media.JAudioLauncher;
import com.syrodex.poc.media.MediaLauncher;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.PerfTestHelper;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.utils.UtilsHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.zoolu.net.IpAddress;
import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.ConnectionField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sdp.TimeField;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.call.SdpTools;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.MultipleHeader;
import org.zoolu.sip.header.ReasonHeader;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.header.UserToUserHeader;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;
import org.zoolu.tools.Parser;

/**
 * Receives the SIP stack's call events through the overridden CallListenerAdapter methods and
 * drives ExtendedCall objects from the public methods the rest of the app calls.
 */
public class UserAgent extends CallListenerAdapter {

    /**
     * Account and media settings; the setters below write into it, and the SDP builders and media
     * launchers read it at the moment they run, so a change affects only later offers or launches.
     */
    public UserAgentProfile user_profile;

    /**
     * Used to pick call ids, to complete target addresses and to build every ExtendedCall this
     * class creates.
     */
    protected SipProvider sip_provider;

    /**
     * The call object that waits for the next incoming INVITE; listen() replaces it once it is no
     * longer at status 0.
     */
    protected ExtendedCall listening_call;

    protected ExtendedCall call_ForwardX;
    /**
     * 媒体接口类
     */
    public MediaLauncher audio_appx = null;

    protected String local_session = null;

    public final static int UA_STATE_HANGUP_CHANGED = 11;
    
    public final static int UA_STATE_GCNUM = 12;
    
    /**
     * Copied from the profile at construction, so later changes to user_profile.realm do not reach
     * it; call() and callForward append it to targets that have no '@'.
     */
    String realm; 
    /**
     * 全局callCache
     */
    private static Hashtable<String, ExtendedCall> callCache = new Hashtable<String, ExtendedCall>();
    /**
     * Static, keyed by the group number after getActiveGroupCacheKey. Each value holds five
     * strings: call type, group number, creator fn, priority and the autoCall flag, in that order.
     */
    private static Hashtable<String, String[]> activeGroupCache = new Hashtable<String, String[]>();
    /**
     * Per instance, unlike the other tables; keyed by element 1 of the array that
     * UtilsHelper.getTempGroup returns.
     */
    private Hashtable<String, String[]> groupCache = new Hashtable<String, String[]>();
    /**
     * Maps a forward call to the call that received the REFER, so that the forward's outcome can
     * be passed on. onCallRefused and onCallTimeout remove entries by key, and onCallClosing
     * removes one by value.
     */
    private static Hashtable<ExtendedCall, ExtendedCall> forward_original_cache = new Hashtable<ExtendedCall, ExtendedCall>();
    /**
     * Call id to launcher; filled by launchLocalMediaApplication and emptied by
     * removeCallFromCache or removeAllCallFromCache.
     */
    private static Hashtable<String, MediaLauncher> mediaCache = new Hashtable<String, MediaLauncher>();

    /**
     * Dereferenced for logging and mode checks in many methods, so it must be set through
     * setSipPocEngine before any of them run.
     */
    private SipPocEngine sipPocEngine;
    private static final String TAG = "UserAgent";

    public UserAgent(SipProvider sip_provider, UserAgentProfile user_profile) {
        this.sip_provider = sip_provider;
        this.user_profile = user_profile;
        // The realm is taken here once; see the realm field.
        this.realm = user_profile.realm;
        user_profile.initContactAddress(sip_provider);
    }
    
    /**
     * Element 0 of each entry is the action ("add", "delete", "clear" or "modify", with case
     * ignored), and any other action is skipped. Entries are applied in order, and a "modify" for
     * an unknown group returns false at once: entries before it stay applied and those after it
     * are never read. No notification is sent; notifyGroupList must follow.
     */
    public boolean changeGroupList(List<String[]> groupInfo) {
        for (String[] group : groupInfo) {
            String[] groupStrs = UtilsHelper.getTempGroup(group);
            Log.debug(TAG, "changeGroupList:: action:" + group[0] + ", " + groupStrs[1]);
            if ("add".equalsIgnoreCase(group[0])) {
                groupCache.put(groupStrs[1], groupStrs);
            } else if ("delete".equalsIgnoreCase(group[0])){
                groupCache.remove(groupStrs[1]);
            } else if ("clear".equalsIgnoreCase(group[0])) {
                groupCache.clear();
            } else if ("modify".equalsIgnoreCase(group[0])) {
                // For "modify" only elements 3 and 6 of the cached array are overwritten in place;
                // the other fields keep their cached values.
                String[] tmpGroup = groupCache.get(groupStrs[1]);
                if (tmpGroup == null) {
                    return false;
                }
                // String.valueOf on a null element stores the text "null", not null.
                tmpGroup[3] = String.valueOf(groupStrs[3]);
                tmpGroup[6] = groupStrs[6];
                groupCache.put(groupStrs[1], tmpGroup);
            }
        }
        return true;
    }

    /**
     * Sends a snapshot of the table, in Hashtable order, and only when the engine is the master of
     * the double-center pair; in any other mode nothing is sent.
     */
    public void notifyGroupList() {
        Log.debug(TAG, "notifyGroupList:: groupCache.size" + groupCache.size());
        ArrayList<String[]> groupList = new ArrayList<String[]>();
        groupList.addAll(groupCache.values());
        if (sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
            ServiceNotify.fireGroupListNotify(groupList);
        }
    }

    /**
     * Clears without sending any notification.
     */
    public void clearGroupList() {
        if (!groupCache.isEmpty()){
            groupCache.clear();
        }
    }

    /**
     * Returns the live table, so a caller that changes it changes this agent's group cache.
     */
    public Hashtable<String, String[]> getGroupList() {
        return groupCache;
    }

    /**
     * Records the group of a call that has just ended so it can be shown as active again. Calls of
     * type 1, and calls of type 3 that this side placed, are skipped. An existing record under the
     * same key is replaced, and the full list is then sent.
     */
    public void addActiveGroup(ExtendedCall call, String releaseReason) {
        if (call == null) {
            return;
        } else if (call.getCallType() == 1 
                || (call.getCallType() == 3 && call.isCallingPart())) {
            return;
        }
        Log.debug(TAG, "addActiveGroup:: caller:" + call.getCallerNumber()
                + ", callee:" + call.getCalleeNumber()
                + ", ActiveNumber:" + call.getActiveNumber());
        String groupNum = null;
        boolean autoCall = true;
        // An empty or null group number leaves the table and the notification untouched.
        groupNum = getActiveNumber(call);
        if (groupNum == null || groupNum.equals("")) {
            return;
        }
        // autoCall is false only for the reason "hangupCall_handle"; every other reason, null
        // included, keeps it true.
        if ("hangupCall_handle".equals(releaseReason)) {
            autoCall = false;
        }
        // A short number is mapped to the full cached key, so both forms update one record.
        groupNum = getActiveGroupCacheKey(groupNum);
        String[] activeGroupAttributes = new String[] {String.valueOf(call.getCallType()), groupNum, 
                call.getCreaterFn(), String.valueOf(call.getPriority()), String.valueOf(autoCall)};
        activeGroupCache.put(groupNum, activeGroupAttributes);
        Log.debug(TAG, "addActiveGroup::" + activeGroupAttributes.toString());
        ArrayList<String[]> groupList = new ArrayList<String[]>();
        groupList.addAll(activeGroupCache.values());
        ServiceNotify.fireActiveGroupListNotify(groupList);
    }

    /**
     * For an incoming call whose caller number is not of type 1, the caller number is the group.
     * Otherwise the Contact number saved by onCallIncoming or onCallAccepted is used.
     */
    private String getActiveNumber(ExtendedCall call) {
        String groupNum = null;
        if (!call.isCallingPart() && UtilsHelper.getCallType(call.getCallerNumber()) != 1) {
            groupNum = call.getCallerNumber();
        } else {
            groupNum = call.getActiveNumber();
        }
        return groupNum;
    }

    /**
     * The key is used as given, without getActiveGroupCacheKey, and a notification goes out only
     * when a record was actually removed.
     */
    public void deleteActiveGroup(String groupNum) {
        Log.debug(TAG, "deleteActiveGroup:: groupNum:" + groupNum);
        if (groupNum == null || groupNum.length() == 0) {
            return;
        }
        if (activeGroupCache.remove(groupNum) != null) {
            ArrayList<String[]> groupList = new ArrayList<String[]>();
            groupList.addAll(activeGroupCache.values());
            ServiceNotify.fireActiveGroupListNotify(groupList);
        }
    }

    /**
     * The empty list is sent only if there was something to clear.
     */
    public void clearActiveGroup() {
        Log.debug(TAG, "clearActiveGroup::");
        if (!activeGroupCache.isEmpty()) {
            activeGroupCache.clear();
            ServiceNotify.fireActiveGroupListNotify(new ArrayList<String[]>());
        }
    }
    
    /**
     * Numbers longer than 7 characters are keys as they stand. A shorter number matches the first
     * cached key that shares its first two characters and ends with the rest. For example, "1234"
     * matches a cached "12995534", because both start with "12" and the key ends with "34". When
     * several keys match, the winner depends on Hashtable order, and a number with no match is
     * returned unchanged.
     */
    private String getActiveGroupCacheKey(String keyNum) {
        if (keyNum == null || keyNum.equals("")) {
            return "";
        } else if (keyNum.length() > 7) {
            return keyNum;
        }
        // 短号匹配：前两位相同且已缓存的号码以其余部分结尾
        for (String key : activeGroupCache.keySet()) {
            if (keyNum.substring(0, 2).equals(key.substring(0, 2)) && key.endsWith(keyNum.substring(2))) {
                return key;
            }
        }
        return keyNum;
    }

    public void setAcceptTime(int accept_time) {
        user_profile.accept_time = accept_time;
    }

    /**
     * Read in onCallConfirmed: a positive value starts automaticHangup with that many seconds.
     */
    public void setHangupTime(int time) {
        user_profile.hangup_time = time;
    }

    public void setRedirection(String url) {
        user_profile.redirect_to = url;
    }

    /**
     * With no_offer, call() sends the INVITE without SDP, and onCallAccepted builds the answer
     * from the 200 OK and sends it in the ACK.
     */
    public void setNoOfferMode(boolean nooffer) {
        user_profile.no_offer = nooffer;
    }

    /**
     * With audio off and video on, initSessionDescriptor offers video only; with audio off, no
     * audio launcher is created.
     */
    public void setAudio(boolean enable) {
        user_profile.audio = enable;
    }

    /**
     * In launchLocalMediaApplication recv_only wins over send_only, giving direction -1 rather
     * than 1.
     */
    public void setReceiveOnlyMode(boolean r_only) {
        user_profile.recv_only = r_only;
    }

    public void setSendOnlyMode(boolean s_only) {
        user_profile.send_only = s_only;
    }

    public void setSendToneMode(boolean s_tone) {
        user_profile.send_tone = s_tone;
    }

    public void setSendFile(String file_name) {
        user_profile.send_file = file_name;
    }

    public void setRecvFile(String file_name) {
        user_profile.recv_file = file_name;
    }

    /**
     * Returns the text from the latest sessionProduct on any call of this agent, or null before
     * the first.
     */
    public String getSessionDescriptor() {
        return local_session;
    }

    /**
     * Builds the base SDP from from_url and the Via address, then adds a single media line. With c
     * null every known codec is offered; with a map only that codec is listed, which is what
     * createAnswer passes.
     */
    public SessionDescriptor initSessionDescriptor(Codecs.Map c) {
        SessionDescriptor sdp = new SessionDescriptor(user_profile.from_url,
                sip_provider.getViaAddress());
        // This local shadows the field of the same name; the field is written only in
        // sessionProduct.
        String local_session = sdp.toString();
        if (!user_profile.audio && user_profile.video) {
            if (user_profile.video) {
                // The video line uses video_avp with h263-1998 at a clock rate of 90000.
                return addMediaDescriptor(local_session, "video",
                        UserAgentProfile.video_port, user_profile.video_avp,
                        "h263-1998", 90000);
            } else {
                return null;
            }
        }
        return addMediaDescriptor(local_session, "audio",
                user_profile.getAudio_port(), c);
    }

    /**
     * Writes one m-line with a single payload and its rtpmap. For example, avp 34, codec
     * "h263-1998" and rate 90000 give the attribute "34 h263-1998/90000"; with a null codec the
     * attribute is just the payload number.
     */
    private SessionDescriptor addMediaDescriptor(String local_session,
            String media, int port, int avp, String codec, int rate) {
        SessionDescriptor sdp = new SessionDescriptor(local_session);
        String attr_param = String.valueOf(avp);
        if (codec != null) {
            attr_param += " " + codec + "/" + rate;
        }
        sdp.addMedia(new MediaField(media, port, 0, "RTP/AVP", String
                .valueOf(avp)), new AttributeField("rtpmap", attr_param));
        return sdp;
    }

    /**
     * Lists payload numbers in avpvec and their rtpmap attributes in afvec, then adds them as one
     * m-line. With c null every codec from Codecs.getCodecs is offered in that order; with c set
     * only that codec appears.
     */
    private SessionDescriptor addMediaDescriptor(String local_session,
            String media, int port, Codecs.Map c) {
        SessionDescriptor sdp = new SessionDescriptor(local_session);
        Vector<String> avpvec = new Vector<String>();
        Vector<AttributeField> afvec = new Vector<AttributeField>();

        if (c == null) {
            for (int i : Codecs.getCodecs()) {
                Codec codec = Codecs.get(i);

                if (i == 0) {
                    // uLaw, manual init...
                    codec.init();
                }

                avpvec.add(String.valueOf(i));
                // A codec whose number() is 9 is always written at 8000 rather than its
                // samp_rate().
                if (9 == codec.number()) {
                    afvec.add(new AttributeField("rtpmap", String.format(
                            "%d %s/%d", i, codec.userName(),
                            8000)));
                } else {
                    afvec.add(new AttributeField("rtpmap", String.format(
                            "%d %s/%d", i, codec.userName(), codec.samp_rate())));
                }
            }
        } else {
            // On the answer path the chosen codec is initialised here, whatever its payload.
            c.codec.init();
            
            avpvec.add(String.valueOf(c.number));
            if (9 == c.codec.number()) {
                afvec.add(new AttributeField("rtpmap", String.format(
                        "%d %s/%d", c.number, c.codec.userName(),
                        8000)));
            } else {
                afvec.add(new AttributeField("rtpmap", String.format(
                        "%d %s/%d", c.number, c.codec.userName(),
                        c.codec.samp_rate())));
            }
        }

        // When dtmf_avp is non-zero, telephone-event is added after the codecs. With dtmf_avp 101
        // and a sample rate of 8000 the attributes read "101 telephone-event/8000" and fmtp "101
        // 0-15".
        if (user_profile.dtmf_avp != 0) {
            // dtmf support
            avpvec.add(String.valueOf(user_profile.dtmf_avp));
            afvec.add(new AttributeField("rtpmap", String.format(
                    "%d telephone-event/%d", user_profile.dtmf_avp,
                    user_profile.audio_sample_rate)));
            afvec.add(new AttributeField("fmtp", String.format("%d 0-15",
                    user_profile.dtmf_avp)));
        }
        sdp.addMedia(new MediaField(media, port, 0, "RTP/AVP", avpvec), afvec);
        return sdp;
    }

    /**
     * Media are stopped before either table entry is removed, because closeMediaApplication finds
     * the launcher by id in mediaCache. A null id does nothing.
     */
    protected void removeCallFromCache(String callid) {
        if (callid != null) {
            Log.info(TAG, "removeCallFromCache:: callId:" + callid
                    + " doubleCenterMode:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            // The stack runs a call's events under the call's lock: media that one of them is
            // starting are up before they are closed here.
            ExtendedCall call = callCache.get(callid);
            // When the call is not cached there is no call lock to take, so mediaCache serves as
            // the lock.
            synchronized (call != null ? call : mediaCache) {
                closeMediaApplication(callid);
                callCache.remove(callid);
                mediaCache.remove(callid);
            }
        }
    }
    
    /**
     * Clears both tables without stopping media or signalling; hangupAll stops media first.
     */
    protected void removeAllCallFromCache() {
        Log.info(TAG, "removeAllCallFromCache::doubleCenterMode:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
        callCache.clear();
        mediaCache.clear();
    }

    /**
     * Returns false when a call to the same peer already exists or an exception is thrown.
     * Otherwise it returns true even if the INVITE could not be sent; that failure is reported
     * only as status 0.
     */
    public boolean call(int priority, String target_url, String funNumber,
            boolean send_anonymous, String originalCallNumber,
            boolean activeGroup, ServiceManager.CallIdListener callIdListener) {
        try {
            Log.info(TAG, "call:: priority:" + priority + " target_url:" + target_url 
                    + " funNumber:" + funNumber + " originalCallNumber:" + originalCallNumber 
                    + " activeGroup:" + activeGroup + " doubleCenterMode:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            // A duplicate target is answered with the fixed id "tmp_id", status 0 and reason
            // "callFailed_preemptFailed", and no call object is created.
            if (checkCallIsExist(target_url)) {
                Log.error(TAG, "call:: call existed, number:" + target_url);
                callIdListener.callIdNotify("tmp_id");
                ServiceNotify.fireCallStatusNotify("tmp_id", UtilsHelper.getCallType(target_url), 
                                0, priority, 1, "callFailed_preemptFailed");
                return false;
            }
            String from_url = "";
            if (!send_anonymous) {
                from_url = user_profile.from_url;
            } else {
                // Anonymous mode changes only the From URL; the caller number recorded below is
                // still the profile username.
                from_url = "sip:anonymous@anonymous.com";
            }
            ExtendedCall call = new ExtendedCall(sip_provider,
                    from_url,
                    user_profile.contact_url, 
                    user_profile.username,
                    user_profile.realm, 
                    user_profile.passwd, 
                    this,
                    originalCallNumber);
            call.setCalleeNumber(target_url);
            call.setCallerNumber(user_profile.username);
            call.setCallerFn(funNumber);
            call.setCallType(UtilsHelper.getCallType(call.getCalleeNumber()));
            // onCallRinging acts only on status 1, so it must be set before the INVITE leaves.
            call.changeStatus(1);
            // Calls of types 2 and 3 start with the speaker on.
            if (call.getCallType() == 2 || call.getCallType() == 3) {
                call.setSpeakerOn(true);
            }
            if (ConfigParam.TEST_CALL) {
                PerfTestHelper.CALLPREF.setCallType(call.getCallType());
            }
            if (!target_url.contains("@")) {
                if (user_profile.realm.equals("")) {
                    target_url = "&" + target_url;
                }
                target_url += "@" + realm;
            }
            target_url = sip_provider.completeNameAddress(target_url)
                    .toString();
            String icsi = null;
            // The ICSI value reaches the INVITE only on the offer path; the no_offer branch passes
            // null.
            if (user_profile.mmtel) {
                icsi = "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"";
            }
            // Sets the global emergency flag; nothing in this class clears it.
            if (UtilsHelper.checkEmergencyCall(call.getCalleeNumber(), priority)) {
                ConfigParam.EMERGENCY_CALLING = true;
                Log.info(TAG, "make emergency call.");
            }
            // The id is handed to the listener before the INVITE goes out, so the caller can match
            // the status notifications of the call.
            String callid = sip_provider.pickCallId();
            callIdListener.callIdNotify(callid);
            call.setCallId(callid);
            // Built even when no_offer is set, though only the offer branch sends it.
            SessionDescriptor local_sdp = createOffer();
            // The stack handles the call's responses under the call's lock, so they wait until
            // the call is cached and status 1 is out.
            synchronized (call) {
                boolean callOut = false;
                if (user_profile.no_offer) {
                    callOut = call.call(target_url, null, null, null, null, priority, funNumber, activeGroup);
                } else {
                    callOut = call.call(target_url, null, null, local_sdp.toString(), icsi, priority, funNumber,
                            activeGroup);
                }
                if (callOut) {
                    // Only a call whose INVITE was sent is cached, so a failed call's id is
                    // unknown to every later lookup.
                    callCache.put(callid, call);
                    Log.info(TAG, "call::callCache.size:" + callCache.size()
                            + " callid:" + call.getCallId());
                    ServiceNotify.fireCallStatusNotify(callid,
                            call.getCallType(),
                            1,
                            priority,
                            1,
                            "");
                } else {
                    Log.error(TAG, "call::call failed.");
                    ServiceNotify.fireCallStatusNotify(callid, call.getCallType(), 0, priority,
                            1, "");
                }
            }
            return true;
        } catch (Exception ex) {
            Log.exception(TAG, ex);
            return false;
        }
    }

    /**
     * 判断当前待发起的通话是否已存在
     * @param calleeNumber
     */
    private boolean checkCallIsExist(String calleeNumber) {
        // Compares the target with the peer of each cached call: the callee of calls this side
        // placed and the caller of incoming ones. The fn of an incoming caller also counts, so
        // calling back a number or fn that is already in a call is refused.
        if (callCache.size() > 0) {
            for (ExtendedCall call : callCache.values()) {
                String peerNum = call.isCallingPart() ? call.getCalleeNumber() : call.getCallerNumber();
                if (peerNum.equals(calleeNumber) || (!call.isCallingPart() && call.getCallerFn() != null && call.getCallerFn().equals(calleeNumber))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void info(String callid, char c, int duration) {
        // An unknown id only logs; nothing is sent.
        ExtendedCall call = callCache.get(callid);
        if (call == null) {
            Log.error("UserAgentinfo", "The call doesn't exist. callid=" + callid);
            return;
        } else {
            // 直接通过 mediaLauncher 发送 DTMF 2833 包
            MediaLauncher mediaLauncher = mediaCache.get(callid);
            // With no launcher for the call, no DTMF is sent at all, not even by INFO. The INFO
            // fallback runs only when a launcher exists and its sendDTMF returns false.
            if (mediaLauncher != null) {
                boolean use2833 = mediaLauncher != null && mediaLauncher.sendDTMF(c);
                if (!use2833) {
                    // 通过 sipua 的 info消息 发送 DTMF 信息
                    call.info(c, duration);
                }
            }
        }
    }

    /**
     * Maps the app's release strings to Q.850 causes. Only "hangupCall_seized" and
     * "hangupCall_seizeFailed" have their own cause; anything else, "hangupCall_handle" included,
     * gives Q850_NOREASON.
     */
    private int convertReleaseReason(String releaseReason) {
        if (releaseReason == null || releaseReason.equals("")) {
            return Constants.Q850_NOREASON;
        } else if (releaseReason.equals("hangupCall_seized")) {
            return Constants.Q850_PREEMPTION;
        } else if (releaseReason.equals("hangupCall_seizeFailed")) {
            return Constants.Q850_PRECEDENCE_CALL_BLOCKED;
        }
        return Constants.Q850_NOREASON;
    }

    /**
     * Ringback and media are stopped, and the call is dropped from the cache, before any
     * signalling; getStatus still reads the call object itself.
     */
    public boolean cancelCall(String callID, String releaseReason) {
        Log.debug(TAG, "cancelCall:: callID:" + callID
                + " releaseReason:" + releaseReason);
        boolean cancel = false;
        try {
            ExtendedCall call = callCache.get(callID);
            if (call == null) {
                return cancel;
            }
            ringback(false, callID);
            removeCallFromCache(callID);
            int callStatus = call.getStatus();
            // Statuses 1 and 2 send CANCEL. Status 3 sends BYE and leaves the status unchanged
            // here. Every status other than 3 is then reported as 0, including ones for which
            // nothing was sent.
            if (callStatus == 1 || callStatus == 2) {
                // 1.响铃前直接取消，发 cancel
                cancel = call.cancel(convertReleaseReason(releaseReason));
            }
            if (callStatus == 3) {
                cancel = call.bye(convertReleaseReason(releaseReason));
            } else {
                changeCallStatus(call, 0);
            }
        } catch (Exception ex) {
            Log.exception(TAG + ".cancelCall", ex);
        }
        return cancel;
    }

    /**
     * Sends BYE whatever the status and reports status 0. Because the call has already left the
     * cache, onCallClosed finds nothing and does not report it again.
     */
    public boolean closeCall(String callID, String releaseReason) {
        Log.debug(TAG, "closeCall:: callID:" + callID + " releaseReason:"
                + releaseReason);
        boolean close = false;
        try {
            ExtendedCall call = callCache.get(callID);
            Log.debug(TAG, "closeCall:: callCache:" + callCache.size() + " call:" + call);
            if (call == null) {
                return close;
            }
            removeCallFromCache(callID);
            close = call.bye(convertReleaseReason(releaseReason));
            changeCallStatus(call, 0);
        } catch (Exception ex) {
            Log.exception(TAG + ".closeCall", ex);
        }
        return close;
    }

    /**
     * Unlike cancelCall and closeCall, the refusal goes out before the call is removed, and the
     * call's group is then recorded as active.
     */
    public boolean refuseCall(String callID, String releaseReason) {
        Log.debug(TAG, "refuseCall:: callID:" + callID
                + " releaseReason:" + releaseReason);
        boolean refuse = false;
        try {
            ExtendedCall call = callCache.get(callID);
            if (call == null) {
                return refuse;
            }
            refuse = call.refuse(convertReleaseReason(releaseReason));
            removeCallFromCache(callID);
            changeCallStatus(call, 0);
            addActiveGroup(call, releaseReason);
        } catch (Exception ex) {
            Log.exception(TAG + ".refuseCall", ex);
        }
        return refuse;
    }

    /**
     * Creates a new listener only when none exists or the current one has left status 0.
     * onCallIncoming calls this after taking an INVITE, so a fresh call object waits for the next
     * one. Always returns true.
     */
    public boolean listen() {
        Log.debug(TAG, "listen::Waits for an incoming call");
        if (listening_call == null
                || !listening_call.statusIs(0)) {
            listening_call = new ExtendedCall(sip_provider,
                    user_profile.from_url, user_profile.contact_url,
                    user_profile.username, user_profile.realm,
                    user_profile.passwd, this, null);
            listening_call.listen();
        }
        return true;
    }

    public void hangup(String callID) {
        // The release reason 0 is passed on as is, not through convertReleaseReason.
        hangup(callID, 0);
    }
    
    public boolean hangup(String callID, int releaseReason) {
        // An unknown id yields a null call, which hangup(ExtendedCall, int) logs before returning
        // false.
        Log.debug(TAG, "refuseCall:: callID:" + callID);
        boolean hangup = false;
        try {
            ExtendedCall call = callCache.get(callID);
            hangup = hangup(call, releaseReason);
        } catch (Exception ex) {
            Log.exception(TAG + ".hangup", ex);
        }
        return hangup;
    }

    /**
     * Leaves a call and then records its group as active, so it can be rejoined.
     */
    public boolean quitcall(String callID, String releaseReason) {
        Log.debug(TAG, "quitcall:: callID:" + callID);
        boolean quit = false;
        try {
            ExtendedCall call = callCache.get(callID);
            if (call == null) {
                return quit;
            }
            // A PTT call of type 2 first sends pushInfo with value 1 for this call id before
            // leaving.
            if (call.getCallType() == 2 && call.isPtt()) {
                call.pushInfo(callID, 1, "");
            } 
            removeCallFromCache(callID);
            quit = call.quitcall(convertReleaseReason(releaseReason));
            changeCallStatus(call, 0);
            addActiveGroup(call, releaseReason);
        } catch (Exception ex) {
            Log.exception(TAG + ".hangup", ex);
        }
        return quit;
    }

    protected void hangup(ExtendedCall call) {
        hangup(call, 0);
    }

    /**
     * The call is removed first, so its media are stopped before it is hung up; status 0 is
     * reported afterwards.
     */
    protected boolean hangup(ExtendedCall call, int releaseReason) {
        boolean hangup = false;
        if (call != null) {
            removeCallFromCache(call.getCallId());
            hangup = call.hangup(releaseReason);
            changeCallStatus(call, 0);
        } else {
            Log.error("hangup(ExtendedCall call)", "No Call Found to hangup.");
        }
        return hangup;
    }
    /**
     * hangup(call) removes each call from callCache, so the loop walks a copy. Media are stopped
     * and both tables are cleared only after the loop.
     */
    public void hangupAll() {
        // Calls are hung up 100 ms apart. An interrupt is logged and the loop goes on, and the
        // thread's interrupt flag stays cleared.
        Log.debug(TAG, "hangupAll");
        for (ExtendedCall call : new ArrayList<ExtendedCall>(callCache.values())) {
            hangup(call);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.exception(TAG + ".hangup", e);
            }
        }
        closeAllMediaApplication();
        removeAllCallFromCache();
    }
    
    /**
     * Answers with the SDP that onCallIncoming stored on the call through createAnswer, or through
     * createOffer when the INVITE had no SDP.
     */
    public boolean accept(String callID, String answerType) {
        Log.debug(TAG, "accept:: callID:" + callID);
        ExtendedCall call = callCache.get(callID);
        
        if (call == null) {
            Log.error(TAG, "accept:: call is null.");
            
            // An unknown id is reported with fixed values: type 1, status 0, priority 4, role 2.
            ServiceNotify.fireCallStatusNotify(callID, 1, 0, 4, 2, "");
            return false;
        }
        
        call.accept(call.getLocalSessionDescriptor());
        
        // runAutomaticAccept passes "answerCall_auto", which turns the speaker on.
        if (answerType != null && answerType.equals("answerCall_auto")) {
            call.setSpeakerOn(true);
        }
        call.checkIsReceiveAck();
        return true;
    }
    
    /**
     * Returns false when the call has no launcher, without touching anything else.
     */
    @Override
    public boolean setMute(String callID, boolean mute) {
        Log.debug(TAG, "setMute:: callID:" + callID
                + " mute:" + mute);
        MediaLauncher media = mediaCache.get(callID);
        if (media != null) {
            return media.setMute(mute);
        }
        return false;
    }

    /**
     * Stops ringback when the call was at status 2 before the change, then reports the new status
     * with the call's role and an empty reason.
     */
    private void changeCallStatus(ExtendedCall call, int callStatus) {
        if (call == null) {
            return;
        } else if (call.getStatus() == 2) {
            ringback(false, call.getCallId());
        }
        call.changeStatus(callStatus);
        int callRole = getCallRole(call);
        ServiceNotify.fireCallStatusNotify(call.getCallId(),
                call.getCallType(), callStatus, call.getPriority(), callRole, "");
    }

    /**
     * Role 1 for the side that placed the call and 2 otherwise; setCallPart can change which side
     * counts as calling.
     */
    private int getCallRole(ExtendedCall call) {
        int callRole = 2;
        if (call.isCallingPart()) {
            callRole = 1;
        }
        return callRole;
    }
    
    /**
     * A non-zero Q.850 reason decides the reason text on its own, and an unlisted reason value
     * gives "" without the code being looked at. Without a reason, the SIP code is mapped instead.
     * For example, 408 gives "callFailed_timeout", 500 gives "callFailed_unReachable", and 487 or
     * 200 give "".
     */
    private void changeCallStatus(ExtendedCall call, int callStatus, int code, int reasonValue) {
        if (call == null) {
            return;
        }
        try {
            String reason = "";
            if (reasonValue != 0) {
                if (reasonValue == Constants.Q850_PREEMPTION) {
                    reason = "callFailed_preempted";
                } else if (reasonValue == Constants.Q850_PRECEDENCE_CALL_BLOCKED) { 
                    reason = "callFailed_preemptFailed";
                } else if (reasonValue == Constants.Q850_CALL_REJECTED) {
                    reason = "callFailed_activeGroupFailed";
                } else if (reasonValue == Constants.SIP_CELLID_NOTEXIST) {
                    reason = "callFailed_cellidNotExist";
                } else if (reasonValue == Constants.SIP_FN_NOTEXIST) {
                    reason = "callFailed_fnNotExist";
                } else if (reasonValue == Constants.SIP_FN_FORBID) {
                    reason = "callFailed_fnForbid";
                } else if (reasonValue == Constants.SIP_GROUP_NOTEXIST) {
                    reason = "callFailed_groupNotExist";
                }
            } else {
                if (code == 408) {
                    reason = "callFailed_timeout";
                } else if (code == 406) {
                    reason = "callFailed_refuse";
                } else if (code == 486) {
                    reason = "callFailed_busy";
                } else if (code == 480) {
                    reason = "callFailed_offLine";
                } else if (code == 404) {
                    reason = "callFailed_noAccount";
                } else if (code == 403) {
                    reason = "callFailed_forbid";
                } else if (code == 441
                        || code == 442
                        || code == 444
                        || code == 445
                        || code == 446
                        || code == 447
                        || code == 448
                        || code == 449
                        || code == 450) {
                    reason = "callFailed_unReachable";
                } else if ((code >= 400 && code < 700) && code != 487) {
                    reason = "callFailed_unReachable";
                }
            }
            if (call.getStatus() == 2) {
                ringback(false, call.getCallId());
            }
            call.changeStatus(callStatus);
            int callRole = getCallRole(call);
            ServiceNotify.fireCallStatusNotify(call.getCallId(),
                    call.getCallType(), callStatus, call.getPriority(), callRole, reason);
        } catch(Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * An unknown id is ignored.
     */
    public void redirect(String callid, String redirection) {
        ExtendedCall call = callCache.get(callid);
        if (call != null) {
            call.redirect(redirection);
        }
    }
  
    /**
     * Creates and starts the call's launcher, muted, from the local SDP. If that SDP names no
     * usable codec, the call is hung up instead.
     */
    protected void launchLocalMediaApplication(ExtendedCall call,
            SessionDescriptor local_sdp) {
        try {
            Log.debug(TAG, "launchLocalMediaApplication host:" + user_profile.realm);
            int local_audio_port = 0;
            int remote_video_port = 0;
            int local_video_port = 0;
            int dtmf_pt = 0;
            Codecs.Map c = Codecs.getCodec(local_sdp);
            if (c == null) {
                hangup(call);
                changeCallStatus(call, 0);
                return;
            }

            MediaDescriptor m = local_sdp.getMediaDescriptor("video");
            if (m != null) {
                local_video_port = m.getMedia().getPort();
            }

            m = local_sdp.getMediaDescriptor("audio");
            if (m != null) {
                local_audio_port = m.getMedia().getPort();
                // Check for dtmf
                if (m.getMedia().getFormatList()
                        .contains(String.valueOf(user_profile.dtmf_avp))) {
                    dtmf_pt = user_profile.dtmf_avp;
                }
            }

            int dir = 0; // sendrecv
            if (user_profile.recv_only) {
                dir = -1;
            } else if (user_profile.send_only) {
                dir = 1;
            }
            Log.info(TAG, "user_profile.audio:" + user_profile.audio + " local_audio_port:" + local_audio_port);
            // No launcher is made when audio is off or the SDP has no audio port, so later media
            // calls for this id do nothing.
            if (user_profile.audio && local_audio_port != 0) {
                MediaLauncher mediaLauncher = new JAudioLauncher(local_audio_port, dir, c, dtmf_pt, call);
                mediaCache.put(call.getCallId(), mediaLauncher);
                Log.debug(TAG, "mediaCache.size:" + mediaCache.size() + " mediaLauncher:" + mediaCache.get(call.getCallId()));
                // The launcher starts muted; openMediaApplication unmutes it only for the call
                // types it allows.
                mediaLauncher.setMute(true);
                mediaLauncher.startMedia();
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Gives the existing launcher the far end's address and audio port from the remote SDP. If
     * launchLocalMediaApplication made no launcher, nothing happens.
     */
    protected void launchRemoteMediaApplication(ExtendedCall call,
            SessionDescriptor remote_sdp) {
        try {
            Log.debug(TAG, "launchRemoteMediaApplication host:" + user_profile.realm);
            int remote_video_port = 0;
            int remote_audio_port = 0;
            MediaField media;
            // The address is the third whitespace-separated token of the connection line; the
            // first two are skipped.
            String remote_media_address = new Parser(remote_sdp.getConnection()
                    .toString()).skipString().skipString().getString();

            Enumeration<MediaDescriptor> e = remote_sdp.getMediaDescriptors()
                    .elements();
            // When the remote SDP has several audio lines, the port of the last one is used.
            while (e.hasMoreElements()) {
                media = (e.nextElement()).getMedia();
                if (media.getMedia().equals("audio")) {
                    remote_audio_port = media.getPort();
                }
                if (media.getMedia().equals("video")) {
                    remote_video_port = media.getPort();
                }
            }
            
            Log.info(TAG, "user_profile.audio:" + user_profile.audio + " remote_audio_port:" + remote_audio_port);
            if (user_profile.audio && remote_audio_port != 0) {
                MediaLauncher mediaLauncher = mediaCache.get(call.getCallId());
                Log.debug(TAG, "mediaCache.size:" + mediaCache.size() + " mediaLauncher:" + mediaCache.get(call.getCallId()));
                if (mediaLauncher != null) {
                    ((JAudioLauncher) mediaLauncher).setRemote(remote_media_address, remote_audio_port);
                }
            }
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }
    }
 
    /**
     * Unmutes only type 1 calls, or type 2 and type 3 calls that this side placed; other calls
     * keep the mute they were started with. Both the launcher and the cached call must exist.
     */
    public void openMediaApplication(String callid) {
        Log.info(TAG, "openMediaApplication:: callid:" + callid + " host:" + user_profile.realm);
        MediaLauncher mediaLauncher = mediaCache.get(callid);
        ExtendedCall call = callCache.get(callid);
        if (mediaLauncher != null && call != null) {
            if (call.getCallType() == 1 || 
                (call.getCallType() == 2 && call.isCallingPart()) ||
                (call.getCallType() == 3 && call.isCallingPart())) {
                mediaLauncher.setMute(false);
            }
        }
    }

    /**
     * Stops every launcher but leaves the entries in mediaCache; removeAllCallFromCache clears
     * them.
     */
    public void closeAllMediaApplication() {
        Log.info(TAG, "closeMediaApplication host:" + user_profile.realm);
        MediaLauncher mediaLauncher = null;
        for (String callid : mediaCache.keySet()) {
            mediaLauncher = mediaCache.get(callid);
            if (mediaLauncher != null) {
                mediaLauncher.stopMedia();
            }
        }
    }
    
    /**
     * Stops the launcher but keeps its entry; removeCallFromCache deletes it afterwards.
     */
    public void closeMediaApplication(String callid) {
        MediaLauncher mediaLauncher = mediaCache.get(callid);
        Log.info(TAG, "closeMediaApplication:: callid:" + callid + " mediaLauncher:" + mediaLauncher + " host:" + user_profile.realm);
        if (mediaLauncher != null) {
            mediaLauncher.stopMedia();
        }
    }
    
    /**
     * An offer with every codec, not tied to any call.
     */
    private SessionDescriptor createOffer() {
        return initSessionDescriptor(null);
    }

    /**
     * Throws when the remote SDP yields no codec map; onCallIncoming catches this and refuses the
     * call.
     */
    private SessionDescriptor createAnswer(ExtendedCall call,
            SessionDescriptor remote_sdp) {
        Codecs.Map c = Codecs.getCodec(remote_sdp);
        if (c == null) {
            throw new RuntimeException("Failed to get CODEC: AVAILABLE : "
                    + remote_sdp);
        }
        // 1. 用App支持的编码方式初始化 SDP( 不包含远端的 )
        SessionDescriptor local_sdp = initSessionDescriptor(c);
        // 2. 将本地支持的媒体和远端支持的媒体 进行交集处理
        return sessionProduct(local_sdp, call, remote_sdp);
    }
 
    /**
     * Intersects a copy of the local media with the remote media and stores the result both in
     * local_session and on the call. The value returned is the local_sdp passed in, so callers
     * that use it see the full local media, while accept() and reInvite read the intersected text
     * stored on the call.
     */
    private SessionDescriptor sessionProduct(SessionDescriptor local_sdp, 
                    ExtendedCall call, SessionDescriptor remote_sdp) {
        // 重构 local_sdp:intersection between local sdp and remote sdp
        SessionDescriptor new_sdp = new SessionDescriptor(local_sdp.getOrigin(), 
                local_sdp.getSessionName(), local_sdp.getConnection(), local_sdp.getTime());
        new_sdp.addMediaDescriptors(local_sdp.getMediaDescriptors());
        new_sdp = SdpTools.sdpMediaProduct(new_sdp, remote_sdp.getMediaDescriptors());
        local_session = new_sdp.toString();
        if (call != null) {
            call.setLocalSessionDescriptor(local_session);
        }
        return local_sdp;
    }
    
    /**
     * True from 11 cached calls upward. With 10 cached an 11th incoming call gets through; with 11
     * cached the next one is refused unless it is an emergency call.
     */
    protected boolean checkCallCount() {
        synchronized (callCache) {
            return callCache.size() > 10;
        }
    }
    
    /**
     * Matches a cached call with the same two numbers in either direction, and also with the
     * caller's fn in place of the caller number. For example, a cached call from 1001 to 2002
     * blocks an incoming call from 2002 to 1001. A null number never matches.
     */
    private boolean isCallExist(String callerNum, String calleeNum, String callerFn) {
        if (callerNum == null || calleeNum == null) {
            return false;
        }
        for (ExtendedCall call : callCache.values()) {
            if ((callerNum.equals(call.getCallerNumber()) && calleeNum.equals(call.getCalleeNumber()))
                || (callerNum.equals(call.getCalleeNumber()) && calleeNum.equals(call.getCallerNumber()))) {
                return true;
            }
            if (callerFn != null && 
                    (callerFn.equals(call.getCallerNumber()) && calleeNum.equals(call.getCalleeNumber()) 
                    || callerFn.equals(call.getCalleeNumber()) && calleeNum.equals(call.getCallerNumber())) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCallIncoming(Call call, NameAddress callee,
            NameAddress caller, String sdp, Message invite) {
        try {
            Log.info(TAG, "onCallIncoming:: caller:" + caller
                    + ", callee:" + callee + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            // Each early rejection below calls listen() on the same call object so that it waits
            // for the next INVITE; the over-limit check is skipped for emergency calls.
            if (checkCallCount() && !UtilsHelper.checkEmergencyCall(caller.getNumber(), call.getPriority())) {
                Log.error(TAG, "onCallIncoming::Exceeds the max count: 10");
                call.busy();
                call.listen();
                return;
            }
            if (call.isOnCall()) {
                call.busy();
                call.listen();
                return ;
            }
            // The User-to-User code is the caller's fn. It is used in the duplicate check and,
            // when present, in the incoming-call notification.
            String fn = null;
            UserToUserHeader header = invite.getUserToUserHeader();
            if (header != null) {
                fn = header.getCode();
                call.setCallerFn(fn);
            }
            if (isCallExist(caller.getNumber(), callee.getNumber(), fn)) {
                Log.error(TAG, "onCallIncoming::call exist, caller:" + caller.getNumber() + " callee:" + callee.getNumber());
                call.busy();
                call.listen();
                return ;
            }
            ExtendedCall extendedCall = (ExtendedCall) call;
            String callid = extendedCall.getCallId();
            // A call id already in the cache is only sent back to listening, without a busy
            // response.
            if (callCache.get(callid) != null) {
                Log.info(TAG, "onCallIncoming call already exist::callid:" + callid);
                call.listen();
                return ;
            }
            extendedCall.setCalleeNumber(callee.getNumber());
            extendedCall.setCallerNumber(caller.getNumber());
            int callType = UtilsHelper.getCallType(extendedCall.getCallerNumber());
            extendedCall.setCallType(callType);
            // Status 5 is what onCallConfirmed waits for before it starts media.
            extendedCall.changeStatus(5);
            // With call waiting off, any other cached call makes this one busy, and status 0 is
            // reported for it.
            if (!ConfigParam.CALL_WAITING && callCache.size() > 0) {
                Log.info(TAG, "onCallIncoming::call waiting is off, callid:" + callid);
                call.busy();
                changeCallStatus(extendedCall, 0);
                call.listen();
                return;
            }
            // A fresh listener is started before this call object is cached, because this object
            // is no longer at status 0.
            listen();
            callCache.put(callid, extendedCall);
            Log.info(TAG, "onCallIncoming::callid:" + callid + " size:"
                    + callCache.size() + " call:" + callCache.get(callid));
            SessionDescriptor remote_sdp = null;
            // 1.新建自己的 session
            SessionDescriptor local_sdp = null;
            if (sdp == null) {
                // sdp-less INVITE/offer
                local_sdp = createOffer();
            } else {
                // INVITE/offer
                remote_sdp = new SessionDescriptor(sdp);
                // 2.被叫方收到呼叫后的建立流程
                try {
                    // 2.1.与远端媒体求交集后生成本地 SDP
                    local_sdp = createAnswer(extendedCall, remote_sdp);
                } catch (Exception e) {
                    // A failed answer drops the call again and refuses it with reason 0.
                    removeCallFromCache(callid);
                    extendedCall.refuse(0);
                    changeCallStatus(extendedCall, 0);
                    Log.exception(TAG + ".onCallIncoming", e);
                    return;
                }
            }
            extendedCall.setCallingPart(false);
            // setCallPart may turn this back into the calling side when the INVITE's Extra-Methord
            // header is present and is not "join".
            setCallPart(extendedCall, invite);
            extendedCall.setCreaterFn(getCreater(invite));
            if (extendedCall.getCallType() == 2 || extendedCall.getCallType() == 3) {
                extendedCall.setSpeakerOn(true);
            }
            // The Contact number is kept as the active number for getActiveNumber when the call
            // ends.
            String activeNumber = invite.getContactHeader().getNameAddress().getNumber();
            Log.debug(TAG, TAG + ".onCallIncoming::activeNumber:" + activeNumber);
            extendedCall.setActiveNumber(activeNumber);
            if (fn == null) {
                fn = extendedCall.getCreaterFn();
            }
            setSideMode(invite.getUserAgentHeader(),extendedCall);
            if (ConfigParam.TEST_CALL) {
                PerfTestHelper.CALLPREF.setCalleeNumber(call.getCalleeNumber());
                PerfTestHelper.CALLPREF.setCallerNumber(call.getCallerNumber());
                PerfTestHelper.CALLPREF.setCallType(callType);
                PerfTestHelper.CALLPREF.setSend180(System.currentTimeMillis());
            }
            int callRole = getCallRole(extendedCall);

            // A group call that arrives removes that group from the active-group list.
            if (callType != 1) {
                deleteActiveGroup(call.getCallerNumber());
            }
            ServiceNotify.fireIncomingCallNotify(callid, callType,
                    call.getCallerNumber(), fn, call.getCalleeNumber(), call.getPriority(), callRole);
            // 180 is sent for type 1 calls when auto answer is off, or whenever another call is
            // already cached; in any other case no ringing is sent here.
            if ((callType == 1 && !ConfigParam.AUTO_ANSWER) || callCache.size() > 1) {
                Log.debug(TAG, "-----------onCallIncoming + send 180........");
                // 3.发送 180 振铃应答
                extendedCall.ring(local_sdp.toString());
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Handles a re-INVITE from the far end by searching the SDP text. "sendonly" is answered with
     * "recvonly" and "inactive" with "inactive"; in both cases the call is marked held, muted and
     * reported as 7, while its stored status stays unchanged. "sendrecv" clears the held mark, and
     * an SDP with none of these goes to the default handling.
     */
    @Override
    public void onCallModifying(Call call, String sdp, Message invite) {
        ExtendedCall extendedCall = (ExtendedCall) call;
        Log.info(TAG, "onCallModifying callee:" + call.getCalleeNumber() +  " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
        int callRole = getCallRole(extendedCall);
        if (sdp.contains("sendonly") || sdp.contains("inactive")) {
            if (sdp.contains("sendonly")) {
                super.onCallModifying(call, sdp, invite, new AttributeField("recvonly"));
            } else if (sdp.contains("inactive")) {
                super.onCallModifying(call, sdp, invite, new AttributeField("inactive"));
            }
            extendedCall.setHolded(true);
            setMute(extendedCall.getCallId(), true);
            ServiceNotify.fireCallStatusNotify(extendedCall.getCallId(),
                    extendedCall.getCallType(), 7, call.getPriority(), callRole, "");
        } else if (sdp.contains("sendrecv")) {
            extendedCall.setHolded(false);
            // Status 6 here means this side has put the call on hold itself, so it answers
            // "sendonly", stays muted and reports 6; otherwise media are resumed and the call
            // moves to 3.
            if (call.getStatus() != 6) {
                super.onCallModifying(call, sdp, invite, new AttributeField("sendrecv"));
                UtilsHelper.setAudioParam(extendedCall.getSideMode());
                setMute(extendedCall.getCallId(), false);
                call.changeStatus(3);
                ServiceNotify.fireCallStatusNotify(extendedCall.getCallId(),
                        extendedCall.getCallType(), 3, call.getPriority(), callRole, "");
            } else {
                super.onCallModifying(call, sdp, invite, new AttributeField("sendonly"));
                ServiceNotify.fireCallStatusNotify(extendedCall.getCallId(),
                        extendedCall.getCallType(), 6, call.getPriority(), callRole, "");
            }
        } else {
            super.onCallModifying(call, sdp, invite);
        }
    }

    @Override
    public void onCallRinging(Call call, Message resp) {
        Log.debug(TAG, "onCallRinging");
        if (ConfigParam.TEST_CALL) {
            PerfTestHelper.CALLPREF.setReceive180(System.currentTimeMillis());
        }
        ExtendedCall extendedCall = (ExtendedCall) call;
        // Only the first ringing response at status 1 is handled; changeCallStatus moves the call
        // to 2, so later 180s return here.
        if (extendedCall.getStatus() != 1) {
            return;
        }
        changeCallStatus(extendedCall, 2);
        SessionDescriptor local_sdp = new SessionDescriptor(
                call.getLocalSessionDescriptor());
        // The launcher starts muted; if the 180 carries no SDP, a local ringback tone is played
        // through it.
        launchLocalMediaApplication(extendedCall, local_sdp);
        String remote_session = call.getRemoteSessionDescriptor();
        Log.debug(TAG, "onCallRinging::remote_sdp:" + remote_session);
        if (remote_session == null || remote_session.length() == 0) {
            // Without SDP
            if (call.statusIs(0)) {
                return;
            } else {
                ringback(true, extendedCall.getCallId());
            }
        } else {
            // With SDP and offer mode, early media are opened. The remote address is set later, in
            // onCallAccepted.
            if (!user_profile.no_offer) {
                SessionDescriptor remote_sdp = new SessionDescriptor(
                        call.getRemoteSessionDescriptor());
                sessionProduct(local_sdp, extendedCall, remote_sdp);
                UtilsHelper.setAudioParam(extendedCall.getSideMode());
                openMediaApplication(extendedCall.getCallId());
            }
        }
    }

    @Override
    public void onCallAccepted(Call call, String sdp, Message resp) {
        try {
            ExtendedCall extendedCall = (ExtendedCall) call;
            String callid = extendedCall.getCallId();
            Log.info(TAG, "onCallAccepted::callid:" + callid + " priority:" + call.getPriority() + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);

            // 主叫 在此处响应被叫对 INVITE 的 200 OK 消息
            if (callid == null || callid.equals("")) {
                call.bye(convertReleaseReason("hangupCall_handle"));
                return;
            } else if (call.getStatus() == 0) {
                Log.info(TAG, "onCallAccepted::call.bye:: callid:" + extendedCall.getCallId() + " status:" + call.getStatus());
                call.changeStatus(3);
                call.bye(convertReleaseReason("hangupCall_handle"));
                return;
            }
            extendedCall.setCallingPart(true);
            // The response's Extra-Methord header can flip the calling side, which changes the
            // role reported from here on.
            setCallPart(extendedCall, resp);
            extendedCall.setCreaterFn(getCreater(resp));
            String activeNumber = resp.getContactHeader().getNameAddress().getNumber();
            Log.debug(TAG, TAG + ".onCallAccepted::activeNumber:" + activeNumber);
            extendedCall.setActiveNumber(activeNumber);
            changeCallStatus(extendedCall, 3);
            SessionDescriptor local_sdp = null;
            // 3.主叫方收到 被叫 的 200 OK
            SessionDescriptor remote_sdp = new SessionDescriptor(sdp);
            // 处理主叫对被叫的交集媒体描述
            if (user_profile.no_offer) {
                local_sdp = createAnswer(extendedCall, remote_sdp);
                // 3.1.发送 ACK 消息，表示确认信息
                call.ackWithAnswer(local_sdp.toString());
            } else {
                local_sdp = sessionProduct(new SessionDescriptor(call.getLocalSessionDescriptor()), extendedCall, remote_sdp);
            }

            // A launcher started in onCallRinging is kept; one is created here only if ringing
            // came without it.
            if (mediaCache.get(extendedCall.getCallId()) == null) {
                launchLocalMediaApplication(extendedCall, local_sdp);
            }
            launchRemoteMediaApplication(extendedCall, remote_sdp);
            setSideMode(resp.getUserAgentHeader(), extendedCall);
            // 3.2.设置音频参数并打开媒体，让声音可接听
            UtilsHelper.setAudioParam(extendedCall.getSideMode());
            openMediaApplication(extendedCall.getCallId());
            if (extendedCall.getCallType() != 1) {
                deleteActiveGroup(extendedCall.getActiveNumber());
            }
            // The result of a forward call is passed to the original call.
            if (forward_original_cache.containsKey(call) == true) {
                ExtendedCall original = forward_original_cache.get(call);
                StatusLine status_line = resp.getStatusLine();
                int code = status_line.getCode();
                String reason = status_line.getReason();
                original.notify(code, reason);
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }
    
    /**
     * The User-Agent header value becomes the call's side mode for setAudioParam; without the
     * header the previous side mode stays.
     */
    private void setSideMode(Header head, ExtendedCall call) {
        String headStr = null;
        if (head != null) {
            headStr = head.getValue();
        }
        Log.debug(TAG, "setSizeMode::headStr:" + headStr);

        if (headStr != null) {
            call.setSideMode(headStr);
        }
    }
    
    /**
     * Looks for a "creater" parameter in the Contact headers and returns its value, or "" when
     * there is none. For example, "<sip:100@host>;creater=200" gives "200". A parameter that
     * splits into more than two parts on '=' is skipped.
     */
    private String getCreater(Message resp) {
        String createrStr = "creater";
        MultipleHeader contacts = resp.getContacts();
        String[] params = null;
        String[] creaters = null;
        for (String contact : contacts.getValues()) {
            if (contact.indexOf(createrStr) > -1) {
                params = contact.split(";");
                for (String param : params) {
                    if (param.indexOf(createrStr) > -1) {
                        creaters = param.split("=");
                        if (creaters.length == 2)
                            return creaters[1];
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * A present Extra-Methord header with the value "join" makes this side the called part and any
     * other value makes it the calling part; without the header the flag is left as it was.
     */
    private void setCallPart(ExtendedCall call, Message resp) {
        
        Header callPartHeader = resp.getHeader("Extra-Methord");
        if (callPartHeader != null) {
            String callPart = callPartHeader.getValue();
            if (callPart != null && callPart.equals("join")) {
                // the differences between caller and callee
                call.setCallingPart(false);
            } else {
                call.setCallingPart(true);
            }
        }
    }

    /**
     * Handles the ACK for an answered incoming call. At status 5 it moves to 3 and starts both
     * local and remote media from the stored descriptors. At status 0, where the call was ended
     * before the ACK, it sends BYE. The automatic hangup timer starts for any status when
     * hangup_time is positive.
     */
    @Override
    public void onCallConfirmed(Call call, String sdp, Message ack) {
        try {
            Log.info(TAG, "onCallConfirmed:: callee:" + call.getCalleeNumber() + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            ExtendedCall extendedCall = (ExtendedCall) call;
            if (call.getStatus() == 5) {
                call.setRecieveAck();
                if (ConfigParam.TEST_CALL) {
                    PerfTestHelper.CALLPREF.setReceiveAck(System.currentTimeMillis());
                }
                changeCallStatus(extendedCall, 3);
                launchLocalMediaApplication(extendedCall, new SessionDescriptor(extendedCall.getLocalSessionDescriptor()));
                launchRemoteMediaApplication(extendedCall, new SessionDescriptor(extendedCall.getRemoteSessionDescriptor()));
                UtilsHelper.setAudioParam(extendedCall.getSideMode());

                openMediaApplication(extendedCall.getCallId());
            } else if (call.getStatus() == 0) {
                Log.info(TAG, "onCallConfirmed::call.bye:: callid:" + extendedCall.getCallId() + " status:" + call.getStatus());
                call.changeStatus(3);
                call.bye(convertReleaseReason("hangupCall_handle"));
            }
            if (user_profile.hangup_time > 0) {
                automaticHangup(extendedCall, user_profile.hangup_time);
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Handles the 200 to this side's own re-INVITE. A "recvonly" or "inactive" answer confirms
     * hold, and a "sendonly" or "sendrecv" answer confirms retrieve. The response notification is
     * sent either way, but the status changes only from 3 to 6 or from 6 to 3.
     */
    @Override
    public void onCallReInviteAccepted(Call callValue, String sdp, Message resp) {
        try {
            ExtendedCall call = (ExtendedCall) callValue;
            String callid = call.getCallId();
            Log.info(TAG, "onCallReInviteAccepted:: callee=" + call.getCalleeNumber() + " curr status:" + call.getStatus() + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            // SIP/2.0 200 OK
            if (sdp.contains("recvonly") || sdp.contains("inactive")) {
                // 保持成功
                ServiceNotify.fireHoldCallResponse(callid, 0, "");
                if (call.statusIs(3)) {
                    setMute(call.getCallId(), true);
                    changeCallStatus(call, 6);
                }
            } else if (sdp.contains("sendonly") || sdp.contains("sendrecv")) {
                // 恢复成功
                ServiceNotify.fireRecoveryCallResponse(callid, 0, "");
                if (call.statusIs(6)) {
                    // If the far end still holds the call, it moves to 3 silently and is reported
                    // as 7, with audio left muted.
                    if (!call.isHolded()) {
                        UtilsHelper.setAudioParam(call.getSideMode());
                        setMute(call.getCallId(), false);
                        changeCallStatus(call, 3);
                    } else {
                        call.changeStatus(3);
                        ServiceNotify.fireCallStatusNotify(callid,
                                call.getCallType(), 7, call.getPriority(), getCallRole(call), "");
                    }
                }
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * A refused re-INVITE at status 3 is reported as a failed hold; one at status 6, or while the
     * far end holds the call, as a failed retrieve.
     */
    @Override
    public void onCallReInviteRefused(Call call, String reason, Message resp) {
        try {
            Log.info(TAG + ".onCallReInviteRefused", "reason" + reason + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            if (call.getStatus() == 3) {
                ServiceNotify.fireHoldCallResponse(((ExtendedCall)call).getCallId(), -1, "hold_repeated");
            } else if (call.getStatus() == 6 || ((ExtendedCall) call).isHolded()) {
                ServiceNotify.fireRecoveryCallResponse(((ExtendedCall) call).getCallId(), -1, "recovery_repeated");
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Handles a final failure response. Calls not in the cache are ignored, so a call already
     * ended locally is not reported twice.
     */
    @Override
    public void onCallRefused(Call call, String reason, Message resp) {
        try {
            ExtendedCall extendedCall = (ExtendedCall) call;
            String callid = extendedCall.getCallId();
            if (getCallCache().get(callid) == null) {
                return;
            }
            Log.info(TAG, "onCallRefused::callid:" + callid + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
            StatusLine status_line = resp.getStatusLine();
            int code = status_line.getCode();
            ReasonHeader rh = resp.getReasonHeader();
            int reasonValue = 0;
            if (rh != null) {
                reasonValue = rh.getReason();
            }

            ringback(false, extendedCall.getCallId());
            removeCallFromCache(callid);
            // The Reason header's Q.850 value, when present, decides the reason text before the
            // SIP code does.
            changeCallStatus(extendedCall, 0, code, reasonValue);
            if (extendedCall.getCallType() != 1) {
                deleteActiveGroup(extendedCall.getCalleeNumber());
            }

            // The forward's failure is told to the original call, and the mapping entry is then
            // dropped.
            if (forward_original_cache.containsKey(call) == true) {
                ExtendedCall original = forward_original_cache.get(call);
                original.notify(code, reason);
                forward_original_cache.remove(call);
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    @Override
    public void onCallRedirection(Call call, String reason,
            Vector<String> contact_list, Message resp) {
        Log.debug(TAG, "onCallRedirection:: reason:" + reason);
        // The call is re-sent to the first Contact of the redirect; the others are ignored.
        call.call(contact_list.elementAt(0));
    }

    /**
     * The caller cancelled before an answer; the call is closed as for a BYE and its group is
     * dropped from the active list.
     */
    @Override
    public void onCallCanceling(Call call, Message cancel) {
        Log.info(TAG, "onCallClosing:: callee:" + call.getCalleeNumber() + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
        dealCallClose(call, cancel);
        if (((ExtendedCall)call).getCallType() != 1) {
            deleteActiveGroup(getActiveNumber((ExtendedCall)call));
        }
    }

    @Override
    public void onCallClosing(Call call, Message bye) {
        ExtendedCall extendedCall = (ExtendedCall) call;
        Log.info(TAG, "onCallClosing:: callid:" + extendedCall.getCallId() + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
        if (ConfigParam.TEST_CALL) {
            PerfTestHelper.CALLPREF.setReceiveBye(System.currentTimeMillis());
            if (extendedCall.isCallingPart()) {
                PerfTestHelper.logCallerPerf();
            } else {
                PerfTestHelper.logCalleePerf();
            }
        }
        // Media and cache entries are cleared through dealCallClose before the group record is
        // removed.
        dealCallClose(call, bye);
        if (extendedCall.getCallType() != 1) {
            deleteActiveGroup(getActiveNumber(extendedCall));
        }
        
        // The forward call of this call carries on by itself.
        forward_original_cache.values().remove(call);
    }

    /**
     * Handles the answer to this side's own BYE. closeCall and hangup have already removed the
     * call, so dealCallClose usually finds nothing and no second status 0 is sent.
     */
    @Override
    public void onCallClosed(Call call, Message resp) {
        ExtendedCall extendedCall = (ExtendedCall) call;
        Log.info(TAG, "onCallClosed:: callid:" + extendedCall.getCallId() + " doublecenter:" + sipPocEngine.getDoubleCenterMode() + " host:" + user_profile.realm);
        if (ConfigParam.TEST_CALL) {
            PerfTestHelper.CALLPREF.setReceiveBye200Ok(System.currentTimeMillis());
            if (extendedCall.isCallingPart()) {
                PerfTestHelper.logCallerPerf();
            } else {
                PerfTestHelper.logCalleePerf();
            }
        }
        dealCallClose(call, resp);
    }
    
    /**
     * Ends a cached call: stops media, removes it and reports status 0. A Reason header is passed
     * with code -1 so that only the Q.850 mapping applies.
     */
    private void dealCallClose(Call call, Message msg) {
        try {
            ExtendedCall extendedCall = (ExtendedCall) call;
            String callid = extendedCall.getCallId();
            if (callCache.get(callid) == null) {
                return;
            }
            removeCallFromCache(callid);
            ReasonHeader rh = msg.getReasonHeader();
            int reasonValue = 0;
            if (rh != null) {
                reasonValue = rh.getReason();
            }
            if (reasonValue != 0) {
                changeCallStatus(extendedCall, 0, -1, reasonValue);
            } else {
                changeCallStatus(extendedCall, 0);
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Calls no longer cached are ignored. A timed-out forward is reported to its original call as
     * 408 "Request Timeout", and the mapping is dropped.
     */
    @Override
    public void onCallTimeout(Call call) {
        try {
            ExtendedCall curCall = ((ExtendedCall) call);
            if (getCallCache().get(curCall.getCallId()) == null) {
                return;
            }
            Log.error(TAG, "onCallTimeout:callid:" + curCall.getCallId());
            ringback(false, curCall.getCallId());
            removeCallFromCache(curCall.getCallId());
            changeCallStatus(curCall, 0);
            if (forward_original_cache.containsKey(call)) {
                ExtendedCall original = forward_original_cache
                        .get(curCall);
                if (original != null) {
                    int code = 408;
                    String reason = "Request Timeout";
                    original.notify(code, reason);
                    forward_original_cache.remove(call);
                }
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * The reason code goes into the SIP-code mapping, so 408 gives "callFailed_timeout" and 486
     * gives "callFailed_busy".
     */
    @Override
    public void onCallTimeout(Call call, int reasonCode) {
        try {
            ExtendedCall curCall = ((ExtendedCall) call);
            if (getCallCache().get(curCall.getCallId()) == null) {
                return;
            }
            Log.error(TAG, "onCallTimeout:callid:" + curCall.getCallId() + " reasoncode:" + reasonCode);
            ringback(false, curCall.getCallId());
            removeCallFromCache(curCall.getCallId());
            changeCallStatus(curCall, 0, reasonCode, 0);
            if (forward_original_cache.containsKey(call)) {
                ExtendedCall original = forward_original_cache
                        .get(curCall);
                if (original != null) {
                    int code = 408;
                    String failReason = "Request Timeout";
                    original.notify(code, failReason);
                    forward_original_cache.remove(call);
                }
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Toggles the ringback tone of the call's launcher; with no launcher for the id it does
     * nothing.
     */
    public void ringback(boolean ringback, String callid) {
        Log.info(TAG, "ringback::ringback:" + ringback + " callid:" + callid);
        JAudioLauncher jAudioLauncher = ((JAudioLauncher)mediaCache.get(callid));
        if (jAudioLauncher != null) {
            jAudioLauncher.ringback(ringback);
        }
    }
 
    /**
     * The forward call is a new outgoing call with an id and media port of its own; its outcome
     * is told to the original call.
     */
    @Override
    public void onCallForward(ExtendedCall call, NameAddress refer_to,
            NameAddress refered_by, Message refer) {
        // The REFER is accepted first. The forward call is built without credentials, with this
        // user as caller and the refer_to number as callee.
        Log.debug(TAG, "onCallForward:: Forward to " + refer_to.toString());
        call.acceptForward();
        ExtendedCall forward = new ExtendedCall(sip_provider,
                user_profile.from_url, user_profile.contact_url, this);
        forward.setCallerNumber(user_profile.username);
        forward.setCalleeNumber(refer_to.getNumber());
        forward.setCallType(UtilsHelper.getCallType(forward.getCalleeNumber()));
        forward.changeStatus(1);
        forward.setCallId(sip_provider.pickCallId());
        // The mapping exists before the INVITE leaves, so every response callback can find the
        // original call.
        forward_original_cache.put(forward, call);

        String callid = forward.getCallId();
        // As in call(), the lock keeps the stack's response handling waiting until the forward is
        // cached and status 1 has been sent.
        synchronized (forward) {
            callCache.put(callid, forward);
            forward.call(refer_to.toString(), createOffer().toString(),
                    null);
            ServiceNotify.fireCallStatusNotify(callid, forward.getCallType(), 1,
                    forward.getPriority(), 1, "");
        }
    }

    @Override
    public void onCallForwardAccepted(ExtendedCall call, Message resp) {
        Log.debug(TAG, "onCallForwardAccepted");
    }

    @Override
    public void onCallForwardRefused(ExtendedCall call, String reason,
            Message resp) {
        Log.debug(TAG, "onCallForwardRefused");
    }

    @Override
    public void onCallForwardSuccess(ExtendedCall call, Message notify) {
        Log.debug(TAG, "onCallForwardSuccess");
        // ExtendedCall.hangup is called directly, without removeCallFromCache or a status
        // notification from this class.
        call.hangup();
    }

    @Override
    public void onCallForwardFailure(ExtendedCall call, String reason,
            Message notify) {
        Log.error(TAG, "onCallForwardFailure");
    }

    public boolean holdCall(String callID) {
        try {
            ExtendedCall call = callCache.get(callID);
            if (call == null) {
                Log.error(TAG, "_holdCall:: call is null.");
                return false;
            }
            Log.info(TAG, "holdCall :: callID=" + callID + " status=" + call.getStatus());
            if (call.statusIs(3)) {
                // Instead of call.hold()
                if (call.isHolded()) {
                    // 双端保持
                    reInvite(call, "0.0.0.0", 0, new AttributeField("inactive"));
                } else {
                    reInvite(call, "0.0.0.0", 0, new AttributeField("sendonly"));
                }
                Log.debug(TAG + "._holdCall", "reInvite");
                return true;
            } else if (call.statusIs(6)) {
                changeCallStatus(call, 6);
                return true;
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
        return false;
    }

    /**
     * At status 6, sends a re-INVITE with the local IP and "sendrecv"; the result arrives in
     * onCallReInviteAccepted. At status 3 it re-reports 3, unless the far end holds the call, in
     * which case nothing is reported. Both cases return true.
     */
    public boolean retrieveCall(String callID) {
        try {
            Log.info(TAG, "retrieveCall:: callID=" + callID);
            ExtendedCall call = callCache.get(callID);
            if (call == null) {
                Log.error(TAG, "_retrieveCall:: call is null.");
                return false;
            }
            if (call.statusIs(6)) {
                // Instead of call.retrieve()
                Log.debug(TAG, "_retrieveCall:: reInvite");
                reInvite(call, IpAddress.localIpAddress, 0, new AttributeField(
                        "sendrecv"));
                return true;
            } else if (call.statusIs(3)) {
                if (!call.isHolded()) {
                    changeCallStatus(call, 3);
                }
                return true;
            }
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
        return false;
    }

    /** Re-send a re-INVITE message. */
    void reInvite(ExtendedCall call, String address, int delay_time,
            AttributeField attr) {
        // Starts from the call's stored local SDP, with the origin line incremented so the far end
        // sees a new session version.
        SessionDescriptor sdp = new SessionDescriptor(
                call.getLocalSessionDescriptor());
        sdp.IncrementOLine();
        SessionDescriptor new_sdp = new SessionDescriptor(sdp.getOrigin(),
                sdp.getSessionName(), new ConnectionField("IP4", address),
                new TimeField());
        MediaDescriptor mediaDescriptor = sdp
                .getMediaDescriptor("audio");
        // Every direction attribute is removed from the audio media; the requested one is then
        // added as a separate descriptor built from the attribute.
        mediaDescriptor.removeAttribute("recvonly");
        mediaDescriptor.removeAttribute("inactive");
        mediaDescriptor.removeAttribute("sendrecv");
        mediaDescriptor.removeAttribute("sendonly");
        new_sdp.addMediaDescriptors(sdp.getMediaDescriptors());
        new_sdp.addMediaDescriptor(new MediaDescriptor(new MediaField(attr),
                null));
        // holdCall and retrieveCall pass a delay of 0, so the re-INVITE goes out on the caller's
        // thread.
        runReInvite(call, new_sdp.toString(), delay_time);
    }

    /**
     * Sleeps the delay in seconds on the current thread; an interrupt is logged and the send goes
     * ahead. modify is called only if the call is still on call.
     */
    private void runReInvite(ExtendedCall call, String body, int delay_time) {
        try {
            if (0 < delay_time) {
                Thread.sleep(delay_time * 1000);
            }
        } catch (Exception e) {
            Log.exception(TAG + ".runReInvite", e);
        }
        Log.debug(TAG, "runReInvite:: call=" + call + " call.isOnCall()="
                + call.isOnCall());
        if (null != call && call.isOnCall()) {
            Log.debug(TAG, "runReInvite:: REFER/Forward");
            call.modify(null, body);
        }
    }

    /**
     * callid names the call in callCache. The delay is in seconds and runs on a new thread.
     * The call is forwarded only if it is still on call at that time.
     */
    void callForward(String callid, String forward_to, int delay_time) {
        String target_url = null;
        // A bare target gets the realm appended: "8002" becomes "8002@" followed by the realm.
        if (!forward_to.contains("@")) {
            target_url = forward_to + "@" + realm;
        } else {
            target_url = forward_to;
        }
        final String target_url2 = target_url;

        new Thread() {
            @Override
            public void run() {
                try {
                    runCallForward(callid, target_url2, delay_time);
                } catch (Exception ex) {
                    Log.exception(TAG + ".callForward", ex);
                }
            }
        }.start();
    }

    private void runCallForward(String callid, String forward_to, int delay_time) {
        try {
            if (0 < delay_time) {
                Thread.sleep(delay_time * 1000);
            }
        } catch (Exception e) {
            Log.exception(TAG + ".runCallForward", e);
        }
        // The call is looked up again after the wait, so a call that ended and left the cache in
        // the meantime is not forwarded.
        ExtendedCall call = callCache.get(callid);
        if (null != call && call.isOnCall()) {
            Log.debug(TAG, "runCallForward:: REFER/Forward");
            call.Forward(forward_to);
        }
    }

    /**
     * Answers on a new thread after the delay, with "answerCall_auto" so the speaker is turned on;
     * an unknown id is reported by accept() as a failure.
     */
    void automaticAccept(final String callid, int delay_time) {
        new Thread() {
            @Override
            public void run() {
                try {
                    runAutomaticAccept(callid, delay_time);
                } catch (Exception ex) {
                    Log.exception(TAG + ".automaticAccept", ex);
                }
            }
        }.start();
    }

    private void runAutomaticAccept(String callid, int delay_time) {
        try {
            if (0 < delay_time) {
                Thread.sleep(delay_time * 1000);
            }
        } catch (Exception e) {
            Log.exception(TAG + ".runAutomaticAccept", e);
        }
        Log.debug(TAG, "runAutomaticAccept:: AUTOMATIC-ANSWER");
        accept(callid, "answerCall_auto");
    }

    /**
     * Started by onCallConfirmed with hangup_time. The call object is kept, and after the wait it
     * is hung up by id only if it is still on call.
     */
    void automaticHangup(final ExtendedCall call, int delay_time) {
        new Thread() {
            @Override
            public void run() {
                try {
                    runAutomaticHangup(call, delay_time);
                } catch (Exception ex) {
                    Log.exception(TAG + ".automaticHangup", ex);
                }
            }
        }.start();
    }

    private void runAutomaticHangup(ExtendedCall call, int delay_time) {
        try {
            if (0 < delay_time) {
                Thread.sleep(delay_time * 1000);
            }
        } catch (Exception e) {
            Log.exception(TAG + ".runAutomaticHangup", e);
        }
        if (null != call && call.isOnCall()) {
            Log.debug(TAG, "AUTOMATIC-HANGUP");
            // hangup(String) uses release reason 0.
            hangup(call.getCallId());
        }
    }

    @Override
    public void onCallInfoResponse(ExtendedCall call, int code, String reason,
            String body, Message msg) {
        Log.debug(TAG, "onCallInfoResponse:: code:" + code + " reason:"
                + reason + " body:" + body);
    }

    /**
     * Only logs, so a hold or retrieve that times out leaves the call's status as it was.
     */
    @Override
    public void onCallReInviteTimeout(Call call) {
        Log.debug(TAG, "onCallReInviteTimeout:: call=" + call);
    }
    
    @Override
    public void onHeartbeatResponse(Message msg) {
        // Each heartbeat response records the current real time as the last heartbeat on the
        // engine's keep-alive.
        sipPocEngine.getKeepAlive().setLastHeartbeat(UtilsHelper.getRealTime());
    }

    /**
     * Must be called before any method that reads the engine.
     */
    public void setSipPocEngine(SipPocEngine sipPocEngine) {
        this.sipPocEngine = sipPocEngine;
    }

    /**
     * Returns the live static table shared by every instance; onCallRefused and the timeout
     * handlers use it to skip calls already ended.
     */
    public Hashtable<String, ExtendedCall> getCallCache() {
        return callCache;
    }
}
