// Stand-in for firebase-messaging's FirebaseMessaging, which no registry here serves: only the
// members the chat SDK's CrispNotificationClient calls. It makes one push token for the app,
// keeps it, and hands it out; it talks to no push service.
package com.google.firebase.messaging;

import java.util.UUID;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The app's push token, made on the first call. */
    public synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
