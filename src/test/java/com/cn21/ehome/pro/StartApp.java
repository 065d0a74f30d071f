package com.cn21.ehome.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * The start command (run only when asked: mvn -B -q test -Dtest=StartApp): starts the stand-in servers and points
 * the settings at them, starts the app from its launcher under Robolectric (the manifest's application, then the
 * launcher activity), prints the text of every window on screen (the activity and its popups) and saves a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Before the application is created, so that it reads the settings that point at the stand-ins. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        // Runs before Robolectric creates the application, so the application reads the settings
        // that point at the servers.
        StandIns.startAll();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity. Otherwise launch is null and the next
        // line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Drains work the activity posted during setup, such as popups, before the windows are
        // listed.
        TestApp.idle();

        View decor = activity.getWindow().getDecorView();
        // Sized from the qualifiers: 360dp × 640dp at xhdpi (2×) gives 720 × 1280 px.
        Rect screen = new Rect(0, 0, app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("== " + app.getClass().getName() + " started " + launcher.getName());
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every root is drawn onto one canvas, so a later root paints over an earlier one.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            Rect frame = new Rect(screen);
            // A popup is measured to the full width and at most the screen height, then placed by
            // its gravity and x/y offsets, as the window manager would place it. The activity's
            // decor fills the screen exactly.
            if (root != decor) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                root.measure(View.MeasureSpec.makeMeasureSpec(screen.width(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(screen.height(), View.MeasureSpec.AT_MOST));
                Gravity.apply(params.gravity, root.getMeasuredWidth(), root.getMeasuredHeight(), screen, params.x, params.y, frame);
            } else {
                root.measure(View.MeasureSpec.makeMeasureSpec(screen.width(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(screen.height(), View.MeasureSpec.EXACTLY));
            }
            // Each window is laid out at the origin. Its frame offset is applied only when
            // drawing, through the canvas translation.
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            // Assumes every root name contains '/'. Without one, lastIndexOf gives -1 and
            // substring throws.
            System.out.println("-- window " + name.substring(0, name.lastIndexOf('/')));
            print(root);
            // Saving and restoring keeps one window's translation from shifting the next.
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        // FileOutputStream does not create directories, so target must exist, as it does under a
        // Maven build.
        File shot = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + shot.getAbsolutePath());
    }

    /** Prints the text of each shown TextView (buttons included) in the tree. */
    private static void print(View view) {
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
