package com.welsavio.sudakids;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/shot-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    @Test
    public void step() throws Exception {
        StandIn.start();
        Activity table = StandIn.openProgram(42);
        shot(table, "table");
        Activity study = StandIn.openLesson(table, 0);
        shot(study, "study");
        study.findViewById(R.id.btnMenu2).performClick();
        Activity v2 = StandIn.follow(study);
        StandIn.idleUntil(() -> ((android.widget.ViewAnimator) v2.findViewById(R.id.view_switcher)).getDisplayedChild() == 0);
        shot(v2, "voca2");
        study.findViewById(R.id.btnMenu1).performClick();
        Activity v1 = StandIn.follow(study);
        StandIn.idleUntil(() -> ((android.widget.ViewAnimator) v1.findViewById(R.id.view_switcher)).getDisplayedChild() == 0);
        shot(v1, "voca1");
    }
}
