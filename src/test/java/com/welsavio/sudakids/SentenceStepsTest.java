/*
 * Tests the four sentence steps of programs 42 to 44, and the end dialog each one shows, reached
 * through the study menu. The @Before hook starts StandIn and records every media source opened
 * into played, each lasting 500 ms, so tests can wait for a given sound or recording to be heard.
 * Device input is faked in place: speech results go through the shadow recogniser, and recordings
 * are made by writing a byte to the recorder's output path. Private fields such as recorder,
 * isRecord and mCountThread are read by reflection to see each screen's state. Helpers at the end
 * find the end dialog, table rows and the teacher's view of a pupil's scores.
 */
package com.welsavio.sudakids;

import static com.welsavio.sudakids.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.activity.Sentence1Activity;
import com.welsavio.sudakids.activity.Sentence2Activity;
import com.welsavio.sudakids.activity.Sentence3Activity;
import com.welsavio.sudakids.activity.Sentence4Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The sentence steps of programs 42-44 (Sentence1-4) and their end dialogs, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SentenceStepsTest {

    /**
     * Selected answer boxes are expected to be orange and unselected ones white; colour reads a
     * box's ColorDrawable to tell them apart.
     */
    private static final int ORANGE = Color.parseColor("#FF8000"), WHITE = Color.WHITE;
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void device() {
        StandIn.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void sentence1SpeaksTwoSentencesOneUnheard() {
        Activity s1 = StandIn.openStep(42, 0, R.id.btnMenu6);
        TextView english = s1.findViewById(R.id.txtEnglish), speech = s1.findViewById(R.id.txtSpeech);
        // Each sentence shows its English and its Korean separated by a blank line. After btn1,
        // only "The cat" of the English remains, and the Korean is kept.
        StandIn.idleUntil(() -> text(s1, R.id.txtInfo).equals("1 of 2"));
        assertEquals("The cat has a hat.\n\n고양이는 모자가 있어요.", english.getText().toString());
        StandIn.idleUntil(() -> played.contains(sound("s42_1_1")));
        s1.findViewById(R.id.btn1).performClick();
        assertEquals("The cat\n\n고양이는 모자가 있어요.", english.getText().toString());

        SpeechRecognizer made = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        speak(s1, "the cat has a hat");
        assertNotSame(made, ShadowSpeechRecognizer.getLatestSpeechRecognizer());   // a fresh one listens, not the destroyed one
        assertEquals("the cat has a hat", speech.getText().toString());
        s1.findViewById(R.id.btnNext).performClick();
        StandIn.idleUntil(() -> text(s1, R.id.txtInfo).equals("2 of 2"));
        // With no words delivered, the second sentence counts as not recognised. One of two right
        // gives 50, shown in the end dialog and in the s6 column of the lesson's table row.
        speak(s1, null);
        assertEquals("Not recognized. Try again.", speech.getText().toString());
        s1.findViewById(R.id.btnNext).performClick();

        // button1 of the end dialog moves on to the next step, Sentence2.
        endDialog(s1, "50점입니다. 다음 학습으로").findViewById(R.id.button1).performClick();
        assertEquals(Sentence2Activity.class.getName(), shadowOf(s1).getNextStartedActivity().getComponent().getClassName());
        assertEquals("50", text(tableRow(StandIn.reopenProgram(42), "1. Short a"), R.id.s6));
    }

    @Test
    public void sentence1CreditsASentenceOnceAndEndsOnce() throws Exception {
        Activity s1 = StandIn.openStep(42, 0, R.id.btnMenu6);
        StandIn.idleUntil(() -> text(s1, R.id.txtInfo).equals("1 of 2"));
        Thread.sleep(2500);   // the main thread busy (as with a slow sound) while the ticks queue up
        // Once the queued ticks have run, the countdown thread field is expected to be cleared to
        // null.
        StandIn.idleUntil(() -> field(Sentence1Activity.class, s1, "mCountThread") == null);
        speak(s1, "the cat has a hat");
        s1.findViewById(R.id.btnNext).performClick();
        // The first sentence is recognised twice, before and after going back, yet the end dialog
        // reports 50, so a sentence is credited only once. nextAfterTheEnd then checks that one
        // more Next does not end the step again.
        s1.findViewById(R.id.btnPrev).performClick();
        speak(s1, "the cat has a hat");
        s1.findViewById(R.id.btnNext).performClick();
        s1.findViewById(R.id.btnNext).performClick();
        endDialog(s1, "50점입니다.");
        nextAfterTheEnd(s1);
    }

    @Test
    public void sentence1And3CloseWhenTheListFails() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        StandIn.serverErrors();
        for (int menu : new int[] {R.id.btnMenu6, R.id.btnMenu8}) {
            study.findViewById(menu).performClick();
            Activity step = StandIn.follow(study);
            // Sentence1 (btnMenu6) and Sentence3 (btnMenu8) are checked in turn. Next, tapped
            // before any list exists, must not move on; the failed fetch then closes the step with
            // the network toast.
            step.findViewById(R.id.btnNext).performClick();   // no list yet: nothing to show
            StandIn.idleUntil(step::isFinishing);
            assertEquals("에러발생 : 인터넷이 연결되어있는지 확인하세요.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sentence2ThreeWrongChecksRevealThenResetAndRight() {
        Activity s2 = StandIn.openStep(42, 0, R.id.btnMenu7);
        StandIn.idleUntil(() -> text(s2, R.id.txtInfo).equals("1 / 2"));
        assertEquals("map", text(s2, R.id.text2));   // "I see a map." comes first by OrderNo2
        s2.findViewById(R.id.btnNext).performClick();
        // Next is refused with a toast until the answer has been checked.
        assertEquals("Click the Answer Check button.", ShadowToast.getTextOfLatestToast());

        s2.findViewById(R.id.box1).performClick();
        assertEquals(ORANGE, colour(s2, R.id.box1));
        // Three wrong checks do not advance. Instead the right box, box2, turns orange and the
        // wrong pick, box1, goes back to white; Next then moves on.
        for (int i = 0; i < 3; i++) s2.findViewById(R.id.btnCheck).performClick();
        assertEquals("1 / 2", text(s2, R.id.txtInfo));
        assertEquals(ORANGE, colour(s2, R.id.box2));   // the answer shown
        assertEquals(WHITE, colour(s2, R.id.box1));
        s2.findViewById(R.id.btnNext).performClick();
        assertEquals("2 / 2", text(s2, R.id.txtInfo));

        s2.findViewById(R.id.box3).performClick();
        // Reset turns the picked box white again; picking box1 then box2 and checking is expected
        // to count as right.
        s2.findViewById(R.id.btnReset).performClick();
        assertEquals(WHITE, colour(s2, R.id.box3));
        s2.findViewById(R.id.box1).performClick();
        s2.findViewById(R.id.box2).performClick();
        s2.findViewById(R.id.btnCheck).performClick();

        // Only the second sentence is answered right, so the score is 50, stored in the s7 column;
        // button1 then opens Sentence3.
        endDialog(s2, "50점입니다. 다음 학습으로").findViewById(R.id.button1).performClick();
        assertEquals(Sentence3Activity.class.getName(), shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
        assertEquals("50", text(tableRow(StandIn.reopenProgram(42), "1. Short a"), R.id.s7));
    }

    @Test
    public void sentence2And4CloseOnAServerError() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        StandIn.serverErrors();
        // Sentence2 (btnMenu7) and Sentence4 (btnMenu9) close on a server error by themselves,
        // without any tap.
        for (int button : new int[] {R.id.btnMenu7, R.id.btnMenu9}) {
            study.findViewById(button).performClick();
            Activity step = StandIn.follow(study);
            StandIn.idleUntil(step::isFinishing);
            assertEquals("에러발생 : 인터넷이 연결되어있는지 확인하세요.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sentenceStepsLeftBeforeTheirListArrives() throws Exception {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        // Each of the four steps is started from its intent, left at once with List and destroyed.
        // Idling two seconds afterwards lets late answers arrive, and none of the steps may have
        // played a sound.
        for (int button : new int[] {R.id.btnMenu6, R.id.btnMenu7, R.id.btnMenu8, R.id.btnMenu9}) {
            study.findViewById(button).performClick();
            Intent next = shadowOf(study).getNextStartedActivity();
            ActivityController<? extends Activity> step = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create().start().resume();   // tapped before its list has come
            step.get().findViewById(R.id.btnList).performClick();
            step.pause().stop().destroy();   // as the system does with a finished screen
            long later = System.currentTimeMillis() + 2000;
            StandIn.idleUntil(() -> System.currentTimeMillis() > later);
        }
        assertTrue(played.isEmpty());
    }

    @Test
    public void sentence3RecordsEachSentenceBeforeNext() throws Exception {
        Activity s3 = StandIn.openStep(44, 0, R.id.btnMenu8);
        StandIn.idleUntil(() -> text(s3, R.id.txtInfo).equals("1 of 2"));
        s3.findViewById(R.id.btnNext).performClick();
        // Next is held back with a toast until the current sentence has been recorded.
        assertEquals("녹음을 한 후 다음으로 가세요", ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 2", text(s3, R.id.txtInfo));

        s3.findViewById(R.id.btnRecording).performClick();
        // Recordings land in the recordings folder; for program 44, lesson 1 the files are
        // 101-kids-44-1-S-1.mp3 and 101-kids-44-1-S-2.mp3, one per sentence.
        assertEquals(recordings() + "101-kids-44-1-S-1.mp3", record(s3));
        s3.findViewById(R.id.btnNext).performClick();
        assertEquals("2 of 2", text(s3, R.id.txtInfo));
        assertEquals(recordings() + "101-kids-44-1-S-2.mp3", record(s3));   // Next starts the next recording
        s3.findViewById(R.id.btnNext).performClick();

        // Both sentences recorded gives 100. The teacher sees the score in row "b" of program 44.
        endDialog(s3, "100점입니다. 다음 학습으로").findViewById(R.id.button1).performClick();
        assertEquals(Sentence4Activity.class.getName(), shadowOf(s3).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100", text(teacherRow(StandIn.reopenProgram(44), "b"), R.id.sscore));
    }

    @Test
    public void sentence3CancelledOnTheLastSentenceThenNextEndsTheStep() throws Exception {
        Activity s3 = StandIn.openStep(42, 0, R.id.btnMenu8);
        StandIn.idleUntil(() -> text(s3, R.id.txtInfo).equals("1 of 2"));
        s3.findViewById(R.id.btnRecording).performClick();
        record(s3);
        s3.findViewById(R.id.btnNext).performClick();
        record(s3);
        // A third recording, started on the last sentence and then cancelled, must have its
        // recorder released.
        s3.findViewById(R.id.btnRecording).performClick();   // once more
        StandIn.idleUntil(() -> text(s3, R.id.txtTime).equals("03:00"));
        MediaRecorder running = (MediaRecorder) field(Sentence3Activity.class, s3, "recorder");
        s3.findViewById(R.id.btnRecording).performClick();   // cancel
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        // The recorder left after the cancel is kept for comparison: Next must end the step
        // without starting another recording, so the field holds the same object 1.5 s later.
        Object kept = field(Sentence3Activity.class, s3, "recorder");
        s3.findViewById(R.id.btnNext).performClick();
        endDialog(s3, "100점입니다.");
        long later = System.currentTimeMillis() + 1500;
        StandIn.idleUntil(() -> System.currentTimeMillis() > later);
        assertSame(kept, field(Sentence3Activity.class, s3, "recorder"));   // no new recording over the last
        nextAfterTheEnd(s3);
    }

    /** Without the recordings folder (its creation failed) prepare fails; a recorder running when the screen is left is let go. */
    @Test
    @Config(shadows = DeviceRecorder.class)
    public void sentence1And3RecordersFailOrAreLeft() {
        // Program 43, lesson 2. DeviceRecorder replaces the recorder shadow, so prepare fails when
        // the folder is missing and stop fails unless a recording is running.
        Activity study = StandIn.openLesson(StandIn.openProgram(43), 1);
        File folder = StandIn.recordings(), away = new File(folder + "-away");
        ActivityController<Sentence1Activity> s1 = launch(study, R.id.btnMenu6, Sentence1Activity.class);
        StandIn.idleUntil(() -> text(s1.get(), R.id.txtInfo).equals("1 of 2"));
        // The option dialog is a fragment, so its tag is awaited before its view is used; len32
        // switches Sentence1 from recognition to recording.
        s1.get().findViewById(R.id.btnOption).performClick();
        StandIn.idleUntil(() -> s1.get().getSupportFragmentManager().findFragmentByTag("option-dialog") != null);
        View options = ((DialogFragment) s1.get().getSupportFragmentManager().findFragmentByTag("option-dialog")).getView();
        options.findViewById(R.id.len32).performClick();   // record, not recognise
        options.findViewById(R.id.btnClose).performClick();
        // Moving the folder aside makes prepare throw; the clock must still read 00:00 and Next
        // stay enabled, so the failure does not block the step.
        folder.renameTo(away);
        s1.get().findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> text(s1.get(), R.id.txtTime).equals("00:00"));
        assertTrue(s1.get().findViewById(R.id.btnNext).isEnabled());
        // The folder is put back before the leave check, so the next recording can be prepared.
        away.renameTo(folder);
        leaveWhileRecording(s1);

        ActivityController<Sentence3Activity> s3 = launch(study, R.id.btnMenu8, Sentence3Activity.class);
        StandIn.idleUntil(() -> text(s3.get(), R.id.txtInfo).equals("1 of 2"));
        // In Sentence3, a failed prepare must still let the countdown finish and clear
        // mCountThread.
        folder.renameTo(away);
        s3.get().findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> field(Sentence3Activity.class, s3.get(), "mCountThread") == null);   // the cycle ran to its end
        away.renameTo(folder);
        leaveWhileRecording(s3);
    }

    @Test
    public void sentence4QuizzesOnTheRecordingsThenUploadsThemForTheTeacher() throws Exception {
        // Program 43, lesson 1: Sentence3 records both sentences, List closes it, and Sentence4
        // then quizzes on those files.
        Activity study = StandIn.openLesson(StandIn.openProgram(43), 0);
        study.findViewById(R.id.btnMenu8).performClick();
        Activity s3 = StandIn.follow(study);
        StandIn.idleUntil(() -> text(s3, R.id.txtInfo).equals("1 of 2"));
        s3.findViewById(R.id.btnRecording).performClick();
        String first = record(s3);
        s3.findViewById(R.id.btnNext).performClick();
        String second = record(s3);
        s3.findViewById(R.id.btnList).performClick();

        study.findViewById(R.id.btnMenu9).performClick();
        Activity s4 = StandIn.follow(study);
        StandIn.idleUntil(() -> text(s4, R.id.txtInfo).equals("1 / 2"));   // "I see a black bag.": bag, black
        // The first question plays the second recording and the second question plays the first,
        // because the quiz order differs from the recording order.
        StandIn.idleUntil(() -> played.contains(DataSource.toDataSource(second)));
        s4.findViewById(R.id.box2).performClick();
        // A check that is not right keeps the question; after box5 is added, the check moves on to
        // question 2.
        s4.findViewById(R.id.btnCheck).performClick();
        assertEquals("1 / 2", text(s4, R.id.txtInfo));
        s4.findViewById(R.id.box5).performClick();
        s4.findViewById(R.id.btnCheck).performClick();
        assertEquals("2 / 2", text(s4, R.id.txtInfo));   // "The block is blue.": block, blue
        StandIn.idleUntil(() -> played.contains(DataSource.toDataSource(first)));
        s4.findViewById(R.id.box1).performClick();
        s4.findViewById(R.id.box4).performClick();
        s4.findViewById(R.id.btnCheck).performClick();

        // The end dialog offers the upload: button1 opens FileUpload, which must report both
        // recordings as sent.
        endDialog(s4, "50점입니다. 녹음 파일을").findViewById(R.id.button1).performClick();
        Activity upload = StandIn.follow(s4);
        StandIn.idleUntil(() -> text(upload, R.id.txtResult).contains("101-kids-43-1-S-2.mp3 : success"));
        assertTrue(text(upload, R.id.txtResult).contains("101-kids-43-1-S-1.mp3 : success"));

        // The teacher's view of program 43 shows 50 in row "bl", and its btnSen list holds the two
        // uploaded files in sentence order.
        View row = teacherRow(StandIn.reopenProgram(43), "bl");
        assertEquals("50", text(row, R.id.sscore));
        row.findViewById(R.id.btnSen).performClick();
        // The row's context is the check activity, so following it reads the screen the row's
        // button started.
        Activity sen = StandIn.follow((Activity) row.getContext());
        RecyclerView list = StandIn.waitForRows(sen, R.id.detailview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("101-kids-43-1-S-1.mp3", text(StandIn.row(list, 0), R.id.title1));
        assertEquals("101-kids-43-1-S-2.mp3", text(StandIn.row(list, 1), R.id.title1));
    }

    @Test
    public void sentence1RecorderModePlaysTheSoundThenTheChildsRecording() throws Exception {
        // Replaces the @Before provider so that each sound lasts 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);   // sounds long enough to be checked while heard
        });
        Activity s1 = StandIn.openStep(43, 1, R.id.btnMenu6);
        StandIn.idleUntil(() -> text(s1, R.id.txtInfo).equals("1 of 2"));
        s1.findViewById(R.id.btnOption).performClick();
        StandIn.idleUntil(() -> ((AppCompatActivity) s1).getSupportFragmentManager().findFragmentByTag("option-dialog") != null);
        View options = ((DialogFragment) ((AppCompatActivity) s1).getSupportFragmentManager().findFragmentByTag("option-dialog")).getView();
        options.findViewById(R.id.len32).performClick();   // record, not recognise
        options.findViewById(R.id.btnClose).performClick();

        s1.findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> text(s1, R.id.txtTime).equals("03:00"));
        String path = shadowOf((MediaRecorder) field(Sentence1Activity.class, s1, "recorder")).getOutputPath();
        Files.write(Paths.get(path), new byte[] {1});
        int before = played.size();
        // After the child's file exists, the app plays the sentence sound s43_2_1 again and then
        // that file. played.get(before) is the first source opened after the file was written.
        StandIn.idleUntil(() -> played.contains(DataSource.toDataSource(path)));
        assertEquals(sound("s43_2_1"), played.get(before));   // the sentence again, then the child

        s1.findViewById(R.id.btnNext).performClick();
        s1.findViewById(R.id.btnNext).performClick();
        // button2 of the end dialog repeats the step, so Sentence1Activity is started again
        // instead of the next step.
        endDialog(s1, "50점입니다. 다음 학습으로").findViewById(R.id.button2).performClick();
        assertEquals(Sentence1Activity.class.getName(), shadowOf(s1).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sentence4RefusesBoxesWithoutRecordings() {
        Activity s4 = StandIn.openStep(44, 1, R.id.btnMenu9);
        // Program 44, lesson 2 has no recordings, so the step shows a toast at once. A box tapped
        // before any audio has been heard is refused and stays white.
        StandIn.idleUntil(() -> "녹음 파일이 없습니다. 녹음을 한 후 퀴즈를 진행하세요.".equals(ShadowToast.getTextOfLatestToast()));
        s4.findViewById(R.id.box2).performClick();
        assertEquals("먼저 오디오를 듣고 선택하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(WHITE, colour(s4, R.id.box2));
    }

    /** The device's recorder: prepare opens the output file, and stop needs a started recording. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // Throws a RuntimeException wrapping FileNotFoundException when the output file's
            // folder is not a directory; otherwise the stock shadow prepares as usual.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) {
                throw new RuntimeException(new FileNotFoundException(getOutputPath()));
            }
            super.prepare();
        }

        @Implementation
        protected void stop() {
            // Calling stop before start, or after release, throws IllegalStateException, so a
            // screen that stops a recorder which never started fails the test.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            super.stop();
        }
    }

    /** The end dialog is dismissed (as with Back) and Next pressed again: no second end. */
    private static void nextAfterTheEnd(Activity step) {
        // Dismissal is asynchronous, so the tag is polled until it is gone before Next is tapped.
        // After one second of idling, no new end dialog may exist.
        FragmentManager fragments = ((AppCompatActivity) step).getSupportFragmentManager();
        ((DialogFragment) fragments.findFragmentByTag("end-dialog")).dismiss();
        StandIn.idleUntil(() -> fragments.findFragmentByTag("end-dialog") == null);
        step.findViewById(R.id.btnNext).performClick();
        long later = System.currentTimeMillis() + 1000;
        StandIn.idleUntil(() -> System.currentTimeMillis() > later);
        assertNull(fragments.findFragmentByTag("end-dialog"));
    }

    /** Opens a step from the study menu, keeping its controller so that the screen can be destroyed. */
    private static <T extends Activity> ActivityController<T> launch(Activity study, int menu, Class<T> type) {
        // setup runs create through resume. The controller is returned so the caller can later
        // pause, stop and destroy the screen.
        study.findViewById(menu).performClick();
        return Robolectric.buildActivity(type, shadowOf(study).getNextStartedActivity()).setup();
    }

    /** Records, then the List button closes the screen mid-recording; its recorder must be let go. */
    private static void leaveWhileRecording(ActivityController<? extends Activity> step) {
        // Starts a recording and waits until it runs, keeps the recorder, taps List and destroys
        // the screen; the recorder must end in STATE_RELEASED.
        step.get().findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> text(step.get(), R.id.txtTime).equals("03:00"));
        MediaRecorder recorder = (MediaRecorder) field(step.get().getClass(), step.get(), "recorder");
        step.get().findViewById(R.id.btnList).performClick();
        step.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /** Sentence1: Record, the recogniser listens, the child says the words (null: nothing), the check. */
    private static void speak(Activity s1, String words) {
        s1.findViewById(R.id.btnRecording).performClick();
        StandIn.idleUntil(() -> text(s1, R.id.txtTime).equals("03:00"));
        // Given words, partial results carrying them as the only RESULTS_RECOGNITION entry are
        // delivered to the latest recogniser. Given null, nothing is heard and the step's check
        // sees no speech.
        if (words != null) {
            Bundle heard = new Bundle();
            heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard);
        }
        StandIn.idleUntil(() -> (boolean) field(s1.getClass(), s1, "isRecord"));   // the tick after the countdown checked
    }

    /** Sentence3: while the recorder runs, the device writes the file; the app then plays it back. */
    private String record(Activity s3) throws Exception {
        // Waits until the recording runs, then writes one byte to the recorder's output path. It
        // then waits for Next to be enabled and for that path to be played back, and returns the
        // path for later checks.
        StandIn.idleUntil(() -> text(s3, R.id.txtTime).equals("03:00"));
        String path = shadowOf((MediaRecorder) field(s3.getClass(), s3, "recorder")).getOutputPath();
        Files.write(Paths.get(path), new byte[] {1});
        StandIn.idleUntil(() -> s3.findViewById(R.id.btnNext).isEnabled() && played.contains(DataSource.toDataSource(path)));
        return path;
    }

    /**
     * The recordings folder with a trailing slash, so a file name can be appended directly.
     */
    private static String recordings() {
        return StandIn.recordings() + "/";
    }

    /**
     * Reads a private field by reflection. A missing field becomes an AssertionError, so a renamed
     * field fails the test instead of raising a checked exception.
     */
    private static Object field(Class<?> type, Object of, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds the DataSource for a named lesson sound on the server, comparable with the entries
     * logged in played.
     */
    private static DataSource sound(String name) {
        return DataSource.toDataSource(BaseActivity.serverUrl + "/sound/" + name + ".mp3");
    }

    /** The step's end dialog, once it shows; its text must contain the given words. */
    private static View endDialog(Activity step, String says) {
        // Polls for the "end-dialog" fragment, since it is added asynchronously. The assertion
        // message is the dialog's own text, so a mismatch shows what was actually said.
        StandIn.idleUntil(() -> ((AppCompatActivity) step).getSupportFragmentManager().findFragmentByTag("end-dialog") != null);
        View dialog = ((DialogFragment) ((AppCompatActivity) step).getSupportFragmentManager().findFragmentByTag("end-dialog")).getView();
        assertTrue(text(dialog, R.id.text2), text(dialog, R.id.text2).contains(says));
        return dialog;
    }

    private static int colour(Activity a, int id) {
        // Throws ClassCastException if the box's background is not a plain ColorDrawable.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    private static View tableRow(Activity table, String lesson) {
        // Finds the row by its lesson title instead of its position, after the list has loaded.
        return StandIn.row(StandIn.waitForRows(table, R.id.recyclerview), lesson);
    }

    /** Logs the pupil out from a lesson table; the teacher signs in to check; minsu's lesson row of today. */
    private static View teacherRow(Activity table, String lesson) {
        // Confirms the logout on the latest AlertDialog and signs in as the teacher with the third
        // argument true. It then opens the pupil's row and returns the row named by lesson from
        // the detail list.
        table.findViewById(R.id.btnLogout).performClick();
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity check = StandIn.signIn("teacher", "teach100", true);
        RecyclerView pupils = StandIn.waitForRows(check, R.id.recyclerview);
        StandIn.row(pupils, "Kim Minsu").performClick();
        return StandIn.row(StandIn.waitForRows(check, R.id.detailview), lesson);
    }
}
