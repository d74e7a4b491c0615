package ru.syridor.monitor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

import stubs.ChannelServer;

/**
 * Points LiveStatus at the channels: the host given with -Dmonitor.host (a try by hand), else a
 * fresh stubs.ChannelServer for each test.
 */
public class Channels extends ExternalResource {
    private ChannelServer own;
    private String host;

    @Override protected void before() throws IOException {
        host = System.getProperty("monitor.host");
        if (host == null) {
            own = new ChannelServer(0);
            host = own.host();
            System.setProperty("monitor.host", host);
        }
    }

    @Override protected void after() {
        if (own != null) {
            own.stop();
            System.clearProperty("monitor.host");
        }
    }

    /** Adds a post to the channel, dated that many seconds back, as curl would. */
    void post(String channel, String text, long ago) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(host + "/post/" + channel + "?ago=" + ago)
                .openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
