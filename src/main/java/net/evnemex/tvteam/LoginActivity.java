/*
 * Shows the login form and drives login through LoginService. onCreate hides the form behind a
 * progress bar and asks the service for the current user status. Results come back as local
 * ACTION_LOGIN_RESULT broadcasts, which are received only while the activity is between onResume
 * and onPause. A true result opens ChannelListActivity and closes this screen; a false one shows
 * the form again. Pressing the login button checks both fields, then starts a login and shows the
 * progress bar again until the next result arrives.
 */
package net.evnemex.tvteam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import net.evnemex.tvteam.services.LoginService;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {
    private View mLoginPanel;
    private EditText mUsernameEdit, mPasswordEdit;
    private CheckBox mRememberCheckBox;
    private View mProgressBar;

    /**
     * Handles both the initial status request and explicit logins, since both report through the
     * same action and extra; a missing extra counts as not logged in.
     */
    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLoggedIn = intent.getBooleanExtra(LoginService.EXTRA_IS_LOGGED_IN, false);
            if(isLoggedIn) {
                Intent activityIntent = new Intent(LoginActivity.this, ChannelListActivity.class);
                startActivity(activityIntent);
                // finish removes the login screen, so Back from the channel list does not return
                // to it.
                finish();
            } else {
                showInputs();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mLoginPanel = findViewById(R.id.login_panel);
        mUsernameEdit = (EditText) findViewById(R.id.username);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mRememberCheckBox = (CheckBox) findViewById(R.id.remember);
        mProgressBar = findViewById(R.id.progress_bar);

        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        // The form stays hidden until the service answers, so a user who is already remembered
        // never sees it.
        showPreloader();

        LoginService.requestUserStatus(this);
    }

    private void showPreloader() {
        mLoginPanel.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showInputs() {
        mLoginPanel.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so the receiver only acts while the activity is
        // in the foreground.
        IntentFilter intentFilter = new IntentFilter(LoginService.ACTION_LOGIN_RESULT);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(mLoginReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(mLoginReceiver);
    }

    @Override
    public void onClick(View v) {
        // Both fields are checked before acting, so both error marks show at once; a field that is
        // now filled has its old error cleared with null.
        boolean isValid = true;

        String username = mUsernameEdit.getText().toString();
        if(TextUtils.isEmpty(username)) {
            String errorMessage = getString(R.string.error_field_required);
            mUsernameEdit.setError(errorMessage);
            isValid = false;
        } else {
            mUsernameEdit.setError(null);
        }

        String password = mPasswordEdit.getText().toString();
        if(TextUtils.isEmpty(password)) {
            String errorMessage = getString(R.string.error_field_required);
            mPasswordEdit.setError(errorMessage);
            isValid = false;
        } else {
            mPasswordEdit.setError(null);
        }

        if(isValid) {
            boolean rememberMe = mRememberCheckBox.isChecked();
            // The remember box decides whether the service should keep the credentials for the
            // next launch.
            LoginService.login(this, username, password, rememberMe);
            // The form is hidden again until the receiver reports a result.
            showPreloader();
        }
    }
}
