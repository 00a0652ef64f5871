/*
 * Starts MainActivity against the forum server from the rule and waits for the root forum list. It
 * then prints every visible non-empty text on the screen in view-tree order and renders the decor
 * view into a PNG under target. The assertions check the action bar title and the first three
 * texts gathered by collectTexts, so they depend on the layout's tree order.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static testutil.ForumTestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import testutil.ForumServerRule;

/**
 * The app's start (README): the forum server stand-in, MainActivity, the forum list loaded; the
 * texts on the screen are printed and a screenshot is written to target/forum-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityStartTest {
    @Rule
    public final ForumServerRule forum = new ForumServerRule();

    @Test
    public void startShowsTheForumModuleAndItsRootForums() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(com.magic.soccer.predictions.R.id.list);
        // Waits for the list to be visible with more than one adapter entry, counting any header
        // or footer the adapter includes.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 1);

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("On the screen: " + texts);
        // The bitmap takes the decor view's laid-out size, which is 720 by 1280 pixels on the
        // configured 360 by 640 dp xhdpi screen. NATIVE graphics mode is what makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Creates the directory so the write does not fail when target is missing; an existing
        // directory is left as it is.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", "forum-start.png"))) {
            // PNG is lossless, so the quality argument 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Fan Forum", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Matchday", "Community", "Fan Forum"), texts.subList(0, 3));
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text ends that branch. One with empty text adds nothing and, not being a
        // ViewGroup, is not searched further. Children are visited in index order, so the texts
        // come depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
