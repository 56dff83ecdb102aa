package com.syrodex.poc.xml;

public class XmlParser {
    public XmlParser(String str) {
    }
    public void skipXmlHeader() {
    }
    public void skipTagName(String name) {
    }
    public String getTagName() { return null;
    }
    public String getAttributeName() { return null;
    }
    public String getAttributeValue() { return null;
    }
    public char nextChar() { return 0;
    }
    public void skipChars(char[] cc) {
    }
    public int indexOf(String str) { return 0;
    }
    public String getString(int len) { return null;
    }
    public int getPos() { return 0;
    }
    public void setPos(int pos) {
    }
}
