/*
 * Tests the teacher's check screens against results that pupil minsu produces in the same test.
 * Each test first runs pupilWorks, which drives his steps through the app and logs him out, then
 * signs in as the teacher and reads the results through CheckActivity's pupil list, its day list
 * and the word and sentence screens it starts. VOICE is both what the device-side recordings hold
 * and what is expected back from the server's upload URL. The teacher sign-in must come after
 * pupilWorks has waited for the lesson table to finish, since both sign-ins go through the same
 * StandIn helpers.
 */
package com.welsavio.sudakids;

import static com.welsavio.sudakids.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.activity.CheckActivity;
import com.welsavio.sudakids.activity.CheckSActivity;
import com.welsavio.sudakids.activity.CheckVActivity;
import com.welsavio.sudakids.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;

/** The teacher's check screens, on what pupil minsu (101) saved and uploaded through the app. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    /**
     * Content of the non-empty recordings; the playback test reads the uploaded file back from the
     * server and compares it with these bytes.
     */
    private static final byte[] VOICE = "minsu says apple".getBytes();

    @Before
    public void server() {
        // Runs before every test, ahead of any sign-in or request.
        StandIn.start();
    }

    @Test
    public void pupilsListThenOnePupilsDay() {
        // Without upload, the day list has rows but no recordings on the server.
        pupilWorks(false);
        Activity check = StandIn.signIn("teacher", "teach100", true);
        assertTrue(check instanceof CheckActivity);
        RecyclerView pupils = StandIn.waitForRows(check, R.id.recyclerview);
        // The day label starts at today, in the yyyy-MM-dd form of LocalDate.toString.
        assertEquals(LocalDate.now().toString(), text(check, R.id.today));
        // Two pupils are listed; row 1 is checked by position, and Kim Minsu is found by title
        // below.
        assertEquals(2, pupils.getAdapter().getItemCount());
        assertEquals("Lee Jiwoo", text(StandIn.row(pupils, 1), R.id.title));

        // Picking a pupil fills detailview with his day. The A B C row comes from the order step,
        // where all six boxes were tapped, and shows lesson No.1 with word score 100.
        StandIn.row(pupils, "Kim Minsu").performClick();
        View abc = StandIn.row(StandIn.waitForRows(check, R.id.detailview), "A B C");
        assertEquals("No.1", text(abc, R.id.lesson));
        assertEquals("100", text(abc, R.id.vscore));
    }

    @Test
    public void pupilsDayPagesByDay() {
        pupilWorks(false);
        Activity check = StandIn.signIn("teacher", "teach100", true);
        RecyclerView pupils = StandIn.waitForRows(check, R.id.recyclerview);
        // With no pupil picked, both paging buttons only toast. The count of 2 is the Next toast
        // just checked plus the Prev toast.
        check.findViewById(R.id.btnNext).performClick();
        assertEquals("Please Select user.", ShadowToast.getTextOfLatestToast());
        check.findViewById(R.id.btnPrev).performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        StandIn.row(pupils, "Kim Minsu").performClick();
        RecyclerView day = StandIn.waitForRows(check, R.id.detailview);
        assertEquals(LocalDate.now().toString(), text(check, R.id.today));
        assertEquals("100", text(StandIn.row(day, "A B C"), R.id.vscore));
        View shortA = StandIn.row(day, "Short a");
        assertEquals("No.1", text(shortA, R.id.lesson));
        // The sentence step was passed with two Next taps and no speech, so only the score's digit
        // form is checked.
        assertTrue(text(shortA, R.id.sscore).matches("\\d+"));

        // Going back one day finds no data: the toast is shown, and the same RecyclerView object
        // held in day empties to zero rows.
        check.findViewById(R.id.btnPrev).performClick();
        StandIn.idleUntil(() -> "학습 자료가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LocalDate.now().minusDays(1).toString(), text(check, R.id.today));
        assertEquals(0, day.getAdapter().getItemCount());

        check.findViewById(R.id.btnNext).performClick();
        // Next returns to today; the wait needs a non-null adapter before it can count rows.
        StandIn.idleUntil(() -> day.getAdapter() != null && day.getAdapter().getItemCount() > 0);
        assertEquals(LocalDate.now().toString(), text(check, R.id.today));
        assertNotNull(StandIn.row(StandIn.waitForRows(check, R.id.detailview), "Short a"));
    }

    @Test
    public void lessonsWordAndSentenceRecordings() throws Exception {
        // With upload, the three recordings are on the server before the teacher looks.
        pupilWorks(true);
        Activity check = StandIn.signIn("teacher", "teach100", true);
        StandIn.row(StandIn.waitForRows(check, R.id.recyclerview), "Kim Minsu").performClick();
        RecyclerView day = StandIn.waitForRows(check, R.id.detailview);

        // btnVoca on a lesson row starts CheckVActivity, which CheckActivity does not finish, so
        // follow(check) returns the new screen while check stays usable.
        StandIn.row(day, "Short a").findViewById(R.id.btnVoca).performClick();
        Activity voca = StandIn.follow(check);
        assertTrue(voca instanceof CheckVActivity);
        assertEquals("Short a", text(voca, R.id.title));
        RecyclerView words = StandIn.waitForRows(voca, R.id.detailview);
        // Word rows are titled by recording file name. The V files appear here and the S file on
        // the sentence screen, and each row shows today's date in title2.
        View word = StandIn.row(words, "101-kids-42-1-V-1.mp3");
        assertEquals(LocalDate.now().toString(), text(word, R.id.title2));
        word.findViewById(R.id.btnVoca).performClick();
        // getDeclaredField looks only at the screen's own class, so CheckVActivity and
        // CheckSActivity each need their own mPlayer field for this to work.
        ShadowMediaPlayer player = shadowOf(player(voca));
        StandIn.idleUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        String url = BaseActivity.serverUrl + "/upload/101-kids-42-1-V-1.mp3";
        // The player streams from the server's /upload path, and fetching that URL directly
        // returns VOICE. This shows the upload stored what recording() wrote.
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(new String(VOICE), new String(in.readAllBytes()));
        }
        // V-2 was written with zero bytes, so tapping it gives a toast instead of playback.
        StandIn.row(words, "101-kids-42-1-V-2.mp3").findViewById(R.id.btnVoca).performClick();
        assertEquals("음원파일이 없습니다.", ShadowToast.getTextOfLatestToast());
        // btnList closes the word screen; check and its day list stay in use for the next two
        // screens.
        voca.findViewById(R.id.btnList).performClick();
        assertTrue(voca.isFinishing());

        StandIn.row(day, "Short a").findViewById(R.id.btnSen).performClick();
        Activity sen = StandIn.follow(check);
        assertTrue(sen instanceof CheckSActivity);
        StandIn.row(StandIn.waitForRows(sen, R.id.detailview), "101-kids-42-1-S-1.mp3").findViewById(R.id.btnVoca).performClick();
        ShadowMediaPlayer senPlayer = shadowOf(player(sen));
        StandIn.idleUntil(() -> senPlayer.getState() == ShadowMediaPlayer.State.STARTED);

        // A B C belongs to program 41, which left no sentence recordings. The sentence screen
        // toasts and never sets an adapter, so getAdapter stays null.
        StandIn.row(day, "A B C").findViewById(R.id.btnSen).performClick();
        Activity none = StandIn.follow(check);
        StandIn.idleUntil(() -> "데이터가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((RecyclerView) none.findViewById(R.id.detailview)).getAdapter());
    }

    @Test
    public void failedListsAreToldAndTheDetailScreensClose() {
        pupilWorks(false);
        Activity check = StandIn.signIn("teacher", "teach100", true);
        StandIn.row(StandIn.waitForRows(check, R.id.recyclerview), "Kim Minsu").performClick();
        RecyclerView day = StandIn.waitForRows(check, R.id.detailview);
        String error = "에러발생 : 인터넷이 연결되어있는지 확인하세요.";
        // Baseline taken after the setup toasts, so the final count covers only the five expected
        // from the failing requests below.
        int toastsBefore = ShadowToast.shownToastCount();

        // From here the server answers with errors; each detail screen toasts the network message
        // and finishes itself.
        StandIn.serverErrors();
        StandIn.row(day, "Short a").findViewById(R.id.btnVoca).performClick();
        Activity voca = StandIn.follow(check);
        StandIn.idleUntil(voca::isFinishing);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        StandIn.row(day, "Short a").findViewById(R.id.btnSen).performClick();
        Activity sen = StandIn.follow(check);
        StandIn.idleUntil(sen::isFinishing);
        ViewSwitcher switcher = check.findViewById(R.id.view_switcher);
        // Paging back with a failing server leaves the check screen's switcher on child 0.
        check.findViewById(R.id.btnPrev).performClick();
        StandIn.idleUntil(() -> switcher.getDisplayedChild() == 0);
        // A fresh launcher, followed once, must also end with its switcher on child 0 while
        // requests fail.
        Activity again = StandIn.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        ViewSwitcher againSwitcher = again.findViewById(R.id.view_switcher);
        StandIn.idleUntil(() -> againSwitcher.getDisplayedChild() == 0);

        // A second failure mode, with no server reachable at all; the word screen still finishes.
        StandIn.networkDown();
        StandIn.row(day, "Short a").findViewById(R.id.btnVoca).performClick();
        Activity vocaOffline = StandIn.follow(check);
        StandIn.idleUntil(vocaOffline::isFinishing);
        // Five toasts over the failure runs, counted from the baseline taken before them.
        assertEquals(5, ShadowToast.shownToastCount() - toastsBefore);
    }

    /**
     * Pupil minsu, from the launcher: the alphabet order step (Alphabet4) on program 41 lesson 1,
     * the sentence speaking step (Sentence1) on program 42 lesson 1, and, when asked, the study
     * menu's upload of the recordings that lesson's recording screens left on the device (one of
     * them empty); then he logs out from the lesson table.
     */
    private static void pupilWorks(boolean upload) {
        // The false flag is passed here for the pupil and true for the teacher in every sign-in
        // above.
        Activity main = StandIn.signIn("minsu", "minsu101", false);
        main.findViewById(R.id.btnProgram1).performClick();
        // Program 1's table is followed from main, and lesson row 0 is opened; main stays open and
        // is used again for program 2.
        Activity study = StandIn.openLesson(StandIn.follow(main), 0);
        study.findViewById(R.id.btnMenu4).performClick();
        Activity order = StandIn.follow(study);
        // "1 / 1" means the step's list has arrived with a single item, so the boxes can be
        // tapped.
        StandIn.idleUntil(() -> "1 / 1".equals(text(order, R.id.txtInfo)));
        // Taps box1 to box6 in this order; the teacher's view later shows 100 for this step.
        for (int box : new int[] {R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6}) {
            order.findViewById(box).performClick();
        }
        waitForEnd(order);

        // study is reassigned to program 2's lesson screen, whose btnUpload the upload branch uses
        // below.
        main.findViewById(R.id.btnProgram2).performClick();
        Activity table = StandIn.follow(main);
        study = StandIn.openLesson(table, 0);
        study.findViewById(R.id.btnMenu6).performClick();
        Activity speak = StandIn.follow(study);
        // Two sentences; two Next taps pass both without speaking and reach the end dialog.
        StandIn.idleUntil(() -> "1 of 2".equals(text(speak, R.id.txtInfo)));
        speak.findViewById(R.id.btnNext).performClick();
        speak.findViewById(R.id.btnNext).performClick();
        waitForEnd(speak);

        if (upload) {
            // Written after the steps, in the folder StandIn.recordings() names, where the upload
            // screen finds them. V-2 is empty on purpose for the no-sound toast.
            recording("101-kids-42-1-V-1.mp3", VOICE);
            recording("101-kids-42-1-V-2.mp3", new byte[0]);
            recording("101-kids-42-1-S-1.mp3", VOICE);
            study.findViewById(R.id.btnUpload).performClick();
            Activity up = StandIn.follow(study);
            // Only S-1, the last file written, is waited on. The test relies on the earlier lines
            // already being shown by then.
            StandIn.idleUntil(() -> text(up, R.id.txtResult).contains("101-kids-42-1-S-1.mp3 : success"));
        }

        table.findViewById(R.id.btnLogout).performClick();
        // Logout asks for confirmation through a dialog fragment tagged "logout-dialog", which
        // appears only after the main looper runs.
        StandIn.idleUntil(() -> ((AppCompatActivity) table).getSupportFragmentManager().findFragmentByTag("logout-dialog") != null);
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) table).getSupportFragmentManager().findFragmentByTag("logout-dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the table to finish keeps the pupil's session out of the teacher's sign-in
        // that follows.
        StandIn.idleUntil(table::isFinishing);
    }

    /**
     * The "end-dialog" fragment appears when a step's last item is done.
     */
    private static void waitForEnd(Activity step) {
        StandIn.idleUntil(() -> ((AppCompatActivity) step).getSupportFragmentManager().findFragmentByTag("end-dialog") != null);
    }

    /** What the device's recorder leaves where the app records. */
    private static void recording(String name, byte[] sound) {
        try {
            // Any I/O failure becomes an AssertionError, so callers need no throws clause and the
            // test fails at this point.
            Files.write(new File(StandIn.recordings(), name).toPath(), sound);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static MediaPlayer player(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("mPlayer");
        field.setAccessible(true);
        // Reads the screen's private player so its shadow's state and data source can be checked.
        return (MediaPlayer) field.get(activity);
    }
}
