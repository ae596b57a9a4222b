package eu.evnotra.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.android.providers.tv.TvProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host here: runs the app under Robolectric as Android would, and does what the page
 * and the user do. The page's side goes through Cordova's own bridge, as cordova.js uses it. What the
 * page receives goes to out, in order: "js <script>" and "result <callbackId> <status> <value>".
 */
public class Host {

    /** Hands every javascript that the WebView is given to the running host. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {

        static Consumer<String> out = line -> { };

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                out.accept("js " + url);
            }
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            out.accept("js " + script);
        }
    }

    public final ActivityController<? extends Activity> controller;
    public final CordovaPlugin plugin;
    private final Consumer<String> out;
    private final ExposedJsApi bridge;
    private final int bridgeSecret;
    /** The plugin's background tasks that are handed to its pool and not yet ended. */
    private final AtomicInteger poolWork = new AtomicInteger();
    private final TvProvider tvProvider;
    private int callbackId;

    /** Launches the activity with uri, where it is not empty, as the intent's data. */
    public Host(Class<? extends Activity> activity, String uri, Consumer<String> out) {
        this.out = out;
        Page.out = out;
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (uri != null && !uri.isEmpty()) {
            launch.setData(Uri.parse(uri));
        }
        // The device's TV provider, and its TV input service, which tells of each channel that an
        // app asks to be made browsable.
        tvProvider = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, (ITvInputManager)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ITvInputManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("requestChannelBrowsable")) {
                        out.accept("browsable " + args[0]);
                    }
                    return method.getReturnType() == List.class ? new ArrayList<>()
                            : ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                }));
        controller = Robolectric.buildActivity(activity, launch).setup();
        WebView webView = find(controller.get().getWindow().getDecorView());
        CordovaWebView cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
        plugin = cordovaWebView.getPluginManager().getPlugin("AndroidTV");
        // The launch page loads, and its cordova.js starts the bridge with a prompt that returns its secret.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        JsPromptResult secret = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:2", secret);
        bridgeSecret = Integer.parseInt(secret.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // From here on the plugin's pool, like Cordova's own, counts each task from its hand-over to
        // its end; the launch page's timeout check, which only waits out its time, stays in the first.
        ReflectionHelpers.setField(CordovaInterfaceImpl.class, plugin.cordova, "threadPool",
                new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
                    @Override
                    public void execute(Runnable task) {
                        poolWork.incrementAndGet();
                        super.execute(() -> {
                            try {
                                task.run();
                            } finally {
                                poolWork.decrementAndGet();
                            }
                        });
                    }
                });
        settle();
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The page's cordova.exec("AndroidTV", action, args): what it answers at once is returned, as
     * "<status> <value>" for each result; later results arrive as javascript.
     */
    public String call(String action, String jsonArgs) throws Exception {
        String id = "AndroidTV" + ++callbackId;
        String messages = bridge.exec(bridgeSecret, "AndroidTV", action, id, jsonArgs);
        StringBuilder results = new StringBuilder();
        // Each message: "<length> <S|F><keep><status> <callbackId> <payload>"; see NativeToJsMessageQueue.
        while (messages != null && !messages.isEmpty()) {
            int space = messages.indexOf(' ');
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            String[] message = messages.substring(space + 1, end).split(" ", 3);
            messages = messages.substring(end);
            String payload = message[2];
            String value = "sn".indexOf(payload.charAt(0)) >= 0 ? payload.substring(1) : payload;
            out.accept("result " + message[1] + " " + message[0].substring(2) + " " + value);
            results.append(results.length() > 0 ? "\n" : "").append(message[0].substring(2)).append(' ').append(value);
        }
        settle();
        return results.toString();
    }

    /** A press of a remote key: the MEDIA_BUTTON broadcasts that Android sends for it, down and up. */
    public void key(int keyCode) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        settle();
    }

    /** A new intent for the running app, as a second deep link brings it. */
    public void intent(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        settle();
    }

    /** The app leaves the screen. */
    public void pause() {
        controller.pause().stop();
        settle();
    }

    /** The app comes back. */
    public void resume() {
        controller.restart().resume();
        settle();
    }

    /** Time passes on the app's clock. */
    public void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /**
     * Declares a media file to the platform's MediaExtractor, since nothing decodes media here. Each
     * track is "mime;key=value;..." with MediaFormat's keys, e.g. video/avc;width=1920;height=1080;durationUs=60000000.
     */
    public static void media(String url, String... tracks) {
        for (String track : tracks) {
            String[] parts = track.split(";");
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String[] keyValue = parts[i].split("=", 2);
                if (!keyValue[1].matches("-?\\d+")) {
                    format.setString(keyValue[0], keyValue[1]);
                } else if (keyValue[0].equals(MediaFormat.KEY_DURATION)) {
                    format.setLong(keyValue[0], Long.parseLong(keyValue[1]));
                } else {
                    format.setInteger(keyValue[0], Integer.parseInt(keyValue[1]));
                }
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, new byte[0]);
        }
    }

    /**
     * What the TV home screen has of the app: its channels, preview programs and Watch Next programs
     * as the TV provider keeps them, and the alarms that are set.
     */
    public static List<String> home() {
        List<String> rows = new ArrayList<>();
        Uri[] tables = { TvContract.Channels.CONTENT_URI, TvContract.PreviewPrograms.CONTENT_URI,
                TvContract.WatchNextPrograms.CONTENT_URI };
        for (Uri table : tables) {
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(table, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    rows.add(table.getLastPathSegment() + " " + DatabaseUtils.dumpCurrentRowToString(cursor)
                            .replaceAll("\\s+", " ").replaceAll("^\\S+ \\{ |\\S+=null |\\s*\\}\\s*$", ""));
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            rows.add("alarm at " + alarm.getTriggerAtMs() + " " + shadowOf(alarm.operation).getSavedIntent().toUri(0));
        }
        return rows;
    }

    /** Closes the app, so that nothing of it stays registered. */
    public void close() {
        controller.pause().stop().destroy();
        tvProvider.shutdown();
        Page.out = line -> { };
    }

    /**
     * Does what Android would until nothing is left: runs what is posted to the main thread, waits for
     * the plugin's background work, runs started services and alarms that are due, and tells of
     * started activities.
     */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            while (poolWork.get() > 0) {
                busy = true;
                Thread.onSpinWait();
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(IntentService.class), service).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                    busy = true;
                }
            }
            for (Intent activity; (activity = shadowOf(app).getNextStartedActivity()) != null; ) {
                out.accept("activity " + activity.toUri(0));
            }
        }
    }
}
