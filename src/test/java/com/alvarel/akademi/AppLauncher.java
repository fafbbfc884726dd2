package com.alvarel.akademi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/*
 * Starts the app under Robolectric, its host here: MainActivity through its lifecycle, the main looper and the app's
 * threads for the given seconds, and the WebView engine's answer to each load (the page finishes, or fails as the
 * server answers). Prints each URL loaded, the splash state and each notification posted. Not a test: Surefire
 * does not run it.  Arguments: <LAN address> <seconds> [open_url]
 */
public class AppLauncher {
    public static void main(String[] args) {
        // The sandbox loads its own copy of this class: the settings cross over as one system property
        System.setProperty("akademi.settings", String.join("\n", args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            String[] settings = System.getProperty("akademi.settings").split("\n");
            ActivityController<MainActivity> controller = WebEngine.start(settings[0], settings.length > 2 ? settings[2] : null);
            MainActivity activity = controller.get();
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Set<Notification> seen = new HashSet<>();
            String[] last = {null, null};
            long end = System.currentTimeMillis() + Long.parseLong(settings[1]) * 1000L;
            WebEngine.waitFor(() -> {
                String state = "splash " + shown(activity, R.id.splashLayout) + ", progress " + shown(activity, R.id.progressBar)
                        + ", retry " + shown(activity, R.id.btnRetry) + ", status \""
                        + ((TextView) activity.findViewById(R.id.txtStatus)).getText() + "\"";
                if (!state.equals(last[1])) System.out.println(last[1] = state);
                String url = WebEngine.lastUrl(activity);
                if (url != null && !url.equals(last[0])) {
                    last[0] = url;
                    System.out.println("load: " + url);
                    answer(activity, url);
                }
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (seen.add(n)) {
                        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | open_url "
                                + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url"));
                    }
                }
                return System.currentTimeMillis() > end;
            }, Long.MAX_VALUE / 2);
            controller.pause().stop().destroy();
        }

        private static String shown(MainActivity activity, int id) {
            return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
        }

        // The engine's answer: an asset page finishes, a web page finishes or fails as its server answers
        private static void answer(MainActivity activity, String url) {
            if (!url.startsWith("http")) {
                WebEngine.finish(activity, url);
                return;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(3000);
                int code = conn.getResponseCode();
                if (code == 404 || code >= 500) {
                    WebEngine.client(activity).onReceivedHttpError(WebEngine.webView(activity), WebEngine.request(url, true),
                            new android.webkit.WebResourceResponse("text/html", "utf-8", code, "Error", null, null));
                } else {
                    WebEngine.finish(activity, url);
                }
            } catch (Exception e) {
                WebEngine.fail(activity, url, true, "net::ERR_CONNECTION_FAILED");
            }
        }
    }
}
