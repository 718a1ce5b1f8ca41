/*
 * Drives the app end to end under Robolectric. It registers an account on the ServiceStub server
 * through the TestServer rule, types that account into the launcher's sign-in form and clicks sign
 * in, then builds the activity the launcher started from its captured intent. Between steps it
 * polls with idle, which sleeps in real time so work on other threads can progress and then runs
 * whatever is queued on the main looper. Each screen reached has its visible text printed, and the
 * last one is also saved as a PNG when drawing works.
 */
package com.zenvetia.worldcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.worldcam.activity.MainActivity;
import com.zenvetia.worldcam.activity.MainPageActivity;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (README): signs in through the launcher against the stand-in and prints the screen reached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Registered first and then typed into the form, so the two uses must stay the same value for
     * sign-in to succeed.
     */
    private static final String ACCOUNT = "demo@worldcam.example";
    @Rule public TestServer mServer = new TestServer();

    @Test
    public void start() throws Exception {
        mServer.register(ACCOUNT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("Launcher", main);
        ((EditText) main.findViewById(R.id.et_account)).setText(ACCOUNT);
        ((EditText) main.findViewById(R.id.et_password)).setText(TestServer.PASSWORD);
        main.findViewById(R.id.bt_login).performClick();
        // Polls at most 500 rounds of 20 ms, about 10 seconds, and stops early once the launcher
        // finishes; if nothing was started by then, the intent below is null and the run fails.
        for (int i = 0; i < 500 && !main.isFinishing(); i++) idle(20);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null) throw new AssertionError("sign-in did not open the projects screen");

        SharedPreferencesManager preferences = new SharedPreferencesManager(main);
        String token = preferences.GetToken();
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        View progress = page.findViewById(R.id.progressBar2);
        // Keeps polling while the stored token still equals the one sign-in left or the progress
        // bar is still shown, so it ends once both have changed or after 500 rounds.
        for (int i = 0; i < 500 && (token.equals(preferences.GetToken()) || progress.isShown()); i++) idle(20);
        idle(200);
        print("Projects screen of " + preferences.GetAccount(), page);
        // Drawing needs native graphics; any Exception or LinkageError, including a target
        // directory that does not exist, is printed instead of failing the run.
        try {
            View decor = page.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/startapp-screen.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: target/startapp-screen.png");
        } catch (Exception | LinkageError e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree. EditText is tested before TextView
        // because it is one, so input fields show their hint rather than their text.
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] hint: " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
