package com.welsavio.sudakids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.welsavio.sudakids.activity.CheckActivity;
import com.welsavio.sudakids.activity.FirstTimeActivity;
import com.welsavio.sudakids.activity.MainActivity;
import com.welsavio.sudakids.managers.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void server() {
        // Runs before every test, so each starts with the server up and the app's Retrofit rebuilt
        // on the server setting.
        StandIn.start();
    }

    @Test
    public void pupilSignsInAndIsRemembered() {
        Activity main = StandIn.signIn("minsu", "minsu101", false);
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        assertEquals("101", prefs.getUserNo());
        assertEquals("100", prefs.getTeacher());
        assertEquals(2, prefs.getUsn());

        // A second launch stays on MainActivity instead of finishing, which shows the saved
        // sign-in is used.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(again.isFinishing());
    }

    @Test
    public void teacherWithCheckBoxGoesToCheckScreenOnNextLaunch() {
        assertTrue(StandIn.signIn("teacher", "teach100", true) instanceof CheckActivity);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the check box ticked, MainActivity finishes at once and starts CheckActivity.
        assertTrue(main.isFinishing());
        assertTrue(StandIn.follow(main) instanceof CheckActivity);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndKeepsForm() {
        Activity login = StandIn.submitLogin("minsu", "nope", false);
        // The reply comes asynchronously, so the main looper is idled until the server's message
        // shows as a toast.
        StandIn.idleUntil(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused sign-in leaves the first-launch flag set.
        assertTrue(new PrefManager(login).isFirstLaunch());

        Activity next = StandIn.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The next launch reaches the login screen with the typed id still filled in.
        assertEquals("minsu", ((EditText) next.findViewById(R.id.login_id)).getText().toString());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAsking() {
        Activity login = StandIn.submitLogin("minsu", "", false);
        // Read with no idling, so this message comes from the app before any request.
        assertEquals("비밀번호를 입력하세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(login instanceof FirstTimeActivity);
        assertFalse(login.isFinishing());
    }
}
