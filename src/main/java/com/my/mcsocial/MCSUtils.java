/*
 * Helpers shared by the library: screen size for the running Android version, joining strings, an
 * MD5 hex digest and switching WebView password saving on older systems.
 */
package com.my.mcsocial;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.List;

class MCSUtils {
    static Point getDisplaySize(Display d){
        Point displaySize = new Point();
        // Display.getSize exists from API 13; older systems fall back to the separate width and
        // height getters.
        if( Build.VERSION.SDK_INT >= 13)
            d.getSize(displaySize);
        else{
            displaySize.x = d.getWidth();
            displaySize.y = d.getHeight();
        }
        return displaySize;
    }

    static String listToString(List<String> list, String separator){
        StringBuilder result = new StringBuilder();
        String sep = "";
        // The separator goes before every item but the first, so ["a","b"] with ", " gives "a, b"
        // and an empty list gives "".
        for (String item : list) {
            result.append(sep);
            sep = separator;
            result.append(item);
        }

        return result.toString();
    }

    static String md5(String input){
        String result;
        try {
            MessageDigest m = MessageDigest.getInstance("md5");
            m.update(input.getBytes("UTF-8"));

            byte[] hash = m.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte b : hash)
                hexString.append(String.format("%02X", b));
            // Each byte gives two hex digits, so the 16-byte digest becomes 32 lowercase
            // characters; any failure is logged and yields null.
            result = hexString.toString().toLowerCase();
        }catch (Exception ex){
            MCSLog.error(String.format("Fail to calculate md5 for '%s'", input), ex);
            result = null;
        }
        return result;
    }


    @SuppressWarnings("deprecation")
    static void setWebViewSavePassword(final WebView webView, boolean savePassword){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            webView.getSettings().setSavePassword(savePassword);
        }
    }
}
