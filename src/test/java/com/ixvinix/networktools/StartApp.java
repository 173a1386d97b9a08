/*
 * Starts MainActivity under Robolectric with local external-IP and whois servers running, then
 * lets a second of main-looper time pass. It then prints every visible non-empty text on the
 * screen and saves the rendered window as a PNG under target. It is written as a JUnit test only
 * so that the runner can host it, and nothing is asserted.
 */
package com.ixvinix.networktools;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.ExternalIpServer;
import stubs.WhoisServer;

/**
 * The app's start under Robolectric, its host here (README: mvn -q test -Dtest=StartApp): runs
 * MainActivity with the stand-ins of stubs/ running, prints the texts on its screen and writes
 * target/start.png. Not a test: surefire picks it up only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void print(View view) {
        // An invisible group hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        try (ExternalIpServer ip = new ExternalIpServer();
             WhoisServer registry = new WhoisServer("whois.internic.net");
             WhoisServer registrar = new WhoisServer("whois.registrar.example")) {
            // Runs AsyncTasks inline so the IP line is already filled when the screen is read.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Also runs any posted work due within that second, such as the fragment commit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            print(screen);
            // Native graphics mode makes this draw produce real pixels, at the decor view's
            // laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }
}
