// Stand-in for the Facebook SDK's LoginButton: a button that signs in through LoginManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {
    private List<String> permissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(this);
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    @Override
    public void onClick(View v) {
        // Always logs in, even when signed in; the SDK's button offers logout then.
        LoginManager.getInstance().logInWithReadPermissions((Activity) getContext(), permissions);
    }
}
