/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

/** Receives the outcome of a TransactionClient. */
public interface TransactionClientListener {
	/** A 1xx response. */
	void onTransProvisionalResponse(TransactionClient tc, Message resp);

	/** A 2xx response. */
	void onTransSuccessResponse(TransactionClient tc, Message resp);

	/** A response of 300 or more. */
	void onTransFailureResponse(TransactionClient tc, Message resp);

	/** No final response within SipStack.transaction_timeout. */
	void onTransTimeout(TransactionClient tc);
}
