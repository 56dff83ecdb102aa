package com.syrodex.poc.doublecenter;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.xml.XmlMessage;

public class DoubleCenterEventListener implements SubscribeEventListener {
    public boolean isSubscribed(String topic) { return false;
    }
    public void handle(String eventType, XmlMessage msg) {
    }
    public void onTimeout(String event) {
    }
}
