package org.zoolu.tools;

public class Parser {
    public Parser(String str) {
    }
    public Parser skipString() { return null;
    }
    public String getString() { return null;
    }
}
