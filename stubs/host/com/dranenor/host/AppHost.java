// The host's part of the app's start under Robolectric, as a device and its launcher do it: it starts
// the stand-in server, points the app's setting at it, launches MainActivity from the launcher
// intent and runs the main looper alongside real time. It also reads what is on screen.
package com.dranenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AppHost {
    public final StandInServer server;
    public ActivityController<MainActivity> controller;

    /** The device's ANDROID_ID. */
    public static final String DEVICE_ID = "5c0ffee5c0ffee01";

    /** Classes that start the app run with @LazyApplication(LazyLoad.ON), so the app is created here, after the device's id is set. */
    public AppHost() throws ReflectiveOperationException, IOException {
        server = new StandInServer(0);
        // A device has its ANDROID_ID before any app starts; Robolectric's store takes it without a resolver.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, DEVICE_ID);
        // A new process has no id cached yet; here the app's static location manager would keep an earlier test's.
        Field cachedId = NetworkLocationManager.class.getDeclaredField("deviceId");
        cachedId.setAccessible(true);
        cachedId.set(NetworkLocationManager.getInstance(), null);
        SettingsStore.putString(RuntimeEnvironment.getApplication(), "baseUrlOverride:String", server.baseUrl());
        // A device starts each run in a new process; here the app's static database handle, opened
        // once per JVM, would keep an earlier test's file: point it at this test's data directory.
        SpeedTestDatabase.open(RuntimeEnvironment.getApplication());
    }

    /** Launches MainActivity as the launcher does and lets it settle. */
    public MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        run(500);
        return controller.get();
    }

    /** Runs the main looper for `millis` of real time and of the app's clock, whichever ends later. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis, clockEnd = SystemClock.uptimeMillis() + millis;
        while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd) {
            step();
        }
    }

    /** Runs the main looper until `done` holds or `millis` of real time have passed; returns whether it held. */
    public boolean runUntil(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Taps the middle of `view` with a finger: a down and an up through the activity's window. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MainActivity activity = controller.get();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        step();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    /** The shown view whose text is `text` (buttons included), or null. */
    public View viewWithText(String text) {
        return find(controller.get().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing dialog of the activity's dialog fragment tagged `tag`, or null. */
    public AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                ? (AlertDialog) fragment.getDialog() : null;
    }

    /** The texts of the shown TextViews (buttons included), in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(controller.get().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window once, as a device's next frame does (scrolls and animations advance when drawn). */
    public Bitmap frame() {
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the window into a PNG file. */
    public void screenshot(File png) throws IOException {
        Bitmap bitmap = frame();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Nothing draws frames here, so the views' animations would stay at their first frame: ends them, as a display's frames would. */
    private static void endAnimations(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().setStartTime(-3600000);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }
}
