/*
 * Checks MainActivity's launch when no server answers: the splash, the notification channel, the
 * first permission request and the first page loaded. It also checks how an open_url extra given
 * at launch or in a later intent is handled. Each test keeps its controller so the @After method
 * can destroy it.
 */
package com.alvarel.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Jobs 1 and 4 with no server reachable
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private static final String START_PAGE = WebEngine.START_PAGE;
    private ActivityController<MainActivity> controller;

    /**
     * openUrl is the URL the activity is asked to open at launch; null starts it with none.
     */
    private MainActivity start(String openUrl) {
        controller = WebEngine.start("http://127.0.0.1:9", openUrl);
        return controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void startsWithSplashChannelPermissionsAndTheStartPage() throws Exception {
        MainActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashLayout).getVisibility());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("ern_live_channel_v4"));
        // 101 is the request code of the permission request made at start; the microphone request
        // in PageBridgeTest uses 102.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // START_PAGE appears only after discovery finds no server, which runs off the main thread,
        // so the test polls for up to 20 s.
        assertTrue(WebEngine.waitFor(() -> START_PAGE.equals(WebEngine.lastUrl(activity)), 20000));
    }

    @Test
    public void opensTheNotificationUrlAtLaunchAndOnANewIntent() {
        MainActivity activity = start("https://canli-akademi.ornekstudyo.example/mobil");
        assertEquals("https://canli-akademi.ornekstudyo.example/mobil", WebEngine.lastUrl(activity));

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("open_url", "http://127.0.0.1:9/ders"));
        assertEquals("http://127.0.0.1:9/ders", WebEngine.lastUrl(activity));
        // An open_url on an unrelated host is ignored: the last URL stays the page on the LAN
        // server's host.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("open_url", "https://www.example.org/ders"));
        assertEquals("http://127.0.0.1:9/ders", WebEngine.lastUrl(activity));
    }

    @Test
    public void anUnloadableUrlFallsBackToDiscovery() throws Exception {
        // A javascript: URL is not loaded; the activity runs discovery instead and, with no server
        // answering, ends on START_PAGE.
        MainActivity activity = start("javascript:alert(1)");
        assertTrue(WebEngine.waitFor(() -> START_PAGE.equals(WebEngine.lastUrl(activity)), 20000));
    }
}
