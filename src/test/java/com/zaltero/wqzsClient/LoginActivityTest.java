/*
 * Checks the login screen's input rules under Robolectric: each case fills the two fields on a
 * fresh activity and taps the button, then reads the field errors, whether the activity finishes,
 * the next activity started and the default shared preferences. Rejected input must leave the
 * screen up with nothing saved. Accepted input is saved and opens MainActivity, and stored
 * credentials with an enterprise name open it as soon as the screen is set up.
 */
package com.zaltero.wqzsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zaltero.wqzsClient.authentication.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Builds a fresh, resumed activity on each call, so two logins in one test share no field
     * errors.
     */
    private LoginActivity login(String account, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_account)).setText(account);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void shortAccountOrPasswordIsRejectedAndTheScreenStays() {
        // Seven digits are rejected, while the eleven-digit number used below is accepted.
        LoginActivity activity = login("1380013", "secret1");
        assertEquals("账号不是合法的手机号码", ((EditText) activity.findViewById(R.id.login_account)).getError());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Five characters are too short; the seven-character secret1 passes.
        activity = login("13800138000", "12345");
        assertEquals("密码太短", ((EditText) activity.findViewById(R.id.login_password)).getError());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither rejected attempt wrote the account.
        assertNull(preferences().getString("account", null));
    }

    @Test
    public void validInputIsSavedAndOpensTheMainScreen() {
        LoginActivity activity = login("13800138000", "secret1");
        assertEquals("13800138000", preferences().getString("account", null));
        assertEquals("secret1", preferences().getString("password", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsInByItselfWhenAnEnterpriseIsStored() {
        // commit writes synchronously, so the values are in place before the activity is created.
        preferences().edit().putString("account", "13800138000").putString("password", "secret1")
                .putString("enterprise_name", "示例公司").commit();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
