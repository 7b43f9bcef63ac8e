/*
 * Main screen: a ViewPager of contact lists with a tab strip, an ad banner, a search action and a
 * search results list. On first launch the layout stays invisible and onResume runs
 * InitialSyncTask. On later launches onCreate shows the layout and starts RefreshMeService, and
 * onResume runs ContactsUpdateTask when a data-updated flag is set, clears that data and registers
 * a preference listener, which onPause unregisters. Each resume first checks the runtime
 * permissions: without them it requests them, and with them on Android M and up it also asks for
 * the overlay permission. The selected tab is saved in onDestroy and restored in onCreate.
 */
package me.getrefresh.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import permissions.runtime.checker.PermissionChecker;
import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeApp;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.adapters.ContactPagerAdapter;
import me.getrefresh.data.CallLogReader;
import me.getrefresh.service.RefreshMeService;

public class MainActivity extends BaseActivity {
	public static final String TAG = MainActivity.class.getName();

	ViewPager tabPager;
	ContactPagerAdapter pagerAdapter;
	ListView searchResultsList;
	
    private Menu optionsMenu;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	private AdView adView;

    View layoutView;
    /**
     * Read in onCreate and checked in onResume; notifySyncStarted clears it.
     */
    boolean firstSyncPending;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // With readAgain false, the XML defaults are applied only once and never overwrite values
        // the user has set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        layoutView = getLayoutInflater().inflate(R.layout.activity_main_screen, null);
        // Kept invisible while the first sync is pending; only the non-first-sync branch below
        // makes it visible.
        layoutView.setVisibility(View.INVISIBLE);
        setContentView(layoutView);

        SharedPreferences prefs = RefreshMeHelper.getDefaultPreferences(this);

        // A missing value counts as true. True makes onResume run InitialSyncTask, which sets it to
        // false. False starts the service here and takes the data-update path in onResume.
        firstSyncPending = prefs.getBoolean("FIRSTSYNC_DONE", true);

        pagerAdapter = new ContactPagerAdapter(this);
        tabPager = (ViewPager) findViewById(R.id.listsViewPager);
        tabPager.setAdapter(pagerAdapter);
        // Tab 1 is the default when no position was saved; onDestroy stores pagerAdapter.position
        // under the same key.
        int currentTab = prefs.getInt("MainTabPosition", 1);

        tabPager.setOnPageChangeListener(new MainPageListener(this));
        tabPager.setCurrentItem(currentTab);

        if(!firstSyncPending) {
            layoutView.setVisibility(View.VISIBLE);
            startService(new Intent(this, RefreshMeService.class));
        }

        adView = (AdView) findViewById(R.id.adView);
		RefreshMeHelper.loadAd(adView);

        PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.listsViewPagerTitle);
        strip.setDrawFullUnderline(false);
        strip.setTabIndicatorColor(getResources().getColor(R.color.cyanHighlight));

        searchResultsList = (ListView) findViewById(R.id.searchResultsListView);
		searchResultsList.setOnItemClickListener(new ContactItemClickListener(this));
	}

    @Override
	protected void onResume() {
		super.onResume();

        // Without the permissions none of the sync, update or ad work below runs; the request is
        // made instead.
        if(PermissionChecker.hasPermissions(this, RefreshMeApp.PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // Asked on every resume while overlay drawing is not allowed. It does not wait
                    // for the result; the sync or update below still runs in the same pass.
                    final int REQUEST_CODE = 9191;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
            if (firstSyncPending) {
                new InitialSyncTask(this).execute((Void) null);
            } else {
                SharedPreferences prefs = RefreshMeHelper.getPreferences(this);
                if (prefs.getBoolean("me.getrefresh.DATA_UPDATED", false)) {
                    String type = prefs.getString("ACTION_DATA_TYPE", "");
                    // The stored data type tells ContactsUpdateTask what changed; an empty string
                    // is passed when none was stored.
                    new ContactsUpdateTask(this).execute(type);
                    RefreshMeHelper.clearRefreshData(this);
                }
                // A new listener is registered on each such resume and is removed in onPause, so
                // only one is registered at a time.
                registerPreferenceListener();
            }
            adView.resume();
        } else {
            String rationale = "RefreshMe requires permission to access phone logs, contacts and SMS. The information is only used locally.";
            // Request code 9192; the outcome arrives in onRequestPermissionsResult.
            PermissionChecker.requestPermissions(this, rationale, 9192, RefreshMeApp.PERMISSIONS);
        }
	}
	
    @Override
    protected void onPause() {

        adView.pause();

    	SharedPreferences prefs = RefreshMeHelper.getPreferences(this);
        // Removes the listener instance saved by registerPreferenceListener.
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);

    	super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        // Saved so onKeyUp can open the menu item from the hardware key.
        optionsMenu = menu;

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // Ties the SearchView to this activity's searchable configuration; typed queries go to
        // MainSearchQueryListener.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new MainSearchQueryListener(this));

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search), new MainSearchExpandListener(this));

        return true;
    }

    // Open the menu when the hardware menu key is released
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {                    
                    optionsMenu.performIdentifierAction(R.id.menu, 0);
                }
                break;
        }
        return super.onKeyUp(keycode, e);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Callback for request succeeds or fails. You can do different works for all permissions at
        // once or multiple calls for one permission request.
        // If the request gets cancelled, the passed arrays are empty.

        PermissionChecker.onPermissionsResult(this);

        ArrayList<String> granted = new ArrayList<String>();
        ArrayList<String> denied = new ArrayList<String>();

        // grantResults is read at the same index as permissions, so the two arrays are taken to
        // have equal length.
        for(int i=0; i<permissions.length; i++) {
            String perm = permissions[i];
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }
        // Needs at least one grant and no denial. A cancelled request passes empty arrays, which
        // gives false, so onPermissionsGranted is not called.
        boolean allOK = !granted.isEmpty() && denied.isEmpty();
        if(allOK) {
            PermissionChecker.onPermissionsGranted(this, requestCode);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "Menu pressed" + item.getTitle());
        boolean status = true;
        switch (item.getItemId()) {
            case R.id.menu_feedback:
                AnalyticsTracker.getInstance().sendEvent("MenuPressed", "menu_feedback", item.getTitle().toString());
                RefreshMeHelper.sendFeedbackEmail(this);
                break;
            case R.id.menu_settings:
                AnalyticsTracker.getInstance().sendEvent("MenuPressed", "menu_settings", item.getTitle().toString());
                Intent intent = new Intent(this, SettingsActivity.class);
                // When the task is reset, the settings screen is cleared from it and the user
                // returns here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
                break;
            case R.id.menu_share:
                AnalyticsTracker.getInstance().sendEvent("MenuPressed", "menu_share", item.getTitle().toString());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_share_msg_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dialog_share_msg_content));
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_title)));
                break;
            case R.id.menu_premium:
                AnalyticsTracker.getInstance().sendEvent("MenuPressed", "menu_premium", item.getTitle().toString());
                Intent premiumIntent = new Intent(this, BillingActivity.class);
                startActivity(premiumIntent);
                break;
            default:
                // Returning false lets the framework handle menu items not listed here.
                status = false;
                break;
        }
        return status;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if(pagerAdapter != null) {
            SharedPreferences prefs = RefreshMeHelper.getDefaultPreferences(this);
            // Saved only when the adapter was created, so the tab is restored on the next
            // onCreate.
            prefs.edit().putInt("MainTabPosition", pagerAdapter.position).commit();
        }
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Frees the contact cache held by CallLogReader when the system runs low on memory.
        CallLogReader.clearContactCache();
        super.onLowMemory();
    }

    static void notifySyncStarted(MainActivity activity) {
        activity.firstSyncPending = false;
    }

    final void registerPreferenceListener() {
        // Stored in a field so onPause can unregister the very same instance.
        preferenceListener = new MainPrefsListener(this);
        SharedPreferences prefs = RefreshMeHelper.getPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }
}
