/*
 * Checks the sign-up and sign-in screen against a running core by creating a fresh account,
 * signing out, failing with a wrong password and signing back in. submit fills both fields, clicks
 * one button and waits until the activity either finishes or shows text in the error view, so each
 * check reads a settled screen. The core is shut down after each test.
 */
package com.obtenex.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.obtenex.App;
import com.obtenex.AppHost;
import com.obtenex.MainActivity;
import com.obtenex.MainService;
import com.obtenex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each test's core is shut
        // down.
        App.getInstance().getCore().shutdown();
    }

    private AuthorizationActivity submit(String login, String password, int button) {
        AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.auth_login)).setText(login);
        ((EditText) activity.findViewById(R.id.auth_password)).setText(password);
        activity.findViewById(button).performClick();
        // The wait's result is not asserted here; callers check the outcome themselves.
        AppHost.waitFor(() -> activity.isFinishing() || ((TextView) activity.findViewById(R.id.auth_error)).length() > 0);
        return activity;
    }

    private void assertOpensMain(AuthorizationActivity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAccountAndLogIn() throws Exception {
        MainService service = AppHost.startCore();
        // nanoTime makes the login differ from run to run, so account creation does not hit a name
        // left over from an earlier run.
        String login = "a" + System.nanoTime();
        assertOpensMain(submit(login, "secret1", R.id.auth_create));
        assertEquals(login, service.getLogin());
        App.getInstance().getCore().logout(false);

        // Same login with a different password, so the error view must show the wrong-credentials
        // string instead of the screen finishing.
        AuthorizationActivity activity = submit(login, "wrong1", R.id.auth_sign_in);
        assertEquals(App.getInstance().getString(R.string.core_error_wrong_credentials),
                ((TextView) activity.findViewById(R.id.auth_error)).getText().toString());
        assertOpensMain(submit(login, "secret1", R.id.auth_sign_in));
    }
}
