/*
 * Checks that a boot-completed broadcast, delivered through the manifest-registered receiver,
 * leads to RefreshMeService being started and put in the foreground.
 */
package me.getrefresh;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.getrefresh.service.RefreshMeService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupIntentReceiverTest {

    /** The boot broadcast reaches the manifest's receiver, which starts the service in the foreground. */
    @Test
    public void bootStartsTheService() throws Exception {
        Host.begin();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        // The started service is read back here; 1000 is the foreground notification id it is
        // expected to have posted.
        RefreshMeService service = (RefreshMeService) Host.runStartedServices();
        assertTrue(service != null && shadowOf(service).getLastForegroundNotificationId() == 1000);
    }
}
