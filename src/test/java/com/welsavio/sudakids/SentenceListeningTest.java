/*
 * Tests the sentence-listening step, reached through the study menu's tenth button, by logging
 * which lesson sounds the media player is asked to open. The @Before hook starts StandIn and
 * installs a media-info provider that adds the name of each known sound URL to heard, in request
 * order. Each test can then compare the order of English and Korean sounds played. Text-to-speech
 * is driven through the Robolectric shadow.
 */
package com.welsavio.sudakids;

import static com.welsavio.sudakids.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.ViewFlipper;

import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.activity.SentenceListening;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Sentence listening (study menu button 10 of programs 42-44), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SentenceListeningTest {

    /**
     * Only these four sound names are logged. Any other source still plays for 500 ms but leaves
     * heard unchanged.
     */
    private static final String[] SOUNDS = {"s42_1_1", "k42_1_1", "s42_1_2", "s42_2_1"};
    /**
     * The toast text shown both on server errors and on a network failure.
     */
    private static final String NETWORK = "에러발생 : 인터넷이 연결되어있는지 확인하세요.";
    private final List<String> heard = new ArrayList<>();

    @Before
    public void device() {
        StandIn.start();
        // The provider is consulted for every data source a player opens, so heard grows once for
        // each matching sound requested. MediaInfo(500, 0) gives each sound a 500 ms duration and
        // no preparation delay, which keeps playback short.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String name : SOUNDS) {
                if (source.equals(DataSource.toDataSource(BaseActivity.serverUrl + "/sound/" + name + ".mp3"))) heard.add(name);
            }
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void playsEachSentenceTwiceWithKoreanThenGoesOnToTheNextLessonUntilStopped() {
        Activity listening = StandIn.openStep(42, 0, R.id.btnMenu10);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init callback is fired by hand, so the screen treats text-to-speech as
        // ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the device's engine is ready
        StandIn.idleUntil(() -> text(listening, R.id.txtInfo).equals("1 of 2"));
        assertEquals("The cat has a hat.", text(listening, R.id.txtEnglish));
        assertEquals("고양이는 모자가 있어요.", text(listening, R.id.txtKorean));
        // In the option panel, r22 asks for each English sentence twice and r32 asks to move on to
        // the next lesson; Korean stays on.
        listening.findViewById(R.id.btnOption).performClick();
        listening.findViewById(R.id.r22).performClick();   // English twice
        listening.findViewById(R.id.r32).performClick();   // then the next lesson
        listening.findViewById(R.id.btnClose).performClick();
        listening.findViewById(R.id.btnPlay).performClick();

        StandIn.idleUntil(() -> text(listening, R.id.txtInfo).equals("2 of 2"));
        assertEquals("I see a map.", text(listening, R.id.txtEnglish));
        // The second sentence has no Korean sound file, so its Korean line is spoken by
        // text-to-speech. The utterance's onDone must be fired by hand for playback to go on.
        StandIn.idleUntil(() -> "나는 지도를 봐요.".equals(shadowOf(tts).getLastSpokenText()));   // Sound_K is NONE
        shadowOf(tts).getUtteranceProgressListener().onDone("unique_id");

        StandIn.idleUntil(() -> text(listening, R.id.title).equals("Short e"));
        assertEquals("1 of 2", text(listening, R.id.txtInfo));
        assertEquals("The hen is on the bed.", text(listening, R.id.txtEnglish));
        StandIn.idleUntil(() -> heard.contains("s42_2_1"));
        // Trace: sentence 1 plays English, Korean, English (s42_1_1, k42_1_1, s42_1_1). Sentence 2
        // plays English twice, with the Korean spoken by text-to-speech in between. Lesson 2,
        // "Short e", then starts at its first sentence, s42_2_1.
        assertEquals(List.of("s42_1_1", "k42_1_1", "s42_1_1", "s42_1_2", "s42_1_2", "s42_2_1"), heard);

        // A second tap on Play stops playback: three seconds later no sound has been added and the
        // screen is still on sentence 1.
        listening.findViewById(R.id.btnPlay).performClick();
        long later = System.currentTimeMillis() + 3000;
        StandIn.idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals(6, heard.size());
        assertEquals("1 of 2", text(listening, R.id.txtInfo));
    }

    @Test
    public void withoutKoreanLoopsTheLesson() {
        Activity listening = StandIn.openStep(42, 0, R.id.btnMenu10);
        StandIn.idleUntil(() -> text(listening, R.id.txtInfo).equals("1 of 2"));
        // With no Korean, each sentence once and this lesson, the two sentences play once each and
        // playback wraps to sentence 1 of the same lesson: s42_1_1, s42_1_2, s42_1_1.
        listening.findViewById(R.id.r12).performClick();   // no Korean; once; this lesson (defaults)
        listening.findViewById(R.id.btnPlay).performClick();
        StandIn.idleUntil(() -> heard.size() == 3);
        assertEquals(List.of("s42_1_1", "s42_1_2", "s42_1_1"), heard);
        assertEquals("1 of 2", text(listening, R.id.txtInfo));
        assertEquals("1. Short a", text(listening, R.id.title));
        listening.findViewById(R.id.btnPlay).performClick();   // stop
    }

    @Test
    public void closesWhenTheFirstLessonCannotBeHad() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        StandIn.serverErrors();
        // If the first lesson's sentences cannot be fetched, the screen closes with the network
        // toast. The same happens when the network is down, which gives a second toast.
        study.findViewById(R.id.btnMenu10).performClick();
        Activity listening = StandIn.follow(study);
        StandIn.idleUntil(listening::isFinishing);
        assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());

        StandIn.networkDown();
        study.findViewById(R.id.btnMenu10).performClick();
        Activity again = StandIn.follow(study);
        StandIn.idleUntil(again::isFinishing);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aFailedNextLessonStopsOnTheLessonShownAndPlayAsksAgain() {
        Activity listening = StandIn.openStep(42, 0, R.id.btnMenu10);
        StandIn.idleUntil(() -> text(listening, R.id.txtInfo).equals("1 of 2"));
        listening.findViewById(R.id.r12).performClick();   // no Korean
        listening.findViewById(R.id.r32).performClick();   // then the next lesson
        listening.findViewById(R.id.btnPlay).performClick();
        StandIn.idleUntil(() -> heard.contains("s42_1_2"));
        // Server errors begin just after lesson 1's last sentence is heard, so the fetch of lesson
        // 2 fails. The result must be a toast, the view switched back to child 0, no further
        // sound, and the screen still on "2 of 2".
        StandIn.serverErrors();
        StandIn.idleUntil(() -> NETWORK.equals(ShadowToast.getTextOfLatestToast()));
        long later = System.currentTimeMillis() + 3000;
        StandIn.idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals(0, ((ViewFlipper) listening.findViewById(R.id.view_switcher)).getDisplayedChild());
        assertEquals(List.of("s42_1_1", "s42_1_2"), heard);
        assertEquals("2 of 2", text(listening, R.id.txtInfo));

        // Once the server answers again, Play retries the next lesson instead of replaying the
        // current one.
        StandIn.start();   // the server answers again
        listening.findViewById(R.id.btnPlay).performClick();
        StandIn.idleUntil(() -> text(listening, R.id.title).equals("Short e"));
        assertEquals("1 of 2", text(listening, R.id.txtInfo));
        listening.findViewById(R.id.btnPlay).performClick();   // stop
    }

    /**
     * Opens the step, taps List before the sentence list has arrived, then destroys the activity
     * and idles for two seconds. The test passes if nothing fails when late answers come for the
     * destroyed screen.
     */
    @Test
    @Config(qualifiers = "w600dp-h960dp")   // a tablet, where the sentence's picture is loaded
    public void leftBeforeTheListArrives() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        study.findViewById(R.id.btnMenu10).performClick();
        ActivityController<SentenceListening> listening =
                Robolectric.buildActivity(SentenceListening.class, shadowOf(study).getNextStartedActivity()).create().start().resume();
        listening.get().findViewById(R.id.btnList).performClick();
        // The controller is moved through pause, stop and destroy by hand, because Robolectric
        // does not tear down a finishing activity on its own.
        listening.pause().stop().destroy();   // as the system does with a finished screen
        long later = System.currentTimeMillis() + 2000;
        StandIn.idleUntil(() -> System.currentTimeMillis() > later);
    }
}
