package com.my.mcsocial;

import java.util.Calendar;

/**
 * Class represents user of social network.
 */
public class MCSUser {

    private int mSocialId;
    private String mUserId;
    private String mGender;
    private String mLocation;
    private String mMiddleName;
    private String mLastName;
    private String mFirstName;
    private String mFullName;
    private String mNick;
    private MCSDate mBirthDate;

    /**
     * Strings start empty and the birth date starts as MCSDate(0, 0, 0), so getters return no null
     * until a setter stores one.
     */
    public MCSUser(int socialId) {
        mSocialId = socialId;
        mGender = "";
        mLocation = "";
        mMiddleName = "";
        mLastName = "";
        mFirstName = "";
        mFullName = "";
        mNick = "";
        mUserId = "";
        mBirthDate = new MCSDate(0, 0, 0);
    }


    /**
     * Method calculates age of user with accuracy to day.
     * @return Age of the user or 0 if no data
     */
    public int age() {


        int age = 0;
        // The null check is needed because setBirthDate stores whatever it is given, including
        // null.
        if (mBirthDate == null || !mBirthDate.isComplete())
            return age;

        Calendar birth = Calendar.getInstance();
        birth.setTime(mBirthDate.toDate());
        Calendar now = Calendar.getInstance();
        // This takes the year difference, then subtracts one if this year's birthday has not been
        // reached. For example, born on day 15 of month 5 and checked on day 10 of month 5
        // twenty-four years later: 24 - 1 = 23.
        age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);

        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH))
            age--;
        else
        if (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))
            age--;
        return age;
    }

    /**
     * Method returns date of birth of user.
     * @return Date object that represents date of birth of user.
     */
    public MCSDate birthDate() {
        return mBirthDate;
    }

    /**
     * Method returns string which is recommended to use as name of user in some views.
     * This method tries to retrieve name of user from fullname, firstname or nickname (as specified in said order).
     * If all of this fields are 'null' or empty, method returns string "No Name".
     * @return String that represents name of user.
     */
    public String displayName() {
        String result;
        if (mFullName != null && mFullName.length() > 0)
            result = mFullName;
        else
        if (mFirstName != null && mFirstName.length() > 0) {
            result = mFirstName;
            // The last name is used only together with a first name, and never when a full name
            // exists.
            if (mLastName != null && mLastName.length() > 0)
                result += " " + mLastName;
        } else
        if (mNick != null && mNick.length() > 0)
            result = mNick;
        else
            result = "No Name";
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Users are equal when both the network and the user id match. A null or empty id never
        // equals anything.
        if (o instanceof MCSUser) {
            MCSUser u = (MCSUser) o;
            return u.mSocialId == mSocialId &&
                    u.userId() != null &&
                    u.userId().length() != 0 &&
                    u.userId().equals(userId());
        }
        return false;
    }

    /**
     * Method return first name of user.
     * @return String that represents first name of user.
     */
    public String firstName() {
        return mFirstName;
    }

    /**
     * Method return fullname of user.
     * @return String that represents fullname of user.
     */
    public String fullName() {
        return mFullName;
    }

    /**
     * Method returns gender of the user.
     * @return Gender of the user.
     */
    public String gender() {
        return mGender;
    }

    /**
     * Method returns URL of avatar of user.
     * @param w Width of requested avatar image.
     * @param h Height of requested avatar image.
     * @return URL of avatar of requested size. Empty string if social network does not support avatars.
     */
    public String getAvatarUrl(int w, int h) {
        return "";
    }

    @Override
    public int hashCode() {
        // Falls back to identity hash for a null id, which stays consistent with equals because
        // null ids never compare equal.
        return userId() == null ? super.hashCode() : userId().hashCode();
    }

    /**
     * Method return last name of user.
     * @return String that represents last name of user.
     */
    public String lastName() {
        return mLastName;
    }

    /**
     * Returns location of user. Location could be town or city or some other settlement un user defined format.
     * In some social networks (like twitter) there are no separate fields for town, city or some another type of settlements.
     * That why the only indefinite knowledge about location of the user can be received.
     * @return Location of the user.
     */
    public String location() {
        return mLocation;
    }

    /**
     * Method return middle name of user.
     * @return String that represents middle name of user.
     */
    public String middleName() {
        return mMiddleName;
    }

    /**
     * Method return nickname of user.
     * @return String that represents nickname of user.
     */
    public String nick() {
        return mNick;
    }

    /**
     * Unlike setName, the setters below keep null as given.
     */
    void setBirthDate(MCSDate birthDate) {
        mBirthDate = birthDate;
    }

    void setGender(String gender) {
        mGender = gender;
    }

    void setId(String id) {
        mUserId = id;
    }

    void setLocation(String location) {
        mLocation = location;
    }

    /**
     * Null arguments become empty strings, so displayName and the name getters never see null from
     * this path.
     */
    void setName(String nick, String fullName, String firstName, String lastName, String middleName) {
        mNick = nick == null ? "" : nick;
        mFullName = fullName == null ? "" : fullName;
        mFirstName = firstName == null ? "" : firstName;
        mLastName = lastName == null ? "" : lastName;
        mMiddleName = middleName == null ? "" : middleName;
    }


    /**
     * Method returns id of social network that defines user.
     * @return Id of social network
     */
    public int socialId() {
        return mSocialId;
    }


    /**
     * Method returns id of user in social network which is returned by social network itself.
     * Ids of users are unique only within one social network. That why {@link #socialId()} method should be used to
     * get the social network from which user was received.
     * @return Unique id of user within social network.
     */
    public String userId() {
        return mUserId;
    }


}
