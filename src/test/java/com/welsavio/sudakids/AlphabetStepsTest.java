package com.welsavio.sudakids;

import static com.welsavio.sudakids.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavio.sudakids.activity.Alphabet1Activity;
import com.welsavio.sudakids.activity.Alphabet2Activity;
import com.welsavio.sudakids.activity.Alphabet3Activity;
import com.welsavio.sudakids.activity.Alphabet4Activity;
import com.welsavio.sudakids.activity.Alphabet5Activity;
import com.welsavio.sudakids.activity.Alphabet6Activity;
import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.client.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The alphabet steps 1 to 6 of program 41, their end dialog and options, from the launcher on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlphabetStepsTest {

    static final int[] BOX = {0, R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6};
    static final int[][] CELL = {{}, {R.id.s1, R.id.s1img}, {R.id.s2, R.id.s2img}, {R.id.s3, R.id.s3img},
            {R.id.s4, R.id.s4img}, {R.id.s5, R.id.s5img}, {R.id.s6, R.id.s6img}};
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void server() {
        StandIn.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Players made for a raw sound of the app or for a sound URL of the stand-in. */
    long played(Object sound) {
        return players.stream().filter(p -> sound instanceof Integer ? p.getSourceResId() == (Integer) sound
                : DataSource.toDataSource(BaseActivity.serverUrl + sound).equals(p.getDataSource())).count();
    }

    static String endDialogText(AppCompatActivity step) {
        StandIn.idleUntil(() -> step.getSupportFragmentManager().findFragmentByTag("end-dialog") != null);
        DialogFragment end = (DialogFragment) step.getSupportFragmentManager().findFragmentByTag("end-dialog");
        return ((TextView) end.getView().findViewById(R.id.text2)).getText().toString();
    }

    /** Saves (study or voice) that the server has answered with success, as the screen logs them. */
    static long saves(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.endsWith("received: success")).count();
    }

    /** Waits for the screen's saves to be answered, reloads the table's book and reads the lesson's score
     *  of the step: its text, or "star" for the star that stands for 100. */
    static String tableScore(Activity table, String tag, int saves, int position, int step) {
        StandIn.idleUntil(() -> saves(tag) >= saves);
        RecyclerView list = table.findViewById(R.id.recyclerview);
        RecyclerView.Adapter<?> old = list.getAdapter();
        table.findViewById(R.id.btn1).performClick();
        StandIn.idleUntil(() -> list.getAdapter() != old);
        View row = StandIn.row(StandIn.waitForRows(table, R.id.recyclerview), position);
        String score = ((TextView) row.findViewById(CELL[step][0])).getText().toString();
        return ((ImageView) row.findViewById(CELL[step][1])).getDrawable() != null ? "star" + score : score;
    }

    /** Steps 2, 3, 5 and 6: a wrong box first costs the first item's point; Prev and Next move between
     *  the items; the last right box saves the score and opens the end dialog. */
    @Test
    public void pictureQuizzesScoreFirstTriesOnly() {
        Object[][] steps = {
                // menu button, screen, right boxes of lesson 1, sounds of the items, step, score
                {R.id.btnMenu2, Alphabet2Activity.class, new int[] {1, 3}, new String[] {"/sound/A.mp3", "/sound/B.mp3"}, 2, "50"},
                {R.id.btnMenu3, Alphabet3Activity.class, new int[] {2, 4}, new String[] {"/sound/apple.mp3", "/sound/bear.mp3"}, 3, "50"},
                {R.id.btnMenu5, Alphabet5Activity.class, new int[] {1, 4, 2}, new String[] {"/sound/apple.mp3", "/sound/bear.mp3", "/sound/cat.mp3"}, 5, "67"},
                {R.id.btnMenu6, Alphabet6Activity.class, new int[] {4, 2, 1}, new String[] {"/sound/bear.mp3", "/sound/cat.mp3", "/sound/apple.mp3"}, 6, "67"},
        };
        Activity table = StandIn.openProgram(41);
        for (Object[] s : steps) {
            players.clear();
            int[] right = (int[]) s[2];
            String[] sounds = (String[]) s[3];
            Activity study = StandIn.openLesson(table, 0);
            study.findViewById((Integer) s[0]).performClick();
            AppCompatActivity step = (AppCompatActivity) StandIn.follow(study);
            assertEquals(s[1], step.getClass());
            String of = " of " + right.length;
            StandIn.idleUntil(() -> text(step, R.id.txtInfo).equals("1" + of));
            assertEquals(1, played(sounds[0]));

            step.findViewById(BOX[right[0] % 4 + 1]).performClick();
            assertEquals(1, played(R.raw.wrongit));
            assertEquals("1" + of, text(step, R.id.txtInfo));
            step.findViewById(BOX[right[0]]).performClick();
            assertEquals(1, played(R.raw.correct));
            StandIn.idleUntil(() -> text(step, R.id.txtInfo).equals("2" + of));
            assertEquals(1, played(sounds[1]));

            step.findViewById(R.id.btnPrev).performClick();
            assertEquals("1" + of, text(step, R.id.txtInfo));
            step.findViewById(R.id.btnNext).performClick();
            assertEquals("2" + of, text(step, R.id.txtInfo));
            assertEquals(2, played(sounds[1]));

            for (int i = 1; i < right.length; i++) {
                int item = i + 1;
                StandIn.idleUntil(() -> text(step, R.id.txtInfo).equals(item + of));
                step.findViewById(BOX[right[i]]).performClick();
            }
            assertTrue(endDialogText(step).contains(" " + s[5] + "점"));
            assertEquals(s[5], tableScore(table, step.getClass().getSimpleName(), 1, 0, (Integer) s[4]));
        }
    }

    static int color(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    /** Step 4: a wrong tap plays the wrong sound, Reset (and Next, Prev) lay the round out again, the six
     *  boxes in order end the round with 100 points. */
    @Test
    public void orderRoundEndsWhenTappedInOrder() {
        Activity table = StandIn.openProgram(41);
        Activity study = StandIn.openLesson(table, 0);
        study.findViewById(R.id.btnMenu4).performClick();
        AppCompatActivity step = (AppCompatActivity) StandIn.follow(study);
        assertTrue(step instanceof Alphabet4Activity);
        StandIn.idleUntil(() -> text(step, R.id.txtInfo).equals("1 / 1"));

        step.findViewById(R.id.box2).performClick();
        assertEquals(1, played(R.raw.wrongit));
        assertEquals(0xFF000000, color(step, R.id.box2));
        step.findViewById(R.id.box1).performClick();
        assertEquals(1, played(R.raw.correct));
        assertEquals(0xFFFF8000, color(step, R.id.box1));
        step.findViewById(R.id.btnReset).performClick();
        assertEquals(0xFF000000, color(step, R.id.box1));
        step.findViewById(R.id.box2).performClick();
        assertEquals(2, played(R.raw.wrongit));
        step.findViewById(R.id.box1).performClick();
        step.findViewById(R.id.btnNext).performClick();
        assertEquals(0xFF000000, color(step, R.id.box1));
        step.findViewById(R.id.box1).performClick();
        step.findViewById(R.id.btnPrev).performClick();
        assertEquals(0xFF000000, color(step, R.id.box1));

        for (int box = 1; box <= 6; box++) {
            step.findViewById(BOX[box]).performClick();
        }
        assertEquals(9, played(R.raw.correct));
        assertEquals(1, players.stream().filter(p -> p.getState() != ShadowMediaPlayer.State.END
                && (p.getSourceResId() == R.raw.correct || p.getSourceResId() == R.raw.wrongit)).count());   // each tap's sound released at the next
        assertTrue(endDialogText(step).contains(" 100점"));
        assertEquals("star", tableScore(table, "Alphabet4Activity", 1, 0, 4));
    }

    /** The end dialog of each step opens the next one (1 to 6) with its first button; the second
     *  repeats the step. Next runs past the items to the end. */
    @Test
    public void endDialogLeadsThroughTheSteps() {
        Activity study = StandIn.openLesson(StandIn.openProgram(41), 1);
        study.findViewById(R.id.btnMenu1).performClick();
        AppCompatActivity step = (AppCompatActivity) StandIn.follow(study);
        Class<?>[] then = {Alphabet2Activity.class, Alphabet3Activity.class, Alphabet4Activity.class,
                Alphabet5Activity.class, Alphabet6Activity.class, Alphabet6Activity.class};
        for (int i = 0; i < then.length; i++) {
            AppCompatActivity s = step;
            StandIn.idleUntil(() -> text(s, R.id.txtInfo).startsWith("1 "));
            for (int n = 0; n < 6 && s.getSupportFragmentManager().findFragmentByTag("end-dialog") == null; n++) {
                s.findViewById(R.id.btnNext).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(endDialogText(s).contains(i == 3 ? " 100점" : " 0점"));
            DialogFragment end = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("end-dialog");
            end.getView().findViewById(i < 5 ? R.id.button1 : R.id.button2).performClick();
            assertTrue(s.isFinishing());
            step = (AppCompatActivity) StandIn.follow(s);
            assertEquals(then[i], step.getClass());
        }
        AppCompatActivity again = step;
        StandIn.idleUntil(() -> text(again, R.id.txtInfo).equals("1 of 3"));
    }

    /** Steps 2, 3, 5 and 6: Play does not hold the screen while the sound loads; a second tap on the
     *  right box before the next item is drawn is not graded; an item answered again after Prev earns
     *  no second point. */
    @Test
    public void quizzesGradeEachItemOnce() {
        Object[][] steps = {{R.id.btnMenu2, new int[] {1, 3}}, {R.id.btnMenu3, new int[] {2, 4}},
                {R.id.btnMenu5, new int[] {1, 4, 2}}, {R.id.btnMenu6, new int[] {4, 2, 1}}};
        Activity table = StandIn.openProgram(41);
        for (Object[] s : steps) {
            int[] right = (int[]) s[1];
            Activity study = StandIn.openLesson(table, 0);
            study.findViewById((Integer) s[0]).performClick();
            AppCompatActivity step = (AppCompatActivity) StandIn.follow(study);
            String of = " of " + right.length;
            StandIn.idleUntil(() -> text(step, R.id.txtInfo).equals("1" + of));
            step.findViewById(R.id.btnPlay).performClick();
            assertEquals(ShadowMediaPlayer.State.PREPARING, players.get(players.size() - 1).getState());

            step.findViewById(BOX[right[0]]).performClick();
            step.findViewById(BOX[right[0]]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("2" + of, text(step, R.id.txtInfo));
            step.findViewById(R.id.btnPrev).performClick();
            step.findViewById(BOX[right[0]]).performClick();
            for (int i = 1; i < right.length; i++) {
                int item = i + 1;
                StandIn.idleUntil(() -> text(step, R.id.txtInfo).equals(item + of));
                step.findViewById(BOX[right[i]]).performClick();
            }
            assertTrue(endDialogText(step).contains(" 100점"));
        }
    }

    /** Steps 1 to 6: a list answered with an error status, or not at all (no network), closes the step
     *  with the network message. */
    @Test
    public void stepsCloseWhenTheListFails() {
        int[] menus = {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4, R.id.btnMenu5, R.id.btnMenu6, R.id.btnMenu1};
        Activity study = StandIn.openLesson(StandIn.openProgram(41), 0);
        for (int i = 0; i < menus.length; i++) {
            if (i < 6) {
                StandIn.serverErrors();
            } else {
                StandIn.networkDown();
            }
            study.findViewById(menus[i]).performClick();
            Activity step = StandIn.follow(study);
            StandIn.idleUntil(step::isFinishing);
            assertEquals("에러발생 : 인터넷이 연결되어있는지 확인하세요.", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Steps 1 to 6: Next, Play and Reset tapped while the list is on its way do nothing; the list that
     *  does not come closes them. */
    @Test
    public void tapsWaitForTheList() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource((String) null), new NullPointerException("uriString"));   // as on a device
        Activity study = StandIn.openLesson(StandIn.openProgram(41), 0);
        StandIn.networkDown();
        List<Activity> steps = new ArrayList<>();
        try (ServerSocket silent = new ServerSocket(ApiClient.getClient().baseUrl().port())) {   // takes the requests, answers none
            for (int menu : new int[] {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4, R.id.btnMenu5, R.id.btnMenu6}) {
                study.findViewById(menu).performClick();
                Activity step = StandIn.follow(study);
                for (int button : new int[] {R.id.btnNext, R.id.btnPlay, R.id.btnReset}) {
                    if (step.findViewById(button) != null) {
                        step.findViewById(button).performClick();
                    }
                }
                steps.add(step);
            }
        }
        StandIn.idleUntil(() -> steps.stream().allMatch(Activity::isFinishing));
    }

    /** A step left before its list came, and one left right after a right box, draw nothing later. */
    @Test
    public void closedStepsDrawNothing() {
        Activity study = StandIn.openLesson(StandIn.openProgram(41), 0);
        study.findViewById(R.id.btnMenu3).performClick();
        ActivityController<Alphabet3Activity> quiz = Robolectric.buildActivity(Alphabet3Activity.class, shadowOf(study).getNextStartedActivity()).setup();
        StandIn.idleUntil(() -> text(quiz.get(), R.id.txtInfo).equals("1 of 2"));
        quiz.get().findViewById(R.id.box2).performClick();
        quiz.get().findViewById(R.id.btnList).performClick();
        quiz.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        study.findViewById(R.id.btnMenu2).performClick();
        ActivityController<Alphabet2Activity> left = Robolectric.buildActivity(Alphabet2Activity.class, shadowOf(study).getNextStartedActivity()).create();
        left.get().findViewById(R.id.btnList).performClick();
        left.destroy();
        long until = System.currentTimeMillis() + 2000;
        StandIn.idleUntil(() -> System.currentTimeMillis() > until);   // the list's answer comes
    }

    ActivityController<Alphabet1Activity> speaking;

    @After
    public void closeSpeaking() {
        if (speaking != null) {
            speaking.pause().stop().destroy();   // stops its tick thread
        }
    }

    /** Step 1 from the lesson's study menu, kept under a controller so that it can be closed. */
    Alphabet1Activity openSpeaking(Activity table) {
        Activity study = StandIn.openLesson(table, 0);
        study.findViewById(R.id.btnMenu1).performClick();
        speaking = Robolectric.buildActivity(Alphabet1Activity.class, shadowOf(study).getNextStartedActivity()).setup();
        Alphabet1Activity a = speaking.get();
        StandIn.idleUntil(() -> text(a, R.id.txtInfo).equals("1 of 3"));
        return a;
    }

    /** Records with the speech recogniser and, while it listens, the child says the words ("" nothing). */
    static void say(Activity a, String words) {
        long sent = saves("Alphabet1Activity");
        a.findViewById(R.id.btnRecording).performClick();
        assertEquals("03:00", text(a, R.id.txtTime));
        StandIn.idleUntil(() -> text(a, R.id.txtTime).equals("02:00"));
        if (!words.isEmpty()) {
            Bundle heard = new Bundle();
            heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard);
        }
        StandIn.idleUntil(() -> saves("Alphabet1Activity") > sent);
    }

    /** Step 1: picture, word and meaning; three plays; two items spoken, one not heard; Prev and Next,
     *  the first item spoken again earns no second point; past the last item 2 of 3 is saved and the
     *  end dialog's first button opens step 2. */
    @Test
    public void speakingCreditsWhatWasHeard() {
        Activity table = StandIn.openProgram(41);
        Alphabet1Activity a = openSpeaking(table);
        assertEquals("A", text(a, R.id.txtEnglish));
        assertEquals("에이", text(a, R.id.txtKorean));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        StandIn.idleUntil(() -> shadowOf(recognizer).isDestroyed());   // the stop after the plays
        assertEquals(3, played("/sound/A.mp3"));
        say(a, "A");
        assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());   // a new one listens
        assertEquals("A", text(a, R.id.txtSpeech));

        a.findViewById(R.id.btnNext).performClick();
        assertEquals("B", text(a, R.id.txtEnglish));
        say(a, "");
        assertEquals("Not recognized. Try again.", text(a, R.id.txtSpeech));
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals("1 of 3", text(a, R.id.txtInfo));
        say(a, "A");
        a.findViewById(R.id.btnNext).performClick();
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("3 of 3", text(a, R.id.txtInfo));
        say(a, "see");

        a.findViewById(R.id.btnNext).performClick();
        assertTrue(endDialogText(a).contains(" 67점"));
        assertEquals("67", tableScore(table, "Alphabet1Activity", 5, 0, 1));
        DialogFragment end = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("end-dialog");
        end.getView().findViewById(R.id.button1).performClick();
        assertEquals(Alphabet2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Options: 2 seconds and the recorder are kept and used by the next recording, whose file (written
     *  here as the device would) is played back after the item's sound; it earns the item's point. */
    @Test
    public void optionsSetLengthAndRecorder() throws Exception {
        Activity table = StandIn.openProgram(41);
        Alphabet1Activity a = openSpeaking(table);
        a.findViewById(R.id.btnOption).performClick();
        StandIn.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("option-dialog") != null);
        DialogFragment options = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("option-dialog");
        options.getView().findViewById(R.id.len11).performClick();
        options.getView().findViewById(R.id.len32).performClick();
        options.getView().findViewById(R.id.btnClose).performClick();

        File recorded = new File(StandIn.recordings(), "speaking.mp3");
        Files.write(recorded.toPath(), new byte[] {1});
        a.findViewById(R.id.btnRecording).performClick();
        assertEquals("02:00", text(a, R.id.txtTime));
        StandIn.idleUntil(() -> players.stream().anyMatch(p -> DataSource.toDataSource(recorded.getPath()).equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED));
        assertEquals(null, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());

        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.btnNext).performClick();
        }
        assertTrue(endDialogText(a).contains(" 34점"));
        assertEquals("34", tableScore(table, "Alphabet1Activity", 1, 0, 1));
    }
}
