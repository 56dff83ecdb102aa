/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.provider;

/** A key under which a SipProviderListener is registered. */
public class Identifier {
	protected final String id;

	protected Identifier(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Identifier && ((Identifier) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
