/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.provider;

/**
 * A listener key: a method name (requests of that method outside a dialog), a Call-ID (the
 * requests of that dialog) or "branch method" (the responses of a client transaction).
 */
public class TransactionIdentifier extends Identifier {
	public TransactionIdentifier(String id) {
		super(id);
	}
}
