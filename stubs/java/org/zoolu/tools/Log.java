package org.zoolu.tools;

public class Log {
    public static void debug(String tag, String msg) {
    }
    public static void info(String tag, String msg) {
    }
    public static void error(String tag, String msg) {
    }
    public static void exception(String tag, Exception e) {
    }
    public static void startLogFile() {
    }
}
