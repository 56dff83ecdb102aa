package org.zoolu.tools;

public class LogSystem {
    public static void startLogFile() {
    }
    public static void stopLogFile() {
    }
}
