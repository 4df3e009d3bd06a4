/*
 * Shows an account and password form, fills it from the default shared preferences, and logs in at
 * once when an enterprise name, account and password are all stored. attemptLogin checks the field
 * lengths, saves both values back to preferences, starts MainActivity and finishes this activity.
 * A failed check leaves the form open with an error on the field.
 */
package com.zaltero.wqzsClient.authentication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaltero.wqzsClient.MainActivity;
import com.zaltero.wqzsClient.R;

public class LoginActivity extends Activity  {

    EditText mAccountView ;
    EditText mPasswordView;
    Button mLoginButton;

    String mAccount;
    String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);


        mAccountView = (EditText)findViewById(R.id.login_account) ;
        mPasswordView = (EditText)findViewById(R.id.login_password);
        mLoginButton = (Button)findViewById(R.id.login_button);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The stored values both prefill the form and decide whether the automatic login below
        // runs. An absent account stays null and leaves the account field untouched.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if ( null != preferences ) {
            String account = preferences.getString("account",null);
            String password = preferences.getString("password", "000000");
            String enterprise = preferences.getString("enterprise_name", "");

            Log.i("wqzsClient","Login :  as " + account );


            if ( null != account )
                mAccountView.setText(account);
            mPasswordView.setText(password);

            // Auto-login still goes through attemptLogin, which reads the fields just filled in,
            // so a stored account under 11 characters shows the account error instead of logging
            // in.
            if ( ( ! enterprise.isEmpty()  ) &&
                    ( null != account && account.length() > 0 ) &&
                    ( null != password && password.length() > 0 )
                    ){
                attemptLogin();
            }else{
                // Focus goes to the password field when a non-empty account was restored,
                // otherwise to the account field.
                if (null != account && ( null == account || account.length() != 0) )
                    mPasswordView.requestFocus();
                else
                    mAccountView.requestFocus();
            }
        }
    }

    private void attemptLogin() {
        Log.i("wqzsClient", "Login : attemptLogin ");

        // Reset errors.
        mAccountView.setError(null);
        mPasswordView.setError(null);

        mAccount = mAccountView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // Checks run in order and stop at the first failure: an account of 10 characters is
        // rejected before the password is looked at, and only a password of 6 or more characters
        // passes.
        if ( mAccount.length() < 11 ) {
            mAccountView.setError("账号不是合法的手机号码");
        }
        else if ( mPassword.length() < 6 ) {
            mPasswordView.setError("密码太短");
            mPasswordView.requestFocus();
        }
        else{
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if ( null != preferences ) {
                // Each value is committed with its own editor, and commit writes synchronously, so
                // both are stored before MainActivity starts.
                preferences.edit().putString("account",mAccount).commit();
                preferences.edit().putString("password", mPassword).commit();

                startActivity(new Intent(this, MainActivity.class));

                // Finishing removes the login screen, so Back from MainActivity does not return
                // here.
                this.finish();
            }

        }

    }

	/**
	 * Disables the button and both fields while show is true, and enables them again when it is
	 * false.
	 */
	private void showProgress(final boolean show) {
		if ( show ) {
            mLoginButton.setEnabled(false) ;
            mAccountView.setEnabled(false);
            mPasswordView.setEnabled(false);
        }
        else {
            mLoginButton.setEnabled(true);
            mAccountView.setEnabled(true);
            mPasswordView.setEnabled(true);
        }
	}

}
