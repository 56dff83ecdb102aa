/*
 * Reports a cell id to the server as an XML body in a SIP message request and follows the outcome
 * through the transaction callbacks. send builds the request, remembers the cell id and starts a
 * client transaction with this object as its listener. When the transaction ends in master
 * double-center mode, a 200 answer stores the sent cell id in the engine and any other outcome
 * clears it, and listeners get the result. In any other mode the outcome is ignored.
 */
package com.syrodex.poc.location;

import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageFactory;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.Identifier;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;


public class PublishLocationHandler implements TransactionClientListener {

    public static final String CONTENT_TYPE_XML = "Application/xml";
    public static final String CONTENT_TYPE_MSAP = "Application/msap+xml";
    public static final String EVENT_LOCATION_LABEL = "location-operate";
    public static final String EVENT_TYPE_LOCATION_REPORT = "CellID-Report";
    public static final int RETRY_PUBLISH_LOCATION_TIMES = 1;

    private int reTry = 0;

    /**
     * Cell id of the latest send; every callback reports this value, so if sends overlap, a result
     * is tied to the newest cell id.
     */
    private String lastCellId;

    TransactionClient request_transaction;

    Message request;

    SipProvider provider;

    NameAddress from;

    NameAddress to;

    NameAddress contact;

    String event;

    Identifier identifier;

    String requestId;


    private SipPocEngine sipPocEngine;


    /**
     * The local contact address serves as both sender and contact; no request exists until send is
     * called.
     */
    public PublishLocationHandler(SipProvider sip_provider, String target_url,
            String contact_url, SipPocEngine sipPocEngine) {
        provider = sip_provider;
        to = new NameAddress(target_url);
        from = new NameAddress(contact_url);
        contact = new NameAddress(contact_url);

        request_transaction = null;
        request = null;
        event = null;
        this.sipPocEngine=sipPocEngine;
    }

    public void send(String cellId) {
        lastCellId = cellId;
        XmlMessage xmlMsg = XmlMessageFactory
                .createPublishLocationMsg(cellId);
        event = EVENT_LOCATION_LABEL;
        // The location label is passed as the event, and the body goes out with the msap+xml
        // content type.
        request = MessageFactory.createMessageRequest(provider, to, from,
                contact, event, null, CONTENT_TYPE_MSAP, xmlMsg.toString());
        requestId = xmlMsg.getRequestId();
        identifier = request.getTransactionId();

        // This object receives the transaction's provisional, success, failure and timeout
        // callbacks.
        request_transaction = new TransactionClient(provider, request, this);
        request_transaction.request();
    }


    public void onTransProvisionalResponse(TransactionClient tc,
            Message resp) {
    }

    public void onTransSuccessResponse(TransactionClient tc, Message msg) {
        // A status code that cannot be read stays -1 and counts as a failure, as does any success
        // code other than 200, such as 202.
        if (msg.isResponse()) {
            int code = -1;
            StatusLine state = msg.getStatusLine();
            if (state != null) {
                try {
                    code = state.getCode();
                } catch (NumberFormatException e) {
                }
            }
            if(sipPocEngine.getDoubleCenterMode()==Constants.DOUBLE_CENTER_MASTER){
                if (code == 200) {
                    sipPocEngine.setCellId(lastCellId);
                    ServiceNotify.firePublishLocationResult(lastCellId,0, "");
                } else {
                    sipPocEngine.setCellId("");
                    ServiceNotify.firePublishLocationResult(lastCellId,-1,
                            "cellidFailed_handle");
                }
            }
        }
    }

    /**
     * A final error answer clears the stored cell id and reports the forbid reason whatever its
     * actual status code.
     */
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        if(sipPocEngine.getDoubleCenterMode()==Constants.DOUBLE_CENTER_MASTER){
            sipPocEngine.setCellId("");
            ServiceNotify.firePublishLocationResult(lastCellId,-1, "cellidFailed_forbid");
        }
    }

    /**
     * Handled like a failure answer but with the timeout reason.
     */
    public void onTransTimeout(TransactionClient tc) {
        if(sipPocEngine.getDoubleCenterMode()==Constants.DOUBLE_CENTER_MASTER){
            sipPocEngine.setCellId("");
            ServiceNotify.firePublishLocationResult(lastCellId,-1, "cellidFailed_timeout");
        }
    }
}
