/*
 * Marks VKontakte as enabled once the settings XML gives a non-empty AppId on a VKontakte element;
 * readSettings stores it in a static field that isEnabled checks.
 */
package com.my.mcsocial;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ВКонтакте: включается элементом VKontakte в настройках.
 */
class MCSVKontakte {
    private static String APP_ID;

    static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0;
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public String getSdkName() {
            return "VKontakte";
        }

        @Override
        public void readSettings(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            // The element must be empty, because nextTag has to reach its end tag or require
            // throws.
            xmlParser.require(XmlPullParser.START_TAG, null, getSdkName());
            APP_ID = xmlParser.getAttributeValue(null, "AppId");
            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.END_TAG, null, getSdkName());
        }
    }
}
