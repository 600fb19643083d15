/*
 * Drives the five word-study screens (Voca1 to Voca5) end to end under Robolectric. Each test
 * opens a lesson through StandIn, taps views by id and waits with StandIn.idleUntil for text,
 * sounds, dialogs or saved data before asserting. The create listener registered in server()
 * collects every MediaPlayer shadow in players, so played and playedRaw can count sounds by data
 * source or raw resource id. Where a step ends with a score, the test checks the end dialog's text
 * and, through assertTableScore, the lesson table row that step() remembered in table and lesson.
 * Voice attempts are read back from StandInServer's private voices list, and recordings are faked
 * by writing one-byte files into the folder StandIn.recordings() names.
 */
package com.welsavio.sudakids;

import static com.welsavio.sudakids.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.activity.Sentence1Activity;
import com.welsavio.sudakids.activity.Voca1Activity;
import com.welsavio.sudakids.activity.Voca2Activity;
import com.welsavio.sudakids.activity.Voca3Activity;
import com.welsavio.sudakids.activity.Voca4Activity;
import com.welsavio.sudakids.activity.Voca5Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The word steps Voca1–5 of programs 42–44, each run from the launcher on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VocaStepsTest {

    /**
     * Shadows of every MediaPlayer created during the test, in creation order. played counts the
     * entries whose data source matches, so the three plays of cat asserted in the first test mean
     * three entries in this list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The lesson table opened by step(). assertTableScore taps its tab and reads its list, so only
     * tests that went through step() can call assertTableScore.
     */
    private Activity table;
    /**
     * Zero-based position of the lesson on the table; row() uses it as the adapter index. The app
     * sends position 0 to the server as LessonNo 1, as the voices and file names asserted below
     * show.
     */
    private int lesson;

    /**
     * Runs before each test, so the listener is in place before any step creates a player; without
     * it, sounds played while the step opens would be missing from played().
     */
    @Before
    public void server() {
        StandIn.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void voca1PlaysThreeTimesAndCreditsWhatIsRecognised() throws Exception {
        Activity voca1 = step(42, 0, R.id.btnMenu1);
        // The word fields fill only after the list has arrived, so the test waits here before
        // reading the other views.
        StandIn.idleUntil(() -> "cat".equals(text(voca1, R.id.txtEnglish)));
        assertEquals("고양이", text(voca1, R.id.txtKorean));
        assertEquals(BaseActivity.serverUrl + "/App_Movie/Phonics_video/ph42_cat.mp4",
                shadowOf((VideoView) voca1.findViewById(R.id.videoView)).getVideoURIString());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // the ticker stops after the third play and drops the recogniser
        StandIn.idleUntil(() -> shadowOf(recognizer).isDestroyed());
        // Counted only after the wait above, so all three plays have happened by now; counting
        // earlier could see fewer players.
        assertEquals(3, played(sound("cat")));

        // nothing heard: no credit
        tap(voca1, R.id.btnRecording);
        // No recognition result is given for cat, so the attempt ends with this message; the
        // attempt is still saved with an empty heard value, as the check on voices below shows.
        StandIn.idleUntil(() -> "Not recognized. Try again.".equals(text(voca1, R.id.txtSpeech)));
        tap(voca1, R.id.btnNext);
        assertEquals("hat", text(voca1, R.id.txtEnglish));
        tap(voca1, R.id.btnRecording);
        // The timer reading 02:00 shows that recording has begun, so getLatestSpeechRecognizer
        // returns the recogniser this tap created and the result goes to it.
        StandIn.idleUntil(() -> "02:00".equals(text(voca1, R.id.txtTime)));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hat")));
        // A partial result is enough for the app to take hat as heard and save the attempt; no
        // final result is triggered.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard);
        // The attempt appears in the String.valueOf form of the Voice records: user 101, program
        // 42, lesson position 0 sent as LessonNo 1, and order 0, which voiceSave stores for the
        // word endpoint.
        StandIn.idleUntil(() -> voices().contains("user=101, program=42, lesson=1, order=0, expected=hat, heard=hat"));
        // "heard=]" is the empty heard value followed by the closing bracket of the record's
        // toString, so it matches only an attempt with nothing heard.
        assertTrue(voices().contains("user=101, program=42, lesson=1, order=0, expected=cat, heard=]"));

        tap(voca1, R.id.btnNext, R.id.btnNext);
        // button1 leads on to the next step; in the voca2 test, button2 finishes the screen and
        // starts the same step again.
        endDialog(voca1, 34).getView().findViewById(R.id.button1).performClick();
        // One credited word shows as 34; the voca1CreditsAWordOnce test expects the same 34 when
        // cat is credited twice.
        assertTableScore(1, 34);
        assertEquals(Voca2Activity.class.getName(), started(voca1));
    }

    @Test
    public void optionsSetRecordingLengthAndRecorderMode() throws Exception {
        // Cast because option() and the end dialog are found through the support fragment manager.
        FragmentActivity voca1 = (FragmentActivity) step(43, 0, R.id.btnMenu1);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca1, R.id.txtInfo)));
        View options = option(voca1);
        // len11 and len32 are both still checked when the dialog is reopened below, so they are
        // choices in separate settings; Close applies them.
        for (int id : new int[] {R.id.len11, R.id.len32, R.id.btnClose}) options.findViewById(id).performClick();

        // Written before Recording is tapped, so the file is already there when the app plays it
        // back by this name.
        File speaking = write("speaking.mp3");
        tap(voca1, R.id.btnRecording);
        assertEquals("02:00", text(voca1, R.id.txtTime));
        // the recorder's file is played back after the word's sound; no recogniser is asked
        StandIn.idleUntil(() -> played(speaking.getPath()) == 1);
        // its end stops the ticker, which drops the recogniser
        StandIn.idleUntil(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // The recogniser exists, but no listening intent was ever recorded on it, so no speech
        // recognition was asked for in this mode.
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        tap(voca1, R.id.btnNext, R.id.btnNext);
        // The end dialog is left open; the options dialog is opened over it to read back the
        // choices.
        endDialog(voca1, 50);

        // Both choices are still checked after a whole run of the step, so they are not reset when
        // the dialog opens again.
        options = option(voca1);
        assertTrue(((RadioButton) options.findViewById(R.id.len11)).isChecked());
        assertTrue(((RadioButton) options.findViewById(R.id.len32)).isChecked());
    }

    @Test
    public void voca2CountsFirstTriesAndRepeats() {
        // Program 42, lesson position 0 has three items in this quiz.
        Activity voca2 = step(42, 0, R.id.btnMenu2);
        StandIn.idleUntil(() -> "1 of 3".equals(text(voca2, R.id.txtInfo)));
        // The word's sound has been played once by the time the first item shows.
        assertEquals(1, played(sound("cat")));
        tap(voca2, R.id.box2);
        assertTrue(playedRaw(R.raw.wrongit));
        tap(voca2, R.id.box1);
        assertTrue(playedRaw(R.raw.correct));
        // The move to the next item after a right answer happens later, hence the wait; Next and
        // Prev below change the item at once and are asserted without waiting.
        StandIn.idleUntil(() -> "2 of 3".equals(text(voca2, R.id.txtInfo)));
        tap(voca2, R.id.btnNext);
        assertEquals("3 of 3", text(voca2, R.id.txtInfo));
        tap(voca2, R.id.btnPrev);
        assertEquals("2 of 3", text(voca2, R.id.txtInfo));
        tap(voca2, R.id.box3);
        StandIn.idleUntil(() -> "3 of 3".equals(text(voca2, R.id.txtInfo)));
        tap(voca2, R.id.box4);

        // 67 is two of three items answered right at the first tap: cat took a wrong tap on box2
        // before box1.
        endDialog(voca2, 67).getView().findViewById(R.id.button2).performClick();
        assertTableScore(2, 67);
        // button2 finishes this screen and starts Voca2 again, repeating the step.
        assertTrue(voca2.isFinishing());
        assertEquals(Voca2Activity.class.getName(), started(voca2));
    }

    @Test
    public void voca3CreditsLettersTappedInOrder() {
        Activity voca3 = step(43, 0, R.id.btnMenu3);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca3, R.id.txtInfo)));
        // In Voca3 the Korean word is shown in txtEnglish and the English letters are spelled with
        // the boxes.
        assertEquals("파란", text(voca3, R.id.txtEnglish));
        assertEquals(1, played(sound("blue")));
        tap(voca3, R.id.box1);
        assertTrue(playedRaw(R.raw.wrongit));
        // After the wrong tap on box1, the letters in order are box4, box1, box2, box3; the score
        // still ends at 100, so the wrong tap does not cost the word.
        tap(voca3, R.id.box4, R.id.box1, R.id.box2, R.id.box3);
        StandIn.idleUntil(() -> "2 of 2".equals(text(voca3, R.id.txtInfo)));
        tap(voca3, R.id.btnPrev);
        assertEquals("파란", text(voca3, R.id.txtEnglish));
        tap(voca3, R.id.btnNext);
        assertEquals("블록", text(voca3, R.id.txtEnglish));
        // The second word has five letters, so box5 comes into use, starting the spelling.
        tap(voca3, R.id.box5, R.id.box1, R.id.box2, R.id.box3, R.id.box4);

        // button1 here starts Voca4.
        endDialog(voca3, 100).getView().findViewById(R.id.button1).performClick();
        assertTableScore(3, 100);
        assertEquals(Voca4Activity.class.getName(), started(voca3));
    }

    @Test
    public void voca4RecordsEveryWordBeforeGoingOn() throws Exception {
        Activity voca4 = step(44, 0, R.id.btnMenu4);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca4, R.id.txtInfo)));
        // Only the Korean word is checked; record() later waits for txtEnglish to become visible
        // while the recording plays back.
        assertEquals("버스", text(voca4, R.id.txtKorean));
        // Next before any recording only shows a toast and stays on the first word.
        tap(voca4, R.id.btnNext);
        assertEquals("녹음을 한 후 다음으로 가세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 2", text(voca4, R.id.txtInfo));

        tap(voca4, R.id.btnRecording);
        // The name follows UserNo-kids-ProgramNo-LessonNo-V-OrderNo: user 101, program 44,
        // LessonNo 1 for position 0, and OrderNo 2 for the first word shown; bat, shown second,
        // carries OrderNo 1.
        record(voca4, "101-kids-44-1-V-2.mp3");
        tap(voca4, R.id.btnNext);
        assertEquals("bat", text(voca4, R.id.txtEnglish));
        // There is no Recording tap for bat: record() waits for the timer to read 02:00, which the
        // test expects to happen after Next.
        record(voca4, "101-kids-44-1-V-1.mp3");
        tap(voca4, R.id.btnNext);
        // Cancelling the dialog, as Back does, closes it without choosing either button.
        endDialog(voca4, 100).getDialog().cancel();
        // The count is taken now so the check after the wait can tell whether Next prompted again.
        int toasts = ShadowToast.shownToastCount();
        tap(voca4, R.id.btnNext);   // again, after Back closed the dialog
        // Waits 1.5 seconds of wall-clock time so that a delayed toast would have had time to
        // appear.
        long later = System.currentTimeMillis() + 1500;
        StandIn.idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals(toasts, ShadowToast.shownToastCount());   // no prompt to record over the last word

        endDialog(voca4, 100).getView().findViewById(R.id.button1).performClick();
        assertTableScore(4, 100);
        assertEquals(Voca5Activity.class.getName(), started(voca4));
    }

    @Test
    public void voca5QuizGoesOnWithoutARecordingAndLeadsToSentences() throws Exception {
        // Only the first word of LessonNo 2 has a recording; the second file is deleted, so the
        // second item surely has none.
        write("101-kids-44-2-V-1.mp3");
        new File(dir(), "101-kids-44-2-V-2.mp3").delete();
        // Position 1 on the table is LessonNo 2, matching the 44-2 in the file names above.
        Activity voca5 = step(44, 1, R.id.btnMenu5);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca5, R.id.txtInfo)));
        // The first item plays the child's own recording from the recordings folder, not a sound
        // from the server.
        assertEquals(1, played(dir() + "101-kids-44-2-V-1.mp3"));
        tap(voca5, R.id.box4);
        StandIn.idleUntil(() -> "2 of 2".equals(text(voca5, R.id.txtInfo)));
        // The second item has no recording, so the toast asks for one, yet the quiz has moved on
        // to it.
        assertTrue(ShadowToast.showedToast("녹음파일이 없습니다. 먼저 녹음을 하세요."));
        tap(voca5, R.id.box1);
        assertTrue(playedRaw(R.raw.wrongit));
        // 50 is one of two items right at the first tap: the second took a wrong box1 before box3.
        tap(voca5, R.id.box3);

        endDialog(voca5, 50).getView().findViewById(R.id.button1).performClick();
        assertTableScore(5, 50);
        assertEquals(Sentence1Activity.class.getName(), started(voca5));
    }

    @Test
    public void stepsCloseOnAServerErrorAndIgnoreNextBeforeTheirList() {
        // Opened without step(), so table is not set; this test checks no scores.
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        // Errors are switched on only after the lesson has opened, so just the requests made by
        // the steps fail.
        StandIn.serverErrors();
        for (int menu : new int[] {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4, R.id.btnMenu5}) {
            study.findViewById(menu).performClick();
            Activity step = StandIn.follow(study);
            // Next is tapped before the list can arrive and must not move anything; the step then
            // finishes on the error.
            tap(step, R.id.btnNext);
            StandIn.idleUntil(step::isFinishing);
            assertEquals("에러발생 : 인터넷이 연결되어있는지 확인하세요.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void voca1CreditsAWordOnceWhenPrevShowsItAgain() {
        Activity voca1 = step(42, 0, R.id.btnMenu1);
        StandIn.idleUntil(() -> "cat".equals(text(voca1, R.id.txtEnglish)));
        say(voca1, "cat");
        // Next and Prev bring cat back, so the second say() gives the same word again.
        tap(voca1, R.id.btnNext, R.id.btnPrev);
        say(voca1, "cat");
        tap(voca1, R.id.btnNext, R.id.btnNext, R.id.btnNext);
        // Still 34, as with one credited word in the first test, so crediting cat twice counts
        // once.
        endDialog(voca1, 34);
    }

    /** A second tap on the right box goes unheard, and an item answered again after Prev counts once. */
    @Test
    public void quizzesCountATappedAnswerOnce() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        // The controllers from open() are not kept; these quizzes are not destroyed by the test.
        answerTwiceAndAgainAfterPrev(open(study, R.id.btnMenu2, Voca2Activity.class).get(), R.id.box1, R.id.box3, R.id.box4);
        answerTwiceAndAgainAfterPrev(open(study, R.id.btnMenu5, Voca5Activity.class).get(), R.id.box4, R.id.box1, R.id.box3);
    }

    @Test
    public void voca3ClearsBoxesOfALongerWordAndCountsAWordOnce() {
        Activity voca3 = step(43, 0, R.id.btnMenu3);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca3, R.id.txtInfo)));
        tap(voca3, R.id.box4, R.id.box1, R.id.box2, R.id.box3);
        StandIn.idleUntil(() -> "2 of 2".equals(text(voca3, R.id.txtInfo)));
        // back from the five-letter word: the fifth box held its first letter
        tap(voca3, R.id.btnPrev, R.id.box5);
        // A white background on box5 shows the box was cleared when the four-letter word was shown
        // again.
        assertEquals(Color.WHITE, ((ColorDrawable) voca3.findViewById(R.id.box5).getBackground()).getColor());
        tap(voca3, R.id.box4, R.id.box1, R.id.box2, R.id.box3);
        StandIn.idleUntil(() -> "2 of 2".equals(text(voca3, R.id.txtInfo)));
        // Both words are answered and the first twice, yet the score is 100, so the repeated word
        // counts once.
        tap(voca3, R.id.box5, R.id.box1, R.id.box2, R.id.box3, R.id.box4);
        endDialog(voca3, 100);
    }

    @Test
    public void quizzesClosedBeforeTheirNextDrawStayClosed() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        // Nothing is asserted; each call passes only if the delayed work that runs after the step
        // is destroyed does not throw.
        closeAfterRightAnswer(open(study, R.id.btnMenu2, Voca2Activity.class), R.id.box1);
        closeAfterRightAnswer(open(study, R.id.btnMenu3, Voca3Activity.class), R.id.box3, R.id.box1, R.id.box2);
        closeAfterRightAnswer(open(study, R.id.btnMenu5, Voca5Activity.class), R.id.box4);
    }

    @Test
    public void recordersAreReleasedWhenTheStepIsLeft() {
        Activity study = StandIn.openLesson(StandIn.openProgram(44), 0);
        ActivityController<Voca4Activity> voca4 = open(study, R.id.btnMenu4, Voca4Activity.class);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca4.get(), R.id.txtInfo)));
        tap(voca4.get(), R.id.btnRecording);
        // The recorder field is set only once recording starts, so the test waits for it to be
        // non-null.
        StandIn.idleUntil(() -> recorder(voca4.get()) != null);
        MediaRecorder recorder = recorder(voca4.get());
        tap(voca4.get(), R.id.btnList);
        close(voca4);
        // The recorder captured before leaving is checked through its shadow after destroy.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        ActivityController<Voca1Activity> voca1 = open(study, R.id.btnMenu1, Voca1Activity.class);
        StandIn.idleUntil(() -> "1 of 2".equals(text(voca1.get(), R.id.txtInfo)));
        View options = option(voca1.get());
        // len32 is chosen before recording, as in the options test; after it, Voca1 also sets its
        // recorder field.
        for (int id : new int[] {R.id.len32, R.id.btnClose}) options.findViewById(id).performClick();
        tap(voca1.get(), R.id.btnRecording);
        StandIn.idleUntil(() -> recorder(voca1.get()) != null);
        recorder = recorder(voca1.get());
        // Back, then the lifecycle down to destroy, covers leaving Voca1 by the back key; Voca4
        // above was left by the list button.
        voca1.get().onBackPressed();
        close(voca1);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Opens the program's lesson table (kept for the score), the lesson and the step. */
    private Activity step(int program, int lesson, int menuButton) {
        // Kept in a field for assertTableScore, which needs the table after the step has ended.
        table = StandIn.openProgram(program);
        this.lesson = lesson;
        Activity study = StandIn.openLesson(table, lesson);
        study.findViewById(menuButton).performClick();
        return StandIn.follow(study);
    }

    /** Opens the step behind the study menu button, kept under its controller so the test can
     *  destroy it as the system does once it is finished. */
    private static <T extends Activity> ActivityController<T> open(Activity study, int menuButton, Class<T> type) {
        study.findViewById(menuButton).performClick();
        // Builds the step from the intent the study screen started, so it gets the same extras;
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(type, shadowOf(study).getNextStartedActivity()).setup();
    }

    private static void close(ActivityController<?> step) {
        // finish() comes before destroy, as the system does, so the step sees itself finishing
        // while pause, stop and destroy run.
        step.get().finish();
        step.pause().stop().destroy();
    }

    /** Answers the first item right, leaves with the list button and lets the 500 ms pause pass. */
    private static void closeAfterRightAnswer(ActivityController<?> step, int... boxes) {
        // Matches "1 of " with any item count, so the same helper serves quizzes of different
        // lengths.
        StandIn.idleUntil(() -> text(step.get(), R.id.txtInfo).startsWith("1 of "));
        tap(step.get(), boxes);
        tap(step.get(), R.id.btnList);
        close(step);
        // 600 ms goes past the 500 ms pause, so the delayed next draw runs after the step has been
        // destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void answerTwiceAndAgainAfterPrev(Activity quiz, int first, int second, int third) {
        StandIn.idleUntil(() -> "1 of 3".equals(text(quiz, R.id.txtInfo)));
        // The second tap on the right box must not move on a second time.
        tap(quiz, first, first);
        StandIn.idleUntil(() -> !"1 of 3".equals(text(quiz, R.id.txtInfo)));
        // Exactly one item on: had the second tap counted, the quiz would have passed item 2.
        assertEquals("2 of 3", text(quiz, R.id.txtInfo));
        // Going back and answering the first item again must not add a second credit.
        tap(quiz, R.id.btnPrev, first);
        StandIn.idleUntil(() -> "2 of 3".equals(text(quiz, R.id.txtInfo)));
        tap(quiz, second);
        StandIn.idleUntil(() -> "3 of 3".equals(text(quiz, R.id.txtInfo)));
        tap(quiz, third);
        // 100 here shows the three items were credited once each despite the repeated answers.
        endDialog(quiz, 100);
    }

    /** Records with the recogniser and plays the child saying the word; returns once it is saved. */
    private static void say(Activity voca1, String word) {
        // Counts earlier saves of the word: with limit -1, split keeps trailing empty pieces, so n
        // matches always give n + 1 pieces; for example "…heard=cat]" split on "heard=cat" gives
        // 2.
        int saved = voices().split("heard=" + word, -1).length;
        tap(voca1, R.id.btnRecording);
        StandIn.idleUntil(() -> "02:00".equals(text(voca1, R.id.txtTime)));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(word)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard);
        // Returns only once the piece count has grown, so the new attempt reached the server.
        StandIn.idleUntil(() -> voices().split("heard=" + word, -1).length > saved);
    }

    /** The step's recorder, which holds the device's microphone. */
    private static MediaRecorder recorder(Activity step) {
        try {
            // getDeclaredField looks only at the step's own class, not at its superclasses, so
            // each step class read here must declare a field named recorder.
            Field f = step.getClass().getDeclaredField("recorder");
            f.setAccessible(true);
            return (MediaRecorder) f.get(step);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    private static String sound(String word) {
        // For example sound("cat") is serverUrl + "/sound/cat.mp3", the source played() compares
        // against.
        return BaseActivity.serverUrl + "/sound/" + word + ".mp3";
    }

    private int played(String source) {
        // Compared as DataSource objects, the form the shadows keep their sources in, not as raw
        // strings.
        DataSource ds = DataSource.toDataSource(source);
        return (int) players.stream().filter(p -> ds.equals(p.getDataSource())).count();
    }

    private boolean playedRaw(int rawId) {
        return players.stream().anyMatch(p -> p.getSourceResId() == rawId);
    }

    private static void tap(Activity a, int... views) {
        // The taps run back to back in the given order; nothing here waits between them.
        for (int id : views) a.findViewById(id).performClick();
    }

    private static String started(Activity a) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next start, and it is null when nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static DialogFragment endDialog(Activity a, int score) {
        // A one-element array so the lambda can hand back the fragment it found.
        DialogFragment[] end = new DialogFragment[1];
        // Waits both for the tagged fragment and for its view, since the message and buttons are
        // read from that view.
        StandIn.idleUntil(() -> (end[0] = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("end-dialog")) != null && end[0].getView() != null);
        // The dialog's text carries the score, so a wrong count fails here before any button is
        // pressed.
        assertEquals("학습자의 점수는 " + score + "점입니다. 다음 학습으로 진행하시겠습니까?",
                ((TextView) end[0].getView().findViewById(R.id.text2)).getText().toString());
        return end[0];
    }

    private static View option(FragmentActivity a) {
        tap(a, R.id.btnOption);
        DialogFragment[] d = new DialogFragment[1];
        StandIn.idleUntil(() -> (d[0] = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("option-dialog")) != null && d[0].getView() != null);
        return d[0].getView();
    }

    /** Refreshes the lesson table (book tab 1) until the lesson's score of the step reads as saved. */
    private void assertTableScore(int step, int score) {
        // Maps step 1 to 5 to its text and star views; any other step number throws
        // ArrayIndexOutOfBoundsException.
        int text = new int[] {R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5}[step - 1];
        int star = new int[] {R.id.s1img, R.id.s2img, R.id.s3img, R.id.s4img, R.id.s5img}[step - 1];
        // Time of the last tab tap; starting at 0 makes the first pass tap at once.
        long[] asked = {0};
        StandIn.idleUntil(() -> {
            // Taps the book tab at most once a second to reload the table while the save may still
            // be on its way.
            if (System.currentTimeMillis() - asked[0] > 1000) {
                asked[0] = System.currentTimeMillis();
                tap(table, R.id.btn1);
            }
            View row = row();
            // No row until the adapter holds more than lesson items.
            if (row == null) return false;
            boolean starred = ((ImageView) row.findViewById(star)).getDrawable() != null;
            String shown = ((TextView) row.findViewById(text)).getText().toString();
            // 100 must show as a star with empty text; any other score as its number with no star,
            // for example 67 as "67".
            return score == 100 ? starred && shown.isEmpty() : !starred && shown.equals(String.valueOf(score));
        });
    }

    private View row() {
        RecyclerView list = table.findViewById(R.id.recyclerview);
        // getItemCount() <= lesson means the row at that zero-based index does not exist yet.
        return list.getAdapter() == null || list.getAdapter().getItemCount() <= lesson ? null : StandIn.row(list, lesson);
    }

    /** Plays the device: while Voca4 counts down, the recorder writes the file the app named. */
    private static void record(Activity voca4, String name) throws Exception {
        // The timer reading 02:00 shows that recording has started, so the file is written while
        // the app is recording.
        StandIn.idleUntil(() -> "02:00".equals(text(voca4, R.id.txtTime)));
        // Writes a one-byte file in the recordings folder under the name the app gave it.
        write(name);
        // the recording is played back with its word shown
        StandIn.idleUntil(() -> voca4.findViewById(R.id.txtEnglish).getVisibility() == View.VISIBLE);
    }

    private static String dir() {
        return StandIn.recordings() + "/";
    }

    private static File write(String name) throws Exception {
        File file = new File(dir(), name);
        file.getParentFile().mkdirs();
        // One byte keeps the file non-empty; check() in StandInServer answers NONE for an empty
        // upload.
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    /** The word attempts the stand-in received from voice_save.php. */
    private static String voices() {
        try {
            Field f = StandInServer.class.getDeclaredField("voices");
            f.setAccessible(true);
            // start() returns the instance this JVM already runs on that port, so the voices read
            // are the ones the app sent.
            StandInServer server = StandInServer.start(URI.create(BaseActivity.serverUrl).getPort());
            // handle() changes voices while holding the same lock, so the list is read between
            // requests.
            synchronized (server) {
                return String.valueOf(f.get(server));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
