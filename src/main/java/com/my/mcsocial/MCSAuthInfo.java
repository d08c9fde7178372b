package com.my.mcsocial;

/**
 * Данные авторизации в соцсети.
 */
public class MCSAuthInfo {
    private final int mSocialId;
    private final String mToken;
    private final String mSecretOrRefresh;
    private final long mExpires;

    /**
     * @param expiresSec время окончания действия токена в секундах, 0 если неизвестно.
     */
    public MCSAuthInfo(int socialId, String token, String secretOrRefresh, long expiresSec) {
        mSocialId = socialId;
        mToken = token;
        mSecretOrRefresh = secretOrRefresh;
        // Seconds, as given; 0 means unknown, so check it before comparing with the current time.
        mExpires = expiresSec;
    }

    public int socialId() {
        return mSocialId;
    }

    public String token() {
        return mToken;
    }

    /** Секрет токена (Twitter) или токен обновления (Mail.ru), иначе null. */
    public String secretOrRefresh() {
        return mSecretOrRefresh;
    }

    public long expires() {
        return mExpires;
    }
}
