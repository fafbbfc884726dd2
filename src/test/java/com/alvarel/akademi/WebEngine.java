package com.alvarel.akademi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Plays the WebView engine's part that Robolectric's WebView leaves out, and runs the main looper meanwhile
public class WebEngine {
    public static final String START_PAGE = "file:///android_asset/mobile.html";

    // Starts MainActivity as the launcher or a notification does, with the LAN setting at the given address
    public static ActivityController<MainActivity> start(String lan, String openUrl) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ern_push_prefs", Context.MODE_PRIVATE).edit().putString("lan_base_url", lan).commit();
        Intent intent = new Intent(app, MainActivity.class);
        if (openUrl != null && !openUrl.isEmpty()) intent.putExtra("open_url", openUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // The notification posted within the time, if any; it is cleared so that the next one shows
    public static Notification takeNotification(long millis) throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), millis);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        nm.cancelAll();
        return posted.isEmpty() ? null : posted.get(0);
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    public static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    public static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static void finish(MainActivity activity, String url) {
        client(activity).onPageFinished(webView(activity), url);
    }

    public static void fail(MainActivity activity, String url, boolean mainFrame, final String description) {
        client(activity).onReceivedError(webView(activity), request(url, mainFrame), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        });
    }

    public static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Runs the main looper, in step with the clock, until the condition holds or the time is up
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
