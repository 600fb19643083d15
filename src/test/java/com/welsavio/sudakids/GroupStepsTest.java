/*
 * Drives the five group step screens of program 45, lesson 1 (three words) through their lists,
 * speech, recording and quizzes, and reads the scores they save back from the lesson table. The
 * @Before hook installs a media provider that appends every MediaPlayer data source to played, so
 * tests can check what was played, how often and in what order. The helper say feeds
 * ShadowSpeechRecognizer and counts the saves logged, while record and write put files where the
 * recorder would. endDialog checks the score sentence, and score reloads the lesson table.
 * holdAnswers and answerNow queue server callbacks in answers and later run them.
 */
package com.welsavio.sudakids;

import static com.welsavio.sudakids.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.activity.Group1Activity;
import com.welsavio.sudakids.activity.Group2Activity;
import com.welsavio.sudakids.activity.Group3Activity;
import com.welsavio.sudakids.activity.Group4Activity;
import com.welsavio.sudakids.activity.Group5Activity;
import com.welsavio.sudakids.client.ApiClient;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The group steps (program 45, lesson 1: dog, pig, cow) from the launcher on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupStepsTest {

    /**
     * Synchronized because the media provider appends to it while idleUntil conditions read it;
     * tests clear it to look only at later plays.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
    /**
     * Retrofit callbacks queued by the held client's executor; answerNow runs them.
     */
    private final List<Runnable> answers = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void server() {
        StandIn.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each source gets a 500 ms duration and no preparation delay, so playback completes
            // as the looper advances.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void group1ListensThreeTimesAndCreditsHeardWords() {
        Activity table = StandIn.openProgram(45);
        Activity step = open(table, R.id.btnMenu1);
        assertTrue(step instanceof Group1Activity);
        // Group1's run ends when the recognizer is destroyed; by then each word has been played
        // and listened for.
        StandIn.idleUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());   // the run's stop
        // The first word's sound is played three times, once per listen.
        assertEquals(3, Collections.frequency(played, DataSource.toDataSource(url("/sound/dog.mp3"))));
        assertEquals("1 of 3", text(step, R.id.txtInfo));

        say(step, "dog", 1);
        step.findViewById(R.id.btnNext).performClick();
        assertEquals("2 of 3", text(step, R.id.txtInfo));
        // A null result triggers no partial result. The screen shows "Not recognized", yet the
        // save count still rises to 2, so a miss is saved too.
        say(step, null, 2);
        assertEquals("Not recognized. Try again.", text(step, R.id.txtSpeech));
        step.findViewById(R.id.btnNext).performClick();
        say(step, "cow", 3);
        step.findViewById(R.id.btnNext).performClick();

        // Two of three words heard gives 67 (66.7 rounded up); button1 finishes the step and
        // starts Group2.
        View dialog = endDialog(step, 67);
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(step.isFinishing());
        assertEquals(Group2Activity.class.getName(), shadowOf(step).getNextStartedActivity().getComponent().getClassName());
        // A score below 100 shows as text with no star drawable.
        assertEquals("67", score(table, R.id.s1, R.id.s1img));
    }

    @Test
    public void group2And3QuizzesOnTheWordSound() {
        Activity table = StandIn.openProgram(45);
        Activity step = open(table, R.id.btnMenu2);
        assertTrue(step instanceof Group2Activity);
        StandIn.idleUntil(() -> played.contains(DataSource.toDataSource(url("/sound/dog.mp3"))));
        assertEquals("pig", text(step, R.id.text1));
        // A wrong first tap leaves the quiz on item 1 (box2 is the right answer there, per the
        // quiz table below). Although item 1 is then answered, it is not credited, so three items
        // end at 67.
        tap(step, R.id.box1, "1 of 3");
        tap(step, R.id.box2, "2 of 3");
        tap(step, R.id.box1, "3 of 3");
        step.findViewById(R.id.box3).performClick();
        View dialog = endDialog(step, 67);
        dialog.findViewById(R.id.button1).performClick();

        step = StandIn.follow(step);
        assertTrue(step instanceof Group3Activity);
        Activity group3 = step;
        // Group3 is started by Group2's button1; follow returns it once Group2 is finishing.
        StandIn.idleUntil(() -> "1 of 3".equals(text(group3, R.id.txtInfo)));
        assertEquals("돼지", text(step, R.id.text1));
        step.findViewById(R.id.btnNext).performClick();
        assertEquals("2 of 3", text(step, R.id.txtInfo));
        // Next and Prev only move between items without answering, so the first-try answers that
        // follow still score 100.
        step.findViewById(R.id.btnPrev).performClick();
        assertEquals("1 of 3", text(step, R.id.txtInfo));
        tap(step, R.id.box2, "2 of 3");
        tap(step, R.id.box1, "3 of 3");
        step.findViewById(R.id.box3).performClick();
        dialog = endDialog(step, 100);
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(Group4Activity.class.getName(), shadowOf(step).getNextStartedActivity().getComponent().getClassName());
        assertEquals("67", score(table, R.id.s2, R.id.s2img));
        // 100 shows as a star drawable with empty score text, which score() returns as "star".
        assertEquals("star", score(table, R.id.s3, R.id.s3img));
    }

    @Test
    public void group1RecorderModeReplaysWordThenRecording() throws Exception {
        // Recorder mode: the option dialog's len32 choice, then Record starts a two-minute timer
        // shown as "02:00".
        Activity step = StandIn.openStep(45, 0, R.id.btnMenu1);
        StandIn.idleUntil(() -> "1 of 3".equals(text(step, R.id.txtInfo)));
        step.findViewById(R.id.btnOption).performClick();
        View options = dialog(step, "option-dialog");
        options.findViewById(R.id.len32).performClick();
        options.findViewById(R.id.btnClose).performClick();
        step.findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> "02:00".equals(text(step, R.id.txtTime)));
        // The screen records into speaking.mp3; clearing played makes the next two plays the
        // word's sound, then this file, in that order.
        String mine = write("speaking.mp3");
        played.clear();
        StandIn.idleUntil(() -> played.size() == 2);
        assertEquals(DataSource.toDataSource(url("/sound/dog.mp3")), played.get(0));
        assertEquals(DataSource.toDataSource(mine), played.get(1));
        StandIn.idleUntil(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void group4RecordsWhatGroup5Plays() throws Exception {
        Activity table = StandIn.openProgram(45);
        Activity step = open(table, R.id.btnMenu4);
        assertTrue(step instanceof Group4Activity);
        Activity group4 = step;
        StandIn.idleUntil(() -> "1 of 3".equals(text(group4, R.id.txtInfo)));
        // Group4 shows the Korean word and refuses Next with a toast until something is recorded.
        assertEquals("돼지", text(step, R.id.txtKorean));
        step.findViewById(R.id.btnNext).performClick();
        assertEquals("녹음을 한 후 다음으로 가세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 3", text(step, R.id.txtInfo));
        step.findViewById(R.id.btnRecording).performClick();
        // The recordings are named by word order number, and this screen's items come in the order
        // 2, 3, 1.
        record(step, 2);
        step.findViewById(R.id.btnNext).performClick();
        assertEquals("2 of 3", text(step, R.id.txtInfo));
        record(step, 3);
        step.findViewById(R.id.btnNext).performClick();
        record(step, 1);
        step.findViewById(R.id.btnNext).performClick();
        View dialog = endDialog(step, 100);
        ((DialogFragment) ((FragmentActivity) step).getSupportFragmentManager().findFragmentByTag("end-dialog")).getDialog().cancel();
        int toasts = ShadowToast.shownToastCount();
        // Next on the finished last word must reopen the end dialog rather than prompt for another
        // recording; the unchanged toast count checks this.
        step.findViewById(R.id.btnNext).performClick();   // again, after Back closed the dialog
        idleFor(1500);
        assertEquals(toasts, ShadowToast.shownToastCount());   // no prompt to record over the last word
        dialog = endDialog(step, 100);
        played.clear();
        dialog.findViewById(R.id.button1).performClick();

        step = StandIn.follow(step);
        assertTrue(step instanceof Group5Activity);
        Activity group5 = step;
        StandIn.idleUntil(() -> "1 of 3".equals(text(group5, R.id.txtInfo)));
        // Group5 plays the pupil's own recordings, starting with order 3, which Group4 recorded
        // last.
        assertTrue(played.contains(DataSource.toDataSource(dir() + "101-kids-45-1-V-3.mp3")));
        tap(step, R.id.box3, "2 of 3");
        // A wrong tap on item 2 keeps the quiz there, so item 2 is lost. Three items with one
        // missed give 67.
        tap(step, R.id.box1, "2 of 3");
        tap(step, R.id.box2, "3 of 3");
        step.findViewById(R.id.box1).performClick();
        dialog = endDialog(step, 67);
        // button2 starts Group5 again instead of moving on.
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(Group5Activity.class.getName(), shadowOf(step).getNextStartedActivity().getComponent().getClassName());
        assertEquals("star", score(table, R.id.s4, R.id.s4img));
        assertEquals("67", score(table, R.id.s5, R.id.s5img));
    }

    @Test
    public void group1CountsAWordOnceAndListensOnAFreshRecognizer() throws Exception {
        Activity table = StandIn.openProgram(45);
        Activity study = StandIn.openLesson(table, 0);
        holdAnswers();
        study.findViewById(R.id.btnMenu1).performClick();
        Activity step = StandIn.follow(study);
        // Next before the list arrives must not move past item 1, which "1 of 3" confirms after
        // the answers run.
        step.findViewById(R.id.btnNext).performClick();   // before the list has arrived
        answerNow();
        StandIn.idleUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        SpeechRecognizer stopped = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("1 of 3", text(step, R.id.txtInfo));
        say(step, "dog", 1);
        // Each listen creates a new recognizer rather than reusing the destroyed one.
        assertNotSame(stopped, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        step.findViewById(R.id.btnNext).performClick();
        step.findViewById(R.id.btnPrev).performClick();
        // The second save of "dog" on the same item still counts the word once: one of three gives
        // 34, rounded up from 33.3.
        say(step, "dog", 2);
        for (int i = 0; i < 3; i++) {
            step.findViewById(R.id.btnNext).performClick();
        }
        endDialog(step, 34);
    }

    @Test
    public void quizzesCountARightAnswerOnce() {
        Activity study = StandIn.openLesson(StandIn.openProgram(45), 0);
        // Each row holds the menu button, then the right box for items 1, 2 and 3.
        int[][] quizzes = {{R.id.btnMenu2, R.id.box2, R.id.box1, R.id.box3},
                {R.id.btnMenu3, R.id.box2, R.id.box1, R.id.box3}, {R.id.btnMenu5, R.id.box3, R.id.box2, R.id.box1}};
        for (int[] quiz : quizzes) {
            study.findViewById(quiz[0]).performClick();
            Activity step = StandIn.follow(study);
            StandIn.idleUntil(() -> "1 of 3".equals(text(step, R.id.txtInfo)));
            step.findViewById(quiz[1]).performClick();
            // The repeated right tap lands before the next item is drawn; after 700 ms the quiz
            // has advanced only one item.
            step.findViewById(quiz[1]).performClick();   // again before the next item is drawn
            idleFor(700);
            assertEquals("2 of 3", text(step, R.id.txtInfo));
            step.findViewById(R.id.btnPrev).performClick();
            // Going back and answering item 1 right again does not add a second point, so the
            // total stays at 100.
            tap(step, quiz[1], "2 of 3");
            tap(step, quiz[2], "3 of 3");
            step.findViewById(quiz[3]).performClick();
            endDialog(step, 100);
        }
    }

    @Test
    public void quizzesLeftBeforeTheirNextDrawStayClosed() {
        Activity study = StandIn.openLesson(StandIn.openProgram(45), 0);
        Class<?>[] quizzes = {Group2Activity.class, Group3Activity.class, Group5Activity.class};
        int[][] taps = {{R.id.btnMenu2, R.id.box2}, {R.id.btnMenu3, R.id.box2}, {R.id.btnMenu5, R.id.box3}};
        for (int i = 0; i < quizzes.length; i++) {
            study.findViewById(taps[i][0]).performClick();
            // Built from the started intent instead of follow, so the test holds the controller
            // and can destroy the screen itself.
            ActivityController<? extends Activity> step = Robolectric.buildActivity(
                    quizzes[i].asSubclass(Activity.class), shadowOf(study).getNextStartedActivity()).setup();
            StandIn.idleUntil(() -> "1 of 3".equals(text(step.get(), R.id.txtInfo)));
            step.get().findViewById(taps[i][1]).performClick();   // right, then the list button at once
            step.get().findViewById(R.id.btnList).performClick();
            step.pause().stop().destroy();
            // The pending draw of the next item must do nothing on the destroyed screen; the test
            // only needs this idle to finish without error.
            idleFor(700);   // the next item is not drawn on the closed screen
        }
    }

    @Test
    public void stepsCloseWhenTheirListFails() {
        Activity study = StandIn.openLesson(StandIn.openProgram(45), 0);
        // Each step's list request fails with a server error; all five must toast and close.
        StandIn.serverErrors();
        for (int menu : new int[] {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4, R.id.btnMenu5}) {
            closes(study, menu);
        }
        // With the network down, only the menu4 and menu5 steps are checked.
        StandIn.networkDown();
        closes(study, R.id.btnMenu4);
        closes(study, R.id.btnMenu5);
    }

    @Test
    public void group5LeftBeforeItsListArrives() throws Exception {
        Activity study = StandIn.openLesson(StandIn.openProgram(45), 0);
        holdAnswers();
        study.findViewById(R.id.btnMenu5).performClick();
        // The screen is built directly so it can be destroyed while its list request is still
        // held.
        ActivityController<Group5Activity> step = Robolectric.buildActivity(Group5Activity.class, shadowOf(study).getNextStartedActivity()).setup();
        step.get().findViewById(R.id.btnList).performClick();
        step.pause().stop().destroy();
        answerNow();   // the list reaches the closed screen, which draws nothing
    }

    @Test
    public void group2And3PlayWithoutHoldingTheScreen() {
        Activity study = StandIn.openLesson(StandIn.openProgram(45), 0);
        // A 5000 ms preparation delay per source. The Play click must return before the clock has
        // moved 5000 ms, so it cannot wait for preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 5000));   // a slow network
        for (int menu : new int[] {R.id.btnMenu2, R.id.btnMenu3}) {
            study.findViewById(menu).performClick();
            Activity step = StandIn.follow(study);
            StandIn.idleUntil(() -> "1 of 3".equals(text(step, R.id.txtInfo)));
            long before = SystemClock.uptimeMillis();
            step.findViewById(R.id.btnPlay).performClick();
            assertTrue(SystemClock.uptimeMillis() - before < 5000);
        }
    }

    /** Opens a step whose list request fails: it tells the network message and closes. */
    private static void closes(Activity study, int menuButton) {
        // Reset so the latest toast is this step's own.
        ShadowToast.reset();
        study.findViewById(menuButton).performClick();
        Activity step = StandIn.follow(study);
        StandIn.idleUntil(step::isFinishing);
        assertEquals("에러발생 : 인터넷이 연결되어있는지 확인하세요.", ShadowToast.getTextOfLatestToast());
    }

    /** From now on the server's answers wait, as on a slow network, until answerNow(). */
    private void holdAnswers() {
        // Swaps in a client whose callback executor adds callbacks to answers instead of running
        // them, so responses reach no screen.
        StandIn.setClient(ApiClient.getClient().newBuilder().callbackExecutor(answers::add).build());
    }

    /** Hands the waiting answers to the screens; later requests are answered at once again. */
    private void answerNow() {
        // Waits for at least one queued answer and restores the default client before running
        // them. The copy lets callbacks that start new requests leave the loop undisturbed.
        StandIn.idleUntil(() -> !answers.isEmpty());
        StandIn.setClient(null);
        new ArrayList<>(answers).forEach(Runnable::run);
    }

    /** Runs the main looper for about the given real time. */
    private static void idleFor(long millis) {
        // Measured in wall-clock time, not looper time, while idleUntil keeps running the looper.
        long end = System.currentTimeMillis() + millis;
        StandIn.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Group4 is recording a word: the device writes the file, then the app plays it back. */
    private void record(Activity step, int orderNo) throws Exception {
        // "02:00" shows that recording has started; the file is written only then, as the device
        // would. Visible English text means playback has ended.
        StandIn.idleUntil(() -> "02:00".equals(text(step, R.id.txtTime)));
        String file = write("101-kids-45-1-V-" + orderNo + ".mp3");
        StandIn.idleUntil(() -> step.findViewById(R.id.txtEnglish).getVisibility() == View.VISIBLE);
        assertTrue(played.contains(DataSource.toDataSource(file)));
    }

    /** The screen's recordings folder (RECORDED_FILE). */
    private static String dir() {
        return StandIn.recordings() + "/";
    }

    /** Writes a recording where the screen's recorder puts it, as the device would. */
    private static String write(String name) throws Exception {
        File file = new File(dir() + name);
        file.getParentFile().mkdirs();
        // The content is never inspected; only the file's path is compared with played sources.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file.getPath();
    }

    /** Taps a picture box and waits until the quiz shows the given item. */
    private static void tap(Activity step, int box, String shown) {
        step.findViewById(box).performClick();
        StandIn.idleUntil(() -> shown.equals(text(step, R.id.txtInfo)));
    }

    /** Records once (the Record button) and, when heard is not null, speaks it to the recognizer. */
    private static void say(Activity step, String heard, int saves) {
        step.findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> {
            SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // Waits for a recognizer that has been asked to listen and is not yet destroyed, so
            // results go to the current listen.
            return r != null && shadowOf(r).getLastRecognizerIntent() != null && !shadowOf(r).isDestroyed();
        });
        if (heard != null) {
            Bundle b = new Bundle();
            b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(b);
        }
        // saves is cumulative: it counts every "received: success" line Group1Activity has logged
        // in this test.
        StandIn.idleUntil(() -> ShadowLog.getLogsForTag("Group1Activity").stream()
                .filter(l -> l.msg.endsWith("received: success")).count() == saves);
    }

    private static String url(String path) {
        return BaseActivity.serverUrl + path;
    }

    private static Activity open(Activity table, int menuButton) {
        Activity study = StandIn.openLesson(table, 0);
        study.findViewById(menuButton).performClick();
        return StandIn.follow(study);
    }

    /** Waits for the end dialog (GroupDialogFragment), checks the score it tells and returns its view. */
    private static View endDialog(Activity step, int score) {
        View dialog = dialog(step, "end-dialog");
        assertEquals("학습자의 점수는 " + score + "점입니다. 다음 학습으로 진행하시겠습니까?",
                ((TextView) dialog.findViewById(R.id.text2)).getText().toString());
        return dialog;
    }

    /** Waits for a dialog fragment and returns its view. */
    private static View dialog(Activity step, String tag) {
        FragmentManager fm = ((FragmentActivity) step).getSupportFragmentManager();
        // The view is null until the fragment's view is created, so both must be present before
        // returning.
        StandIn.idleUntil(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag).getView();
    }

    /** Reloads the lesson table (book tab 1) and returns lesson 1's score of a step: text, or "star". */
    private static String score(Activity table, int textId, int starId) {
        RecyclerView list = table.findViewById(R.id.recyclerview);
        Object before = list.getAdapter();
        table.findViewById(R.id.btn1).performClick();
        // btn1 replaces the adapter, and an identity check tells the reloaded list from the old
        // one.
        StandIn.idleUntil(() -> list.getAdapter() != before);
        View row = StandIn.row(StandIn.waitForRows(table, R.id.recyclerview), 0);
        String shown = ((TextView) row.findViewById(textId)).getText().toString();
        // A star drawable prefixes "star" to the text; a 100 score has empty text, so it reads
        // "star".
        return ((ImageView) row.findViewById(starId)).getDrawable() != null ? "star" + shown : shown;
    }
}
