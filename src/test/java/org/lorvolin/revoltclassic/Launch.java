package org.lorvolin.revoltclassic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts Main as the launcher does, with Robolectric as the phone: lets preparation finish, hands it
 * the surface as the system would, lets two seconds pass, then prints the screen and what the native
 * stand-in was handed. Run with -Dtest=Launch; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Launches Main as the launcher does, and waits as {@link #await} does. */
    public static ActivityController<Main> start() throws InterruptedException {
        return await(Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
    }

    /** Runs the UI thread until the game screen or the failure text is shown. */
    public static ActivityController<Main> await(ActivityController<Main> controller) throws InterruptedException {
        for (int wait = 0; wait < 1000 && controller.get().surfaceView == null && !text(content(controller.get())).startsWith("Preparation failed"); wait++) {
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** A holder, as the system's, whose surface is real; it notes each call Main makes, such as "setFixedSize [1280, 576]". */
    public static SurfaceHolder holder(List<String> calls) {
        Surface surface = new Surface(new SurfaceTexture(0));
        return (SurfaceHolder) Proxy.newProxyInstance(Launch.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
            (proxy, method, arguments) -> calls.add(method.getName() + " " + Arrays.toString(arguments)) && method.getName().equals("getSurface") ? surface : null);
    }

    /** What Main handed the native stand-in, a line a call. */
    public static List<String> log() { return ShadowLog.getLogsForTag("RevoltGame").stream().map(item -> item.msg).collect(Collectors.toList()); }

    /** The last line of {@link #log}. */
    public static String last() { List<String> log = log(); return log.get(log.size() - 1); }

    public static View content(Main main) { return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0); }

    public static String text(View view) { return view instanceof TextView ? ((TextView) view).getText().toString() : ""; }

    @Test public void launch() throws InterruptedException {
        Main main = start().get();
        if (main.surfaceView != null) {
            main.surfaceChanged(holder(new ArrayList<>()), 0, main.surfaceView.getWidth(), main.surfaceView.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        print(content(main), "");
        System.out.println("Handed to the native library:");
        for (String line : log()) System.out.println("  " + line);
    }

    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + " at " + view.getLeft() + "," + view.getTop()
            + (view instanceof TextView ? " \"" + text(view) + "\"" : ""));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
