/*
 * Covers the program buttons of the main screen, the lesson tables they open, a lesson's study
 * menu and the upload of recordings. Tests sign in or open a program through StandIn. They read
 * table rows through rowView, which first waits for the RecyclerView to fill. They read the intent
 * a click starts from the Robolectric shadow instead of launching it. StandIn.serverErrors and
 * StandIn.networkDown switch the server's answers for the failure cases.
 */
package com.welsavio.sudakids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.activity.Alphabet1Activity;
import com.welsavio.sudakids.activity.Alphabet2Activity;
import com.welsavio.sudakids.activity.Alphabet3Activity;
import com.welsavio.sudakids.activity.Alphabet4Activity;
import com.welsavio.sudakids.activity.Alphabet5Activity;
import com.welsavio.sudakids.activity.Alphabet6Activity;
import com.welsavio.sudakids.activity.FileUpload;
import com.welsavio.sudakids.activity.Group1Activity;
import com.welsavio.sudakids.activity.Group2Activity;
import com.welsavio.sudakids.activity.Group3Activity;
import com.welsavio.sudakids.activity.Group4Activity;
import com.welsavio.sudakids.activity.Group5Activity;
import com.welsavio.sudakids.activity.Sentence1Activity;
import com.welsavio.sudakids.activity.Sentence2Activity;
import com.welsavio.sudakids.activity.Sentence3Activity;
import com.welsavio.sudakids.activity.Sentence4Activity;
import com.welsavio.sudakids.activity.SentenceListening;
import com.welsavio.sudakids.activity.TableActivity;
import com.welsavio.sudakids.activity.Voca1Activity;
import com.welsavio.sudakids.activity.Voca2Activity;
import com.welsavio.sudakids.activity.Voca3Activity;
import com.welsavio.sudakids.activity.Voca4Activity;
import com.welsavio.sudakids.activity.Voca5Activity;
import com.welsavio.sudakids.managers.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * The permissions the study menu is expected to ask for, in the expected order. The denial
     * test compares the requested array against this order, and grantStudyPermissions grants the
     * same set ahead of time.
     */
    private static final String[] STUDY_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void server() {
        StandIn.start();
    }

    @Test
    public void eachProgramOpensItsLessonTable() {
        Activity main = StandIn.signIn("minsu", "minsu101", false);
        String[] titles = {"Alphabet", "Vowel", "Blend", "Consonant", "Group"};
        int[] books = {1, 7, 1, 1, 1};
        // Programs 41 to 45 sit on btnProgram1 to btnProgram5. Each click must start TableActivity
        // with the program's title and number, and with a BOOK_TAB of 7 for program 42 and 1 for
        // the others.
        for (int i = 0; i < 5; i++) {
            main.findViewById(programButton(41 + i)).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // only the intent from its own click.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(titles[i], intent.getStringExtra(TableActivity.EXTRA_NAME));
            assertEquals(41 + i, intent.getIntExtra("PROGRAM_NO", 0));
            assertEquals(books[i], intent.getIntExtra("BOOK_TAB", 0));
        }
    }

    @Test
    public void bookTabsPageAndTheLastBookReopens() {
        Activity table = StandIn.openProgram(42);
        // Program 42 shows the Next arrow for its tabs. Next pages the tabs: on the next page btn2
        // reads 7 and btn3 is hidden. Prev brings back the full page, where btn5 is shown again.
        assertEquals(View.VISIBLE, table.findViewById(R.id.btnNext).getVisibility());
        assertEquals("1. Short a", rowTitle(table, 0));
        table.findViewById(R.id.btnNext).performClick();
        assertEquals("7", ((TextView) table.findViewById(R.id.btn2)).getText().toString());
        assertEquals(View.INVISIBLE, table.findViewById(R.id.btn3).getVisibility());
        table.findViewById(R.id.btnPrev).performClick();
        assertEquals(View.VISIBLE, table.findViewById(R.id.btn5).getVisibility());
        // Tapping the second tab loads book 2, whose first row is "3. Long a". Reopening program
        // 42 must show that same book, so the chosen book is kept between openings.
        table.findViewById(R.id.btn2).performClick();
        StandIn.idleUntil(() -> "3. Long a".equals(rowTitle(table, 0)));

        Activity again = StandIn.reopenProgram(42);
        assertEquals("3. Long a", rowTitle(again, 0));
        // tab_on is checked on btn2 of the first table, the tab that was tapped.
        assertEquals(R.drawable.tab_on, shadowOf(table.findViewById(R.id.btn2).getBackground()).getCreatedFromResId());

        // Program 43 has only one book, so neither the Next arrow nor a second tab is shown.
        Activity single = StandIn.reopenProgram(43);
        assertEquals(View.INVISIBLE, single.findViewById(R.id.btnNext).getVisibility());
        assertEquals(View.INVISIBLE, single.findViewById(R.id.btn2).getVisibility());
    }

    @Test
    public void failedBookListIsToldAndTheTableStays() {
        Activity table = StandIn.openProgram(42);
        ViewSwitcher switcher = table.findViewById(R.id.view_switcher);
        // With server errors, the tab click must switch back to child 0 and show the network
        // toast. A network failure on another tab gives a second toast, so the count reaches 2
        // while the table stays open.
        StandIn.serverErrors();
        table.findViewById(R.id.btn2).performClick();
        StandIn.idleUntil(() -> switcher.getDisplayedChild() == 0);
        assertEquals("에러발생 : 인터넷이 연결되어있는지 확인하세요.", ShadowToast.getTextOfLatestToast());
        StandIn.networkDown();
        table.findViewById(R.id.btn3).performClick();
        StandIn.idleUntil(() -> switcher.getDisplayedChild() == 0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(table.isFinishing());
    }

    @Test
    public void twoProgramTablesKeepTheirOwnRows() {
        Activity main = StandIn.signIn("minsu", "minsu101", false);
        // The Group table (45) is only created, not resumed, and waits with its adapter set. The
        // Vowel table (42) is then opened and filled before the Group table is resumed.
        main.findViewById(programButton(45)).performClick();
        // A quick second tap opens the Vowel table before the Group table, its list loaded, is shown.
        ActivityController<TableActivity> group = Robolectric.buildActivity(TableActivity.class, shadowOf(main).getNextStartedActivity()).create();
        RecyclerView list = group.get().findViewById(R.id.recyclerview);
        StandIn.idleUntil(() -> list.getAdapter() != null);
        main.findViewById(programButton(42)).performClick();
        StandIn.waitForRows(StandIn.follow(main), R.id.recyclerview);
        group.start().resume().visible();
        // Group rows have no s6 view, so finding one would mean Vowel rows reached the Group
        // table's list.
        assertNull(rowView(group.get(), 0, R.id.s6));
    }

    @Test
    public void lessonRowsFollowTheProgramAndOpenTheStudyMenu() {
        Activity table = StandIn.openProgram(41);
        // Row 1 of the Alphabet table has an s6 score view but no s7. Further down, Group rows
        // lack s6 and program 44 rows have s7.
        assertNotNull(rowView(table, 1, R.id.s6));
        assertNull(rowView(table, 1, R.id.s7));
        // Position 1 opens the second lesson: the study title is "2. D E F" and PrefManager stores
        // lesson number 2, one more than the row index.
        Activity study = StandIn.openLesson(table, 1);
        assertEquals("2. D E F", ((TextView) study.findViewById(R.id.title)).getText().toString());
        assertEquals(2, new PrefManager(study).getLessonNo());

        assertNull(rowView(StandIn.reopenProgram(45), 0, R.id.s6));
        assertNotNull(rowView(StandIn.reopenProgram(44), 0, R.id.s7));
    }

    @Test
    public void studyMenuOpensEachStepOfTheProgram() {
        // Permissions are granted first, so the study menu makes no request and shows no toast;
        // the last assertion checks for that.
        grantStudyPermissions();
        // Program 41 has six steps, 45 has five, and 43 has ten, the last being SentenceListening.
        // assertSteps maps step n to btnMenu n.
        assertSteps(StandIn.openLesson(StandIn.openProgram(41), 0), Arrays.asList(Alphabet1Activity.class,
                Alphabet2Activity.class, Alphabet3Activity.class, Alphabet4Activity.class, Alphabet5Activity.class,
                Alphabet6Activity.class));
        assertSteps(StandIn.openLesson(StandIn.reopenProgram(45), 0), Arrays.asList(Group1Activity.class,
                Group2Activity.class, Group3Activity.class, Group4Activity.class, Group5Activity.class));
        assertSteps(StandIn.openLesson(StandIn.reopenProgram(43), 0), Arrays.asList(Voca1Activity.class,
                Voca2Activity.class, Voca3Activity.class, Voca4Activity.class, Voca5Activity.class,
                Sentence1Activity.class, Sentence2Activity.class, Sentence3Activity.class, Sentence4Activity.class,
                SentenceListening.class));
        // Opening the study menu with the permissions granted leaves the recordings directory in
        // place.
        assertTrue(StandIn.recordings().isDirectory());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsAreToldOnTheStudyMenu() {
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        // The request can come after the menu opens, so the test idles until one has been
        // recorded.
        StandIn.idleUntil(() -> shadowOf(study).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(study).getLastRequestedPermission();
        assertEquals(Arrays.asList(STUDY_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result is passed in by hand with every entry denied, and a toast starting
        // "Permission Denied" must follow.
        study.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied"));
    }

    @Test
    public void uploadSendsOnlyThisPupilsRecordings() throws Exception {
        grantStudyPermissions();
        Activity study = StandIn.openLesson(StandIn.openProgram(42), 0);
        // Two recordings for the same lesson and step are written, one with the prefix 101 and one
        // with 102. Only the 101 file is expected in the upload result. Its bytes are then read
        // back from the server's /upload/ path to show they arrived unchanged.
        File mine = new File(StandIn.recordings(), "101-kids-42-1-V-1.mp3");
        Files.write(mine.toPath(), "minsu says cat".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(StandIn.recordings(), "102-kids-42-1-V-1.mp3").toPath(), new byte[] {1});

        study.findViewById(R.id.btnUpload).performClick();
        Activity upload = StandIn.follow(study);
        assertTrue(upload instanceof FileUpload);
        TextView result = upload.findViewById(R.id.txtResult);
        StandIn.idleUntil(() -> result.getText().toString().contains("success"));
        assertEquals("101-kids-42-1-V-1.mp3 : success\n", result.getText().toString());
        try (InputStream served = new URL(com.welsavio.sudakids.activity.BaseActivity.serverUrl + "/upload/" + mine.getName()).openStream()) {
            assertEquals("minsu says cat", new String(served.readAllBytes(), StandardCharsets.UTF_8));
        }

        // With the 101 file deleted, a new FileUpload reports that there is nothing to upload,
        // even though the 102 file is still in the folder.
        mine.delete();
        Activity none = Robolectric.buildActivity(FileUpload.class).setup().get();
        TextView noneResult = none.findViewById(R.id.txtResult);
        StandIn.idleUntil(() -> noneResult.getText().toString().equals("올릴 녹음 파일이 없습니다."));
    }

    private static void grantStudyPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STUDY_PERMISSIONS);
    }

    /**
     * Clicks btnMenu1 onward, one button per expected step. Each started intent must name that
     * step's class and carry the menu's title as TITLE. The button array holds ten ids, so at most
     * ten steps can be checked.
     */
    private static void assertSteps(Activity study, List<Class<?>> steps) {
        int[] buttons = {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4, R.id.btnMenu5, R.id.btnMenu6,
                R.id.btnMenu7, R.id.btnMenu8, R.id.btnMenu9, R.id.btnMenu10};
        String title = ((TextView) study.findViewById(R.id.title)).getText().toString();
        for (int i = 0; i < steps.size(); i++) {
            study.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(study).getNextStartedActivity();
            assertEquals(steps.get(i).getName(), intent.getComponent().getClassName());
            assertEquals(title, intent.getStringExtra("TITLE"));
        }
    }

    /**
     * Maps program numbers 41 to 45 onto the five program buttons; for example, 43 gives index 2
     * and so btnProgram3. A number outside that range throws ArrayIndexOutOfBoundsException.
     */
    private static int programButton(int programNo) {
        return new int[] {R.id.btnProgram1, R.id.btnProgram2, R.id.btnProgram3, R.id.btnProgram4, R.id.btnProgram5}[programNo - 41];
    }

    /**
     * Waits for the table's RecyclerView rows, then looks up the id inside the row at the given
     * position. Returns null when that row has no such view.
     */
    private static View rowView(Activity table, int position, int id) {
        return StandIn.row(StandIn.waitForRows(table, R.id.recyclerview), position).findViewById(id);
    }

    /**
     * Returns null instead of throwing when the row has no title view, so idleUntil conditions
     * built on it can keep polling.
     */
    private static String rowTitle(Activity table, int position) {
        View title = rowView(table, position, R.id.title);
        return title == null ? null : ((TextView) title).getText().toString();
    }
}
