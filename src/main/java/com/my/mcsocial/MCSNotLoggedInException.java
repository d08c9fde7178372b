package com.my.mcsocial;

/**
 * Вызов требует входа в соцсеть, а пользователь не вошёл.
 */
public class MCSNotLoggedInException extends MCSocialException {
    MCSNotLoggedInException() {
        // Code -1, as no network error code applies.
        super(-1, "User is not logged in");
    }
}
