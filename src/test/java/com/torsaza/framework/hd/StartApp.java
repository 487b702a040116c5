package com.torsaza.framework.hd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.ShadowSurfaceHost;
import com.torsaza.framework.stubs.server.NBSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, Robolectric: launches Home2Activity (the launcher), prints the
 * texts on the screen and writes a screenshot to target/start.png. With -Dbook=PATH it then opens
 * that book the way a user does, through the file browser's result (109) to the reading screen,
 * and shows that screen too (target/start-book.png). The book-store stand-in (NBSServer) runs on
 * 127.0.0.1 meanwhile (port -Dtorsaza.nbs.port, default a free one) and the app is pointed at it.
 * <p>
 * Not a test (surefire's default includes do not match it); run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dbook=/path/to/book.txt]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a screen of the screenshot's size; the page view paints a surface, which Robolectric has not: ShadowSurfaceHost
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowSurfaceHost.class)
public class StartApp {
    private static final int W = 480;
    private static final int H = 800;

    @Test
    public void start() throws Exception {
        NBSServer server = NBSServer.start(Integer.getInteger(NBSServer.PORT_PROPERTY, 0));
        NBSConstant.setServer(server.getBaseUrl());
        System.out.println("Book-store stand-in: " + server.getBaseUrl());
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        show(home, "target/start.png");

        String book = System.getProperty("book");
        if (book == null || book.length() == 0) {
            return;
        }
        File file = new File(book);
        if (!file.exists()) {
            System.out.println("No such book: " + file.getAbsolutePath());
            return;
        }
        // the file browser hands the chosen file back to the launcher
        Intent browser = new Intent().setClassName(home, "com.torsaza.framework.os.android.ui.activity.OpenFileActivity");
        home.startActivityForResult(browser, 109);
        shadowOf(home).receiveResult(browser, Activity.RESULT_OK,
                new Intent().putExtra(Home2Activity.EXTRA_OPEN_FILE_PATH, file.getAbsolutePath()));
        Intent open = null;
        Intent next;
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && Home2Activity.READER_CLASS.equals(next.getComponent().getClassName())) {
                open = next;
            }
        }
        if (open == null) {
            System.out.println("The launcher did not open the book.");
            return;
        }
        System.out.println("Opening " + open.getStringExtra(Intent.ACTION_VIEW) + " (action " + open.getAction() + ")");
        Class<? extends Activity> reader;
        try {
            reader = Class.forName(Home2Activity.READER_CLASS).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The reading screen (TorsaZaApp) is not in the build yet.");
            return;
        }
        Activity act = Robolectric.buildActivity(reader, open).setup().get();
        show(act, "target/start-book.png");
    }

    /** Lays the screen out, prints its texts and writes its picture. */
    private static void show(Activity act, String png) throws IOException {
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, H);
        // what the layout set off (the page view paints its surface through messages) runs first
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("== " + act.getClass().getSimpleName());
        for (String t : texts) {
            System.out.println("  " + t);
        }
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(png);
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                texts.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), texts);
            }
        }
    }
}
