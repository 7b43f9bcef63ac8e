/*
 * Runs the launcher activity end to end with native graphics. Host.begin resets process state, and
 * DeviceProviders is filled with contacts, calls and texts. Then the activity is set up, its
 * permission request is granted and answered, and the services it started are run. Host.settle
 * sits between the steps so main-thread and queued background work finish before views are read.
 * Each ViewPager tab is then printed row by row and drawn from the window's decor view.
 */
package me.getrefresh;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone user starts it for the first time, with a few calls,
 * messages and contacts on the phone, and writes a picture of each tab to target/screens/.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must come first: it clears the app's static state and installs the AsyncTask executors
        // before any app code runs.
        Host.begin();
        Application app = RuntimeEnvironment.getApplication();
        // All dates below are offsets back from this instant in milliseconds: 3,600,000 is one
        // hour, 86,400,000 is one day and 172,800,000 is two days.
        long now = System.currentTimeMillis();
        // A phone with a British SIM, so numbers are read in that country's plan.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        DeviceProviders phone = DeviceProviders.install();
        // Contacts are stored with numbers in international or national form, while the calls use
        // national form, so matching calls to contacts goes through the provider's loose phone
        // lookup.
        phone.addContact("Alice Archer", "+44 20 7946 0018", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        phone.addContact("Bob Baker", "020 7946 0123", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        phone.addCall("020 7946 0018", CallLog.Calls.INCOMING_TYPE, now - 3_600_000L, 95);
        phone.addCall("020 7946 0123", CallLog.Calls.OUTGOING_TYPE, now - 7_200_000L, 310);
        // The missed call has zero duration and a number that no contact has.
        phone.addCall("07700 900461", CallLog.Calls.MISSED_TYPE, now - 86_400_000L, 0);
        phone.addSms("+442079460123", 1, now - 1_800_000L, "See you at ten");
        phone.addSms("07700 900999", 2, now - 172_800_000L, "Thanks!");

        // The launcher starts the activity that the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name is read from the launch intent, so the test follows whichever activity
        // the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible, so the permission request made on start is already recorded.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        // The user allows what the app asks for on the first run.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("The app asks for: " + Arrays.toString(request.requestedPermissions));
        // Granting only changes what permission checks report; the activity learns of it through
        // the callback below.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        // One GRANTED result per requested permission, in the same order as requested.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Pausing and resuming follows the return from the permission dialog, so checks made on
        // resume see the granted state.
        controller.pause().resume();
        Host.settle();
        // Runs the services the start asked for, then settles again for the work those services
        // queued.
        Host.runStartedServices();
        Host.settle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.listsViewPager);
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            // Passing false skips the scroll animation, so the page is in place as soon as the
            // looper settles.
            pager.setCurrentItem(tab, false);
            Host.settle();
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            ListView list = currentPage(pager);
            ListAdapter rows = list.getAdapter();
            // rows is null for a list that has no adapter yet, and such a tab prints only its
            // title.
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println("  " + Host.text(rows.getView(i, null, list)));
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size under the w360dp-h640dp-xhdpi
            // qualifiers.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File(screens, "main-tab-" + tab + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file);
        }
    }

    /**
     * A ViewPager lays its pages side by side, and the page on screen is the child whose left edge
     * equals the pager's horizontal scroll. If no ListView child is at that position, this throws.
     */
    private static ListView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof ListView && child.getLeft() == pager.getScrollX()) {
                return (ListView) child;
            }
        }
        throw new IllegalStateException("no page on screen");
    }
}
