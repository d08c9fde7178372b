package com.my.mcsocial;

import android.accounts.Account;
import android.accounts.AccountManager;

/**
 * Класс который позволяет получить доступные Google-аккаунты в устройстве
 */
public class MCSGoogleAccount {
    
    /**
     * Возвращает доступные Google-аккаунты в устройстве.
     * @return список имен доступных аккаунтов или <b>null</b>, если контекст или AccountManager недоступны.
     */
    public static String[] getAvailableAccounts() {
        // Returns null when there is no app context, and an empty array when the device has no
        // Google accounts.
        String[] result = null;
        if (MCSocial.getAppContext() != null) {
            AccountManager manager = AccountManager.get(MCSocial.getAppContext());
            if (manager != null) {
                // "com.google" is the account type for Google accounts; only account names are
                // returned.
                Account[] accounts = manager.getAccountsByType("com.google");
                result = new String[accounts.length];
                for (int i = 0; i < result.length; ++i)
                    result[i] = accounts[i].name;
            }
        }
        return result;
    }
    
}
