/*
 * Drives the sign-up and logout screens under Robolectric. Every test begins with StandIn.start(),
 * and StandIn.follow gives the activity that a given screen started. The join test walks through
 * the key check, the ViewFlipper pages and the way back out. The logout tests open the dialog kept
 * under the "logout-dialog" tag, then check where each answer leads and what PrefManager reports
 * afterwards.
 */
package com.welsavio.sudakids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.welsavio.sudakids.activity.FirstTimeActivity;
import com.welsavio.sudakids.activity.JoinActivity;
import com.welsavio.sudakids.activity.JoinFirstActivity;
import com.welsavio.sudakids.activity.MainActivity;
import com.welsavio.sudakids.managers.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinLogoutTest {

    @Before
    public void server() {
        StandIn.start();
    }

    @Test
    public void joinPagesStepForwardAndBack() {
        // setup runs create, start and resume on MainActivity; the screen it hands over to is then
        // used as the login screen, the one with a Join button.
        Activity login = StandIn.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        login.findViewById(R.id.btnJoin).performClick();
        Activity first = StandIn.follow(login);
        assertTrue(first instanceof JoinFirstActivity);

        ((EditText) first.findViewById(R.id.login_id)).setText("1111");
        first.findViewById(R.id.btnNext).performClick();
        assertFalse(first.isFinishing());
        assertEquals("가입키를 확인하세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) first.findViewById(R.id.login_id)).setText("11111");
        first.findViewById(R.id.btnNext).performClick();
        assertTrue(first.isFinishing());
        Activity join = StandIn.follow(first);
        assertTrue(join instanceof JoinActivity);
        ViewFlipper pages = join.findViewById(R.id.view_flipper);
        // Two Next taps move the flipper from page 0 to page 2. Back and the toolbar home item
        // then each step back one page, 2 to 1 to 0, without closing the screen.
        join.findViewById(R.id.btnNext).performClick();
        join.findViewById(R.id.btnNext).performClick();
        assertEquals(2, pages.getDisplayedChild());
        join.onBackPressed();
        assertTrue(shadowOf(join).clickMenuItem(android.R.id.home));
        assertEquals(0, pages.getDisplayedChild());
        assertFalse(join.isFinishing());

        // On page 0, Back closes JoinActivity and returns to JoinFirstActivity, whose home item
        // leads on to FirstTimeActivity.
        join.onBackPressed();
        assertTrue(join.isFinishing());
        Activity firstAgain = StandIn.follow(join);
        assertTrue(firstAgain instanceof JoinFirstActivity);
        assertTrue(shadowOf(firstAgain).clickMenuItem(android.R.id.home));
        assertTrue(StandIn.follow(firstAgain) instanceof FirstTimeActivity);
    }

    @Test
    public void logoutFromLessonTableAsksFirst() {
        Activity table = StandIn.openProgram(42);
        AlertDialog dialog = openLogoutDialog(table, R.id.btnLogout);
        // Cancel only dismisses the dialog: the table stays open and the first-launch flag stays
        // false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.idleUntil(() -> !dialog.isShowing());
        assertFalse(table.isFinishing());
        assertFalse(new PrefManager(table).isFirstLaunch());

        // A fresh dialog is opened for the confirm path because the first one was dismissed.
        // Confirming finishes the table, and a later cold start of MainActivity also lands on
        // FirstTimeActivity.
        openLogoutDialog(table, R.id.btnLogout).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(table::isFinishing);
        assertTrue(StandIn.follow(table) instanceof FirstTimeActivity);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIn.follow(main) instanceof FirstTimeActivity);
    }

    @Test
    public void logoutFromCheckScreen() {
        Activity check = StandIn.signIn("teacher", "teach100", true);
        openLogoutDialog(check, R.id.btnClose).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(check::isFinishing);
        assertTrue(StandIn.follow(check) instanceof FirstTimeActivity);
        // Logging out from the teacher's check screen sets the first-launch flag again.
        assertTrue(new PrefManager(check).isFirstLaunch());
    }

    @Test
    public void checkScreenClosesOnSecondBack() {
        Activity check = StandIn.signIn("teacher", "teach100", true);
        // The first Back only shows a press-again toast; the second Back closes the screen.
        check.onBackPressed();
        assertFalse(check.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("한번 더"));
        check.onBackPressed();
        assertTrue(check.isFinishing());
    }

    /**
     * Clicks the given button and waits for the DialogFragment tagged "logout-dialog", because a
     * fragment shown through the fragment manager is added asynchronously and is not there right
     * after the click. Returns the AlertDialog it wraps so the caller can press its buttons.
     */
    private static AlertDialog openLogoutDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        StandIn.idleUntil(() -> ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("logout-dialog") != null);
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("logout-dialog");
        return (AlertDialog) fragment.getDialog();
    }
}
