// Stand-in for the Facebook SDK's LoginManager. No sign-in service is reached: logging in signs in a
// stand-in account, one of the drivers of the server stand-in (stubs/data/server.json), whose
// token tells that server who calls. The profile arrives after the token, as a fetched one does.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    static final String USER_ID = "1001";
    static final String TOKEN = "stand-in-token-1001";
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken(TOKEN, USER_ID);
        AccessToken.setCurrentAccessToken(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Profile.setCurrentProfile(new Profile(USER_ID, "Anna", "Anna Jensen"));
            }
        });
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
