/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.tools;

/** A cursor over a string that reads words separated by white space. */
public class Parser {
	private final String str;
	private int pos = 0;

	public Parser(String str) {
		this.str = str;
	}

	/** Skips the next word. */
	public Parser skipString() {
		getString();
		return this;
	}

	/** Returns the next word, or "" at the end. */
	public String getString() {
		while (pos < str.length() && Character.isWhitespace(str.charAt(pos))) pos++;
		int begin = pos;
		while (pos < str.length() && !Character.isWhitespace(str.charAt(pos))) pos++;
		return str.substring(begin, pos);
	}
}
