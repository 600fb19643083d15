package com.welsavio.sudakids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsavio.sudakids.activity.BaseActivity;
import com.welsavio.sudakids.activity.MainActivity;
import com.welsavio.sudakids.client.ApiClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import retrofit2.Retrofit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test support: the stand-in server on the app's server setting, the device's part (media
 * durations), the main looper idled while the server answers, and the screens that the app
 * starts, followed as the system would.
 */
public final class StandIn {

    private StandIn() {}

    /** The device's external storage: one folder for the whole run, as a device has one. */
    private static Path sdcard;

    public static void start() {
        StandInServer.start(URI.create(BaseActivity.serverUrl).getPort());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        try {
            if (sdcard == null) {
                sdcard = Files.createTempDirectory("sdcard");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        setClient(null);
    }

    /** From now until the next start(), the app's requests get a 404 from the stand-in, as from a
     *  server that fails them. */
    public static void serverErrors() {
        setClient(ApiClient.getClient().newBuilder().baseUrl(BaseActivity.serverUrl + "/none/").build());
    }

    /** From now until the next start(), the app's requests fail as with no network: nothing listens
     *  on the port they go to. */
    public static void networkDown() {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        setClient(ApiClient.getClient().newBuilder().baseUrl("http://localhost:" + port + "/").build());
    }

    /** Replaces the app's one Retrofit (null: built again on the server setting at its next use). */
    static void setClient(Retrofit client) {
        try {
            Field retrofit = ApiClient.class.getDeclaredField("retrofit");
            retrofit.setAccessible(true);
            retrofit.set(null, client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The recordings folder, where the app's recorders write on the device. */
    public static File recordings() {
        File folder = new File(Environment.getExternalStorageDirectory(), "whitney");
        folder.mkdirs();
        return folder;
    }

    /**
     * Runs the main looper, its clock kept in step with the real one, until the condition holds,
     * for at most thirty seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text that a TextView of the screen or row shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Launches the app and fills in the login screen; returns the login screen after the click. */
    public static Activity submitLogin(String id, String password, boolean check) {
        Activity login = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(password);
        ((CheckBox) login.findViewById(R.id.chkSave)).setChecked(check);
        login.findViewById(R.id.first_time_sign_in).performClick();
        return login;
    }

    /** Signs in from a fresh launch and returns the screen that the sign-in opens. */
    public static Activity signIn(String id, String password, boolean check) {
        Activity login = submitLogin(id, password, check);
        idleUntil(login::isFinishing);
        return follow(login);
    }

    /** Signs pupil minsu (UserNo 101) in and opens a program's lesson table from the launcher. */
    public static Activity openProgram(int programNo) {
        Activity main = signIn("minsu", "minsu101", false);
        main.findViewById(new int[] {R.id.btnProgram1, R.id.btnProgram2, R.id.btnProgram3, R.id.btnProgram4, R.id.btnProgram5}[programNo - 41]).performClick();
        Activity table = follow(main);
        waitForRows(table, R.id.recyclerview);
        return table;
    }

    /** A later launch, after the sign-in: the launcher lists the programs and opens one's lesson table. */
    public static Activity reopenProgram(int programNo) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(new int[] {R.id.btnProgram1, R.id.btnProgram2, R.id.btnProgram3, R.id.btnProgram4, R.id.btnProgram5}[programNo - 41]).performClick();
        Activity table = follow(main);
        waitForRows(table, R.id.recyclerview);
        return table;
    }

    /** Idles until the list has rows and returns them laid out. */
    public static RecyclerView waitForRows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        return list;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** The row at the position, scrolled into view as the user would. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row whose title (or first title line) reads the given text. */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView text = row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(R.id.title1);
            if (title.equals(text.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens a lesson's study menu from the lesson table. */
    public static Activity openLesson(Activity table, int position) {
        row(waitForRows(table, R.id.recyclerview), position).performClick();
        return follow(table);
    }

    /** Opens a program's lesson, then the step behind a study menu button. */
    public static Activity openStep(int programNo, int lessonPosition, int menuButtonId) {
        Activity study = openLesson(openProgram(programNo), lessonPosition);
        study.findViewById(menuButtonId).performClick();
        return follow(study);
    }
}
