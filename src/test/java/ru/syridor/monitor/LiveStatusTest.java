/*
 * Tests LiveStatus.fetch by posting messages into the Channels rule and reading back the JSON it
 * returns. Each test posts first and fetches afterwards, and the levels helper flattens the
 * "statuses" array into a map from region id to level. Taken together, the assertions pin down how
 * post text is classified into levels, how posts are matched to regions, how long posts stay
 * relevant, which newer posts override older ones, and when the reply is flagged as demo.
 */
package ru.syridor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies a working org.json on the JVM, since the Android stub classes
 * would otherwise fail here.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {
    /**
     * JUnit creates a new test instance, and so a new Channels, for each test method;
     * demoUntilAChannelHasPosts relies on starting with no posts.
     */
    @Rule public final Channels channels = new Channels();

    /** Region id to level, from the JSON that LiveStatus.fetch gives the service. */
    private static Map<String, String> levels(String regions) throws Exception {
        // The argument is a comma-separated list of region ids, and a reply without a "statuses"
        // array makes getJSONArray throw, failing the test.
        JSONArray statuses = new JSONObject(LiveStatus.fetch(regions)).getJSONArray("statuses");
        Map<String, String> levels = new HashMap<>();
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject row = statuses.getJSONObject(i);
            // A repeated region id overwrites its earlier row, and an absent one gives null from
            // get, so the assertions also fail on missing rows.
            levels.put(row.getString("region"), row.getString("level"));
        }
        return levels;
    }

    @Test public void postsAreClassifiedIntoLevels() throws Exception {
        channels.post("lpr1_Belgorod_alarm", "Ракетная опасность! Всем в укрытие.", 60);
        channels.post("lpr1_Kursk_alarm", "Опасность атаки БПЛА.", 60);
        channels.post("lpr1_Voronezh_alarm", "Беспилотная опасность. Внимание!", 60);
        channels.post("lpr1_Rostov_alarm", "Воздушная тревога!", 60);
        channels.post("lpr1_Bryansk_alarm", "Отбой беспилотной опасности.", 60);
        channels.post("lpr1_Krasnodar_alarm", "У нас тихо, но отбой пока не даем.", 60);
        channels.post("lpr1_Crimea_alarm", "Внимание! Средствами ПВО перехвачены и уничтожены БПЛА.", 60);
        // Each regional channel only affects its own region, so every assertion below checks the
        // classification of one post's text.
        Map<String, String> levels = levels("belgorod,kursk,voronezh,rostov,bryansk,krasnodar,crimea");
        assertEquals("missile", levels.get("belgorod"));
        assertEquals("uav_attack", levels.get("kursk"));
        assertEquals("uav_hazard", levels.get("voronezh"));
        assertEquals("air_raid", levels.get("rostov"));
        assertEquals("all_clear", levels.get("bryansk"));
        assertEquals("watch", levels.get("krasnodar"));
        assertEquals("calm", levels.get("crimea"));
    }

    @Test public void postsAreMatchedToRegions() throws Exception {
        // The shared channel carries no region in its name, so the region has to come from the
        // place named in the text.
        channels.post("LPRalarm", "Воздушная тревога: Курская область.", 240);
        channels.post("LPRalarm", "Беспилотная опасность в Белгородской области.", 180);
        // The test expects the town named here to count towards rostov.
        channels.post("LPRalarm", "Ракетная опасность: Таганрог.", 120);
        channels.post("lpr1_Voronezh_alarm", "Воздушная тревога!", 60);
        Map<String, String> levels = levels("kursk,belgorod,rostov,voronezh,moscow");
        assertEquals("air_raid", levels.get("kursk"));
        assertEquals("uav_hazard", levels.get("belgorod"));
        assertEquals("missile", levels.get("rostov"));
        assertEquals("air_raid", levels.get("voronezh"));
        // A region with no matching post still gets a row, with the level calm.
        assertEquals("calm", levels.get("moscow"));
    }

    @Test public void followUpInheritsSignalWithinThreeMinutes() throws Exception {
        channels.post("LPRalarm", "Ракетная опасность!", 600);
        // This post comes 120 after the missile post, inside 180, so it takes the missile level;
        // Belgorod's post comes 300 after, so it stays calm.
        channels.post("LPRalarm", "Курская область", 480);
        channels.post("LPRalarm", "Белгородская область", 300);
        Map<String, String> levels = levels("kursk,belgorod");
        assertEquals("missile", levels.get("kursk"));
        assertEquals("calm", levels.get("belgorod"));
    }

    @Test public void quietReportsAndExpiredPostsLeaveRegionCalm() throws Exception {
        channels.post("lpr1_Belgorod_alarm", "Ракетная опасность!", 120);
        // The newer quiet post on the same channel clears the older missile post.
        channels.post("lpr1_Belgorod_alarm", "У нас тихо.", 60);
        // Kursk at 9 * 3600 is calm while Voronezh at 7 * 3600 stays missile, so the expiry cutoff
        // lies between these two ages.
        channels.post("lpr1_Kursk_alarm", "Ракетная опасность!", 9 * 3600);
        channels.post("lpr1_Voronezh_alarm", "Ракетная опасность!", 7 * 3600);
        // The expected level is calm, not the all_clear that a newer all-clear post gets in the
        // first test.
        channels.post("lpr1_Bryansk_alarm", "Отбой ракетной опасности.", 4 * 3600);
        Map<String, String> levels = levels("belgorod,kursk,voronezh,bryansk");
        assertEquals("calm", levels.get("belgorod"));
        assertEquals("calm", levels.get("kursk"));
        assertEquals("missile", levels.get("voronezh"));
        assertEquals("calm", levels.get("bryansk"));
    }

    @Test public void newerQuietReportOfAnotherChannelClearsOlderThreat() throws Exception {
        // Both ways round between the same two channels, so either walk order meets the case.
        channels.post("LPRalarm", "Ракетная опасность: Курская область.", 120);
        channels.post("lpr1_Kursk_alarm", "У нас тихо.", 60);
        channels.post("lpr1_Kursk_alarm", "Ракетная опасность: Белгородская область.", 120);
        channels.post("LPRalarm", "Белгородская область: у нас тихо.", 60);
        Map<String, String> levels = levels("kursk,belgorod");
        assertEquals("calm", levels.get("kursk"));
        assertEquals("calm", levels.get("belgorod"));
    }

    @Test public void demoUntilAChannelHasPosts() throws Exception {
        assertTrue(new JSONObject(LiveStatus.fetch("belgorod")).getBoolean("demo"));
        channels.post("lpr1_Belgorod_alarm", "Воздушная тревога!", 60);
        JSONObject live = new JSONObject(LiveStatus.fetch("belgorod"));
        assertFalse(live.getBoolean("demo"));
        // The source URL is built from the channel name and the post's number, which is 1 for the
        // first post.
        assertEquals("https://t.me/lpr1_Belgorod_alarm/1",
                live.getJSONArray("statuses").getJSONObject(0).getString("source_url"));
    }
}
