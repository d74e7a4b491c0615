/*
 * Runs a foreground service that polls status levels for the regions saved in shared preferences
 * and posts a system notification when a region's level changes. A main-looper Handler drives
 * polling: tick starts a worker thread that reads preferences, calls LiveStatus.fetch, refreshes
 * the persistent watch notification through the handler, runs maybeNotify and reschedules itself
 * 25 seconds later. The loop flag gates each reschedule, so the stop action and onDestroy end the
 * cycle. Last seen levels are stored per region under last_ keys, so changes are detected across
 * restarts.
 */
package ru.syridor.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновый нативный мониторинг. Foreground-служба каждые ~25 c запрашивает статусы
 * выбранных регионов, сравнивает их с прошлыми и шлёт системное уведомление при смене.
 */
public class MonitorService extends Service {
    /**
     * Channel ids must match between createChannels and the builders in base, or API 26+
     * notifications have no valid channel.
     */
    static final String CH_WATCH = "watch";
    static final String CH_ALERT = "alert";
    /**
     * Preference file holding the regions, announce, allClear and night settings read here, plus
     * the last_ levels this service writes.
     */
    static final String PREFS = "ls-monitor-native";
    static final String ACTION_STOP = "ru.syridor.monitor.STOP";

    /**
     * Every startForeground call reuses this id, so status text updates replace one notification;
     * alert ids start at 100 and cannot clash with it.
     */
    private static final int NOTE_WATCH = 7;
    private static final long PERIOD_MS = 25_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loop = false;

    /** Старт/проверка фоновой службы. */
    static void ensure(Context c) {
        Intent i = new Intent(c, MonitorService.class);
        // On API 26+ a service started this way must call startForeground soon after, which
        // onCreate does before the first poll.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    /** Полная остановка службы. */
    static void stop(Context c) {
        c.stopService(new Intent(c, MonitorService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        startForeground(NOTE_WATCH, watchNotification("Сверяем официальные сигналы…"));
        loop = true;
        // The first poll runs on the next main-loop pass; later polls come only from schedule.
        handler.post(this::tick);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // остановка по кнопке «Закрыть» в уведомлении — без перезапуска
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            loop = false;
            // Drops pending ticks so no further poll is scheduled from the main thread.
            handler.removeCallbacksAndMessages(null);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Sticky lets the system recreate the service after it is killed, and onCreate then
        // restarts the loop.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        loop = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Один цикл опроса — в фоновом потоке (сеть). */
    private void tick() {
        if (!loop) return;
        // Network work runs off the main thread, since Android rejects network calls on the main
        // thread.
        new Thread(() -> {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String regions = sp.getString("regions", "");
            if (regions.isEmpty()) {
                handler.post(() -> startForeground(NOTE_WATCH, watchNotification("Выберите регион наблюдения")));
                // Polling continues with no region selected, so a region chosen later is picked up
                // within one period.
                schedule();
                return;
            }
            String body = LiveStatus.fetch(regions);
            handler.post(() -> startForeground(NOTE_WATCH, watchNotification("Мониторинг сигналов включён")));
            // Runs on the worker thread; only notification updates for the foreground service are
            // posted back.
            maybeNotify(sp, body);
            schedule();
        }).start();
    }

    private void schedule() {
        if (loop) handler.postDelayed(this::tick, PERIOD_MS);
    }

    private void maybeNotify(SharedPreferences sp, String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray arr = json.optJSONArray("statuses");
            // A response without statuses posts nothing; parse errors are caught below, and tick
            // still reschedules.
            if (arr == null) return;
            boolean announce = sp.getBoolean("announce", true);  // тревоги
            boolean allClear = sp.getBoolean("allClear", true);  // отбой
            boolean night = sp.getBoolean("night", true);        // тихие ночью 23–07 МСК

            boolean nightMsk = isNightMsk();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                String region = r.optString("region");
                String level = r.optString("level");
                String key = "last_" + region;
                String prev = sp.getString(key, "");
                // The new level is stored before any filter below, so a change skipped now is
                // never announced later.
                if (level.equals(prev)) continue;
                sp.edit().putString(key, level).apply();
                // Стартовый calm — без шума
                if (prev.isEmpty() && "calm".equals(level)) continue;

                boolean isAlert = LiveStatus.isThreat(level);
                boolean red = LiveStatus.isRed(level);
                boolean isClear = "all_clear".equals(level);

                if (isAlert && !announce) continue;
                // Example: at 02:00 Moscow time with night enabled, a non-red threat level is
                // recorded but silent, while a red one still notifies.
                if (isAlert && night && nightMsk && !red) continue; // тихие ночью — пропускаем не красные
                if (isClear && !allClear) continue;
                // Levels that are neither a threat nor all_clear, such as a return to calm, are
                // only recorded.
                if (!isAlert && !isClear) continue;

                String title = regionTitle(region) + " · " + LiveStatus.label(level);
                String text = "Откройте памятку. Сирена и МЧС главнее.";
                // The remainder lies in -799..799 and abs gives 0..799, so ids run 100..899; a
                // region's next alert replaces its previous one, though two regions may share an
                // id.
                nm.notify(100 + Math.abs(region.hashCode() % 800),
                        alertNotification(title, text, red));
            }
        } catch (Exception ignored) { /* плохой ответ — пропускаем */ }
    }

    private static boolean isNightMsk() {
        int h = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"))
                .get(Calendar.HOUR_OF_DAY);
        // Hours 23 through 6 count as night: 06:59 is night, 07:00 is not.
        return h >= 23 || h < 7;
    }

    /** Человекочитаемое название для slug региона — для заголовка нативного уведомления. */
    private static String regionTitle(String slug) {
        // Unknown slugs are shown as they are.
        switch (slug) {
            case "moscow": return "Москва";
            case "moscow_oblast": return "Московская область";
            case "rostov": return "Ростовская область";
            case "krasnodar": return "Краснодарский край";
            case "voronezh": return "Воронежская область";
            case "belgorod": return "Белгородская область";
            case "kursk": return "Курская область";
            case "bryansk": return "Брянская область";
            case "lugansk": return "ЛНР";
            case "donetsk": return "ДНР";
            case "zaporozhye": return "Запорожская область";
            case "crimea": return "Крым";
            case "nizhny": return "Нижегородская область";
            case "volgograd": return "Волгоградская область";
            default: return slug;
        }
    }

    /* ---------- уведомления ---------- */

    private void createChannels() {
        // Channels exist only from API 26; older versions rely on the priority set in base.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel watch = new NotificationChannel(CH_WATCH,
                "Мониторинг", NotificationManager.IMPORTANCE_LOW);
        // The ongoing watch notification uses low importance, while alerts get high importance
        // with vibration and a badge.
        watch.setShowBadge(false);
        NotificationChannel alert = new NotificationChannel(CH_ALERT,
                "Угроза БПЛА", NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(true);
        alert.setShowBadge(true);
        nm.createNotificationChannel(watch);
        nm.createNotificationChannel(alert);
    }

    private Notification watchNotification(String text) {
        // The close action sends ACTION_STOP to this service, which onStartCommand handles;
        // request code 2 keeps it apart from the activity intent.
        PendingIntent stopPi = PendingIntent.getService(this, 2,
                new Intent(this, MonitorService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = base(CH_WATCH, "Логово Солдата. Мониторинг", text, false)
                .setOngoing(true)
                .addAction(0, "Закрыть", stopPi);
        return b.build();
    }

    private Notification alertNotification(String title, String text, boolean red) {
        Notification.Builder b = base(CH_ALERT, title, text, true);
        // The accent color depends only on whether the level is red.
        b.setColor(red ? 0xFFD94A3C : 0xFFC4A35A);
        return b.build();
    }

    private Notification.Builder base(String channel, String title, String text, boolean tappable) {
        // Every notification opens MainActivity when tapped, through one shared pending intent
        // with request code 1.
        PendingIntent pi = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        b.setContentTitle(title)
         .setContentText(text)
         .setSmallIcon(R.drawable.ic_stat_notify)
         .setContentIntent(pi)
         .setAutoCancel(tappable);
        // Before API 26, high priority on tappable alerts takes the place of the alert channel's
        // importance.
        if (tappable && Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
        return b;
    }
}
