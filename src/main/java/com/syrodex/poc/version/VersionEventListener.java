package com.syrodex.poc.version;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.xml.XmlMessage;

public class VersionEventListener implements SubscribeEventListener {
    public boolean isSubscribed(String topic) { return false;
    }
    public void handle(String eventType, XmlMessage msg) {
    }
    public void onTimeout(String event) {
    }
}
