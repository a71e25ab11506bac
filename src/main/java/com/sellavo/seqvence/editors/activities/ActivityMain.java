/*
 * Runs the main screen's licence, purchase and ad flow, and picks which project a new session
 * opens. onCreate installs a LicenseState as the engine's mixerBoard, seeded from the cached
 * "pTemp" preference, and a BillingManager as its sampleLoader with this activity registered as a
 * listener. Purchase-list events from that billing object go to onEvent, which recomputes the pro
 * flag from three SKUs, caches it, and refreshes the nav menu, header and ad area.
 * onActivityResult turns the upgrade screen's chosen payment type into a SKU and starts the
 * purchase. The autosave file decides whether startup loads the tutorial, the last session or an
 * empty project.
 */
package com.sellavo.seqvence.editors.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.Listener;
import app.base.Notifier;
import app.context.AudioEngine;
import app.license.LicenseState;

import app.util.EventUtils;
import app.billing.BillingManager;

import co.seqvence.seqvence2.free.R;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class ActivityMain extends MainActivityBase implements com.google.android.gms.ads.reward.RewardedVideoAdListener, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ActivityMain", "onCreate: ");
        // The license object must be in place before the isPro check below, and before any later
        // code that casts mixerBoard to LicenseState. It starts from the last cached result, so
        // the UI is right before billing reports back.
        AudioEngine.getInstance().mixerBoard = new LicenseState();
        ((LicenseState)AudioEngine.getInstance().mixerBoard).setPro(this.getPreferences(0).getBoolean("pTemp", false));
        this.checkAutosavedProject();
        // The billing object is shared through the engine singleton, and onEvent identifies its
        // notifications by comparing the sender with this same instance.
        AudioEngine.getInstance().sampleLoader = new BillingManager();
        AudioEngine.getInstance().sampleLoader.attachActivity((Activity)this);
        AudioEngine.getInstance().sampleLoader.addListener((Listener)this);
        // Ads are set up only for non-pro users, judged by the cached flag. If a later purchase
        // update turns on pro, updateAds hides the banner.
        if(!AudioEngine.getInstance().mixerBoard.isPro()) {
            com.google.android.gms.ads.MobileAds.initialize(this, this.getResources().getString(R.string.admob_app_id));
            this.requestAds();
        }

    }

    @Override
    protected void onDestroy() {
        // The null guards let teardown run even if the engine or billing object was never set up.
        // The listener is removed before release and destroy, so no purchase events reach an
        // activity that is going away.
        if(AudioEngine.getInstance() != null && AudioEngine.getInstance().sampleLoader != null) {
            AudioEngine.getInstance().sampleLoader.removeListener(this);
            AudioEngine.getInstance().sampleLoader.release();
            AudioEngine.getInstance().sampleLoader.destroy();
        }

        Log.d("ActivityMain", "onDestroy: ");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queues a refresh to run 3000 ms after each resume, on the handler inherited from the
        // base class.
        this.handler.postDelayed(new MainRefreshRunnable(this), 3000L);
    }

    /**
     * Free users get the banner loaded at most once per activity instance, guarded by adShown. Pro
     * users get the banner hidden and detached from its parent.
     */
    private void updateAds() {
        AdView adView = (AdView)this.findViewById(R.id.adView);
        if(adView != null && AudioEngine.getInstance() != null && AudioEngine.getInstance().mixerBoard != null) {
            if(!AudioEngine.getInstance().mixerBoard.isPro()) {
                if(this.adShown) {
                    return;
                }
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(EventUtils.createAdRequest());
                this.adShown = true;
                View fab = this.findViewById(R.id.fab);
                if(fab != null) {
                    // Lifts the floating button clear of the banner by 48 dp, but only if its
                    // bottom margin is still below 48 dp, so repeated calls do not stack. Example:
                    // with onedp = 3 px, raise = 144; a margin of 48 becomes 192, and a margin of
                    // 200 is left alone.
                    int oneDp = this.getResources().getDimensionPixelSize(R.dimen.onedp);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)fab.getLayoutParams();
                    int margin = lp.bottomMargin;
                    int raise = oneDp * 48;
                    if(margin < raise) {
                        lp.bottomMargin = margin + raise;
                        fab.setLayoutParams(lp);
                    }
                }
            } else {
                adView.setVisibility(View.GONE);
                ViewGroup vg = (ViewGroup)this.findViewById(R.id.adViewParentGroup);
                if(vg != null) {
                    vg.removeView(adView);
                }
            }

        }
    }

    @Override
    protected void showQuickStartTutorials() {
        // Recording welcomeShown here means onProjectReset will not open the welcome screen again
        // on its own.
        this.getPreferences(0).edit().putBoolean("welcomeShown", true).commit();
        Intent intent = new Intent(this, ActivityWelcome.class);
        this.startActivity(intent);
    }

    private void updateNavHeader() {
        NavigationView navigationView = (NavigationView)this.findViewById(R.id.nav_view);
        if(navigationView != null) {
            TextView tv = (TextView)navigationView.findViewById(R.id.navInfoText);
            ImageView iv = (ImageView)navigationView.findViewById(R.id.imgHeader);
            if(iv != null) {
                // The header art is chosen by the license's name ("Pro"), while the menu and ads
                // use isPro().
                if(AudioEngine.getInstance().mixerBoard.getName().equals("Pro")) {
                    iv.setImageResource(R.drawable.navbar2_pro);
                } else {
                    iv.setImageResource(R.drawable.navbar2_free);
                }
            }

            if(tv != null) {
                String ss = null;

                try {
                    ss = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if(ss != null) {
                    String version = "v";
                    // 45 is '-': the version suffix after the last dash is cut off
                    int index = ss.lastIndexOf(45);
                    // Example: versionName "2.4.1-free" has its last '-' at index 5 and shows as
                    // "v2.4.1". A name with no dash is shown whole after the "v".
                    version = index != -1?version + ss.substring(0, index):version + ss;
                    tv.setText(version);
                }
            }
        }

    }

    private void updateNavMenu() {
        NavigationView navigationView = (NavigationView)this.findViewById(R.id.nav_view);
        if(navigationView != null) {
            Menu menu = navigationView.getMenu();
            if(menu != null) {
                // Free users see the upgrade item and the free tutorial entries; pro users see
                // only the pro tutorial entries. The four tutorial items are used without a null
                // check, so the menu must define all of them.
                boolean isPro = AudioEngine.getInstance().mixerBoard.isPro();
                MenuItem actionUpgradePro = menu.findItem(R.id.action_upgrade_pro);
                if(actionUpgradePro != null) {
                    actionUpgradePro.setVisible(!isPro);
                }

                menu.findItem(R.id.action_quick_start_tutorials_free).setVisible(!isPro);
                menu.findItem(R.id.action_youtube_tutorials_free).setVisible(!isPro);
                menu.findItem(R.id.action_quick_start_tutorials_pro).setVisible(isPro);
                menu.findItem(R.id.action_youtube_tutorials_pro).setVisible(isPro);
            }
        }

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
    }

    private void restoreProject() {
        MainActivityBase.ExtrasHolder extrasHolder = new MainActivityBase.ExtrasHolder();
        // The loader fills extrasHolder with the saved extras. On success, the engine's data path
        // comes from the saved "projectCurrPath", falling back to the empty-project path if that
        // key or the extras are absent. On failure, a fresh empty project is created.
        if(this.loadProjectFiles(autosavePath, extrasHolder)) {
            String projectCurrPath = MainActivityBase.emptyProjectPath;
            if(extrasHolder.extras != null) {
                AudioEngine.getInstance().dataPath = extrasHolder.extras.optString("projectCurrPath", projectCurrPath);
            } else {
                AudioEngine.getInstance().dataPath = projectCurrPath;
            }

            AudioEngine.getInstance().config.getController().updatePlayback(702);
        } else {
            this.createProject(MainActivityBase.emptyProjectPath);
        }

    }

    private void checkAutosavedProject() {
        // Runs only when the session is flagged for loading. With no autosave file the tutorial
        // project opens. With one, the useAutosavedProject resource chooses between restoring it
        // and starting empty.
        if(sessionNeedsLoad) {
            File currentProjectFile = new File(autosavePath);
            boolean useLastProject = this.getResources().getBoolean(R.bool.useAutosavedProject);
            if(!currentProjectFile.exists()) {
                this.createProject(MainActivityBase.tutorialProjectPath);
            } else if(useLastProject) {
                this.restoreProject();
            } else {
                this.createProject(MainActivityBase.emptyProjectPath);
            }
        }

    }

    @Override
    protected void onProjectReset() {
        boolean welcomeShown = this.getPreferences(0).getBoolean("welcomeShown", false);
        File currentProjectFile = new File(autosavePath);
        // The welcome screen opens only on a first run, when the flag is unset and no autosave
        // exists. The flag is committed before launching, so it is shown once.
        if(!welcomeShown && !currentProjectFile.exists()) {
            this.getPreferences(0).edit().putBoolean("welcomeShown", true).commit();
            Intent intent = new Intent(this, ActivityWelcome.class);
            this.startActivity(intent);
        }

    }

    public void createNewProject() {
        Intent intent = new Intent(this, ActivityNewApp.class);
        this.startActivity(intent);
    }

    /**
     * Opens the same upgrade screen as createNewProject, whatever the tag.
     */
    @Override
    public void refreshTab(String tag) {
        Intent intent = new Intent(this, ActivityNewApp.class);
        this.startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        super.onNavigationItemSelected(menuItem);
        // The test item consumes the one-time upgrade purchase, if one is on record, so that SKU
        // can be bought again. The upgrade item opens the upgrade screen. The selection is always
        // reported as handled.
        if(menuItem.getItemId() == R.id.test_consume) {
            com.android.billingclient.api.Purchase purchase = AudioEngine.getInstance().sampleLoader.getPurchaseStore().getPurchase("a102_upgrade_onetime");
            if(purchase != null) {
                AudioEngine.getInstance().sampleLoader.getPurchaseStore().consumePurchase(purchase.getPurchaseToken());
            }
        } else if(menuItem.getItemId() == R.id.action_upgrade_pro) {
            this.createNewProject();
        }

        return true;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request 117 with RESULT_OK (-1). The extra key "paymentTupe" must match
        // what the launching screen writes. "subscription" maps to a101_upgrade_sub and "onetime"
        // to a102_upgrade_onetime. Any other value leaves sku null, and no purchase starts.
        if(requestCode == 117 && resultCode == -1 && data != null) {
            Bundle extras = data.getExtras();
            if(extras != null) {
                String paymentType = extras.getString("paymentTupe", "");
                String sku = null;
                if(paymentType.equals("subscription")) {
                    sku = "a101_upgrade_sub";
                } else if(paymentType.equals("onetime")) {
                    sku = "a102_upgrade_onetime";
                }

                if(AudioEngine.getInstance() != null && AudioEngine.getInstance().sampleLoader != null && sku != null) {
                    AudioEngine.getInstance().sampleLoader.launchPurchase(sku);
                }
            }
        }

    }

    @Override
    public void onEvent(Notifier sender, int event, Object data) {
        boolean ret = false;
        super.onEvent(sender, event, data);
        // Event 2 from the billing object carries the current purchase list; other senders and
        // events are left to the base class.
        if(sender == AudioEngine.getInstance().sampleLoader && event == 2) {
            List listPurchases = (List)data;
            if(listPurchases != null) {
                com.android.billingclient.api.Purchase subscription = BillingManager.findPurchase(listPurchases, "a101_upgrade_sub");
                boolean subscriptionOK = subscription != null;
                com.android.billingclient.api.Purchase one102 = BillingManager.findPurchase(listPurchases, "a102_upgrade_onetime");
                boolean one102OK = one102 != null;
                com.android.billingclient.api.Purchase one103 = BillingManager.findPurchase(listPurchases, "a103_upgrade_onetime");
                boolean one103OK = one103 != null;
                // Pro if any one of the three upgrade SKUs is owned.
                boolean isPro = subscriptionOK || one102OK || one103OK;
                LicenseState licenseState = (LicenseState)AudioEngine.getInstance().mixerBoard;
                // State, the cached preference and the project reload change only when the result
                // differs. ret is true only for a free-to-pro switch. Example: cached false and
                // the list holds a102_upgrade_onetime, so isPro is true and ret is true, and the
                // congratulations appear after 2000 ms. A pro-to-free change updates the state
                // with no message.
                if(licenseState.isProEnabled() != isPro) {
                    ret = !licenseState.isProEnabled() && isPro;
                    licenseState.setPro(isPro);
                    this.getPreferences(0).edit().putBoolean("pTemp", licenseState.isProEnabled()).commit();
                    this.reloadOrDefer();
                }
                // The nav menu, header and ads refresh on every non-null list, even when the pro
                // state is unchanged.
                this.updateNavMenu();
                this.updateNavHeader();
                Log.d("ActivityMain", "onUpdate: HINT_PURCHASES_UPDATED");
                this.updateAds();
                this.initToolbar();
                if(ret) {
                    this.handler.postDelayed(new CongratsSnackbarRunnable(this), 2000L);
                }
            } else {
                Log.e("ActivityMain", "onUpdate: listPurchases is null!!");
            }
        }

    }

    @Override
    public void refreshNavigation() {

    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem event) {

    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Toast.makeText(this, getString(R.string.msg_rewarded_video_failed_to_load), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Requests a new ad after a rewarded video is dismissed.
        requestAds();
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    private void requestAds() {

    }

    /**
     * Set once the banner has been loaded, so later purchase updates do not reload it while this
     * activity lives.
     */
    private boolean adShown=false;
}
