// Stand-in for Google Play services (not to be had here): a Google+ person.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public class Person {
    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    public static class Name {
        private final String mGiven;
        private final String mFamily;

        Name(String given, String family) {
            mGiven = given;
            mFamily = family;
        }

        public boolean hasGivenName() {
            return mGiven != null;
        }

        public String getGivenName() {
            return mGiven;
        }

        public boolean hasFamilyName() {
            return mFamily != null;
        }

        public String getFamilyName() {
            return mFamily;
        }

        public boolean hasMiddleName() {
            return false;
        }

        public String getMiddleName() {
            return null;
        }
    }

    public static class PlacesLived {
        private final String mValue;

        PlacesLived(String value) {
            mValue = value;
        }

        /**
         * Every place counts as primary here.
         */
        public boolean hasPrimary() {
            return true;
        }

        public boolean isPrimary() {
            return true;
        }

        public boolean hasValue() {
            return mValue != null;
        }

        public String getValue() {
            return mValue;
        }
    }

    public static class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public boolean hasUrl() {
            return mUrl != null;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private final String mId;
    private final String mDisplayName;
    private final Name mName;
    private final int mGender;
    private final String mBirthday;
    private final List<PlacesLived> mPlaces = new ArrayList<PlacesLived>();
    private final Image mImage;

    /** A person: given and family name, gender (-1 when not given), birthday "yyyy-MM-dd" or null, a place or null. */
    public Person(String id, String given, String family, int gender, String birthday, String place) {
        mId = id;
        mDisplayName = given == null ? null : given + (family == null ? "" : " " + family);
        mName = given == null ? null : new Name(given, family);
        mGender = gender;
        mBirthday = birthday;
        if (place != null) mPlaces.add(new PlacesLived(place));
        // Every person gets an image URL on the local host, built from the id, rather than a real
        // profile photo.
        mImage = new Image("http://127.0.0.1/photos/" + id + ".jpg?sz=50");
    }

    public boolean hasId() {
        return mId != null;
    }

    public String getId() {
        return mId;
    }

    /**
     * No nickname is ever kept, so this is always false.
     */
    public boolean hasNickname() {
        return false;
    }

    public String getNickname() {
        return null;
    }

    public boolean hasDisplayName() {
        return mDisplayName != null;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasName() {
        return mName != null;
    }

    public Name getName() {
        return mName;
    }

    public boolean hasGender() {
        return mGender >= 0;
    }

    public int getGender() {
        return mGender;
    }

    public boolean hasBirthday() {
        return mBirthday != null;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public boolean hasPlacesLived() {
        return !mPlaces.isEmpty();
    }

    public List<PlacesLived> getPlacesLived() {
        return mPlaces;
    }

    /**
     * Reports an image only when a name was given, though getImage always returns one.
     */
    public boolean hasImage() {
        return mName != null;
    }

    public Image getImage() {
        return mImage;
    }
}
