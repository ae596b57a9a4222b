/*
 * Checks that the app fills the TV provider's preview channel, its programs and the Watch Next row
 * from a JSON feed served by an HttpServer on loopback, started before the app in each test. The
 * server's handler reads the body and status fields on every request, so a test changes them
 * between calls to make the next load see a new feed, an error or text that is no JSON. Results
 * are read back by querying TvContract tables through the app's content resolver, and by the
 * single alarm that schedules the next load. Only previewFeedAtStartUpFillsTheChannel starts with
 * the feed preference set; the others load the feed by calling updateRecommendations.
 */
package eu.evnotra.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Job 12: the preview channel, its programs and the Watch Next row, from a feed served over loopback.
 */
public class HomeScreenTest extends AppTest {

    /** The app with the preference previewFeed set, as config.xml would set it. */
    public static class WithPreviewFeed extends MainActivity {

        /**
         * Static because the host builds the activity from its class, so no instance of this test
         * reaches it; start sets it before the activity is built.
         */
        static String feed;

        @Override
        protected void loadConfig() {
            // The app's own config loading runs first, and previewFeed is set after it, so the app
            // sees the feed as if config.xml named it.
            super.loadConfig();
            preferences.set("previewFeed", feed);
        }
    }

    /**
     * A fragment, not a whole object: bodies wrap it in braces with or without an expires field.
     * m1 has every field, including the link that aProgramOpensTheAppWithItsLink follows; m2 has
     * only an id and a title.
     */
    private static final String PROGRAMS = "\"programs\": [{\"id\": \"m1\", \"title\": \"First\", \"description\": \"One\","
            + " \"image\": \"http://127.0.0.1/1.png\", \"link\": \"evnotra://movie/m1\"}, {\"id\": \"m2\", \"title\": \"Second\"}]";
    /**
     * Gives the running test's method name, which activity() uses to choose the activity.
     */
    @Rule
    public final TestName name = new TestName();
    /**
     * In seconds, as the feed's expires is; the alarm is expected at this times 1000. If the clock
     * reads 5,000,000 ms, this is 5000 + 3600 = 8600 s and the alarm 8,600,000 ms.
     */
    private final long hourAhead = System.currentTimeMillis() / 1000 + 3600;
    private HttpServer server;
    /**
     * Read anew on every request, so a change made by a test takes effect at the next load.
     */
    private String body = "{\"expires\": " + hourAhead + ", " + PROGRAMS + "}";
    private int status = 200;
    private String feed;

    @Override
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back when the feed URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.json", exchange -> {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the UTF-8 bytes, which is what the body writes, not the
            // string's length.
            exchange.sendResponseHeaders(status, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json";
        // Must be set before super.start, since that builds the host and with it the activity that
        // reads the feed at start-up.
        WithPreviewFeed.feed = feed;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Override
    protected Class<? extends MainActivity> activity() {
        // Called from super.start, after the rule has set the method name.
        return name.getMethodName().equals("previewFeedAtStartUpFillsTheChannel") ? WithPreviewFeed.class : MainActivity.class;
    }

    /**
     * Returns one column of every row of the table, in the order the provider gives them; the
     * cursor is closed by try-with-resources.
     */
    private static List<String> column(Uri table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { column }, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static long nextLoad() {
        // Asserts there is exactly one alarm, so a second load must replace the earlier alarm
        // rather than add one; returns its trigger time in milliseconds.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0).getTriggerAtMs();
    }

    @Test
    public void previewFeedAtStartUpFillsTheChannel() {
        assertEquals(List.of("AndroidTV"), column(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(List.of(TvContract.Channels.TYPE_PREVIEW), column(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_TYPE));
        // The page receives exactly one line at start-up, naming channel 1, the provider's first
        // row in an AUTOINCREMENT table.
        assertEquals(List.of("browsable content://android.media.tv/channel/1"), page);
        assertEquals(List.of("First", "Second"), column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(hourAhead * 1000, nextLoad());
    }

    @Test
    public void updateRecommendationsReplacesThePrograms() throws Exception {
        call("updateRecommendations", "[\"" + feed + "\"]");
        assertEquals(List.of("First", "Second"), column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
        // The second feed has one program and an expiry 60 s later, so the two first programs must
        // go, the channel must stay single and the alarm move to (hourAhead + 60) * 1000.
        body = "{\"expires\": " + (hourAhead + 60) + ", \"programs\": [{\"id\": \"m3\", \"title\": \"Third\"}]}";
        call("updateRecommendations", "[\"" + feed + "\"]");
        assertEquals(List.of("Third"), column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(1, column(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID).size());
        assertEquals((hourAhead + 60) * 1000, nextLoad());
    }

    @Test
    public void watchNextAddRemoveAndRemoveAll() throws Exception {
        call("updateRecommendations", "[\"" + feed + "\"]");
        call("addWatchNext", "[\"m1\"]");
        call("addWatchNext", "[\"m2\"]");
        // nowhere is no program of the feed, so it adds no row; the two others keep the order they
        // were added in.
        call("addWatchNext", "[\"nowhere\"]");
        assertEquals(List.of("m1", "m2"), column(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        long engaged = Long.parseLong(column(TvContract.WatchNextPrograms.CONTENT_URI,
                TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS).get(0));
        // The engagement time is set to the time of the call, within a second.
        assertTrue(Math.abs(System.currentTimeMillis() - engaged) < 1000);
        call("removeWatchNext", "[\"m1\"]");
        assertEquals(List.of("m2"), column(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        call("removeAllWatchNext", "[]");
        assertEquals(List.of(), column(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
    }

    @Test
    public void anExpiryPastOrMissingLoadsAgainInTenMinutes() throws Exception {
        // An expiry at second 1 of the epoch is long past; the second body has no expiry at all.
        // Both schedule the next load ten minutes from now, within the 1000 ms delta.
        for (String expires : new String[] { "\"expires\": 1, ", "" }) {
            body = "{" + expires + PROGRAMS + "}";
            call("updateRecommendations", "[\"" + feed + "\"]");
            assertEquals(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10), nextLoad(), 1000);
        }
    }

    @Test
    public void anErrorIsNotSavedAndABodyThatIsNoJsonChangesNoPrograms() throws Exception {
        call("updateRecommendations", "[\"" + feed + "\"]");
        status = 404;
        body = "not found";
        // The 404 load must leave the earlier programs in place: addWatchNext can still find m1
        // after it.
        call("updateRecommendations", "[\"" + feed + "\"]");
        call("addWatchNext", "[\"m1\"]");
        assertEquals(List.of("m1"), column(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        status = 200;
        body = "not json";
        call("updateRecommendations", "[\"" + feed + "\"]");
        // A 200 body that is no JSON is still written to feed.json in the app's files, while the
        // programs stay First and Second.
        assertEquals("not json", new String(Files.readAllBytes(RuntimeEnvironment.getApplication()
                .getFileStreamPath("feed.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(List.of("First", "Second"), column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
    }

    @Test
    public void aProgramOpensTheAppWithItsLink() throws Exception {
        call("updateRecommendations", "[\"" + feed + "\"]");
        // The first program is m1, whose intent URI carries the feed's link.
        Intent open = Intent.parseUri(column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI).get(0), Intent.URI_INTENT_SCHEME);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The first host is closed before a second is built from the link; stop then closes the
        // new one, as host now refers to it.
        host.close();
        host = new Host(MainActivity.class, open.getDataString(), page::add);
        assertEquals("movie/m1", call("getDeeplinkData", "[]"));
    }
}
