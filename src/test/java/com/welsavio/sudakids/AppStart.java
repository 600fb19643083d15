/*
 * Boots MainActivity under Robolectric after StandIn.start() and, while the current screen is
 * finishing, asks StandIn.follow for the screen it started. It stops at the first screen that
 * stays open and prints that screen's class name and its visible texts, depth-first. Then it draws
 * the screen's decor view into a bitmap and writes it as a PNG.
 */
package com.welsavio.sudakids;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsavio.sudakids.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: boots the launcher on the stand-in server, follows the screens it
 * opens, prints the texts of the screen it lands on and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A screen that starts another and closes itself reports isFinishing; following until one
        // does not gives the screen a user would be left on.
        while (activity.isFinishing()) {
            activity = StandIn.follow(activity);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size after setup; with native graphics mode,
        // draw fills it with rendered pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so the test fails when
        // run outside a folder that has one.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
    }

    /**
     * An invisible view returns before the recursion, so its whole subtree is skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView, such as an unfilled input, falls back to its hint; when both are
            // empty nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
