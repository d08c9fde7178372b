/*
 * Loads the social SDK's settings from a bundled XML asset through a pull parser. load reads the
 * root's Debug flag, then walks the root's child elements and hands each one to the reader with
 * the matching name; unknown elements are skipped whole. Each reader must consume its element
 * through its end tag, because the loop then asks for the next tag. Any exception is logged and
 * ends reading, so elements after the failing one are not read.
 */
package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Settings of the social SDK, read from the asset {@code mcsocial.xml}: the root element's
 * {@code Debug} attribute, and one element for each network, handed to that network's reader.
 */
class MCSConfig {
    static final String SETTINGS_ASSET = "mcsocial.xml";

    /** A network whose settings are an element of the settings XML. */
    interface ExternalSDK {
        String getSdkName();

        void readSettings(XmlPullParser xmlParser) throws XmlPullParserException, IOException;
    }

    private static final MCSConfig mInstance = new MCSConfig();

    /**
     * Volatile, so threads other than the loading one see the flag once load has set it.
     */
    private volatile boolean mDebug;

    static MCSConfig instance() {
        return mInstance;
    }

    boolean debug() {
        return mDebug;
    }

    /**
     * A fresh list on each load; each reader is matched by its getSdkName.
     */
    private static List<ExternalSDK> readers() {
        List<ExternalSDK> readers = new ArrayList<ExternalSDK>();
        readers.add(new MCSFacebook.ExternalSDK());
        readers.add(new MCSVKontakte.ExternalSDK());
        readers.add(new MCSMailRu.ExternalSDK());
        readers.add(new MCSMyCom.ExternalSDK());
        readers.add(new MCSTwitter.ExternalSDK());
        readers.add(new MCSOdnoklassniki.ExternalSDK());
        return readers;
    }

    /** Reads the shipped settings; a network without an element stays disabled. */
    void load(Context context) {
        try {
            InputStream in = context.getAssets().open(SETTINGS_ASSET);
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(in, "UTF-8");
                // Moves to the root element, whose attributes are read before its children.
                parser.nextTag();
                // Only the exact text "true" turns debug on; a missing attribute leaves it false.
                mDebug = "true".equals(parser.getAttributeValue(null, "Debug"));
                List<ExternalSDK> readers = readers();
                // Stops at the root's end tag, where nextTag returns END_TAG.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    ExternalSDK reader = null;
                    for (ExternalSDK sdk : readers) {
                        // If two readers share a name, the last one in the list wins.
                        if (sdk.getSdkName().equals(parser.getName())) reader = sdk;
                    }
                    if (reader != null) {
                        reader.readSettings(parser);
                    } else {
                        MCSLog.w("Unknown social settings element " + parser.getName());
                        skip(parser);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            MCSLog.error("Fail to read social settings from " + SETTINGS_ASSET, e);
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at 1 because the parser sits on the unknown start tag. For example, <a><b/></a>
        // goes to 2 at <b>, back to 1 at </b>, and to 0 at </a>, leaving the parser on the
        // element's end tag as the load loop expects.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }
}
