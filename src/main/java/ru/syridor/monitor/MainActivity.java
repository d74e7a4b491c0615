/*
 * Builds a settings screen in code, filling its fields from the MonitorService preferences with
 * defaults, and on the start button writes the edited values back under the same keys before
 * asking MonitorService to run. The keys regions, announce, allClear and night are the shared
 * contract with the service: they are read in onCreate, written in start() and read again by
 * refresh(). Each resume and each start launches a worker thread that takes region statuses from
 * the LiveStatus cache while it is fresh, or fetches them otherwise, turns the JSON into text
 * lines and posts them to the status view on the UI thread.
 */
package ru.syridor.monitor;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Стартовый экран: регионы наблюдения и переключатели для MonitorService, запуск и остановка
 * мониторинга, текущие статусы. Вьюхи собираются в коде: в R нет разметки.
 */
public class MainActivity extends Activity {
    private EditText regions;
    private CheckBox announce;
    private CheckBox allClear;
    private CheckBox night;
    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults used here, an empty region list and all three switches on, are what the
        // screen shows until start() has saved something.
        SharedPreferences sp = getSharedPreferences(MonitorService.PREFS, MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        regions = new EditText(this);
        regions.setHint("Регионы через запятую: belgorod,kursk");
        regions.setContentDescription("Регионы наблюдения");
        regions.setText(sp.getString("regions", ""));
        root.addView(regions);
        announce = checkBox(root, "Тревоги", sp.getBoolean("announce", true));
        allClear = checkBox(root, "Отбой", sp.getBoolean("allClear", true));
        night = checkBox(root, "Тихие ночью 23–07 МСК", sp.getBoolean("night", true));

        Button start = new Button(this);
        start.setText("Включить мониторинг");
        start.setOnClickListener(v -> start());
        root.addView(start);
        Button stop = new Button(this);
        stop.setText("Остановить");
        // Stop saves nothing, so edits made since the last start stay only in the views.
        stop.setOnClickListener(v -> MonitorService.stop(this));
        root.addView(stop);

        status = new TextView(this);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the first status text on opening the screen comes
        // from this call as well.
        refresh();
    }

    private CheckBox checkBox(LinearLayout root, String text, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setChecked(checked);
        root.addView(box);
        return box;
    }

    /** Сохраняет настройки службы и запускает её. */
    private void start() {
        // apply() returns before the disk write, but the in-memory preferences already hold the
        // new values, so refresh() below reads the new region list.
        getSharedPreferences(MonitorService.PREFS, MODE_PRIVATE).edit()
                .putString("regions", regions.getText().toString().trim())
                .putBoolean("announce", announce.isChecked())
                .putBoolean("allClear", allClear.isChecked())
                .putBoolean("night", night.isChecked())
                .apply();
        // From API 33 notifications need a runtime permission.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and no result callback is handled in this class, so the
            // service is started below whether or not the user grants it.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        MonitorService.ensure(this);
        refresh();
    }

    /** Статусы — в фоновом потоке (сеть). */
    private void refresh() {
        // The region list comes from the preferences, not the text field, so edits that have not
        // been saved do not affect the fetch.
        String wanted = getSharedPreferences(MonitorService.PREFS, MODE_PRIVATE)
                .getString("regions", "");
        new Thread(() -> {
            // While the cache is fresh the cached body is reused and the wanted list is ignored;
            // otherwise fetch goes to the network, which is why this runs off the main thread.
            String body = LiveStatus.cacheFresh() ? LiveStatus.cached() : LiveStatus.fetch(wanted);
            String text = describe(body);
            // Views may only be touched on the main thread, so the finished text is handed back
            // there.
            runOnUiThread(() -> status.setText(text));
        }).start();
    }

    /** Строка на регион: id · уровень · с какого времени, затем дисклеймер. */
    private static String describe(String body) {
        // Example:
        // {"statuses":[{"region":"kursk","level":"missile","since":"S"}],"disclaimer":"D"} gives
        // the line "kursk · " plus the label for missile plus " · S", a newline, then "D".
        StringBuilder out = new StringBuilder();
        try {
            JSONObject json = new JSONObject(body);
            JSONArray arr = json.optJSONArray("statuses");
            // A missing statuses key leaves arr null and skips the loop, so only the disclaimer is
            // shown.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                out.append(r.optString("region")).append(" · ")
                        .append(LiveStatus.label(r.optString("level"))).append(" · ")
                        .append(r.optString("since")).append('\n');
            }
            out.append(json.optString("disclaimer"));
        } catch (Exception ignored) { /* плохой ответ — пропускаем */ }
        // If parsing fails part-way, the lines built so far come back without the disclaimer; if
        // it fails at once, the result is empty and the status view is cleared.
        return out.toString();
    }
}
