/*
 * Starts the app the way the launcher would and saves a PNG of the first screen. launch() looks up
 * the launcher activity from the launch intent, drives it through setup, and lets the main looper
 * settle before handing it to screenshot(). screenshot() forces a size and a layout on the
 * window's root view, draws it into an ARGB bitmap, and writes that bitmap under
 * target/screenshots.
 */
package com.zaldanix.clusbsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as the Android host would: the Application, then the launcher activity that
 * the package manager gives for the launch intent. Leaves target/screenshots/launch.png.
 * Run: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The component's class name is loaded so that buildActivity gets a Class, and asSubclass
        // throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the messages that setup posted to the main looper, so the screenshot shows the
        // screen after they have run.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "launch");
        System.out.println("Started " + activity.getClass().getName() + "; screenshot: target/screenshots/launch.png");
    }

    /** Draws the activity's window with the host's graphics into target/screenshots/{sName}.png. */
    public static File screenshot(Activity activity, String sName) throws java.io.IOException
    {
        View root = activity.getWindow().getDecorView().getRootView();
        // A window that has not been laid out reports a width or height of 0, and createBitmap
        // rejects a zero size, so 480 by 800 stands in.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring with EXACTLY specs and then calling layout makes the whole view tree take the
        // chosen size before draw, even when the host never laid it out.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File folder = new File("target/screenshots");
        folder.mkdirs();
        File file = new File(folder, sName + ".png");
        // Try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
