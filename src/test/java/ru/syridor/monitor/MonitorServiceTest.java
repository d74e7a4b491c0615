/*
 * Runs MonitorService under Robolectric against ChannelServer, stepping its ticks by hand on the
 * paused main looper and reading what it puts on the alert channel and in its foreground
 * notification. The tests cover alerts raised only when a watched region's level changes, kinds
 * held back when switched off, the watch text with no regions, the close action and the
 * notification tap. Preferences and posts change between ticks without a service restart, so each
 * tick must pick up the current settings.
 */
package ru.syridor.monitor;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    @Rule public final Channels channels = new Channels();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(MonitorService.PREFS, Context.MODE_PRIVATE);

    /** Runs the service's next tick and waits up to 10 s until it has scheduled the one after. */
    private static void tick() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // runToNextTask moves the clock to the next scheduled task, the service's tick, and runs
        // it; the loop then idles so that work posted back to the main looper also runs. The tick
        // counts as done once the next task lies in the future, meaning it has scheduled the
        // following one.
        looper.runToNextTask();
        for (int i = 0; i < 200; i++) {
            looper.idle();
            if (looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()) return;
            Thread.sleep(50);
        }
        fail("the tick did not finish");
    }

    private List<Notification> alerts() {
        // Filtering on the channel id counts only notifications on the alert channel.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> MonitorService.CH_ALERT.equals(n.getChannelId()))
                .collect(toList());
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void watchedRegionLevelChangesPostAlerts() throws Exception {
        prefs.edit().putString("regions", "belgorod,kursk").apply();
        // An hour-old missile post is still live, so the first tick alerts for Belgorod, while
        // Kursk starts calm.
        channels.post("lpr1_Belgorod_alarm", "Ракетная опасность! Всем в укрытие.", 3600);
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        tick();
        assertEquals("Мониторинг сигналов включён", shadowOf(service)
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        List<Notification> alerts = alerts();
        assertEquals(1, alerts.size()); // Kursk's first calm posts nothing
        assertEquals("Белгородская область · Ракетная опасность", title(alerts.get(0)));
        assertEquals(0xFFD94A3C, alerts.get(0).color);

        tick();
        // alerts().get(0) being the very same object shows the second tick did not re-notify.
        assertSame(alerts.get(0), alerts().get(0)); // the same level posts nothing new

        // ago 0 makes the all-clear Belgorod's newest post, so it outranks the hour-old missile
        // post and the next tick gives the first alert the Отбой title.
        channels.post("lpr1_Belgorod_alarm", "Отбой ракетной опасности.", 0);
        tick();
        assertEquals("Белгородская область · Отбой", title(alerts().get(0)));
    }

    @Test public void switchedOffKindsAreHeldBack() throws Exception {
        // With announce off the missile alert is withheld; announce is then turned on and allClear
        // off, and the all-clear one minute newer is withheld as well.
        prefs.edit().putString("regions", "belgorod").putBoolean("announce", false).apply();
        channels.post("lpr1_Belgorod_alarm", "Ракетная опасность!", 120);
        Robolectric.buildService(MonitorService.class).create();
        tick();
        assertTrue(alerts().isEmpty());

        prefs.edit().putBoolean("announce", true).putBoolean("allClear", false).apply();
        channels.post("lpr1_Belgorod_alarm", "Отбой ракетной опасности.", 60);
        tick();
        assertTrue(alerts().isEmpty());
    }

    @Test public void withNoRegionsWatchNotificationAsksForOne() throws Exception {
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        tick();
        Notification watch = shadowOf(service).getLastForegroundNotification();
        assertEquals(MonitorService.CH_WATCH, watch.getChannelId());
        assertEquals("Выберите регион наблюдения", watch.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void closeActionStopsService() throws Exception {
        ServiceController<MonitorService> controller =
                Robolectric.buildService(MonitorService.class).create();
        tick(); // a tick still running would put the watch notification back
        Notification.Action close = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
        assertEquals("Закрыть", close.title.toString());
        // The intent saved in the action's PendingIntent is delivered to onStartCommand directly;
        // the service must then stop itself and leave the foreground.
        controller.withIntent(shadowOf(close.actionIntent).getSavedIntent()).startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test public void notificationTapOpensMainActivity() throws Exception {
        // No tick runs here: the foreground notification set during create already carries the
        // content intent.
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
