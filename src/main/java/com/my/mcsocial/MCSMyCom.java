/*
 * Runs the My.com sign-in. readSettings stores the client id, secret and redirect address from the
 * settings XML in static fields, and login later opens the dialog with them and forwards its
 * success or error to the caller's callback. The settings must be read before login, or the dialog
 * receives null values.
 */
package com.my.mcsocial;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Вход через My.com: показывает диалог авторизации и передаёт игре его результат.
 */
public class MCSMyCom {
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;
    private static String REDIRECT_URL;

    public interface LoginCallback {
        void onSuccess(MCSMyComAuthInfo authInfo);

        void onError(MCSocialException exception);
    }

    /** Shows the login dialog over the current activity; call it on the main thread. */
    public static void login(final LoginCallback callback) {
        // Uses the activity that MCSLifecycle reports as current, and the listener relays each
        // result to the callback unchanged.
        new MCSMyComDialog(MCSLifecycle.currentActivity(), CLIENT_ID, CLIENT_SECRET, REDIRECT_URL)
                .setListener(new MCSMyComDialog.LoginListener() {
                    @Override
                    public void onSuccess(MCSMyComAuthInfo authInfo) {
                        callback.onSuccess(authInfo);
                    }

                    @Override
                    public void onError(MCSocialException e) {
                        callback.onError(e);
                    }
                }).show();
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public String getSdkName() {
            return "MyCom";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Expects the parser to be on the opening MyCom element, and require throws
            // XmlPullParserException otherwise. After the attributes are read, nextTag must land
            // on the matching end tag, so the element may not have child elements.
            parser.require(XmlPullParser.START_TAG, null, getSdkName());
            CLIENT_ID = parser.getAttributeValue(null, "ClientId");
            CLIENT_SECRET = parser.getAttributeValue(null, "ClientSecret");
            REDIRECT_URL = parser.getAttributeValue(null, "RedirectUrl");
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, getSdkName());
        }
    }
}
