package com.welsavio.sudakids.activity;

import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens: the server address, the tablet test and the short sounds.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Read once from the "sudakids.server" setting (a system property), without a trailing slash.
     */
    public static final String serverUrl = System.getProperty("sudakids.server", "http://localhost:8080");

    /**
     * True when the short screen side is more than 2 whole inches.
     */
    protected boolean bTablet() {
        int portrait_width_pixel = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int dots_per_virtual_inch = getResources().getDisplayMetrics().densityDpi;
        float virtualInch = portrait_width_pixel / dots_per_virtual_inch;
        return virtualInch > 2;
    }

    /**
     * Plays a sound from res/raw once and releases its player when it ends.
     */
    public void playAudio(int rawId) {
        MediaPlayer player = MediaPlayer.create(this, rawId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
