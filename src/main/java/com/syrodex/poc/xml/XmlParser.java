package com.syrodex.poc.xml;

/**
 * The cursor that XmlMessageFactory.parse drives over a message body. A tag is "open" from the
 * reading of its name until nextChar() reads the '>' or '/' that ends its attributes; after a
 * '>' the next getTagName() looks only at the element's content, for a child tag.
 */
public class XmlParser {
	private final String str;
	private int pos = 0;
	/** a tag name was read and its attributes are not ended yet */
	private boolean inTag = false;
	/** nextChar() has just read the '>' of an element */
	private boolean inContent = false;

	public XmlParser(String str) {
		this.str = str == null ? "" : str;
	}

	/** Skips the "<?xml ...?>" declaration, if there is one. */
	public void skipXmlHeader() {
		// The declaration is looked for only at the start of the text, after white space.
		skipSpaces();
		if (str.startsWith("<?", pos)) {
			int end = str.indexOf("?>", pos);
			// A declaration without "?>" takes the rest of the text, so every later getTagName()
			// returns null.
			pos = end < 0 ? str.length() : end + 2;
		}
	}

	/** Moves to just after the name of the next tag called name. */
	public void skipTagName(String name) {
		int index = str.indexOf("<" + name, pos);
		// When no such tag is found, the cursor and both flags stay as they were.
		if (index > -1) {
			pos = index + 1 + name.length();
			inTag = true;
			inContent = false;
		}
	}

	/**
	 * In an element's content (after nextChar() gave '>'): the name of a child tag that starts
	 * there, else null and the cursor stays. Elsewhere: the name of the next opening tag, past any
	 * end tags, or null when none is left. The name may be "".
	 */
	public String getTagName() {
		if (inContent) {
			// Cleared before the check, so a null result leaves the parser scanning: the next call
			// searches on from the same place.
			inContent = false;
			int p = pos;
			while (p < str.length() && Character.isWhitespace(str.charAt(p))) p++;
			// Text before the child, or an end tag such as "</a>", gives null without moving the
			// cursor.
			if (p + 1 < str.length() && str.charAt(p) == '<' && isNameStart(str.charAt(p + 1))) {
				pos = p + 1;
				return readName();
			}
			return null;
		}
		while (true) {
			int p = str.indexOf('<', pos);
			// A '<' as the last character counts as no tag.
			if (p < 0 || p + 1 >= str.length()) {
				pos = str.length();
				return null;
			}
			if (isNameStart(str.charAt(p + 1))) {
				pos = p + 1;
				return readName();
			}
			// End tags, "<?...?>" and "<!...>" are stepped over up to their '>'. Without a '>' the
			// scan ends at the end of the text.
			int end = str.indexOf('>', p);
			pos = end < 0 ? str.length() : end + 1;
		}
	}

	/** The name of the next attribute of the open tag ("" for an unnamed one), else null. */
	public String getAttributeName() {
		if (!inTag) return null;
		skipSpaces();
		if (pos >= str.length() || str.charAt(pos) == '>' || str.charAt(pos) == '/') return null;
		int begin = pos;
		while (pos < str.length() && "=>/".indexOf(str.charAt(pos)) < 0
				&& !Character.isWhitespace(str.charAt(pos))) pos++;
		return str.substring(begin, pos);
	}

	/** The value of the attribute whose name was just read, without its quotes. */
	public String getAttributeValue() {
		skipSpaces();
		// The '=' is optional: after "a b" the value of "a" is read as "b".
		if (pos < str.length() && str.charAt(pos) == '=') pos++;
		skipSpaces();
		if (pos >= str.length()) return "";
		char quote = str.charAt(pos);
		if (quote == '"' || quote == '\'') {
			int end = str.indexOf(quote, pos + 1);
			// An unclosed quote takes the rest of the text as the value, and the cursor ends at
			// the end.
			if (end < 0) end = str.length();
			String value = str.substring(pos + 1, end);
			pos = Math.min(end + 1, str.length());
			return value;
		}
		int begin = pos;
		while (pos < str.length() && str.charAt(pos) != '>' && str.charAt(pos) != '/'
				&& !Character.isWhitespace(str.charAt(pos))) pos++;
		return str.substring(begin, pos);
	}

	/** Reads the next character that is not white space (0 at the end); '>' or '/' ends the open tag. */
	public char nextChar() {
		skipSpaces();
		if (pos >= str.length()) return 0;
		char c = str.charAt(pos++);
		if (c == '>' || c == '/') {
			inTag = false;
			// After the '/' of "<a/>" there is no content, so the next getTagName() scans the
			// whole rest of the text.
			inContent = c == '>';
		}
		return c;
	}

	/** Leaves a tag whose name was just read (up to after its '>'), then skips the chars in cc. */
	public void skipChars(char[] cc) {
		if (inTag) {
			int end = str.indexOf('>', pos);
			pos = end < 0 ? str.length() : end + 1;
			inTag = false;
		}
		inContent = false;
		String skip = new String(cc);
		while (pos < str.length() && skip.indexOf(str.charAt(pos)) > -1) pos++;
	}

	/** The index of str from the cursor on, or -1. */
	public int indexOf(String str) {
		return this.str.indexOf(str, pos);
	}

	/** The next len characters; the cursor moves past them. */
	public String getString(int len) {
		// With fewer than len characters left, substring throws StringIndexOutOfBoundsException
		// and the cursor does not move.
		String s = str.substring(pos, pos + len);
		pos += len;
		return s;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		// Any jump counts as being outside a tag and outside content.
		this.pos = pos;
		inTag = false;
		inContent = false;
	}

	/** Reads a tag name up to white space, '>' or '/'; the tag is then open. */
	private String readName() {
		int begin = pos;
		while (pos < str.length() && str.charAt(pos) != '>' && str.charAt(pos) != '/'
				&& !Character.isWhitespace(str.charAt(pos))) pos++;
		inTag = true;
		return str.substring(begin, pos);
	}

	/** True for a char that can follow '<' in an opening tag (an empty name included). */
	private static boolean isNameStart(char c) {
		// Any other character passes, white space and '>' included, so "< a" and "<>" read as a
		// tag with the name "".
		return c != '/' && c != '?' && c != '!';
	}

	private void skipSpaces() {
		while (pos < str.length() && Character.isWhitespace(str.charAt(pos))) pos++;
	}
}
