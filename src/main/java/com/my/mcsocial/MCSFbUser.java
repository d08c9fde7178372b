/*
 * Builds a social user from a Facebook graph user, copying its id, name parts, gender, birthday
 * and location name.
 */
package com.my.mcsocial;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * Пользователь Facebook.
 */
class MCSFbUser extends MCSUser {

    MCSFbUser() {
        super(1);
    }

    /** Birthday comes as "MM/dd/yyyy", or "MM/dd" when the year is hidden. */
    static MCSFbUser fromGraphUser(GraphUser graphUser) {
        MCSFbUser user = new MCSFbUser();
        user.setId(graphUser.getId());
        user.setName("", graphUser.getName(), graphUser.getFirstName(), graphUser.getLastName(), graphUser.getMiddleName());
        Object gender = graphUser.getProperty("gender");
        if (gender != null) user.setGender(gender.toString());
        String birthday = graphUser.getBirthday();
        if (birthday != null && birthday.length() > 0) {
            String[] parts = birthday.split("/");
            // Parts are month, day and year, so "07/15/1990" becomes day 15, month 7, year 1990,
            // and "07/15" gives day 15, month 7 with year 0. Any other shape leaves the birth date
            // unset.
            if (parts.length == 3)
                user.setBirthDate(new MCSDate(Integer.parseInt(parts[1]), Integer.parseInt(parts[0]), Integer.parseInt(parts[2])));
            else if (parts.length == 2)
                user.setBirthDate(new MCSDate(Integer.parseInt(parts[1]), Integer.parseInt(parts[0])));
        }
        Object location = graphUser.getProperty("location");
        // A location is used only when it is a JSON object; its "name" field gives the text.
        if (location instanceof JSONObject) user.setLocation(((JSONObject) location).optString("name"));
        return user;
    }

}
