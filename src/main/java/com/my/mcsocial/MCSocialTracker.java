/*
 * Forwards social events to an optional analytics class found by name. The lazily created
 * singleton resolves the class once, and each track or send method fills a Bundle and calls a
 * static method of that class by name through reflection, adding the network id. When the class is
 * absent every call does nothing, and any reflection failure is logged and swallowed.
 */
package com.my.mcsocial;

import android.os.Bundle;

import java.lang.reflect.Method;

/**
 * Sends social events to the maker's analytics service when it is in the app; it is looked up by
 * reflection, and without it nothing is sent.
 */
class MCSocialTracker {

    private static MCSocialTracker mInstance;

    /**
     * Null when the class could not be loaded, and send checks this before each call.
     */
    private final Class mReceiver;

    private MCSocialTracker() {
        Class receiver;
        try {
            receiver = Class.forName("ru.mail.mrgservice.MRGSSocial");
        } catch (Exception e) {
            receiver = null;
            MCSLog.v("Fail to send social info to MRGS (Probably MRGS does not exist): %s", e.getMessage());
        }
        mReceiver = receiver;
    }

    static synchronized MCSocialTracker instance() {
        if (mInstance == null) {
            mInstance = new MCSocialTracker();
        }
        return mInstance;
    }

    private void send(String method, MCSocial social, Bundle bundle) {
        if (mReceiver != null) {
            try {
                bundle.putInt("social", social.socialId());
                // The method is looked up on each call and invoked with a null receiver, so it
                // must be static and take a single Bundle.
                Method target = mReceiver.getMethod(method, Bundle.class);
                target.invoke(null, bundle);
            } catch (Exception e) {
                MCSLog.error("Fail to send social info to MRGS", e);
            }
        }
    }

    void sendUserInfo(MCSocial social, MCSUser user) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", user.userId());
        bundle.putString("name", user.displayName());
        bundle.putString("gender", user.gender());
        send("setUserInfo", social, bundle);
    }

    void sendFriends(MCSocial social, int count, Bundle params) {
        // Copies params so that adding count leaves the caller's Bundle unchanged.
        Bundle bundle = params != null ? new Bundle(params) : new Bundle();
        bundle.putInt("count", count);
        send("setFriends", social, bundle);
    }

    void trackLogin(MCSocial social) {
        send("trackLogin", social, new Bundle());
    }

    void trackPost(MCSocial social, MCSPost post) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", post.postId());
        send("trackPost", social, bundle);
    }

    void trackInvite(MCSocial social, MCSInvite invite) {
        Bundle bundle = new Bundle();
        bundle.putString("inviteId", invite.inviteId());
        send("trackInvite", social, bundle);
    }
}
