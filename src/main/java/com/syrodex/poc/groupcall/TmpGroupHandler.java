/*
 * Handles the answers to temporary-group create, delete and modify requests sent through the XML
 * message base class. A response for the group label must carry a result value. Its group list is
 * then parsed, and in master double-center mode the outcome goes to listeners. On success the
 * engine's group list is replaced; in master mode listeners are also told, and the same change is
 * replayed on the standby engine. Refusals and timeouts carry only the label, so the last request
 * type, stored by send, chooses which failure to report.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.FailReasonFactory;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.utils.UtilsHelper;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import java.util.ArrayList;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;


public class TmpGroupHandler extends XmlMessageHandler {
    private static final String TAG = TmpGroupHandler.class.getName();
    public static final String EVENT_TYPE_TMP_GROUP_CREATE_REQ = "Tmp_Group_Create_Request";
    public static final String EVENT_TYPE_TMP_GROUP_CREATE_RSP = "Tmp_Group_Create_Response";
    public static final String EVENT_TYPE_TMP_GROUP_REMOVE_REQ = "Tmp_Group_Delete_Request";
    public static final String EVENT_TYPE_TMP_GROUP_REMOVE_RSP = "Tmp_Group_Delete_Response";
    public static final String EVENT_TYPE_TMP_GROUP_MODIFY_REQ = "Tmp_Group_Modify_Request";
    public static final String EVENT_TYPE_TMP_GROUP_MODIFY_RSP = "Tmp_Group_Modify_Response";
    public static final String EVENT_TMP_GROUP_LIST = "Tmp_Group";
    /**
     * Engine whose double-center mode gates notifications and mirroring, and whose group list is
     * replaced on a successful answer.
     */
    private SipPocEngine sipPocEngine;

    public TmpGroupHandler(SipProvider sip_provider, String target_url, String contact_url,SipPocEngine sipPocEngine) {
        super(sip_provider, target_url, contact_url);
        this.sipPocEngine=sipPocEngine;
    }

    @Override
    protected void onXmlMessageResponse(String event, XmlMessage msg) {
        Log.debug(TAG, "TmpGroupHandler onXmlMessageResponse");
        if (EVENT_TMP_GROUP_LIST.equals(event)) {
            String eventType = msg.getEventType();
            Element result_element = msg.getParameter("result");
            // Null when either the result element or its value attribute is missing; that case is
            // logged and the whole message is dropped.
            String result = result_element == null || result_element.getAttribute("value") == null ? null : result_element.getAttribute("value").value;
            if (result == null) {
                Log.error(TAG, "result is null");
                return;
            }
            // Parsed before the mode check because both the notification and the success branch
            // need it; the list may be empty.
            ArrayList<String[]> groupCallList = QueryGroupCallListHandler
                    .getGroupCallListFromMsg(msg);
            // Notification fires for both success and failure, but only in mode 1; with no group in
            // the answer it carries none.
            if(sipPocEngine.getDoubleCenterMode()==Constants.DOUBLE_CENTER_MASTER){
                notifyTmpGroup(eventType, result, groupCallList.isEmpty() ? null : groupCallList.get(0), result_element.getAttribute("reason").value);
            }
            if ("succ".equals(result)) {
                // The group list is applied in every mode; only notifying listeners and mirroring
                // to the standby depend on master mode.
                sipPocEngine.changeGroupList(groupCallList);
                if(sipPocEngine.getDoubleCenterMode()==Constants.DOUBLE_CENTER_MASTER){
                    sipPocEngine.notifyGroupList();
                    sendTmpGroupToStandby(eventType, groupCallList);
                }
            } else if ("fail".equals(result)) {
                // A result other than succ or fail is neither applied nor logged.
                Log.error(TAG, "fail: " + eventType);
            }
        }
    }

    /**
     * Turns the text result into 0 for succ and -1 for anything else, then fires the listener
     * matching the response type; any other event type fires nothing.
     */
    private void notifyTmpGroup(String eventType, String resultStr,
            String[] group, String reason) {
        int result = -1;
        if(resultStr.equals("succ"))
        {
            result = 0;
        }
        if (eventType.equals(EVENT_TYPE_TMP_GROUP_CREATE_RSP)) {
            ServiceNotify.fireTmpGroupCreateResponse(result,
                    group == null ? null : UtilsHelper.getTempGroup(group),
                    FailReasonFactory.getTmpCreateFailReason(reason));
        } else if (eventType.equals(EVENT_TYPE_TMP_GROUP_REMOVE_RSP)) {
            // The removed group's id is the group number prefix followed by field 3 and then field
            // 2 of the group array, so fields 2 = "5" and 3 = "2" give the prefix plus "25".
            ServiceNotify.fireTmpGroupRemoveResponse(result,
                    group == null ? null : ConfigParam.GROUP_NUMBER + group[3] + group[2],
                    FailReasonFactory.getTmpRemoveFailReason(reason));
        } else if (eventType.equals(EVENT_TYPE_TMP_GROUP_MODIFY_RSP)) {
            ServiceNotify.fireTmpGroupModifyResponse(result,
                    group == null ? null : UtilsHelper.getTempGroup(group),
                    FailReasonFactory.getTmpModifyFailReason(reason));
        }
    }

    /**
     * Repeats the create, delete or modify on the standby engine only when that engine is
     * registered, using the first group of the list, the one reported to listeners. A
     * NumberFormatException raised while building the group is logged and not rethrown.
     */
    private void sendTmpGroupToStandby(String eventType, ArrayList<String[]> groupCallList) {
        try{
            SipPocEngine standbyEngine = DoubleCenterEngine.getInstance().getStandbyEngine();
            if(standbyEngine.isRegistered())
            {
                if(eventType.equals(EVENT_TYPE_TMP_GROUP_CREATE_RSP))
                {
                    UtilsHelper.createTempGroup(UtilsHelper.getTempGroup(groupCallList.get(0)), standbyEngine);
                }
                else if(eventType.equals(EVENT_TYPE_TMP_GROUP_REMOVE_RSP))
                {
                    String[] group = groupCallList.get(0);
                    // Same id form as the remove notification, so listeners and the standby
                    // receive the same group id.
                    standbyEngine.removeTmpGroup(ConfigParam.GROUP_NUMBER + group[3] + group[2]);
                }
                else if(eventType.equals(EVENT_TYPE_TMP_GROUP_MODIFY_RSP))
                {
                    UtilsHelper.modifyTempGroup(UtilsHelper.getTempGroup(groupCallList.get(0)), standbyEngine);
                }
            }
        }catch(NumberFormatException e){
            Log.exception(TAG, e);
        }
    }

    /** The event of a refusal or timeout is the group label; the request's type tells which it was. */
    private String requestType;

    @Override
    public void send(String event, XmlMessage msg) {
        // Recorded before sending so the failure callbacks can tell which request failed; each
        // send overwrites it, so a failure is always mapped to the most recently sent request
        // type.
        requestType = msg.getEventType();
        super.send(event, msg);
    }

    @Override
    protected void onXmlMessageNotAcceptable(String event, int code) {
        // The incoming event and code are set aside; for example Tmp_Group_Modify_Request becomes
        // Tmp_Group_Modify_Response and selects the modify branch.
        event = requestType.replace("_Request", "_Response");
        if (event.equals(EVENT_TYPE_TMP_GROUP_CREATE_RSP)) {
            ServiceNotify.fireTmpGroupCreateResponse(-1,
                    null, "tmpCreateFailed_handle");
        } else if (event.equals(EVENT_TYPE_TMP_GROUP_REMOVE_RSP)) {
            ServiceNotify.fireTmpGroupRemoveResponse(-1,
                    null, "tmpRemoveFailed_handle");
        } else if (event.equals(EVENT_TYPE_TMP_GROUP_MODIFY_RSP)) {
            ServiceNotify.fireTmpGroupModifyResponse(-1,
                    null, "tmpModifyFailed_handle");
        }
    }

    @Override
    public void onTimeout(String event) {
        // Same mapping as a refusal, but the reason texts end in _timeout instead of _handle.
        event = requestType.replace("_Request", "_Response");
        if (event.equals(EVENT_TYPE_TMP_GROUP_CREATE_RSP)) {
            ServiceNotify.fireTmpGroupCreateResponse(-1,
                    null, "tmpCreateFailed_timeout");
        } else if (event.equals(EVENT_TYPE_TMP_GROUP_REMOVE_RSP)) {
            ServiceNotify.fireTmpGroupRemoveResponse(-1,
                    null, "tmpRemoveFailed_timeout");
        } else if (event.equals(EVENT_TYPE_TMP_GROUP_MODIFY_RSP)) {
            ServiceNotify.fireTmpGroupModifyResponse(-1,
                    null, "tmpModifyFailed_timeout");
        }
    }
}
