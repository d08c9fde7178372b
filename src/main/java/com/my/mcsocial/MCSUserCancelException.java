package com.my.mcsocial;

/**
 * Пользователь отменил действие (вход, пост, приглашение).
 */
public class MCSUserCancelException extends MCSocialException {
    MCSUserCancelException() {
        super(-1, "Cancelled by user");
    }

    MCSUserCancelException(Throwable cause) {
        // The code stays -1; the cause carries the underlying failure.
        super("Cancelled by user", cause);
    }
}
