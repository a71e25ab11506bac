package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.context.AudioEngine;

import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the launcher activity as Android does, answers what it asks the user and draws its window. */
final class MainScreen {

    private MainScreen() {
    }

    /** An intent for the one activity the manifest declares for ACTION_MAIN / CATEGORY_LAUNCHER. */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals("launcher activities", 1, found.size());
        return new Intent(main).setClassName(app, found.get(0).activityInfo.name);
    }

    /**
     * Builds and resumes the launcher activity, waits for its background set-up, runs its start-up
     * timers (pager at 1 s, video hidden at 3 s, permission request at 4 s, play button at 4.5 s)
     * and grants the storage permissions when it asks for them.
     */
    static ActivityController<Activity> start() throws Exception {
        // A new process has no engine: one an earlier test left running is stopped the way the
        // app's exit stops it.
        if (AudioEngine.getInstance() != null) {
            AudioEngine.stop(RuntimeEnvironment.getApplication());
        }
        Intent intent = launcherIntent();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller =
                (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
        awaitBackgroundTasks();
        idle(Duration.ofSeconds(4));
        grantRequestedPermissions(controller.get());
        idle(Duration.ofSeconds(2));
        return controller;
    }

    /** Answers a pending permission request the way a user who taps "Allow" does. */
    static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Waits until the AsyncTasks started so far have run, then runs their onPostExecute. */
    static void awaitBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("background tasks finished", done.await(60, TimeUnit.SECONDS));
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Ends the activity through its finish path (onPause, onStop, onDestroy), which stops the engine. */
    static void finish(ActivityController<Activity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
        idle(Duration.ZERO);
    }

    /** The track groups FragmentCombinator shows on the Scene page, in order. */
    static List<CombinatorGroupView> sceneGroups(Activity activity, List<CombinatorGroupView> into) {
        View root = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("fragmentCombinator").getView();
        collect(root, into);
        return into;
    }

    private static void collect(View view, List<CombinatorGroupView> into) {
        if (view instanceof CombinatorGroupView) {
            into.add((CombinatorGroupView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Taps the middle of a group's clip cell with a finger. */
    static void tapCell(CombinatorGroupView group, int cell) {
        Rect content = new Rect();
        group.cells.fillContentRect(content);
        int columns = group.drawData.columns;
        float x = content.left + (cell % columns + 0.5f) * content.width() / columns;
        float y = content.top + (cell / columns + 0.5f) * content.height() / group.drawData.rows;
        long down = SystemClock.uptimeMillis();
        group.cells.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        group.cells.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        idle(Duration.ofMillis(100));
    }

    /** The next activity the given one started of the given class, skipping the others. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Draws the window's decor view, measured and laid out at width x height, to target/screenshots. */
    static File screenshot(Activity activity, String name, int width, int height) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file);
        return file;
    }
}
