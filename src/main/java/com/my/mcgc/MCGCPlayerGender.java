package com.my.mcgc;

/**
 * Player gender
 */
public enum MCGCPlayerGender
{
    /**
     * Gender is not defined (default)
     */
    UNKNOWN,
    /**
     * Male gender
     */
    MALE,
    /**
     * Female gender
     */
    FEMALE;

    /*package*/ static MCGCPlayerGender fromInt(int code)
    {
        // Server codes: 1 is male and 2 is female. Any other code becomes UNKNOWN, and UNKNOWN
        // goes back to the server as 0.
        switch (code) {
        case 1: return MALE;
        case 2: return FEMALE;
        }
        return UNKNOWN;
    }

    /*package*/ int toInt()
    {
        switch (this) {
        case MALE:   return 1;
        case FEMALE: return 2;
        }
        return 0;
    }
}
