package com.syrodex.poc.httpserver;

public class HttpServerService extends android.app.Service {
    public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}
