// Stand-in for the Odnoklassniki Android SDK 1.x (a sign-in service; only 2.x, another API, is
// served): told how a sign-in or token refresh ended.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String token);

    void onCancel();

    void onError();
}
