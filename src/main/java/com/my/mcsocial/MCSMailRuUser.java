/*
 * Builds a Mail.Ru user from one users.getInfo JSON object. fromJSON fills the id, names, birth
 * date, gender, location and two avatar addresses, and getAvatarUrl later picks one of those
 * avatars by the requested width. Missing keys become empty strings or the "unknown" gender rather
 * than errors.
 */
package com.my.mcsocial;

import org.json.JSONObject;

/**
 * Пользователь Mail.Ru из ответа users.getInfo.
 */
class MCSMailRuUser extends MCSUser {
    private String avatarSmall;
    private String avatarBig;

    public MCSMailRuUser() {
        super(4);
    }

    /** Birthday comes as "dd.MM.yyyy"; sex 0 is male and 1 female. */
    static MCSMailRuUser fromJSON(JSONObject object) {
        MCSMailRuUser user = new MCSMailRuUser();
        user.setId(object.optString("uid", ""));
        user.setName(object.optString("nick", ""), "", object.optString("first_name", ""),
                object.optString("last_name", ""), "");
        String birthday = object.optString("birthday", "");
        // For example, "12.05.1990" splits into three parts, so 12, 5 and 1990 are passed in that
        // order. "12.05" gives two parts and a date without a year, and an empty or other string
        // sets no birth date. A non-numeric part throws NumberFormatException.
        String[] parts = birthday.split("\\.");
        if (parts.length == 3)
            user.setBirthDate(new MCSDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        else if (parts.length == 2)
            user.setBirthDate(new MCSDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
        int sex = object.optInt("sex", -1);
        user.setGender(sex == 0 ? "male" : sex == 1 ? "female" : "unknown");
        JSONObject location = object.optJSONObject("location");
        if (location != null) {
            JSONObject country = location.optJSONObject("country");
            JSONObject city = location.optJSONObject("city");
            // With only a city present the text starts with ", ", and with neither present it is
            // just ", ".
            user.setLocation(String.format("%s, %s",
                    country != null ? country.optString("name") : "",
                    city != null ? city.optString("name") : ""));
        }
        user.avatarSmall = object.optString("pic_small", "");
        user.avatarBig = object.optString("pic_big", "");
        return user;
    }

    @Override
    public String getAvatarUrl(int width, int height) {
        // Only the width decides: 45 or less gives pic_small, anything wider gives pic_big, and
        // the height is ignored.
        return width <= 45 ? avatarSmall : avatarBig;
    }
}
