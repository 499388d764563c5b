/*
 * Runs the sign-in screen. onCreate inflates the layout, hides the action bar, gets LoginViewModel
 * and attaches the sign-in and register listeners. onResume refills the username from shared
 * preferences and blanks the password each time the screen comes back. The static helpers let the
 * listener classes read the fields, validate input, start a login whose LiveData result goes to
 * LoginResultCallback, and move on to the home screen. The fields and loginViewModel are only
 * assigned in onCreate, so the helpers depend on it having run.
 */
package com.brirato.brirato.activities.Login;

import androidx.lifecycle.ViewModelProviders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.login.listeners.LoginClickListener;
import app.login.listeners.LoginResultCallback;
import app.login.listeners.RegisterClickListener;
import app.ui.main.MainActivity;
import app.viewmodel.LoginViewModel;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

public class AppLoginActivity extends MainActivity {
    public EditText usernameText;
    public EditText passwordText;
    public LoginViewModel loginViewModel;
    /**
     * Both listeners are built with this activity during construction, before onCreate has
     * assigned usernameText, passwordText or loginViewModel.
     */
    public View.OnClickListener signInClickListener = new LoginClickListener(this);
    public View.OnClickListener registerClickListener = new RegisterClickListener(this);

    // Android Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_login_layout);

        // getSupportActionBar() can return null here, so hide() is only called when it returns an object.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // ViewModelProviders scopes the model to this activity, so the same instance survives
        // configuration changes such as rotation.
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

        usernameText = (EditText) findViewById(R.id.id_username_text);
        passwordText = (EditText) findViewById(R.id.id_password_text);

        Button signInButton = (Button) findViewById(R.id.id_signin_btn);
        TextView registerButton = (TextView) findViewById(R.id.id_learn_register_btn);

        signInButton.setOnClickListener(signInClickListener);
        registerButton.setOnClickListener(registerClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences("Cash Practice Mobile", Context.MODE_PRIVATE);
        String un = sp.getString("CPUsername", "");
        if (un == null) un = "";
        usernameText.setText(un);
        // The password is cleared on every resume, while the username comes back from the stored
        // "CPUsername" value, or is empty when none is stored.
        passwordText.setText("");
    }

    public final boolean validateInput(String argUsername, String argPassword) {
        int resId = 0;
        // The username is checked first, so when both are empty only the username error shows. For
        // example, "" and "x" gives invalid_username_error, "a" and "" gives
        // invalid_password_error, and true is returned only when both are non-empty.
        if (argUsername.length() == 0) resId = R.string.invalid_username_error;
        else if (argPassword.length() == 0) resId = R.string.invalid_password_error;
        else return true;
        this.showErrorDialog(this.getString(resId));
        return false;
    }

    public static void startLogin(AppLoginActivity activity, String username, String password) {
        activity.showLoadingProgress();
        // The observer is bound to the activity's lifecycle, so LoginResultCallback gets results
        // only while the activity is started, and it is removed when the activity is destroyed.
        activity.loginViewModel.login(username, password).observe(activity, new LoginResultCallback(activity));
    }

    public static EditText getUsernameText(AppLoginActivity activity) {
        return activity.usernameText;
    }

    public static boolean checkInput(AppLoginActivity activity, String username, String password) {
        return activity.validateInput(username, password);
    }

    public static EditText getPasswordText(AppLoginActivity activity) {
        return activity.passwordText;
    }

    public static void openHome(AppLoginActivity activity) {
        activity.goToHome();
    }

    // Helper Methods
    public final void goToHome() {
        Intent intent = new Intent(this, AppHomeScreenActivity.class);
        startActivityForResult(intent, 100);
        // finish() takes the login screen off the back stack, so pressing back on the home screen
        // does not return here.
        finish();
    }
}
