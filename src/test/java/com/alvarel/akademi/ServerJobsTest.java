/*
 * Runs MainActivity's server discovery and its repeated background checks against local academy
 * and bridge servers from the stubs package. Before each test an academy server is started with
 * port 0 and a bridge server on 443 with the trust store named by javax.net.ssl.trustStore. After
 * each test both servers are stopped, along with the activity if one was started. Each test either
 * waits for the page the activity settles on, calls checkLiveStatus directly to see how each
 * bridge form is parsed, or puts the activity in the background and takes the notifications its
 * checks post.
 */
package com.alvarel.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.alvarel.akademi.stubs.AcademyServer;
import com.alvarel.akademi.stubs.BridgeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


// Jobs 1 to 3 against the stand-ins of stubs/
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String START_PAGE = WebEngine.START_PAGE;
    /**
     * Given as the LAN address when a test needs the LAN route to fail, so that only the bridge
     * can lead to a server.
     */
    private static final String CLOSED = "http://127.0.0.1:9";
    private AcademyServer academy;
    private BridgeServer bridge;
    private ActivityController<MainActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        academy = new AcademyServer(0);
        bridge = new BridgeServer(443, System.getProperty("javax.net.ssl.trustStore"), "akademi");
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        academy.stop();
        bridge.stop();
    }

    private MainActivity start(String lan) {
        controller = WebEngine.start(lan, null);
        return controller.get();
    }

    /**
     * Waits for a first page so that startup discovery is over, then pauses and stops the
     * activity; lessonStartedNotifiesOnceAndNotWhileWatching shows that nothing is posted while
     * the user is watching.
     */
    private MainActivity startInBackground() throws Exception {
        MainActivity activity = start(academy.baseUrl());
        assertTrue(WebEngine.waitFor(() -> WebEngine.lastUrl(activity) != null, 20000));
        controller.pause().stop();
        return activity;
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String openUrl(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url");
    }

    @Test
    public void opensTheLiveLessonWhenOneRuns() throws Exception {
        academy.startLesson("Mücevher Tasarımı");
        MainActivity activity = start(academy.baseUrl());
        assertTrue(WebEngine.waitFor(() -> (academy.baseUrl() + "/mobil").equals(WebEngine.lastUrl(activity)), 20000));
    }

    @Test
    public void opensTheStartPageWhenNoLessonRuns() throws Exception {
        MainActivity activity = start(academy.baseUrl());
        assertTrue(WebEngine.waitFor(() -> START_PAGE.equals(WebEngine.lastUrl(activity)), 20000));
    }

    @Test
    public void findsTheServerThroughABridgeTunnelLine() throws Exception {
        academy.startLesson("Canlı");
        bridge.publish("ornek_live_bridge", "{\"tunnel_url\": \"" + academy.baseUrl() + "/\"}");
        MainActivity activity = start(CLOSED);
        assertTrue(WebEngine.waitFor(() -> (academy.baseUrl() + "/mobil").equals(WebEngine.lastUrl(activity)), 20000));
    }

    @Test
    public void readsEachBridgeForm() {
        MainActivity activity = start(CLOSED);

        // The later OFFLINE value is what the check reads, so the result is unreachable with an
        // empty tunnel URL despite the JSON published first.
        bridge.publish("ornek_live_bridge", "{\"tunnel_url\": \"" + academy.baseUrl() + "\"}");
        bridge.publish("ornek_live_bridge", "OFFLINE");
        MainActivity.LiveCheckResult offline = activity.checkLiveStatus();
        assertFalse(offline.reachable);
        assertEquals("", offline.tunnelUrl);

        // A stream_url on an unrelated host is ignored. One on the expected tunnel domain yields
        // its origin as tunnelUrl and that origin plus /mobil as streamUrl.
        bridge.publish("ornek_bridge_v2", "{\"stream_url\": \"https://elsewhere.example/ogrenci\"}");
        assertEquals("", activity.checkLiveStatus().tunnelUrl);
        bridge.publish("ornek_bridge_v2", "{\"stream_url\": \"https://ders.trycloudflare.com/ogrenci\"}");
        MainActivity.LiveCheckResult stream = activity.checkLiveStatus();
        assertEquals("https://ders.trycloudflare.com", stream.tunnelUrl);
        assertEquals("https://ders.trycloudflare.com/mobil", stream.streamUrl);

        // A bare URL line is taken as the tunnel with its trailing slash dropped. A PUSH_ALERT
        // line with only an id gets the app's default alert title.
        bridge.publish("ornek_bridge_v2", "https://tunel.trycloudflare.com/");
        bridge.publish("ornek_bridge_v2", "{\"type\": \"PUSH_ALERT\", \"alert_id\": \"77\"}");
        MainActivity.LiveCheckResult plain = activity.checkLiveStatus();
        assertEquals("https://tunel.trycloudflare.com", plain.tunnelUrl);
        assertEquals("77", plain.alertId);
        assertEquals("🔴 Mavi Atölye: Canlı Ders Başlıyor!", plain.alertTitle);

        // An alert that brings its own title and message keeps them in the result.
        bridge.publish("ornek_bridge_v2", "{\"alert_id\": \"78\", \"alert_title\": \"Duyuru\", \"alert_message\": \"Ders 5 dakika sonra\"}");
        MainActivity.LiveCheckResult alert = activity.checkLiveStatus();
        assertEquals("78", alert.alertId);
        assertEquals("Duyuru", alert.alertTitle);
        assertEquals("Ders 5 dakika sonra", alert.alertMessage);
    }

    @Test
    public void fallsBackToTheStaticBridgeJsonAndReadsTheStatus() {
        MainActivity activity = start(CLOSED);
        assertFalse(activity.checkLiveStatus().reachable);

        academy.startLesson("Yüzük Tasarımı");
        String id = academy.pushAlert("Duyuru", "Ders başladı");
        // The slashes are JSON-escaped as \/, so the check must unescape them for tunnelUrl to
        // equal baseUrl; the lesson, instructor and alert fields then come from the academy
        // server.
        bridge.writeFile("/example-user/example-repo/main/live_bridge.json", "{\"tunnel_url\": \"" + academy.baseUrl().replace("/", "\\/") + "\"}");
        MainActivity.LiveCheckResult result = activity.checkLiveStatus();
        assertTrue(result.reachable);
        assertTrue(result.isLive);
        assertTrue(result.instructorOnline);
        assertEquals(academy.baseUrl(), result.tunnelUrl);
        assertEquals("Yüzük Tasarımı", result.title);
        assertEquals(id, result.alertId);
        assertEquals("Duyuru", result.alertTitle);
        assertEquals("Ders başladı", result.alertMessage);
    }

    @Test
    public void notifiesWhenTheLessonGoesLiveThenHoldsBackARepeat() throws Exception {
        startInBackground();
        academy.startLesson("Canlı");
        Notification live = WebEngine.takeNotification(10000);
        assertEquals("🔴 Usta Eğitmen Canlı Yayında!", title(live));
        assertEquals(academy.baseUrl() + "/mobil", openUrl(live));

        academy.endLesson();
        // Waits 5 s on a condition that never holds so the background checks can see the lesson
        // end; a restart soon after must post nothing, which the test treats as a held-back
        // repeat.
        WebEngine.waitFor(() -> false, 5000);
        academy.startLesson("Canlı");
        assertEquals(null, WebEngine.takeNotification(8000));
    }

    @Test
    public void notifiesWhenTheInstructorComesOnline() throws Exception {
        startInBackground();
        academy.setInstructorOnline(true);
        assertEquals("🟢 Deniz Hoca Stüdyoda Çevrimiçi!", title(WebEngine.takeNotification(10000)));
    }

    @Test
    public void postsEachPushAlertOnce() throws Exception {
        startInBackground();
        academy.pushAlert("Duyuru", "Ders 5 dakika sonra");
        Notification alert = WebEngine.takeNotification(10000);
        assertEquals("Duyuru", title(alert));
        assertEquals("Ders 5 dakika sonra", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The same alert stays on the server, so the checks during the next 7 s must not post it a
        // second time.
        assertEquals(null, WebEngine.takeNotification(7000));
    }

    @Test
    public void fiveFailedChecksInARowResetTheState() throws Exception {
        academy.startLesson("Canlı");
        startInBackground();
        // Keeps the port so the new server comes up at the address the activity already knows.
        int port = Integer.parseInt(academy.baseUrl().replaceAll(".*:", ""));
        academy.stop();
        // Waits 22 s with no server, long enough for five checks in a row to fail; after that
        // reset, the same live lesson counts as new and notifies again.
        WebEngine.waitFor(() -> false, 22000);
        academy = new AcademyServer(port);
        academy.startLesson("Canlı");
        assertEquals("🔴 Usta Eğitmen Canlı Yayında!", title(WebEngine.takeNotification(10000)));
    }
}
