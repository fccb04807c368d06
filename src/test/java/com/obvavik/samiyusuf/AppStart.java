/*
 * Opens one chosen screen headlessly and dumps it. screen() turns the -Dscreen name into an
 * Activity class for the inherited setup to open. start() then lays out the window's decor view at
 * the display size, prints every visible non-empty text in tree order and draws the same laid-out
 * view into a PNG.
 */
package com.obvavik.samiyusuf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (see README, start.sh): the app under Robolectric as its host, with the media host stand-in on
 * localhost:8765. It opens the launcher, or the screen named by -Dscreen, prints the texts that the screen shows and
 * writes a PNG of it to target/screen.png. Not a test: surefire runs it only when asked for by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AudioScreenTest {

    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends Activity> screen() {
        // An empty name opens MainActivity, and a dotted name is used as given. A bare name such
        // as Audio338477 gets this package prefixed: com.obvavik.samiyusuf.Audio338477.
        String name = System.getProperty("screen", "");
        try {
            return (Class<? extends Activity>) Class.forName(name.isEmpty() ? MainActivity.class.getName()
                    : name.contains(".") ? name : getClass().getPackage().getName() + "." + name);
        } catch (ClassNotFoundException e) {
            // An unknown name fails the run with that name in the message.
            throw new IllegalArgumentException("no screen " + name, e);
        }
    }

    @Test
    public void start() throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs at the display size from the Config qualifiers make the decor view fill
        // the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png");
    }

    private static void print(View view) {
        // A hidden view returns before its children are visited, so nothing inside a GONE or
        // INVISIBLE group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
