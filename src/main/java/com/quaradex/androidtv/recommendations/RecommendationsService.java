/*
 * Handles each incoming intent by downloading the JSON feed whose URL comes in the "feed" extra,
 * saving its text with FeedStore, and passing the feed URL and a computed expiry time to
 * PreviewChannelHelper. On Android O and later, it first enters the foreground with a
 * minimum-priority notification on a silent channel. Network and JSON errors are printed and then
 * dropped.
 */
package com.quaradex.androidtv.recommendations;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import eu.evnotra.androidtv.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent once per queued intent, in turn, on a background thread, so
 * the blocking HTTP call below is allowed.
 */
public class RecommendationsService extends IntentService {

    public RecommendationsService(String name) {
        super(name);
    }

    /**
     * The platform creates services through this no-argument constructor, and the name labels the
     * worker thread.
     */
    public RecommendationsService() {
        this("RecommendationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Notification channels exist only from API 26 onward, so the foreground notification is
        // built only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "my_service",
                    "My Background Service",
                    NotificationManager.IMPORTANCE_NONE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_service");
            notificationBuilder.setContentTitle("service");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

            // startForeground needs a nonzero notification id.
            startForeground(101, notificationBuilder.build());
        }

        // With a null intent, only the foreground step above runs.
        if (intent != null) {

            Context context = getApplicationContext();
            try {
                String feed = intent.getStringExtra("feed");

                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.url(feed);
                Response response = client.newCall(builder.build()).execute();
                ResponseBody body = response.body();
                // An error status, such as 404 or 500, leaves the saved feed as it was.
                if (!response.isSuccessful()) {
                    response.close();
                    body = null;
                }

                if (body != null) {
                    String content = body.string();
                    // The text is saved before it is parsed, so it stays stored even if parsing
                    // throws below.
                    FeedStore.save(context, content);

                    JSONObject object = new JSONObject(content);
                    // Expiration in milliseconds; falls back to ten minutes from now if missing or already past
                    long expiration;
                    if (object.has("expires")) {
                        // expires is read as seconds and scaled to milliseconds; for example, 90
                        // becomes 90000. A non-numeric value throws JSONException.
                        expiration = object.getLong("expires") * 1000;
                        if (expiration < System.currentTimeMillis()) {
                            expiration = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
                        }
                    } else {
                        expiration = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
                    }
                    PreviewChannelHelper.update(context, feed, expiration);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // At this point the new text may already be saved, but the preview channel is not
                // updated.
                e.printStackTrace();
            }
        }
    }
}
