/*
 * Exercises the parts of MainActivity that a loaded page talks to: the JavaScript interface
 * registered as AndroidApp, link handling in the WebViewClient, and the permission, alert and
 * confirm callbacks of the WebChromeClient. It also covers the work done after a page finishes and
 * the rotate button. Most tests open LESSON, call a bridge method or client callback directly, and
 * check the outcome through Robolectric shadows of the activity, WebView, package manager,
 * text-to-speech engine and dialogs. The controller field is shared with the @After method, which
 * destroys whichever activity was opened last.
 */
package com.alvarel.akademi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import com.alvarel.akademi.stubs.AcademyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

// Jobs 5 (the page bridge), 6 (links for other apps), 9 (microphone and camera), 10 (page dialogs),
// 12 (after a page loads) and 13 (orientation)
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private static final String START_PAGE = WebEngine.START_PAGE;
    private static final String LESSON = "https://canli-akademi.ornekstudyo.example/mobil";
    private ActivityController<MainActivity> controller;

    /**
     * Replaces controller, so a test that opens twice must destroy the first activity itself, as
     * the tunnel URL test does.
     */
    private MainActivity open(String lan, String url) {
        controller = WebEngine.start(lan, url);
        return controller.get();
    }

    private MainActivity open(String url) {
        return open("http://127.0.0.1:9", url);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Returns the object the activity registered on its WebView under the name AndroidApp, the
     * same object that page scripts call.
     */
    private static MainActivity.WebAppInterface bridge(MainActivity activity) {
        return (MainActivity.WebAppInterface) shadowOf(WebEngine.webView(activity)).getJavascriptInterface("AndroidApp");
    }

    private static String rotateLabel(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.btnRotate)).getText().toString();
    }

    @Test
    public void bridgeGivesTheTunnelUrlNotifiesAndExits() throws Exception {
        // On START_PAGE the bridge reports an empty tunnel URL; the first activity is destroyed
        // here because the next open overwrites controller.
        assertEquals("", bridge(open(START_PAGE)).getLiveTunnelUrl());
        controller.destroy();

        MainActivity activity = open(LESSON);
        // On a remote page the bridge returns that page's URL, here all of LESSON including its
        // path.
        assertEquals(LESSON, bridge(activity).getLiveTunnelUrl());
        bridge(activity).notifyStatus("Durum", "Ders 10 dakika sonra");
        // takeNotification(0) returns a posted notification, or null, with a wait of 0; the
        // notification's tap intent must carry the page URL as open_url.
        Notification status = WebEngine.takeNotification(0);
        assertEquals("Durum", status.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(LESSON, shadowOf(status.contentIntent).getSavedIntent().getStringExtra("open_url"));

        bridge(activity).exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lessonStartedNotifiesOnceAndNotWhileWatching() throws Exception {
        MainActivity activity = open(LESSON);
        // While the activity is resumed the user is already watching, so nothing is posted. After
        // pause, the first call posts the lesson title as text, and a repeat with the same title
        // does not.
        bridge(activity).onLessonStarted("Yüzük Tasarımı");
        assertNull(WebEngine.takeNotification(0));

        controller.pause();
        bridge(activity).onLessonStarted("Yüzük Tasarımı");
        assertEquals("Yüzük Tasarımı", WebEngine.takeNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        bridge(activity).onLessonStarted("Yüzük Tasarımı");
        assertNull(WebEngine.takeNotification(0));
    }

    @Test
    public void bridgeOpensWhatsAppTurnsGoesBackAndSetsTheSpeaker() {
        MainActivity activity = open(LESSON);
        bridge(activity).openWhatsApp("+90 555 123 45 67", "Merhaba hocam");
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        // Only the digits of the number are kept and the message is percent-encoded into the URI:
        // "+90 555 123 45 67" becomes 905551234567, and the space in the text becomes %20.
        assertEquals("whatsapp://send?phone=905551234567&text=Merhaba%20hocam", whatsApp.getDataString());

        // landscape and portrait map to SENSOR_LANDSCAPE and PORTRAIT, and the rotate button's
        // label follows the portrait request.
        bridge(activity).setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge(activity).setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("\uD83D\uDD04 Yan Çevir", rotateLabel(activity));
        // From portrait, a value other than the two names, here any, gives SENSOR_LANDSCAPE.
        bridge(activity).setOrientation("any");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        WebEngine.webView(activity).loadUrl("https://canli-akademi.ornekstudyo.example/kitap/1");
        // From another page, goBackToStudent loads LESSON again.
        bridge(activity).goBackToStudent();
        assertEquals(LESSON, WebEngine.lastUrl(activity));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The flag is applied to AudioManager's speakerphone setting in both directions.
        bridge(activity).setSpeakerphone(false);
        assertFalse(audio.isSpeakerphoneOn());
        bridge(activity).setSpeakerphone(true);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void bridgeSpeaksWithRateAndLanguageAndStops() {
        MainActivity activity = open(LESSON);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A request made before the engine reports init is dropped, not queued: it is not spoken
        // once init succeeds, and an empty text is ignored as well.
        bridge(activity).speakText("Günaydın", "tr", "1.0");
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        bridge(activity).speakText("", "tr", "1.0");
        assertNull(tts.getLastSpokenText());

        // The rate string is a multiplier stored as a percentage in the engine's params, so 1.5
        // gives 150. Locale codes map to locales: en-US gives Locale.US and tr gives tr_TR.
        bridge(activity).speakText("Good morning", "en-US", "1.5");
        assertEquals("Good morning", tts.getLastSpokenText());
        assertEquals(Locale.US, tts.getCurrentLanguage());
        // The rate is taken from the TextToSpeech instance's private mParams bundle by reflection,
        // because the test has no other way to read it.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("rate"));
        // An unparsable rate such as x gives 95.
        bridge(activity).speakText("Günaydın", "tr", "x");
        assertEquals(new Locale("tr", "TR"), tts.getCurrentLanguage());
        assertEquals(95, params.getInt("rate"));

        bridge(activity).stopSpeaking();
        assertTrue(tts.isStopped());
    }

    @Test
    public void bridgeAsksForTheMicrophone() {
        MainActivity activity = open(LESSON);
        // No audio permission is held at first. The bridge reads the live grant state, so granting
        // RECORD_AUDIO on the shadow application turns the answer to true.
        assertFalse(bridge(activity).hasAudioPermission());
        bridge(activity).requestAudioPermission();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(bridge(activity).hasAudioPermission());
    }

    @Test
    public void linksForOtherAppsLeaveTheWebView() throws Exception {
        MainActivity activity = open(LESSON);
        // Only the business variant's package is installed, so chat links are expected to be sent
        // to that package.
        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        shadowOf(activity.getPackageManager()).installPackage(business);
        ComponentName lessonApp = new ComponentName("com.example.atolye", "com.example.atolye.DersActivity");
        IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
        browsable.addCategory(Intent.CATEGORY_DEFAULT);
        browsable.addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.addDataScheme("akademi");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(lessonApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(lessonApp, browsable);
        // Takes the permission activity started at launch off the queue so that each
        // getNextStartedActivity below returns a link intent.
        shadowOf(activity).getNextStartedActivity(); // the start's permission question
        String[][] links = {
            {"https://api.whatsapp.com/send?phone=905551234567&text=Selam", "whatsapp://send?phone=905551234567&text=Selam"},
            {"intent://ders#Intent;scheme=akademi;package=com.example.atolye;end", "akademi://ders"},
            {"intent://scan/#Intent;scheme=zxing;package=com.example.missing;S.browser_fallback_url=https%3A%2F%2Fornek.example%2Fyedek;end", "https://ornek.example/yedek"},
            {"tel:+905551234567", "tel:+905551234567"},
            {"mailto:ders@ornek.example", "mailto:ders@ornek.example"},
            {"sms:+905551234567", "sms:+905551234567"},
        };
        for (String[] link : links) {
            assertTrue(link[0], WebEngine.client(activity).shouldOverrideUrlLoading(WebEngine.webView(activity), WebEngine.request(link[0], true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getDataString());
            if (link[0].contains("whatsapp")) assertEquals("com.whatsapp.w4b", started.getPackage());
            if (link[0].contains("package=com.example.atolye")) assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // An ordinary https link is not overridden, so the WebView loads it itself and no activity
        // starts.
        assertFalse(WebEngine.client(activity).shouldOverrideUrlLoading(WebEngine.webView(activity), WebEngine.request("https://ornek.example/ders", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageMediaRequestWaitsForTheRuntimePermission() {
        MainActivity activity = open(LESSON);
        boolean[] granted = {false};
        // grant and deny only set the flags the test checks; the origin is LESSON and both audio
        // and video are asked for.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(LESSON); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { }
        };
        answerPermissionQuestion(activity); // the start's: Android asks one set of permissions at a time
        // Without the runtime permissions the page's request is held: it is not granted, and a
        // question with code 102 goes out. Answering that question then grants the held request.
        shadowOf(WebEngine.webView(activity)).getWebChromeClient().onPermissionRequest(request);
        assertFalse(granted[0]);
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissionQuestion(activity);
        assertTrue(granted[0]);

        granted[0] = false;
        // With both permissions already held, the request is granted at once and no question is
        // asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(WebEngine.webView(activity)).getWebChromeClient().onPermissionRequest(request);
        assertTrue(granted[0]);

        granted[0] = false;
        boolean[] denied = {false};
        // A request from another origin is denied even though the permissions are held.
        shadowOf(WebEngine.webView(activity)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://www.example.org/"); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { denied[0] = true; }
        });
        assertFalse(granted[0]);
        assertTrue(denied[0]);
    }

    private static void answerPermissionQuestion(MainActivity activity) {
        // Completes the next pending permission activity with empty name and result arrays, so no
        // new permission is granted by the answer itself.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[0])
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[0]));
    }

    @Test
    public void pageAlertAndConfirmAnswerThroughTheAppDialog() {
        MainActivity activity = open(LESSON);
        // JsResult is given the receiver told of the outcome; this one ignores it, and the cancel
        // state is read from the shadow instead.
        JsResult confirm = new JsResult(r -> { });
        shadowOf(WebEngine.webView(activity)).getWebChromeClient().onJsConfirm(WebEngine.webView(activity), LESSON, "Dersten çıkılsın mı?", confirm);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Dersten çıkılsın mı?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels the page's confirm.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        boolean[] confirmed = {false};
        // For the alert the receiver records getResult, which is true once the positive button
        // confirms it.
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        shadowOf(WebEngine.webView(activity)).getWebChromeClient().onJsAlert(WebEngine.webView(activity), LESSON, "Kayıt tamam", alert);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void afterALoadTheSplashFadesAndThePageLearnsTheServer() throws Exception {
        AcademyServer academy = new AcademyServer(0);
        try {
            // Uses the reachable server's address as the LAN address so that, once the start page
            // finishes, the activity can pass that address to the page.
            MainActivity activity = open(academy.baseUrl(), null);
            assertTrue(WebEngine.waitFor(() -> START_PAGE.equals(WebEngine.lastUrl(activity)), 20000));
            // finish reports the page as loaded. The activity then evaluates a guarded call that
            // does nothing on a page without updateBackendBaseUrl, with the address quoted as a JS
            // string literal by JSONObject.quote.
            WebEngine.finish(activity, START_PAGE);
            assertEquals("if (typeof updateBackendBaseUrl === 'function') updateBackendBaseUrl(" + JSONObject.quote(academy.baseUrl()) + ");",
                    shadowOf(WebEngine.webView(activity)).getLastEvaluatedJavascript());
            // The splash is not expected to be gone at once, so the test waits up to 2 s for GONE.
            assertTrue(WebEngine.waitFor(() -> activity.findViewById(R.id.splashLayout).getVisibility() == View.GONE, 2000));
        } finally {
            academy.stop();
        }
    }

    @Test
    public void rotateButtonAndConfigurationChangeSetTheOrientation() {
        MainActivity activity = open(LESSON);
        // Each click switches between the landscape and portrait requests and relabels the button.
        activity.findViewById(R.id.btnRotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("\uD83D\uDD04 Dikey Yap", rotateLabel(activity));
        activity.findViewById(R.id.btnRotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The label also follows the orientation of a configuration change, landscape or portrait,
        // independently of the button.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertEquals("\uD83D\uDD04 Dikey Yap", rotateLabel(activity));
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(landscape);
        assertEquals("\uD83D\uDD04 Yan Çevir", rotateLabel(activity));
    }
}
