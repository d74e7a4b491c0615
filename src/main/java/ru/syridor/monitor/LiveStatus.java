/*
 * Builds a JSON report of danger levels per region from recent posts in public Telegram alert
 * channels. build starts one worker thread per selected channel; each worker calls fetchChannel,
 * which merges posts from a JSON endpoint and an HTML preview page. The posts are then grouped by
 * channel label and walked oldest first. classify gives each post a level, matchRegions gives it
 * regions, and the newest qualifying post per region decides that region's row. JSON_CACHE keeps
 * the last non-empty JSON result per channel, while cacheJson and cacheAt hold the last built
 * report under the class lock: fetch writes them, cached and cacheFresh read them.
 */
package ru.syridor.monitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Собирает статус опасности по регионам из публичных Telegram-каналов оповещения
 * и отдаёт его в виде JSON.
 */
final class LiveStatus {

    /**
     * Sent as the User-Agent header on every request made by httpGet.
     */
    private static final String UA =
            "SyriDorMonitor/1.2 (official-signal monitor; +https://signal-monitor.example)";

    /**
     * A threat-level post counts for 8 hours (28,800,000 ms) after it was published; older ones
     * are skipped in build.
     */
    private static final long THREAT_MS = 8 * 60 * 60 * 1000L;
    /**
     * An all_clear post counts for only 3 hours (10,800,000 ms), so old all-clear notices drop out
     * sooner than threats.
     */
    private static final long CLEAR_MS = 3 * 60 * 60 * 1000L;

    /** канал|название|регион (пусто — канал без привязки к региону) */
    private static final String[] FEEDS = {
        "LPRalarm|Экстренная информация РСЧС|",
        "lpr1_treugolnik|LPR 1 · тревоги РСЧС|",
        "nn52signal|ОПОВЕЩЕНИЕ 52|nizhny",
        "mchs52|ГУ МЧС по Нижегородской области|nizhny",
        "lpr1_Belgorod_alarm|РСЧС · Белгородская область|belgorod",
        "lpr1_Kursk_alarm|РСЧС · Курская область|kursk",
        "lpr1_Voronezh_alarm|РСЧС · Воронежская область|voronezh",
        "lpr1_Rostov_alarm|РСЧС · Ростовская область|rostov",
        "lpr1_Bryansk_alarm|РСЧС · Брянская область|bryansk",
        "lpr1_Krasnodar_alarm|РСЧС · Краснодарский край|krasnodar",
        "lpr1_Kaluga_alarm|РСЧС · Калужская область|kaluga",
        "lpr1_Orlov_alarm|РСЧС · Орловская область|oryol",
        "lpr1_Crimea_alarm|РСЧС · Крым|crimea",
        "lpr1_Kherson_alarm|РСЧС · Херсонская область|kherson",
    };

    /**
     * Each entry is a region key followed by lowercase phrases that mentions tests against post
     * text. The keys are the region ids used in the JSON output. When no region is requested, they
     * also set the default list of rows and its order.
     */
    private static final String[] NAMES = {
        "adygea|адыгея|республика адыгея",
        "altai_rep|республика алтай",
        "bashkortostan|башкортостан",
        "buryatia|бурятия",
        "dagestan|дагестан",
        "donetsk|донецкая народная республика",
        "ingushetia|ингушетия",
        "kabardino|кабардино-балкария",
        "kalmykia|калмыкия",
        "karachay|карачаево-черкесия",
        "karelia|карелия",
        "komi|республика коми",
        "crimea|республика крым",
        "lugansk|луганская народная республика",
        "mari_el|марий эл",
        "mordovia|мордовия",
        "sakha|якутия",
        "north_ossetia|северная осетия",
        "tatarstan|татарстан",
        "tuva|тыва",
        "udmurtia|удмуртия",
        "khakassia|хакасия",
        "chechnya|чечня|чеченская республика",
        "chuvashia|чувашия",
        "altai_krai|алтайский край",
        "zabaykalsky|забайкальский край|забайкалье",
        "kamchatka|камчатский край|камчатка",
        "krasnodar|краснодарский край",
        "krasnoyarsk|красноярский край",
        "perm|пермский край",
        "primorsky|приморский край|приморье",
        "stavropol|ставропольский край",
        "khabarovsk|хабаровский край",
        "amur|амурская область",
        "arkhangelsk|архангельская область",
        "astrakhan|астраханская область",
        "belgorod|белгородская область",
        "bryansk|брянская область",
        "vladimir|владимирская область",
        "volgograd|волгоградская область",
        "vologda|вологодская область",
        "voronezh|воронежская область",
        "ivanovo|ивановская область",
        "irkutsk|иркутская область",
        "kaliningrad|калининградская область",
        "kaluga|калужская область",
        "kemerovo|кемеровская область|кузбасс",
        "kirov|кировская область",
        "kostroma|костромская область",
        "kurgan|курганская область",
        "kursk|курская область",
        "leningrad|ленинградская область|ленобласть",
        "lipetsk|липецкая область",
        "magadan|магаданская область",
        "moscow_oblast|московская область|подмосковье",
        "murmansk|мурманская область",
        "nizhny|нижегородская область|нижний новгород|дзержинск|арзамас|выкса|кулебак|навашин|кстово",
        "novgorod|новгородская область",
        "novosibirsk|новосибирская область",
        "omsk|омская область",
        "orenburg|оренбургская область|оренбург",
        "oryol|орловская область",
        "penza|пензенская область",
        "pskov|псковская область",
        "rostov|ростовская область",
        "ryazan|рязанская область",
        "samara|самарская область",
        "saratov|саратовская область",
        "sakhalin|сахалинская область",
        "sverdlovsk|свердловская область",
        "smolensk|смоленская область",
        "tambov|тамбовская область",
        "tver|тверская область",
        "tomsk|томская область",
        "tula|тульская область",
        "tyumen|тюменская область",
        "ulyanovsk|ульяновская область",
        "chelyabinsk|челябинская область",
        "yaroslavl|ярославская область",
        "zaporozhye|запорожская область|запорожье",
        "kherson|херсонская область",
        "moscow|г. москва|по москве",
        "spb|санкт-петербург|петербург",
        "sevastopol|севастополь",
        "jewish|еврейская автономная область",
        "nenets|ненецкий автономный округ",
        "khmao|хмао|югра",
        "chukotka|чукотка",
        "yanao|янао",
    };

    /**
     * Each entry is a region key followed by town or district stems, matched as plain substrings
     * with no stem rule. Every key here also appears in NAMES.
     */
    private static final String[] EXTRA = {
        "belgorod|валуйк|шебекин|грайворон|старый оскол|новый оскол",
        "kursk|судж|рыльск|льгов|глушков|коренев",
        "bryansk|клинц|новозыбков|унеч",
        "voronezh|россош|богучар|павловск|лиск",
        "rostov|таганрог|шахты|волгодонск|азов|миллерово",
        "krasnodar|сочи|анапа|новороссийск|геленджик|туапс|армавир|темрюк"
            + "|абинск|мостовск|ейск|каневск|щербинов|староминск|белореченск|лабинск",
        "crimea|симферопол|ялта|евпатори|феодоси|керчь",
        "donetsk|днр|светлодарск|дебальцев|углегорск|енакиев|макеевк|горловк"
            + "|мариупол|шахтерск|ясиноват|авдеевк",
        "lugansk|лнр|алчевск|антрацит|краснодон",
        "zaporozhye|токмак|бердянск|мелитопол|энергодар",
        "kherson|геническ|скадовск|каховк|новоалексеевк",
        "stavropol|пятигорск|кисловодск|ессентук|невинномысск",
    };

    /**
     * Channel name to the last non-empty post list parsed from the JSON endpoint. It is a
     * concurrent map because several worker threads write to it at once.
     */
    private static final Map<String, List<Post>> JSON_CACHE = new ConcurrentHashMap<>();

    /**
     * Last report built by fetch; it is read and written only while holding the LiveStatus class
     * lock.
     */
    private static String cacheJson = "";
    /**
     * Wall-clock time in milliseconds at which cacheJson was stored; cacheFresh measures the
     * report's age against it.
     */
    private static long cacheAt = 0L;

    /**
     * Returns the last stored report, or an empty string before the first fetch has finished.
     */
    static synchronized String cached() {
        return cacheJson == null ? "" : cacheJson;
    }

    /**
     * Builds the report outside the lock, so slow network calls never block readers, and then
     * stores it with its timestamp. When two fetches run at once, both build, and the one that
     * stores last wins.
     */
    static String fetch(String regions) {
        String json = build(regions);
        synchronized (LiveStatus.class) {
            cacheJson = json;
            cacheAt = System.currentTimeMillis();
        }
        return json;
    }

    /**
     * The report counts as fresh for 8 seconds after it was stored, and only if it is non-empty.
     */
    static synchronized boolean cacheFresh() {
        return cacheJson != null && !cacheJson.isEmpty()
                && System.currentTimeMillis() - cacheAt < 8_000L;
    }

    /**
     * Takes a comma-separated list of region keys; null or empty means every region in NAMES.
     * Always returns a JSON string, falling back to a fixed empty report if assembling the JSON
     * fails.
     */
    private static String build(String regions) {
        // Each entry is trimmed and blanks are dropped. Duplicates are kept, so a region named
        // twice yields two rows.
        String[] requested = regions == null || regions.isEmpty()
                ? new String[0]
                : regions.split(",");
        long now = System.currentTimeMillis();
        List<Post> timeline = new ArrayList<>();

        List<String> wanted = new ArrayList<>();
        for (String raw : requested) {
            String trimmed = raw.trim();
            if (!trimmed.isEmpty()) {
                wanted.add(trimmed);
            }
        }

        // Only channels tied to a requested region and channels with no region are fetched. When
        // no region is requested, only the unbound channels run, even though every region then
        // gets a row.
        List<Thread> threads = new ArrayList<>();
        for (String feed : FEEDS) {
            // The limit -1 keeps a trailing empty region field, so an unbound feed still splits
            // into three parts.
            String[] parts = feed.split("\\|", -1);
            if (parts.length < 2) {
                continue;
            }
            String channel = parts[0];
            String label = parts[1];
            String linked = parts.length > 2 ? parts[2] : "";
            if (!linked.isEmpty() && (wanted.isEmpty() || !wanted.contains(linked))) {
                continue;
            }
            // One thread per channel lets the slow HTTP calls overlap. The shared timeline is
            // locked while posts are added, because ArrayList is not thread-safe.
            Thread worker = new Thread(() -> {
                try {
                    List<Post> posts = fetchChannel(channel, label, linked);
                    synchronized (timeline) {
                        if (!posts.isEmpty()) {
                            timeline.addAll(posts);
                        }
                    }
                } catch (Exception ignored) {
                    // канал пропускается
                }
            });
            threads.add(worker);
            worker.start();
        }
        for (Thread worker : threads) {
            try {
                // Each join waits at most 9 s. A worker makes two requests in turn, each with 8 s
                // connect and read timeouts, so it can outlive its join. A worker that has not
                // finished by then is not waited for, and its posts are left out.
                worker.join(9_000L);
            } catch (InterruptedException ignored) {
            }
        }
        // Copied under the lock because a worker whose join timed out may still be appending.
        List<Post> joined;
        synchronized (timeline) {
            joined = new ArrayList<>(timeline);
        }

        // demo is true when no channel returned any post, whether because of network failure or
        // empty feeds.
        boolean demo = joined.isEmpty();
        // The region list is widened only after fetching, so this default affects the rows but not
        // which channels were selected.
        if (wanted.isEmpty()) {
            for (String spec : NAMES) {
                wanted.add(spec.split("\\|", 2)[0]);
            }
        }

        // best holds the newest accepted post per region, and bestLevel holds the level that post
        // was accepted with.
        Map<String, Post> best = new HashMap<>();
        Map<String, String> bestLevel = new HashMap<>();
        // Time of the latest quiet report per region, across all channels. It blocks any post from
        // any channel that is not newer than it.
        Map<String, Long> quietAt = new HashMap<>();

        joined.sort((a, b) -> Long.compare(a.at, b.at));
        // Posts are grouped by source, which is the feed label, because pending-signal inheritance
        // only works within one channel.
        Map<String, List<Post>> bySource = new HashMap<>();
        for (Post post : joined) {
            List<Post> list = bySource.get(post.source);
            if (list == null) {
                bySource.put(post.source, list = new ArrayList<>());
            }
            list.add(post);
        }

        for (List<Post> list : bySource.values()) {
            list.sort((a, b) -> Long.compare(a.at, b.at));
            // pendingLevel and pendingAt remember the last classified post of this channel. They
            // let a following post that names only a region take over that post's level.
            String pendingLevel = null;
            long pendingAt = 0L;
            for (Post post : list) {
                // A post's level comes only from its own text; regions come from names in the
                // text.
                String level = classify(post.text);
                List<String> hit = matchRegions(post.text);
                // The channel's bound region is used only when the text names no region. A bound
                // channel's post that names another region is therefore credited only to that
                // region.
                if (hit.isEmpty() && post.boundRegion != null && !post.boundRegion.isEmpty()) {
                    hit.add(post.boundRegion);
                }
                boolean quiet = quietText(post.text);
                // An unclassified post either clears its regions (when it is quiet and located),
                // inherits the pending level, or is dropped.
                if (level == null) {
                    if (quiet && !hit.isEmpty()) {
                        pendingAt = post.at;
                        pendingLevel = null;
                        for (String region : hit) {
                            // A quiet report removes a region only if the stored post is not
                            // newer, and keeps out older posts of groups walked later. It also
                            // resets the pending signal, so later posts in this channel inherit
                            // nothing.
                            quietAt.merge(region, post.at, Math::max);
                            Post old = best.get(region);
                            if (old != null && old.at <= post.at) {
                                best.remove(region);
                                bestLevel.remove(region);
                            }
                        }
                        continue;
                    }
                    // сообщение вскоре после сигнала того же канала наследует его уровень
                    if (!hit.isEmpty()
                            && pendingLevel != null
                            && !"all_clear".equals(pendingLevel)
                            && !"watch".equals(pendingLevel)
                            && post.at - pendingAt <= 3 * 60_000L
                            && !quiet) {
                        // Example: a uav_hazard post at 12:00 naming no region sets the pending
                        // level. A plain post at 12:02 naming a region inherits uav_hazard. A post
                        // at 12:04 does not, because pendingAt stays at 12:00 and the gap is 4
                        // minutes.
                        level = pendingLevel;
                    } else {
                        continue;
                    }
                } else {
                    // A classified post becomes the pending signal even when it names no region,
                    // which is what makes the inheritance above possible.
                    pendingLevel = level;
                    pendingAt = post.at;
                }
                // A classified post with no region cannot be placed in any row.
                if (hit.isEmpty()) {
                    continue;
                }
                // Example: a uav_hazard post 7 hours old is within the 8-hour limit and is kept.
                // An all_clear post 4 hours old exceeds its 3-hour limit and is skipped.
                long ttl = "all_clear".equals(level) ? CLEAR_MS : THREAT_MS;
                if (now - post.at > ttl) {
                    continue;
                }
                for (String region : hit) {
                    Post old = best.get(region);
                    // Only a post strictly newer than the stored one and than the region's last
                    // quiet report is stored. On an equal timestamp
                    // the group visited first wins, and HashMap iteration order decides which
                    // group that is. An all_clear post is stored too, so the region reports
                    // all_clear, not calm.
                    if ((old == null || post.at > old.at) && post.at > quietAt.getOrDefault(region, 0L)) {
                        best.put(region, post);
                        bestLevel.put(region, level);
                    }
                }
            }
        }

        try {
            JSONArray statuses = new JSONArray();
            JSONArray feed = new JSONArray();
            // Rows follow the order of wanted, which is the request order or the NAMES order.
            for (String region : wanted) {
                if (region.isEmpty()) {
                    continue;
                }
                JSONObject row = new JSONObject();
                row.put("region", region);
                Post post = best.get(region);
                // A region with no stored post gets a calm row and adds no feed item.
                if (post == null) {
                    putCalm(row);
                    statuses.put(row);
                    continue;
                }
                String level = bestLevel.get(region);
                // The quote is cut to the first 320 UTF-16 characters of the post text.
                String quote = post.text.length() > 320 ? post.text.substring(0, 320) : post.text;
                row.put("level", level);
                row.put("since", iso(post.at));
                row.put("source", post.source);
                row.put("source_url", post.url);
                row.put("quote", quote);
                statuses.put(row);

                // Copies the row by re-parsing its text, so the extra feed fields do not leak into
                // the status row. The id joins the region key and the post time in milliseconds.
                JSONObject item = new JSONObject(row.toString());
                item.put("id", region + "-" + post.at);
                item.put("at", iso(post.at));
                item.put("kind", kind(level));
                feed.put(item);
            }
            JSONObject root = new JSONObject();
            root.put("generated_at", iso(now));
            root.put("demo", demo);
            root.put(
                    "disclaimer",
                    "Собрано из открытых сообщений РСЧС, глав регионов и МЧС. "
                            + "Не заменяет сирену и приложение «МЧС России».");
            root.put("statuses", statuses);
            root.put("feed", feed);
            return root.toString();
        } catch (Exception exception) {
            // Fixed fallback with empty lists and demo set to true, so callers always receive
            // parseable JSON.
            return "{\"generated_at\":\"" + iso(now)
                    + "\",\"demo\":true,\"disclaimer\":\"Нет связи\",\"statuses\":[],\"feed\":[]}";
        }
    }

    /**
     * Fills a calm row whose since time is one hour before now, with a generic source and quote.
     */
    private static void putCalm(JSONObject row) throws Exception {
        row.put("level", "calm");
        row.put("since", iso(System.currentTimeMillis() - 3_600_000L));
        row.put("source", "РСЧС / открытая лента оповещений");
        row.put("source_url", "https://t.me/s/LPRalarm");
        row.put(
                "quote",
                "В открытой ленте сейчас нет сигнала опасности. Сирена и МЧС главнее.");
    }

    /**
     * Performs a GET request with 8-second connect and read timeouts and decodes the body as
     * UTF-8. Any HTTP status of 400 or above yields an empty string; the error body is read and
     * then discarded.
     */
    private static String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("Accept", "*/*");
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setInstanceFollowRedirects(true);
        int status = connection.getResponseCode();
        // For error statuses, getErrorStream may return null; that case and an error body both end
        // with an empty string.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            connection.disconnect();
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        int read;
        while ((read = stream.read(block)) > 0) {
            buffer.write(block, 0, read);
        }
        connection.disconnect();
        if (status >= 400) {
            return "";
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Tries the JSON source and then the HTML source in turn, and a failure in either counts as an
     * empty list. If both return posts, the JSON posts come first, and HTML posts are added only
     * when their URL is new. Example: JSON gives posts 5 and 6, HTML gives 6 and 7, and the merged
     * list is 5, 6, 7.
     */
    private static List<Post> fetchChannel(String channel, String label, String boundRegion) throws Exception {
        List<Post> fromJson = new ArrayList<>();
        List<Post> fromHtml = new ArrayList<>();
        try {
            fromJson = fetchJson(channel, label, boundRegion);
        } catch (Exception ignored) {
        }
        try {
            fromHtml = fetchHtml(channel, label, boundRegion);
        } catch (Exception ignored) {
        }
        if (fromJson.isEmpty()) {
            return fromHtml;
        }
        if (fromHtml.isEmpty()) {
            return fromJson;
        }
        Map<String, Boolean> seenUrl = new HashMap<>();
        List<Post> merged = new ArrayList<>();
        for (Post post : fromJson) {
            seenUrl.put(post.url, true);
            merged.add(post);
        }
        for (Post post : fromHtml) {
            if (!seenUrl.containsKey(post.url)) {
                seenUrl.put(post.url, true);
                merged.add(post);
            }
        }
        return merged;
    }

    /**
     * Asks for up to 50 messages. The monitor.host system property, when set, replaces the default
     * host; the same property also replaces the HTML host in fetchHtml.
     */
    private static List<Post> fetchJson(String channel, String label, String boundRegion)
            throws Exception {
        String raw = httpGet(System.getProperty("monitor.host", "https://tg.i-c-a.su")
                + "/json/" + channel + "?limit=50");
        // A body that is empty or does not start with '{' falls back to the channel's last cached
        // list, or to an empty list. Malformed JSON that does start with '{' throws instead, and
        // fetchChannel then relies on HTML.
        if (raw.isEmpty() || raw.charAt(0) != '{') {
            List<Post> cached = JSON_CACHE.get(channel);
            return cached == null ? new ArrayList<>() : cached;
        }
        JSONObject payload = new JSONObject(raw);
        JSONArray items = payload.optJSONArray("messages");
        List<Post> posts = new ArrayList<>();
        if (items == null) {
            return posts;
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject message = items.optJSONObject(index);
            if (message == null) {
                continue;
            }
            String text = strip(message.optString("message"));
            // The date field is in seconds and is converted to milliseconds; a missing date gives
            // 0 and the message is skipped.
            long at = 1000L * message.optLong("date");
            if (text.isEmpty() || at <= 0L) {
                continue;
            }
            int identifier = message.optInt("id");
            posts.add(new Post(text, at, "https://t.me/" + channel + "/" + identifier, label, boundRegion));
        }
        // Only non-empty lists are cached, so the fallback above never serves an empty list.
        if (!posts.isEmpty()) {
            JSON_CACHE.put(channel, posts);
        }
        return posts;
    }

    /**
     * Scrapes the channel's public preview page: the text, time and link of each message are
     * pulled out with regular expressions.
     */
    private static List<Post> fetchHtml(String channel, String label, String boundRegion)
            throws Exception {
        String html = httpGet(System.getProperty("monitor.host", "https://t.me") + "/s/" + channel);
        if (html.isEmpty()) {
            return new ArrayList<>();
        }
        // Splits on the message wrapper class. Block 0 is the page content before the first
        // message, so the loop starts at 1.
        String[] blocks = html.split("tgme_widget_message_wrap");
        List<Post> posts = new ArrayList<>();
        // The lazy match stops at the first closing div, so text containing a nested div is cut
        // short there.
        Pattern textPattern = Pattern.compile("tgme_widget_message_text[^>]*>([\\s\\S]*?)</div>");
        Pattern timePattern = Pattern.compile("datetime=\"([^\"]+)\"");
        Pattern hrefPattern = Pattern.compile("href=\"(https://t\\.me/[^\"]+/\\d+)\"");
        for (int index = 1; index < blocks.length; index++) {
            Matcher textMatcher = textPattern.matcher(blocks[index]);
            Matcher timeMatcher = timePattern.matcher(blocks[index]);
            if (!textMatcher.find() || !timeMatcher.find()) {
                continue;
            }
            long at = parseTime(timeMatcher.group(1));
            if (at <= 0L) {
                continue;
            }
            Matcher hrefMatcher = hrefPattern.matcher(blocks[index]);
            // Uses the first post link of the form channel/number in the block; without one, the
            // channel page address stands in.
            String url = hrefMatcher.find() ? hrefMatcher.group(1) : "https://t.me/s/" + channel;
            posts.add(new Post(strip(textMatcher.group(1)), at, url, label, boundRegion));
        }
        return posts;
    }

    /**
     * Expects lowercased text; classify passes its normalized copy.
     */
    private static boolean deniedClear(String text) {
        return text.contains("отбой пока не")
                || text.contains("пока не даем")
                || text.contains("не даем отбой")
                || text.contains("отбоя нет")
                || text.contains("без отбоя");
    }

    /**
     * Detects "all calm" or "nothing detected" reports. Lowercasing and replacing ё with е lets
     * both spellings match.
     */
    private static boolean quietText(String text) {
        String normalized = text.toLowerCase(Locale.ROOT).replace('ё', 'е');
        return normalized.contains("у нас тихо")
                || normalized.contains("тихо, чист")
                || normalized.contains("чистое небо")
                || normalized.contains("фиксаций нет")
                || normalized.contains("фиксации нет")
                || normalized.contains("нет фиксац")
                || normalized.contains("без фиксац")
                || normalized.contains("угроз нет")
                || normalized.contains("нет угроз")
                || normalized.contains("обстановка спокойн")
                || normalized.contains("спокойная обстановк")
                || normalized.contains("движения нет")
                || normalized.contains("движения от гг нет")
                || normalized.contains("движений нет");
    }

    /**
     * Detects posts that only promise future warnings; expects lowercased text.
     */
    private static boolean forecastOnly(String text) {
        return text.contains("ожидаем")
                || text.contains("предупредим")
                || text.contains("как что будет")
                || text.contains("будет начинаться")
                || text.contains("в случае запуск")
                || text.contains("при активизац")
                || text.contains("когда начн");
    }

    /**
     * Maps a post's text to a level, or to null when the text carries no usable signal. The checks
     * run in a fixed priority: cancel, air raid, quiet, forecast, missile, attack, then hazard.
     */
    private static String classify(String text) {
        String lower = text.toLowerCase(Locale.ROOT).replace('ё', 'е');
        // Reports of drones intercepted by air defence give null before any other rule, so they
        // never become a pending signal.
        if (lower.contains("перехвачены и уничтожены") && lower.contains("пво")) {
            return null;
        }
        boolean mentionsUav = lower.contains("бпла")
                || lower.contains("беспилотн")
                || lower.contains("фпв");
        boolean mentionsMissile = lower.contains("ракетн")
                || lower.contains("шторм")
                || lower.contains("ракетно");
        boolean airRaid = lower.contains("воздушн") && lower.contains("тревог");
        boolean cancel = lower.contains("отмена сигнала")
                || lower.contains("отмену сигнала")
                || lower.contains("сигнал отмен")
                || lower.contains("снят сигнал")
                || lower.contains("сигнал снят");
        boolean deniedCancel = deniedClear(lower);
        boolean quiet = quietText(lower);
        boolean forecast = forecastOnly(lower);
        // watch is returned only from the quiet and forecast branches below. In any other case, a
        // still-active threat text falls through to the threat rules.
        boolean watch = !cancel
                && (deniedCancel
                        || lower.contains("опасность сохраня")
                        || lower.contains("угроза сохраня")
                        || lower.contains("режим опасности"));
        boolean uavAttack = lower.contains("опасность атаки беспилотн")
                || lower.contains("опасность атаки бпла");
        boolean missileAttack = lower.contains("опасность атаки ракетн")
                || lower.contains("ракетная опасность")
                || lower.contains("ракетной опасности");
        // An explicit attack phrase always counts. A loose mention of drones plus "атак" counts
        // only when the post is not a cancel, quiet or forecast post.
        boolean attackHint = uavAttack || (mentionsUav && lower.contains("атак") && !cancel && !quiet && !forecast);

        // A cancel phrase outranks everything else unless the same text denies the all-clear.
        if (cancel && !deniedCancel) {
            return "all_clear";
        }
        if (lower.contains("отбой") && !deniedCancel) {
            return "all_clear";
        }
        if (airRaid) {
            return "air_raid";
        }
        if (quiet && !uavAttack && !missileAttack) {
            return watch ? "watch" : null;
        }
        if (forecast && !uavAttack && !missileAttack && !airRaid) {
            return watch ? "watch" : null;
        }
        // Missile outranks the drone levels, so a text that mentions both drones and "ракетная
        // опасность" gives missile.
        if (missileAttack || (mentionsMissile && (lower.contains("опасн") || lower.contains("тревог")))) {
            return "missile";
        }
        if (attackHint) {
            return "uav_attack";
        }
        // Example: "Отбой пока не даем, опасность БПЛА сохраняется" has a denied all-clear and no
        // air-raid, quiet, forecast or attack match. It mentions drones and "сохраня", so it gives
        // uav_hazard.
        if (mentionsUav
                && (lower.contains("опасн")
                        || lower.contains("тревог")
                        || lower.contains("подлет")
                        || lower.contains("запуск")
                        || lower.contains("массовый")
                        || lower.contains("тылов")
                        || lower.contains("внимание")
                        || lower.contains("сохраня"))) {
            return "uav_hazard";
        }
        if (mentionsUav && lower.contains("фиксац") && !quiet) {
            return "uav_hazard";
        }
        if (lower.contains("тревога по бпла")
                || lower.contains("опасность по бпла")
                || lower.contains("опасность по фпв")) {
            return "uav_hazard";
        }
        return null;
    }

    /**
     * Phrases shorter than 4 characters never match. Otherwise an exact substring match wins, and
     * if there is none, a shortened stem is tried.
     */
    private static boolean mentions(String haystack, String phrase) {
        if (phrase.length() < 4) {
            return false;
        }
        if (haystack.contains(phrase)) {
            return true;
        }
        // Only the words " область", " край" and " республика" preceded by a space are removed, so
        // a leading "республика " stays.
        String stem = phrase.replace(" область", "").replace(" край", "").replace(" республика", "");
        if (stem.endsWith("ая") || stem.endsWith("ой") || stem.endsWith("ое") || stem.endsWith("ий")) {
            stem = stem.substring(0, stem.length() - 2);
        }
        // The stem must be at least 6 characters. "белгородская область" becomes "белгородск" (10)
        // and matches "белгородской". "курская область" becomes "курск" (5), which is too short
        // for the stem rule.
        return stem.length() >= 6 && haystack.contains(stem);
    }

    /**
     * Returns region keys in the order found, without duplicates, from lowercased text with ё
     * replaced by е.
     */
    private static List<String> matchRegions(String text) {
        String haystack = text.toLowerCase(Locale.ROOT).replace('ё', 'е');
        List<String> found = new ArrayList<>();
        // Special phrases are checked first: "крымский район" maps to krasnodar, while "республика
        // крым" or "по крыму" maps to crimea.
        if (haystack.contains("крымский район") || haystack.contains("крымский,")) {
            add(found, "krasnodar");
        }
        if (haystack.contains("республика крым") || haystack.contains("по крыму")) {
            add(found, "crimea");
        }
        // Within one region, the search stops at the first matching phrase; every region whose
        // phrase matches is added.
        for (String spec : NAMES) {
            String[] parts = spec.split("\\|");
            String region = parts[0];
            for (int index = 1; index < parts.length; index++) {
                if (mentions(haystack, parts[index])) {
                    add(found, region);
                    break;
                }
            }
        }
        // Plain substring stems such as "судж" match inflected forms like "суджа" or "судже".
        for (String spec : EXTRA) {
            String[] parts = spec.split("\\|");
            String region = parts[0];
            for (int index = 1; index < parts.length; index++) {
                if (haystack.contains(parts[index])) {
                    add(found, region);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Keeps first-seen order and skips a region already in the list.
     */
    private static void add(List<String> found, String region) {
        if (!found.contains(region)) {
            found.add(region);
        }
    }

    /**
     * Maps a level to the feed item kind. Both drone levels become "uav", and watch or any other
     * level becomes "other".
     */
    private static String kind(String level) {
        if ("uav_hazard".equals(level) || "uav_attack".equals(level)) {
            return "uav";
        }
        if ("missile".equals(level)) {
            return "missile";
        }
        if ("air_raid".equals(level)) {
            return "air_raid";
        }
        if ("all_clear".equals(level)) {
            return "all_clear";
        }
        return "other";
    }

    /**
     * Turns HTML into plain text: line breaks and tags become spaces, three entities are decoded,
     * and whitespace runs collapse. Example: "A<br/>B &amp; C" becomes "A B & C".
     */
    private static String strip(String html) {
        return html.replaceAll("(?i)<br\\s*/?>", " ")
                .replaceAll("<[^>]+>", " ")
                .replace("&#33;", "!")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Tries three patterns in order after turning every "Z" into "+00:00", so an offset like
     * "+03:00" or a trailing Z fits the first pattern. The last pattern reads a value with no
     * offset in the JVM default time zone. Returns 0 when nothing parses, and callers skip such
     * posts.
     */
    private static long parseTime(String value) {
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss",
        };
        for (String format : formats) {
            try {
                Date parsed = new SimpleDateFormat(format, Locale.US)
                        .parse(value.replace("Z", "+00:00"));
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (Exception ignored) {
                // пробуем следующий формат
            }
        }
        return 0L;
    }

    /**
     * Formats in UTC to whole seconds with a literal Z suffix.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * One immutable post. source is the feed label, not the channel name, and boundRegion may be
     * empty.
     */
    private static final class Post {
        final String text;
        final long at;
        final String url;
        final String source;
        final String boundRegion;

        Post(String text, long at, String url, String source, String boundRegion) {
            this.text = text;
            this.at = at;
            this.url = url;
            this.source = source;
            this.boundRegion = boundRegion;
        }
    }

    /**
     * Gives the display text for a level; any level not listed, including calm, gets the calm
     * text.
     */
    static String label(String level) {
        switch (level) {
            case "uav_attack":
                return "Угроза атаки БПЛА";
            case "uav_hazard":
                return "Беспилотная опасность";
            case "missile":
                return "Ракетная опасность";
            case "air_raid":
                return "Воздушная тревога";
            case "watch":
                return "Сигнал не снят";
            case "all_clear":
                return "Отбой";
            default:
                return "Спокойно";
        }
    }

    /**
     * Red levels are uav_attack, missile and air_raid; uav_hazard, watch and all_clear are not
     * red.
     */
    static boolean isRed(String level) {
        return "uav_attack".equals(level) || "missile".equals(level) || "air_raid".equals(level);
    }

    /**
     * Threats are the red levels plus uav_hazard; watch and all_clear are neither.
     */
    static boolean isThreat(String level) {
        return isRed(level) || "uav_hazard".equals(level);
    }
}
