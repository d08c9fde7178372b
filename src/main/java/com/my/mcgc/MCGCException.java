package com.my.mcgc;

/** This class is used for representing errors occurred during performing any
 * action v MCGC backend.
 */

public class MCGCException extends Exception {

    /** Failed to send request to the MCGC server */
    public static final int ERROR_SEND_SERVER_REQUEST = 0xE001;
    /** Failed to parse MCGC server response */
    public static final int ERROR_PARSE_SERVER_RESPONSE = 0xE002;
    /** Current session is invalid. Maybe you forget to start new session */
    public static final int ERROR_NOT_VALID_SESSION = 0xE003;
    /** Requested object wan not found!  */
    public static final int ERROR_NOT_FOUND = 0xE004;
    /** Creator or opponent has not confirmed match request */
    public static final int ERROR_NOT_CONFIRMED_MATCH_REQUEST = 0xE005;
    /** Requested operation requires write permissions */
    public static final int ERROR_NEED_WRITE_PERMISSIONS = 0xE006;
    /** Server has newer game save */
    public static final int ERROR_SAVE_CONFLICT = 0xE007;
    /** Wrong or incomplete data was passed to the method */
    public static final int ERROR_WRONG_DATA = 0xE008;

    /** Server's error, indicates that save has conflict with server-side data  */
    public static final int SERVER_ERROR_SAVE_CONFLICT = 1;
    /** Server's error, indicates that operation requires write permission  */
    public static final int SERVER_ERROR_PERMISSION = -48;

    /**
     * Unknown codes, including the server codes below, map to an empty description rather than
     * null.
     */
    private static String getDescriptionByCode(int code) {
        String description;

        switch (code) {

            case ERROR_SEND_SERVER_REQUEST:
                description = "Fail to send request to MCGC server!";
                break;

            case ERROR_PARSE_SERVER_RESPONSE:
                description = "Fail to parse MCGC server response!";
                break;

            case ERROR_NOT_VALID_SESSION:
                description = "Current session is invalid. Maybe you forget to start new session.";
                break;

            case ERROR_NOT_FOUND:
                description = "Requested object wan not found!";
                break;

            case ERROR_NOT_CONFIRMED_MATCH_REQUEST:
                description = "Creator or opponent has not confirmed match request";
                break;

            case ERROR_NEED_WRITE_PERMISSIONS:
                description = "This operation requires write permissions";
                break;

            case ERROR_SAVE_CONFLICT:
                description = "Server has newer save";
                break;

            case ERROR_WRONG_DATA:
                description = "Wrong or incomplete data was passed to the method";
                break;

            default:
                description = "";
                break;
        }

        return description;
    }

    private final int mCode;
    private final String mDescription;
    private final Exception mReason;

    public MCGCException(int code) {
        this(code, getDescriptionByCode(code));
    }

    /**
     * The description comes from the cause's localized message, which may be null.
     */
    MCGCException(int code, Exception reason) {
        this(code, reason.getLocalizedMessage(), reason);
    }

    public MCGCException(int code, String description) {
        this(code, description, null);
    }

    MCGCException(int code, String description, Exception reason) {
        mCode = code;
        mDescription = description;
        mReason = reason;
    }

    /** Returns error code of thrown exception. */
    public int getCode() { return mCode; }

    /** Returns error description of thrown exception */
    public String getDescription() { return mDescription; }

    /**
     * getMessage is routed through the stored description, so Throwable's own message is never
     * used.
     */
    @Override
    public String getMessage() {
        return getDescription();
    }

    /** Returns reason error of thrown exception */
    public Exception getReason() { return mReason; }

    @Override
    public String toString() {
        return "MCGCException{" +
                "code=" + mCode +
                ", description='" + mDescription + '\'' +
                ", reason=" + mReason +
                '}';
    }
}
