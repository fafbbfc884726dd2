/*
 * Drives MainActivity under Robolectric through Back presses, fullscreen video and page load
 * failures, and checks what the activity then shows, loads or finishes. Each test starts the
 * activity with WebEngine.start and an optional URL to open, and keeps the controller in a field
 * so the @After method can destroy it. Results are read back through WebEngine.lastUrl, the shadow
 * WebView and ShadowAlertDialog. Back is two-step: the activity evaluates JavaScript on the page
 * and acts on the value that comes back, so the back helper completes that callback by hand.
 */
package com.alvarel.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.alvarel.akademi.stubs.AcademyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

// Jobs 7 (Back), 8 (fullscreen video) and 11 (load errors and Retry)
@RunWith(RobolectricTestRunner.class)
public class BackAndErrorTest {
    private static final String START_PAGE = WebEngine.START_PAGE;
    private static final String STUDENT_PAGE = "https://canli-akademi.ornekstudyo.example/mobil";
    /**
     * Set by open; every test must call open first, because destroy dereferences it
     * unconditionally.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Uses the same loopback LAN address that ServerJobsTest calls CLOSED, so only the given url
     * and the activity's fallbacks decide what loads.
     */
    private MainActivity open(String url) {
        controller = WebEngine.start("http://127.0.0.1:9", url);
        return controller.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    // Back, with the page's answer to the modal check
    private static void back(MainActivity activity, String pageAnswer) {
        // onBackPressed only asks the page whether a modal is open; nothing else happens until
        // this callback gets the answer, given as the JSON-quoted string a WebView returns, e.g.
        // "\"NO_MODAL\"" with its quotes.
        activity.onBackPressed();
        shadowOf(WebEngine.webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAtTheStudentPageRootAsksBeforeLeaving() {
        MainActivity activity = open(STUDENT_PAGE);
        // With no history at the student page root, the test expects Back to ask before closing
        // instead of navigating.
        shadowOf(WebEngine.webView(activity)).setCanGoBack(false);
        back(activity, "\"NO_MODAL\"");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button keeps the app open; the looper is idled so the dialog's click
        // handling has run before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // A second Back, this time confirmed with the positive button, must finish the activity.
        back(activity, "\"NO_MODAL\"");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAModalGoesBackOrReturnsToTheStudentPage() {
        MainActivity activity = open(STUDENT_PAGE);
        ShadowWebView web = shadowOf(WebEngine.webView(activity));
        web.setCanGoBack(true);
        // A page that reports it closed a modal uses up the Back press: goBack is not called even
        // though history exists.
        back(activity, "\"MODAL_CLOSED\"");
        assertEquals(0, web.getGoBackInvocations());

        // With no modal and history present, one Back press maps to exactly one WebView goBack.
        back(activity, "\"NO_MODAL\"");
        assertEquals(1, web.getGoBackInvocations());

        // From another page with no history left, Back returns to the student page rather than
        // prompting or finishing.
        WebEngine.webView(activity).loadUrl("https://canli-akademi.ornekstudyo.example/kitap/1");
        web.setCanGoBack(false);
        back(activity, "\"NO_MODAL\"");
        assertEquals(STUDENT_PAGE, WebEngine.lastUrl(activity));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeavesFullscreenVideo() {
        MainActivity activity = open(STUDENT_PAGE);
        // The activity receives this view through onShowCustomView; the flag records whether it
        // calls the engine's hide callback when leaving fullscreen.
        View video = new View(activity);
        boolean[] told = {false};
        shadowOf(WebEngine.webView(activity)).getWebChromeClient().onShowCustomView(video, () -> told[0] = true);
        View container = activity.findViewById(R.id.fullscreenContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, WebEngine.webView(activity).getVisibility());

        // Back while in fullscreen leaves fullscreen: the container hides, the video view is
        // detached, the WebView shows again and the page's callback runs.
        activity.onBackPressed();
        assertEquals(View.GONE, container.getVisibility());
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, WebEngine.webView(activity).getVisibility());
        assertTrue(told[0]);
    }

    @Test
    public void loadErrorsOfARemotePageFallBackToTheStartPage() {
        MainActivity activity = open(STUDENT_PAGE);
        // A failed subresource (the false main-frame flag) leaves the current page in place; only
        // a main-frame failure of a remote page falls back to START_PAGE.
        WebEngine.fail(activity, "https://canli-akademi.ornekstudyo.example/logo.png", false, "net::ERR_FAILED");
        assertEquals(STUDENT_PAGE, WebEngine.lastUrl(activity));
        WebEngine.fail(activity, STUDENT_PAGE, true, "net::ERR_NAME_NOT_RESOLVED");
        assertEquals(START_PAGE, WebEngine.lastUrl(activity));

        // Both a 404 and a 5xx main-frame response count as load errors; the student page is
        // reloaded first so each status starts from a remote page.
        for (int status : new int[]{404, 500}) {
            WebEngine.webView(activity).loadUrl(STUDENT_PAGE);
            WebEngine.client(activity).onReceivedHttpError(WebEngine.webView(activity), WebEngine.request(STUDENT_PAGE, true),
                    new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
            assertEquals(START_PAGE, WebEngine.lastUrl(activity));
        }
    }

    @Test
    public void aFailingStartPageShowsTheErrorScreenAndRetryRunsDiscovery() throws Exception {
        MainActivity activity = open(START_PAGE);
        // When START_PAGE itself fails there is nothing left to fall back to, so the splash stays
        // up as an error screen with the error text and a Retry button.
        WebEngine.fail(activity, START_PAGE, true, "net::ERR_FILE_NOT_FOUND");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRetry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.txtStatus)).getText().toString().contains("net::ERR_FILE_NOT_FOUND"));

        AcademyServer academy = new AcademyServer(0);
        try {
            academy.startLesson("Canlı");
            // Writes the server's address into the activity's preferences so the discovery that
            // Retry starts can reach this server.
            activity.getSharedPreferences("ern_push_prefs", Context.MODE_PRIVATE).edit().putString("lan_base_url", academy.baseUrl()).commit();
            // Retry hides itself and shows the progress bar at once; the new load comes from the
            // app's own threads, so the test polls up to 20 s for the lesson page.
            activity.findViewById(R.id.btnRetry).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.btnRetry).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
            assertTrue(WebEngine.waitFor(() -> (academy.baseUrl() + "/mobil").equals(WebEngine.lastUrl(activity)), 20000));
        } finally {
            academy.stop();
        }
    }
}
