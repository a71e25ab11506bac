/*
 * Drives the launcher activity through the MainScreen and Screens helpers to check the welcome
 * tour, the quick-start panel, the tutorial list, the new-app screen and the pro state that
 * purchases switch on and off. Each test starts the app into the shared controller field, and the
 * @After method finishes whichever activity it holds last, so the engine is stopped before the
 * next test. After a tap, the tests idle the main looper so the app's posted timers and button
 * updates have run before anything is asserted.
 */
package com.sellavo.seqvence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.BillingManager;
import app.context.AudioEngine;
import app.ui.welcome.LastPageFragment;

import co.seqvence.seqvence2.free.R;

import com.android.billingclient.api.Purchase;
import com.sellavo.seqvence.editors.activities.ActivityNewApp;
import com.sellavo.seqvence.editors.activities.ActivityTutorials;
import com.sellavo.seqvence.editors.activities.ActivityWelcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/** Learn the app (welcome tour, quick-start panel, video tutorials) and the upgrade / "new app" screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearnAndUpgradeJobsTest {

    /**
     * The current main activity; tests that restart the app reassign it, so teardown only ever
     * closes the latest one.
     */
    private ActivityController<Activity> controller;

    @After
    public void exitApp() {
        // Still null when start() threw before returning, and then there is nothing to finish.
        if (controller != null) {
            MainScreen.finish(controller);
        }
    }

    @Test
    public void aFirstStartOpensTheWelcomeTourAndALaterStartDoesNot() throws Exception {
        controller = MainScreen.start();
        // nextStarted fails unless the first start launched ActivityWelcome among its started
        // activities.
        MainScreen.nextStarted(controller.get(), ActivityWelcome.class);
        MainScreen.finish(controller);
        // A second start in the same test sees whatever the first run recorded, so it must not
        // open the tour again.
        controller = MainScreen.start();
        // Drains every intent the second start queued; an empty queue passes.
        for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(controller.get(), ActivityWelcome.class), started.getComponent());
        }
    }

    @Test
    public void quickStartOpensTheWelcomeTourWhoseButtonsWalkItsPages() throws Exception {
        controller = MainScreen.start();
        Screens.pickDrawerItem(controller.get(), R.id.action_quick_start_tutorials_free);
        // openStarted builds the activity the drawer pick started, since started activities are
        // only recorded, not run.
        ActivityController<ActivityWelcome> welcome = Screens.openStarted(controller, ActivityWelcome.class);
        ViewPager pager = (ViewPager) welcome.get().findViewById(R.id.viewPager);
        Button back = (Button) welcome.get().findViewById(R.id.btnBack);
        Button next = (Button) welcome.get().findViewById(R.id.btnNext);
        View skip = welcome.get().findViewById(R.id.btnSkip);
        // The 250 ms idle lets the 200 ms button tick set the labels checked below.
        MainScreen.idle(Duration.ofMillis(250));
        // Nine pages: the first page at position 0, video pages 1 to 7, and the finish page at 8.
        assertEquals(9, pager.getAdapter().getCount());
        // On the first page the back button's label is empty.
        assertEquals("", back.getText().toString());
        assertEquals("Next", next.getText().toString());

        // Pages 1 to 7 show videos 1 to 7; the finish page is the last page.
        for (int page = 1; page < 9; page++) {
            // After the k-th click the pager stands at position k; each page below 8 must carry
            // argIndex k, so pages 1 to 7 show videos 1 to 7.
            click(next);
            assertEquals(page, pager.getCurrentItem());
            if (page < 8) {
                assertEquals(page, page(welcome.get(), page).getArguments().getInt("argIndex"));
            }
        }
        assertTrue(page(welcome.get(), 8) instanceof LastPageFragment);
        assertEquals("Finish", next.getText().toString());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        // Going back from page 8 to 7 must restore the Next label and show the skip button again.
        click(back);
        assertEquals(7, pager.getCurrentItem());
        assertEquals("Next", next.getText().toString());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // A video page plays its video on the play button.
        Button play = (Button) page(welcome.get(), 7).getView().findViewById(R.id.btnPlayPauseText);
        click(play);
        assertEquals("Playing...", play.getText().toString());

        // The first click moves from page 7 to 8; the second is Finish on the last page, which
        // ends the activity.
        click(next);
        click(next);
        assertTrue(welcome.get().isFinishing());
        Screens.close(controller, welcome);
    }

    @Test
    public void theQuickStartPanelOpensTheTutorialVideosAndCloseHidesItForGood() throws Exception {
        controller = MainScreen.start();
        View panel = controller.get().findViewById(R.id.quickStartHolder);
        // A fresh start shows the quick-start panel.
        assertEquals(View.VISIBLE, panel.getVisibility());

        controller.get().findViewById(R.id.btnWatchQuickStart).performClick();
        ActivityController<ActivityTutorials> tutorials = Screens.openStarted(controller, ActivityTutorials.class);
        RecyclerView list = (RecyclerView) tutorials.get().findViewById(R.id.recyclerTutorials);
        assertEquals(4, list.getAdapter().getItemCount());
        // Row index 1 is the second of the four tutorials.
        View row = list.getChildAt(1);
        assertEquals("02 Simple Drum Beat", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.itemLinLayout).performClick();
        // Tapping the row must lead to that video's address, which Screens.assertViews checks on
        // the tutorials activity.
        Screens.assertViews(tutorials.get(), "https://youtu.be/VIDEO_ID_02?list=PLAYLIST_ID");
        Screens.close(controller, tutorials);

        controller.get().findViewById(R.id.btnCloseQuickStart).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Restarting proves the hidden state is kept across starts, not only on the current view.
        MainScreen.finish(controller);
        controller = MainScreen.start();
        assertEquals(View.GONE, controller.get().findViewById(R.id.quickStartHolder).getVisibility());

        // The drawer's video tutorials item opens the tutorial page.
        Screens.pickDrawerItem(controller.get(), R.id.action_youtube_tutorials_free);
        // In the free menu, the tutorials item goes through the same Screens.assertViews check
        // with the tutorial page's address.
        Screens.assertViews(controller.get(), "https://videos.example/tutorials");
    }

    @Test
    public void upgradeAndNewAppItemsOpenTheNewAppScreenWhoseButtonsGoToTheStoreOrClose() throws Exception {
        controller = MainScreen.start();
        Screens.pickDrawerItem(controller.get(), R.id.action_upgrade_pro);
        ActivityController<ActivityNewApp> screen = Screens.openStarted(controller, ActivityNewApp.class);
        // For a free user the pro-only text stays hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.textForPro).getVisibility());
        screen.get().findViewById(R.id.btnGo).performClick();
        // Go must lead to the store page of the free package and then finish the new-app screen.
        Screens.assertViews(screen.get(), "market://details?id=co.seqvence.seqvence2.free");
        assertTrue(screen.get().isFinishing());
        Screens.close(controller, screen);

        // Captured before the pick, so the check below proves newAppLastTime2 was written during
        // this pick and not earlier.
        long before = System.currentTimeMillis();
        Screens.pickDrawerItem(controller.get(), R.id.action_new_sequence_app);
        assertTrue(controller.get().getPreferences(0).getLong("newAppLastTime2", 0) >= before);
        screen = Screens.openStarted(controller, ActivityNewApp.class);
        screen.get().findViewById(R.id.btnClose).performClick();
        assertTrue(screen.get().isFinishing());
        Screens.close(controller, screen);
    }

    @Test
    public void aRestoredPurchaseTurnsProOnAndTheStoreSayingNothingBoughtTurnsItOff() throws Exception {
        controller = MainScreen.start();
        // The same Menu object is checked after each state change, so the drawer must update its
        // items in place.
        Menu menu = Screens.drawer(controller.get());
        assertFalse(AudioEngine.getInstance().mixerBoard.isPro());
        assertTrue(menu.findItem(R.id.action_upgrade_pro).isVisible());
        assertTrue(menu.findItem(R.id.action_quick_start_tutorials_free).isVisible());
        assertFalse(menu.findItem(R.id.action_quick_start_tutorials_pro).isVisible());

        // The store reports the one-time upgrade as bought.
        BillingManager billing = AudioEngine.getInstance().sampleLoader;
        // The third argument is passed as null; the purchase list holds one entry for the one-time
        // upgrade product.
        billing.notifyListeners(BillingManager.HINT_PURCHASES_UPDATED, List.of(new Purchase(
                "{\"productId\":\"a102_upgrade_onetime\",\"purchaseToken\":\"token\"}", "signature")), null);
        assertTrue(AudioEngine.getInstance().mixerBoard.isPro());
        // The default false means the assert only passes when pTemp was actually stored as true.
        assertTrue(controller.get().getPreferences(0).getBoolean("pTemp", false));
        assertFalse(menu.findItem(R.id.action_upgrade_pro).isVisible());
        assertFalse(menu.findItem(R.id.action_youtube_tutorials_free).isVisible());
        assertTrue(menu.findItem(R.id.action_youtube_tutorials_pro).isVisible());
        Screens.pickDrawerItem(controller.get(), R.id.action_new_sequence_app);
        ActivityController<ActivityNewApp> screen = Screens.openStarted(controller, ActivityNewApp.class);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.textForPro).getVisibility());
        Screens.close(controller, screen);

        // Back on the main screen the purchases are queried again: the store holds none.
        MainScreen.idle(Duration.ofSeconds(4));
        assertFalse(AudioEngine.getInstance().mixerBoard.isPro());
        // The default true means the key must exist and hold false; a removed key would fail.
        assertFalse(controller.get().getPreferences(0).getBoolean("pTemp", true));
        assertTrue(menu.findItem(R.id.action_upgrade_pro).isVisible());
    }

    // ---- helpers

    /** The welcome tour's page at a position of its pager. */
    private static Fragment page(ActivityWelcome welcome, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
        // returns null for a page the pager has not created.
        return welcome.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** A tap on a button, then the 200 ms tick that brings the welcome buttons up to date. */
    private static void click(View button) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(button.performClick());
        MainScreen.idle(Duration.ofMillis(250));
    }
}
