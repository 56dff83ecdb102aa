/*
 * Applies pushed group-call updates to every matching call in the user agent's call cache and
 * forwards them as notifications. A call matches when its callee or caller number equals the
 * pushed group number. A count push is applied to a call only if its request ID is newer than the
 * last one that call accepted. An SA push fires only when the call's stored SA flag changes. The
 * engine must be set before handle runs.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;

import java.util.Hashtable;

import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.tools.Log;

public class GroupCallEventListener implements SubscribeEventListener {

	
	private final String EVENT = "group_call";
	public static final String GROUPCALLNUMBER_EVENTTYPE="GroupCallNumber_Push_Notify";
	public static final String GROUPCALLSA_EVENTTYPE = "GroupCall_SA_Push_Notify";
	
	private final String GROUPCALL = "GroupCall";
	private final String GROUPNUMBER = "groupNumber";
	private final String FN = "FN";
	private final String ISDN = "MSISDN";
	
	private final static String TAG = GroupCallEventListener.class.getName();
	private SipPocEngine sipPocEngine;

	@Override
	public boolean isSubscribed(String topic) {
		// The two event types are accepted as topics, while handle acts only when the topic equals
		// "group_call".
		return GROUPCALLNUMBER_EVENTTYPE.equals(topic) || GROUPCALLSA_EVENTTYPE.equals(topic);
	}

	@Override
	public void handle(String topic, XmlMessage msg) {
		
		if (EVENT.equals(topic)) {
			String event_type = msg.getEventType();
			
			if(GROUPCALLNUMBER_EVENTTYPE.equals(event_type))
			{
				// If the request ID cannot be parsed, the exception is logged and 0 is used for
				// the comparison below.
				int requestId = 0;
				try {
					requestId = Integer.parseInt(msg.getRequestId());
				} catch (Exception e) {
					Log.exception(TAG, e);
				}
				Element groupCallE = msg.getParameter(GROUPCALL);
				
				if(groupCallE != null)
				{
					String groupNumber = groupCallE.getAttribute(GROUPNUMBER).value;
					String[] fns = null;
					String[] isdns = null;
					int count = Integer.parseInt(groupCallE.getAttribute("count").value);
					Hashtable<String,ExtendedCall> callCache = sipPocEngine.userAgent.getCallCache();
					// Several cached calls can match one group number, and each is checked and
					// notified on its own.
					for(ExtendedCall call :callCache.values()){
						
						if( (call.getCalleeNumber().equals(groupNumber)) || (call.getCallerNumber().equals(groupNumber)) )
						{					
							// The strict comparison keeps out duplicates and late pushes. With a
							// stored ID of 5, ID 6 fires and stores 6, while a repeated 6 or a
							// late 4 is only logged.
							if( requestId > call.getLastCountRequestId())
							{
								call.setLastCountRequestId(requestId);
								ServiceNotify.fireGroupNumberNotify(call.getCallId(), fns, isdns, count);
							}
							else
							{
								Log.error(TAG, "not deal groupNumber, requestId:" + requestId + " lastCountRequestId:" + call.getLastCountRequestId());

							}
						}
					}
				}	
			}		

			else if(GROUPCALLSA_EVENTTYPE.equals(event_type))
			{
				Element groupCallE = msg.getParameter(GROUPCALL);
				
				if(groupCallE != null)
				{
					String groupNumber = groupCallE.getAttribute(GROUPNUMBER).value;
					// Only the SA attribute matching the reported status is read; the other is
					// passed as null.
					String insideSA = null;
					String outsideSA = null;
					String saStatus = groupCallE.getAttribute("saStatus").value;
					Hashtable<String,ExtendedCall> callCache = sipPocEngine.userAgent.getCallCache();	
					for(ExtendedCall call :callCache.values()){
						
						if( (call.getCalleeNumber().equals(groupNumber)) || (call.getCallerNumber().equals(groupNumber)) )
						{
							// The call's flag is false after a switch to inside and true after a
							// switch to outside. Code 1 is sent on a switch to inside and 2 on a
							// switch to outside. Status values other than these two change
							// nothing.
							if(saStatus.equals("inside"))
							{
								insideSA = groupCallE.getAttribute("insideSA").value;
								if(call.isSaStatus())
								{
									call.setSaStatus(false);
									ServiceNotify.fireGroupSANotify(call.getCallId() ,insideSA, outsideSA, 1);
								}
								else 
								{
									Log.error(TAG, "already inside sa, sa:" + insideSA);
								}
							}
							else if(saStatus.equals("outside"))
							{
								outsideSA = groupCallE.getAttribute("outsideSA").value;
								if(call.isSaStatus())
								{
									Log.error(TAG, "already outside sa, sa:" + outsideSA);
								}
								else
								{
									call.setSaStatus(true);
									ServiceNotify.fireGroupSANotify(call.getCallId(), insideSA, outsideSA, 2);

								}
							}						
						}	
					}
				}
			}
			else {
				Log.error(TAG, "Not corresponding event-type: " + event_type);
			}
		}
	}
	
	public SipPocEngine getSipPocEngine() {
		return sipPocEngine;
	}

	/**
	 * @param sipPocEngine the sipPocEngine to set
	 */
	public void setSipPocEngine(SipPocEngine sipPocEngine) {
		this.sipPocEngine = sipPocEngine;
	}

	@Override
	public void onTimeout(String event) {
		
	}

}
