/*
 * Turns a Google+ Person into an MCSUser. Only fields the Person reports as present are copied,
 * and a missing name part becomes an empty string. fromPerson is the only shown code that sets the
 * avatar url. setImageUrl stores it with any size query cut off, so getAvatarUrl can append its
 * own size.
 */
package com.my.mcsocial;

import com.google.android.gms.plus.model.people.Person;

import java.util.List;
import java.util.Locale;

class MCSGooglePlusUser extends MCSUser {
    private String mImageUrl;

    MCSGooglePlusUser() {
        super(6);
    }

    static MCSGooglePlusUser fromPerson(Person person) {
        MCSGooglePlusUser result = new MCSGooglePlusUser();

        // Id
        if (person.hasId()) result.setId(person.getId());

        // Name
        String nickname = "",
                displayName = "",
                givenName = "",
                middleName = "",
                familyName = "";
        if (person.hasNickname()) nickname = person.getNickname();
        if (person.hasDisplayName()) displayName = person.getDisplayName();
        if (person.hasName()) {
            Person.Name name = person.getName();
            if (name.hasGivenName()) givenName = name.getGivenName();
            if (name.hasFamilyName()) familyName = name.getFamilyName();
            if (name.hasMiddleName()) middleName = name.getMiddleName();
        }
        // Each name part the Person lacks is passed as "", never null.
        result.setName(nickname, displayName, givenName, familyName, middleName);

        // Gender
        if (person.hasGender()) {
            // Any gender value other than MALE or FEMALE is stored as "other".
            switch (person.getGender()) {
                case Person.Gender.MALE:
                    result.setGender("male");
                    break;
                case Person.Gender.FEMALE:
                    result.setGender("female");
                    break;
                default:
                    result.setGender("other");
                    break;
            }
        }

        // Date of birth
        if (person.hasBirthday()) {
            // The birthday is read as year-month-day. "1990-05-17" gives day 17, month 5 and year
            // 1990, passed to MCSDate in that order. A string with any other number of parts, such
            // as "05-17", leaves the birth date unset. A non-numeric part makes parseInt throw
            // NumberFormatException.
            String[] dateElements = person.getBirthday().split("-");
            if (dateElements.length == 3)
                result.setBirthDate(new MCSDate(Integer.parseInt(dateElements[2]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[0])));
        }

        //Place living.
        if (person.hasPlacesLived()) {
            List<Person.PlacesLived> placesLived = person.getPlacesLived();
            // The loop does not stop at the first match, so if several places are marked primary,
            // the last one wins.
            for (Person.PlacesLived place : placesLived) {
                if (place.hasPrimary() && place.isPrimary() && place.hasValue()) {
                    result.setLocation(place.getValue());
                }
            }
        }

        // Avatar
        if (person.hasImage() && person.getImage().hasUrl()) {
            result.setImageUrl(person.getImage().getUrl());
        } else {
            // Without an image url the field is set to "" directly, so getAvatarUrl returns "".
            result.mImageUrl = "";
        }
        return result;
    }

    private void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        if (mImageUrl != null && mImageUrl.length() > 0) {
            // Everything from the first "?sz" is dropped, so "photo.jpg?sz=50" is stored as
            // "photo.jpg" and a size can be appended later.
            int reduceParamStringIndex = mImageUrl.indexOf("?sz");
            if (reduceParamStringIndex >= 0) {
                mImageUrl = mImageUrl.substring(0, reduceParamStringIndex);
            }
        }
    }

    @Override
    public String getAvatarUrl(int imageWidth, int imageHeight) {
        // Only the width is used for the size parameter.
        if (mImageUrl != null && mImageUrl.length() != 0) {
            // For example, width 100 gives the stored url plus "?sz=100". Locale.US keeps the
            // number in plain ASCII digits.
            return String.format(Locale.US, "%s?sz=%d", mImageUrl, imageWidth);
        }
        return "";
    }
}
