/*
 * Runs the app's launcher activity under Robolectric with native graphics and records what it
 * shows. The launch intent comes from the package manager, and its class is loaded and driven
 * through setup until it is resumed. The window's decor view is then laid out at a fixed 480 by
 * 800 and drawn into a bitmap, which is saved as PNG. Finally the view tree is walked and each
 * visible text is written, one per line, into the same directory.
 */
package it.valrevan.sstpvpnclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.junit.Assert.fail;

/**
 * The start command (README): starts the app as Android does, in Robolectric. The Application named in the
 * manifest is created, the activity of the MAIN/LAUNCHER filter is brought to resumed, and what its window
 * shows is written to target/start/screen.png and target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            fail("the manifest has no MAIN/LAUNCHER activity");
        }
        String name = launch.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            // asSubclass turns a class that is not an Activity into a ClassCastException here,
            // before buildActivity is reached.
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            fail("the launcher activity " + name + " is not in the build yet (see app/excluded-sources.txt)");
            // fail always throws; the return only lets the compiler see that type is assigned on
            // every path below.
            return;
        }
        // setup() runs create, start, postCreate, resume and visible in order, so the window and
        // its content exist when the decor view is read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand fixes the size the bitmap is drawn at; without it the
        // decor view can have zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The result is ignored: mkdirs returns false when the directory already exists, and a
        // real failure shows up when the stream opens.
        dir.mkdirs();
        File png = new File(dir, "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File texts = new File(dir, "texts.txt");
        try (PrintWriter out = new PrintWriter(texts, "UTF-8")) {
            writeTexts(root, out);
        }
        System.out.println("Resumed " + name + "; screen: " + png.getAbsolutePath() + "; texts: " + texts.getAbsolutePath());
    }

    /**
     * Depth-first in child order, so parents print before their children; a view that is not
     * VISIBLE hides its whole subtree, and empty texts are skipped.
     */
    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeTexts(group.getChildAt(i), out);
            }
        }
    }
}
