/*
 * Drives MainActivity under Robolectric, finding views the way a user would, by visible text or
 * content description. It checks that the screen reflects saved preferences and statuses from
 * ChannelServer, that start writes the preferences and starts MonitorService, and that stop stops
 * it. Status text arrives from a worker thread, so view() keeps idling the main looper and polling
 * until the words appear.
 */
package ru.syridor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final Channels channels = new Channels();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(MonitorService.PREFS, Context.MODE_PRIVATE);

    /** The view whose text or description holds the words, as a user finds it; waits up to 10 s. */
    static View view(Activity activity, String words) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // 200 rounds of 50 ms make the 10 s; idling the main looper first runs the text update
        // posted by refresh(), without which the status text would never appear.
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activity.getWindow().getDecorView().findViewsWithText(found, words,
                    View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (found.isEmpty()) Thread.sleep(50);
        }
        // If nothing matched in any round, get(0) throws IndexOutOfBoundsException and the test
        // fails.
        return found.get(0);
    }

    @Test public void screenShowsSavedSettingsAndStatuses() throws Exception {
        prefs.edit().putString("regions", "kursk").putBoolean("night", false).apply();
        channels.post("lpr1_Kursk_alarm", "Ракетная опасность!", 60);
        while (LiveStatus.cacheFresh()) Thread.sleep(100); // another test's fetch may be cached
        // setup() runs create, start and resume, so onResume starts the status fetch for kursk.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("kursk", ((EditText) view(activity, "Регионы наблюдения")).getText().toString());
        assertTrue(((CheckBox) view(activity, "Тревоги")).isChecked());
        assertFalse(((CheckBox) view(activity, "Тихие ночью")).isChecked());
        // Matching is by substring, so any since value after the level label passes.
        view(activity, "kursk · Ракетная опасность · ");
        view(activity, "Не заменяет сирену");
    }

    @Test public void startSavesSettingsAndStartsService() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) view(activity, "Регионы наблюдения")).setText("belgorod,kursk");
        // The click unchecks Отбой, which starts checked because no allClear value has been saved;
        // the other two boxes stay checked.
        view(activity, "Отбой").performClick();
        view(activity, "Включить мониторинг").performClick();

        assertEquals("belgorod,kursk", prefs.getString("regions", ""));
        assertTrue(prefs.getBoolean("announce", false));
        assertFalse(prefs.getBoolean("allClear", true));
        assertTrue(prefs.getBoolean("night", false));
        // Takes the first service start recorded on the application, which must be the one from
        // MonitorService.ensure.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
    }

    @Test public void stopStopsService() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(activity, "Остановить").performClick();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MonitorService.class.getName(), stopped.getComponent().getClassName());
    }
}
