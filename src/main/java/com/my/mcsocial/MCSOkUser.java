/*
 * Builds a user from a JSON profile object, copying id, names, birthday, gender, four avatar URLs
 * and location, and getAvatarUrl later picks one of those URLs by requested width.
 */
package com.my.mcsocial;

import org.json.JSONObject;

class MCSOkUser extends MCSUser {
    private String avatar50x50;
    private String avatar128x128;
    private String avatar190x190;
    private String avatar640x480;

    public MCSOkUser() {
        super(3);
    }

    static MCSOkUser fromJsonObject(JSONObject object) {
        MCSOkUser user = new MCSOkUser();
        user.setId(object.optString("uid", ""));

        String firstName = object.optString("first_name", "");
        String lastName = object.optString("last_name", "");
        user.setName("", object.optString("name", ""), firstName, lastName, "");

        String birthday = object.optString("birthday", "");
        if (birthday != null && birthday.length() > 0) {
            // Dash-separated parts go to MCSDate in reverse order, so "1990-03-15" gives
            // MCSDate(15, 3, 1990) and "03-15" gives MCSDate(15, 3); any other part count leaves
            // the birth date unset, and a non-numeric part throws NumberFormatException.
            String[] parts = birthday.split("-");
            if (parts.length == 2)
                user.setBirthDate(new MCSDate(
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[0])));
            else if (parts.length == 3)
                user.setBirthDate(new MCSDate(
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[0])));
        }

        user.setGender(object.optString("gender", "unknown"));
        user.avatar50x50 = object.optString("pic50x50", "");
        user.avatar128x128 = object.optString("pic128x128", "");
        user.avatar190x190 = object.optString("pic190x190", "");
        user.avatar640x480 = object.optString("pic640x480", "");

        JSONObject location = object.optJSONObject("location");
        // optString without a fallback yields an empty string for a missing key, so a location
        // with only a country reads "Country, ".
        if (location != null)
            user.setLocation(String.format("%s, %s",
                    location.optString("country"),
                    location.optString("city")));

        return user;
    }

    @Override
    public String getAvatarUrl(int width, int height) {
        // Only width is compared and height is ignored: width 100 returns the 128x128 URL, and
        // anything over 190 returns the 640x480 one.
        return width <= 50 ? avatar50x50 : width <= 128 ? avatar128x128 : width <= 190 ? avatar190x190 : avatar640x480;
    }
}
