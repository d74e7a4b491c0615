package ru.syridor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    /** Idles the main looper until the foreground notification reads the text; waits up to 10 s. */
    static Notification watchNotice(Service service, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(service).getLastForegroundNotification();
            if (n != null && text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
            Thread.sleep(50);
        }
        fail("no watch notification reading " + text);
        return null;
    }

    @Test public void withNoRegionsWatchNotificationAsksForOne() throws Exception {
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        Notification n = watchNotice(service, "Выберите регион наблюдения");
        assertEquals(MonitorService.CH_WATCH, n.getChannelId());
    }

    @Test public void notificationTapOpensMainActivity() throws Exception {
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
