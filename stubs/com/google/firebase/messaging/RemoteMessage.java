// Stand-in for Firebase Cloud Messaging's RemoteMessage (the push service is not available here):
// the data payload of a delivered message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Messages delivered here carry data only, no notification part. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
