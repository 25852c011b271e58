package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.daldafen.rewards.Sence.Activities.IntroActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.YTLoginActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class IntroLoginTest extends RewardsTestBase {

    /** J2: e-mail login from the intro screen opens Main and stores the login. */
    @Test
    public void emailLoginOpensMain() throws Exception {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        waitFor("intro layout", () -> intro.get().findViewById(R.id.lblSigninBtn).isEnabled());
        intro.get().findViewById(R.id.lblSigninBtn).performClick();
        Intent loginIntent = shadowOf(intro.get()).getNextStartedActivityForResult().intent;
        assertEquals(YTLoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        YTLoginActivity login = Robolectric.buildActivity(YTLoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(DEMO_EMAIL);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(DEMO_PASSWORD);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        assertTrue(login.isFinishing());

        shadowOf(intro.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor("main", () -> intro.get().isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(intro.get()).getComponent().getClassName());
        AppPreference.readPreference(app);
        assertTrue(AppPreference.isLogged());
        assertEquals(DEMO_EMAIL, AppPreference.ytUserID());
    }
}
