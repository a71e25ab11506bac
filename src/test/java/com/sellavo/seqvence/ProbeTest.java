package com.sellavo.seqvence;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.context.AudioEngine;
import com.sellavo.seqvence.editors.fragment_combinator.CombinatorGroupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        ActivityController<Activity> c = MainScreen.start();
        System.out.println("PROBE ready after start " + AudioEngine.getInstance().ready + " running " + AudioEngine.getInstance().running + " lib " + app.library.SampleLibrary.getInstance().getEntryCount());
        View root = ((FragmentActivity) c.get()).getSupportFragmentManager().findFragmentByTag("fragmentCombinator").getView();
        CombinatorGroupView g = find(root);
        Rect r = new Rect();
        g.cells.fillContentRect(r);
        float x = r.left + 1.5f * r.width() / g.drawData.columns, y = r.centerY();
        long t = SystemClock.uptimeMillis();
        g.cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        g.cells.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreen.idle(Duration.ofMillis(500));
        System.out.println("PROBE clips " + AudioEngine.getInstance().config.getController().getPatterns().get(0).clips.size() + " ready " + AudioEngine.getInstance().ready);
        MainScreen.screenshot(c.get(), "probe", 480, 800);
        MainScreen.finish(c);
    }
    static CombinatorGroupView find(View v) {
        if (v instanceof CombinatorGroupView) return (CombinatorGroupView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { CombinatorGroupView g = find(((ViewGroup) v).getChildAt(i)); if (g != null) return g; }
        return null;
    }
}
