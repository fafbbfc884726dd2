/*
 * Hosts the live-lesson web app in one WebView and keeps a background monitor that finds the
 * current backend and raises notifications. onCreate wires the views and the WebView clients, then
 * starts a discovery thread that runs checkLiveStatus once and loads either the stream page or the
 * bundled local page. It then starts a loop that repeats checkLiveStatus every three seconds. The
 * volatile fields activeBackendUrl, resolvedUrl, wasLive and wasInstructorOnline carry state
 * between those threads, the WebView callbacks and the JavaScript bridge. Through the bridge the
 * page can read the backend address, trigger notifications, rotate the screen and use
 * text-to-speech.
 */
package com.alvarel.akademi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launches and notification taps both arrive here with an optional open_url extra: onCreate
 * handles it for a new instance and onNewIntent for an existing one.
 */
public class MainActivity extends Activity {
    /**
     * On API 26+ a channel's sound, vibration and importance are fixed once it is created, so
     * initNotificationChannel builds it only when absent, and changing those settings needs a new
     * ID.
     */
    private static final String CHANNEL_ID = "ern_live_channel_v4";
    /**
     * One fixed ID for every notification, so each showLiveNotification call replaces the previous
     * notification instead of stacking another.
     */
    private static final int NOTIF_ID = 2026;
    /**
     * Bundled start page. It loads when discovery finds no live stream, and it is the fallback
     * when a main-frame load fails before any page has finished.
     */
    private static final String DEFAULT_URL = "file:///android_asset/mobile.html";
    /**
     * ntfy topics that checkLiveStatus polls in order when no direct server answers; each line of
     * their raw output may be OFFLINE, a JSON event or a bare tunnel address.
     */
    private static final String BRIDGE_FEED = "https://ntfy.sh/ornek_live_bridge/raw";
    private static final String BRIDGE_FEED_V2 = "https://ntfy.sh/ornek_bridge_v2/raw";
    /**
     * Last-resort sources, tried in order after the feeds; only the first http value after a
     * tunnel_url key is taken from each.
     */
    private static final String[] BRIDGE_JSON_URLS = {
        "https://www.ornekstudyo.example/live_bridge.json",
        "https://raw.githubusercontent.com/example-user/example-repo/main/live_bridge.json"
    };

    /**
     * Views bound in onCreate from activity_main; code running on the monitor or bridge threads
     * posts its view work through runOnUiThread.
     */
    private WebView webView;
    private FrameLayout fullscreenContainer;
    private LinearLayout splashLayout;
    private TextView txtStatus;
    private ProgressBar progressBar;
    private Button btnRetry;
    /**
     * Orientation this activity last requested or was told about in onConfigurationChanged;
     * toggleOrientation reads it along with the real configuration to choose the next orientation.
     */
    private boolean isLandscape = false;
    /**
     * Page the app treats as home: set when a launch, discovery or live transition loads a URL,
     * and read by notifications, back navigation, isOwnHost and the bridge. The monitor thread
     * also writes it, hence volatile.
     */
    private volatile String resolvedUrl = "";
    /**
     * Becomes true once any page finishes loading; after that, main-frame errors no longer fall
     * back to the bundled page. Only showConnectionError sets it back to false.
     */
    private boolean isPageLoaded = false;
    /**
     * Empty until a check reaches a base; it is pushed into pages through updateBackendBaseUrl and
     * counts as one of the app's own hosts in isOwnHost.
     */
    private volatile String activeBackendUrl = ""; // Etkin arka uç (tünel) adresi

    /**
     * Loop condition of the monitor thread; onDestroy clears it, and the loop exits when it next
     * tests the condition.
     */
    private final AtomicBoolean isMonitoring = new AtomicBoolean(true);
    /**
     * Previous live and instructor-online states. The monitor notifies only when a state changes
     * from false to true, so these are seeded before the first comparison.
     */
    private volatile boolean wasLive = false;
    private volatile boolean wasInstructorOnline = false;
    /**
     * Set by whichever finishes a check first, discovery or the monitor. Until then an alert is
     * shown only if its ID reads as a timestamp within five minutes of now.
     */
    private volatile boolean hasCompletedInitialCheck = false;
    /**
     * Written in onResume and onPause; while it is false, isUserWatchingLive returns false, so the
     * watching check cannot suppress a notification.
     */
    private volatile boolean isAppInForeground = false; // Uygulama ön planda mı?
    /**
     * Shared by the monitor and onLessonStarted for a 15-minute cooldown; starting at 0, the first
     * comparison with the current time passes.
     */
    private volatile long lastLiveNotifiedTime = 0; // Canlı ders bildirimi spam kontrolü
    /**
     * Cooldown stamp for the instructor-online notification. It is compared against 20 minutes
     * and, like the live stamp, starts at 0, so the first notification passes.
     */
    private long lastInstructorNotifiedTime = 0; // Eğitmen çevrimiçi bildirimi spam kontrolü
    /**
     * Counts passes with no reachable status. At 5, which is at least 15 seconds at three-second
     * sleeps plus request time, the live and online flags are cleared so a later recovery can
     * notify again.
     */
    private int consecutiveFailures = 0; // Ardışık bağlantı hatası sayacı
    
    // Yerel TTS motoru
    private android.speech.tts.TextToSpeech nativeTts;
    /**
     * Set only from the TTS init callback after a successful start; speakText returns without
     * speaking until then.
     */
    private boolean isTtsReady = false;
    
    /**
     * Acquired with a timeout in initWakeLock and released in onDestroy if still held.
     */
    private android.os.PowerManager.WakeLock wakeLock;
    /**
     * Loaded from the ern_push_prefs preference last_alert_id when empty, so an alert already seen
     * before a restart is not shown again.
     */
    private String lastSeenAlertId = ""; // Daha önce görülen son bildirim kimliği (spam önler)
    
    // Çalışma zamanı iznini bekleyen WebView medya isteği
    private android.webkit.PermissionRequest pendingWebPermissionRequest;
    /**
     * Rotation button. Its label names the orientation a tap switches to, and the methods that
     * change isLandscape also update that label.
     */
    private TextView btnRotate;

    /**
     * Fullscreen video view handed over by onShowCustomView; a non-null value means fullscreen is
     * active, and handleBackNavigation checks this first.
     */
    private View customView;
    /**
     * Told when fullscreen ends, so the page can leave its fullscreen state; onHideCustomView
     * calls it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Kept so handleBackNavigation can call onHideCustomView directly to leave fullscreen video.
     */
    private WebChromeClient chromeClient;

    /**
     * Result of one checkLiveStatus pass. The defaults mean nothing was found: not reachable,
     * empty URLs and alert fields, and a fixed title. Alert fields can be filled from a bridge
     * feed even when reachable stays false.
     */
    public static class LiveCheckResult {
        /**
         * True only when the final public-status request returned 2xx or 3xx.
         */
        public boolean reachable = false;
        public boolean isLive = false;
        public boolean instructorOnline = false;
        /**
         * Discovered base with trailing slashes removed; it is set before the status request, so
         * it can be filled while reachable is false.
         */
        public String tunnelUrl = "";
        /**
         * Stream page, always the base plus /mobil when a base was found.
         */
        public String streamUrl = "";
        public String title = "Bilgisayar Destekli Sadekârlık ve Mücevher Tasarımı Canlı Eğitimi";
        /**
         * Identity used to avoid repeating alerts; the monitor may read it as a timestamp in
         * seconds or milliseconds to decide whether it is fresh.
         */
        public String alertId = "";
        public String alertTitle = "";
        public String alertMessage = "";
    }

    /**
     * Back button, hidden at start; a tap runs the same handleBackNavigation as the hardware back
     * key.
     */
    private TextView btnBack;

    /**
     * Turns the loudspeaker route on or off through AudioManager. It is called before speech,
     * permission prompts and media capture, and exceptions are swallowed, so a refused change
     * leaves the route as it was.
     */
    public void enableSpeakerphone(boolean enable) {
        try {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setSpeakerphoneOn(enable);
            }
        } catch (Exception e) {}
    }

    /**
     * Small string scan for a JSON string value, used instead of a parser on feed lines and status
     * payloads. It takes the first occurrence of the quoted key anywhere in the text, then the
     * first quoted text after the colon that follows. Example: for {"title":" Ders \/ 2 "} and key
     * title it reads " Ders ", turns the escaped slash into /, reads " 2 ", stops at the closing
     * quote and trims, giving "Ders / 2".
     */
    public static String extractJsonField(String json, String key) {
        // Null input and missing pieces return an empty string, and callers test isEmpty rather
        // than null.
        if (json == null || key == null) return "";
        String searchKey = "\"" + key + "\"";
        int keyIdx = json.indexOf(searchKey);
        if (keyIdx == -1) return "";
        
        // The colon is searched only after the end of the key, so a colon inside the key text
        // cannot be picked.
        int colonIdx = json.indexOf(":", keyIdx + searchKey.length());
        if (colonIdx == -1) return "";
        
        int firstQuoteIdx = json.indexOf("\"", colonIdx + 1);
        if (firstQuoteIdx == -1) return "";
        
        StringBuilder valBuilder = new StringBuilder();
        boolean isEscaped = false;
        for (int i = firstQuoteIdx + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            // Only \n and \/ are translated; any other escape adds the character after the
            // backslash, so \" adds a quote and \\ adds a backslash.
            if (isEscaped) {
                if (c == 'n') valBuilder.append('\n');
                else if (c == '/') valBuilder.append('/');
                else valBuilder.append(c);
                isEscaped = false;
            } else {
                if (c == '\\') {
                    isEscaped = true;
                } else if (c == '"') {
                    // An unescaped quote ends the value; if none follows, the rest of the text is
                    // taken.
                    break;
                } else {
                    valBuilder.append(c);
                }
            }
        }
        // Trimming means a value of only spaces tests as empty in the callers.
        return valBuilder.toString().trim();
    }

    public void showOverlayControls() {
        if (btnBack != null) btnBack.setVisibility(View.GONE);
        if (btnRotate != null) btnRotate.setVisibility(View.GONE);
    }

    public void hideOverlayControls() {
        if (btnBack != null) btnBack.setVisibility(View.GONE);
        if (btnRotate != null) btnRotate.setVisibility(View.GONE);
    }

    private final android.os.Handler overlayHideHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable overlayHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlayControls();
        }
    };

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Order matters here: the channel exists before any notification, setupWebView attaches
     * clients and the bridge before the first load, and the monitor starts last, so webView is set
     * before its posted runnables use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Ekranı açık tut
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Medya ses akışı ve hoparlör
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        enableSpeakerphone(true);
        
        // TTS motorunu başlat
        try {
            // Initialization completes later in a callback; isTtsReady stays false until that
            // callback reports success, and the callback checks that nativeTts has been assigned.
            nativeTts = new android.speech.tts.TextToSpeech(this, new android.speech.tts.TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                        if (nativeTts != null) {
                            // Turkish is the default voice; speakText switches the language per
                            // call.
                            nativeTts.setLanguage(new java.util.Locale("tr", "TR"));
                            isTtsReady = true;
                        }
                    }
                }
            });
        } catch (Exception e) {}
        
        // Must come before the findViewById calls, which return null without an inflated layout.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);
        splashLayout = findViewById(R.id.splashLayout);
        txtStatus = findViewById(R.id.txtStatus);
        progressBar = findViewById(R.id.progressBar);
        btnRetry = findViewById(R.id.btnRetry);
        btnRotate = findViewById(R.id.btnRotate);
        // The rotate and back buttons are null-checked, while btnRetry, splashLayout, txtStatus
        // and progressBar are used directly, so the layout must provide those.
        if (btnRotate != null) {
            btnRotate.setVisibility(View.GONE);
            btnRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrientation();
                }
            });
        }
        btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setVisibility(View.GONE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackNavigation();
                }
            });
        }

        // PARTIAL_WAKE_LOCK (12 saat)
        initWakeLock();

        // The channel is created before the permission prompt so that, once notifications are
        // allowed, the first post already has its channel.
        initNotificationChannel();
        checkNotificationPermission();

        // Resets the splash to its loading state and reruns discovery; the button is shown only by
        // showConnectionError.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRetry.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                txtStatus.setText(R.string.loading_text);
                discoverAndLoadInitialUrl();
            }
        });

        setupWebView();

        // A notification launch carries open_url, which loads only if isLoadableLaunchUrl accepts
        // it; otherwise discovery picks the page. At this point activeBackendUrl and resolvedUrl
        // are still empty, so only the bundled page or a URL on one of the two direct bases
        // passes.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("open_url")) {
            String targetUrl = intent.getStringExtra("open_url");
            if (isLoadableLaunchUrl(targetUrl)) {
                resolvedUrl = targetUrl;
                webView.loadUrl(targetUrl);
            } else {
                discoverAndLoadInitialUrl();
            }
        } else {
            discoverAndLoadInitialUrl();
        }

        // Starts regardless of the launch path; the loop sleeps three seconds before its first
        // check.
        startLiveMonitorThread();
    }

    // Yatay/dikey ekran geçişi
    public void toggleOrientation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE || isLandscape) {
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isLandscape = false;
                    if (btnRotate != null) btnRotate.setText("\uD83D\uDD04 Yan Çevir");
                } else {
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    isLandscape = true;
                    if (btnRotate != null) btnRotate.setText("\uD83D\uDD04 Dikey Yap");
                }
            }
        });
    }

    // Cihazın Konfigürasyon Değişimini Otonom Karşıla (örn. Sistemsel Otomatik Döndürme)
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Called only for configuration changes the activity handles itself; it keeps isLandscape
        // and the button label in step with rotations the app did not request.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            if (btnRotate != null) btnRotate.setText("\uD83D\uDD04 Dikey Yap");
        } else {
            isLandscape = false;
            if (btnRotate != null) btnRotate.setText("\uD83D\uDD04 Yan Çevir");
        }
    }

    // Arka plan kilidi (PARTIAL_WAKE_LOCK)
    private void initWakeLock() {
        try {
            android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "ERN:LiveMonitorWakeLock");
                wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 saatliğine CPU'nun uyumasını önle
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.hasExtra("open_url")) {
            String targetUrl = intent.getStringExtra("open_url");
            if (isLoadableLaunchUrl(targetUrl)) {
                if (webView != null) {
                    resolvedUrl = targetUrl;
                    webView.loadUrl(targetUrl);
                }
            }
        }
    }

    // Bildirimden gelen adres: yerel başlangıç sayfası ya da uygulamanın kendi sunucusundaki http/https adresi
    private boolean isLoadableLaunchUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        if (url.equals(DEFAULT_URL)) return true;
        try {
            android.net.Uri uri = android.net.Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return scheme != null && isOwnHost(host)
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
        } catch (Exception e) {
            return false;
        }
    }

    // Genel adres, yerel ağ adresi, bulunan tünel ya da açılan ders sayfasının sunucusu mu?
    private boolean isOwnHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String[] bases = directBases();
        String[] ownUrls = new String[]{ bases[0], bases[1], activeBackendUrl, resolvedUrl };
        for (String own : ownUrls) {
            if (own != null && host.equalsIgnoreCase(android.net.Uri.parse(own).getHost())) return true;
        }
        return false;
    }

    /**
     * Runs only on API 26+, where channels exist; older versions take sound and vibration from the
     * builder in showLiveNotification. An existing channel is left untouched.
     */
    private void initNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(CHANNEL_ID, "Canlı Ders ve Eğitmen Bildirimleri", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Deniz Hoca stüdyoyu açtığında veya canlı derse başladığında yüksek sesli ve titreşimli bildirim gönderir");
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.enableVibration(true);
                    // The pattern alternates wait and vibrate times in milliseconds, starting with
                    // a wait: 0 wait, 600 on, 250 off, 600 on, 250 off, 800 on.
                    channel.setVibrationPattern(new long[]{0, 600, 250, 600, 250, 800});
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setBypassDnd(true); // Rahatsız Etme modunu atla
                    
                    // Kanal sesi
                    android.net.Uri alarmSound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                    android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build();
                    channel.setSound(alarmSound, audioAttributes);
                    
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one prompt with request
     * code 101; POST_NOTIFICATIONS is requested only on API 33+, where it is a runtime permission.
     * The answer arrives in onRequestPermissionsResult.
     */
    private void checkNotificationPermission() {
        java.util.List<String> requiredPerms = new java.util.ArrayList<String>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requiredPerms.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requiredPerms.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (checkSelfPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            requiredPerms.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        
        if (!requiredPerms.isEmpty()) {
            requestPermissions(requiredPerms.toArray(new String[0]), 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Hoparlörü aç
        enableSpeakerphone(true);
        
        // Bekleyen WebView izin isteğini onayla
        if (requestCode == 102 || requestCode == 101) {
            // The stored request is granted with the resources it asked for and then cleared, so a
            // later result does not answer it a second time.
            if (pendingWebPermissionRequest != null) {
                try { pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources()); } catch (Exception e) {}
                pendingWebPermissionRequest = null;
            }
        }
    }

    /**
     * Vibrates and plays the default notification sound directly, then posts a high-priority
     * notification whose tap opens this activity with open_url. Each step has its own try, so a
     * failing vibrator or ringtone does not stop the post. It is called from the monitor thread
     * too and touches no views.
     */
    public void showLiveNotification(String title, String message, String targetUrl) {
        // Titreşim
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] vibPattern = {0, 500, 200, 500, 200, 700};
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // A repeat index of -1 plays the waveform once instead of looping.
                    vibrator.vibrate(android.os.VibrationEffect.createWaveform(vibPattern, -1));
                } else {
                    vibrator.vibrate(vibPattern, -1);
                }
            }
        } catch (Exception e) {}

        // Bildirim sesini çal
        try {
            android.net.Uri notifSound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(getApplicationContext(), notifSound);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {}

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            Intent openIntent = new Intent(this, MainActivity.class);
            // The tap target is the given URL, else the home page, else the bundled page. Example:
            // a call with an empty stream URL before discovery has finished opens the bundled
            // page.
            String launchUrl = targetUrl;
            if (launchUrl == null || launchUrl.isEmpty()) launchUrl = resolvedUrl;
            if (launchUrl == null || launchUrl.isEmpty()) {
                launchUrl = DEFAULT_URL;
            }
            openIntent.putExtra("open_url", launchUrl);
            // CLEAR_TOP with SINGLE_TOP delivers the tap to the existing instance through
            // onNewIntent instead of stacking a second activity.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code is always 0, so FLAG_UPDATE_CURRENT reuses one pending intent and
            // replaces its open_url with the latest one; FLAG_IMMUTABLE is needed when targeting
            // API 31+.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            android.net.Uri notificationSound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);

            Notification.Builder builder;
            // The channel constructor is needed on API 26+, where a notification without a valid
            // channel is not shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            // On API 26+ the channel decides sound, vibration and importance, and the builder's
            // sound, defaults, priority and vibrate values apply on older versions.
            // setFullScreenIntent asks the system to launch the activity directly when the device
            // is locked or idle.
            builder.setContentTitle(title)
                   .setContentText(message)
                   .setSmallIcon(R.mipmap.ic_launcher)
                   .setContentIntent(pendingIntent)
                   .setFullScreenIntent(pendingIntent, true)
                   .setAutoCancel(true)
                   .setSound(notificationSound)
                   .setDefaults(Notification.DEFAULT_ALL)
                   .setPriority(Notification.PRIORITY_MAX)
                   .setVibrate(new long[]{0, 500, 200, 500, 200, 700});
                   
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setCategory(Notification.CATEGORY_EVENT);

            notificationManager.notify(NOTIF_ID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Lets stream audio and video start on load without a tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        
        // With no cache and the old cache wiped at startup, each load fetches the current page
        // from whichever backend is active.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Karma içerik ve üçüncü taraf çerezleri
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        String ua = settings.getUserAgentString();
        // Appends an app marker so requests from this WebView can be told apart from a normal
        // browser's.
        settings.setUserAgentString(ua + " ERN_Android_App/2.5");

        // JS Bridge Ekle
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidApp");

        webView.setWebViewClient(new WebViewClient() {
            // Older WebView versions call this overload and newer ones the WebResourceRequest
            // overload below. Returning true means handleExternalUrl took the URL and the WebView
            // does not load it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && handleExternalUrl(url)) {
                    return true;
                }
                return false;
            }

            // Only main-frame navigations reach handleExternalUrl, so an iframe following a tel or
            // messaging link is left to the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null) {
                    // Yalnızca ana çerçeve gezinmelerini ele al, alt çerçevelere müdahale etme
                    if (!request.isForMainFrame()) {
                        return false;
                    }
                    String url = request.getUrl() != null ? request.getUrl().toString() : "";
                    if (handleExternalUrl(url)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isPageLoaded = true;
                
                // Etkin arka uç adresini sayfaya bildir
                if (activeBackendUrl != null && !activeBackendUrl.isEmpty()) {
                    view.evaluateJavascript(
                        "if (typeof updateBackendBaseUrl === 'function') updateBackendBaseUrl(" + JSONObject.quote(activeBackendUrl) + ");",
                        null
                    );
                }

                // Fades the splash over 350 ms and then sets it GONE so it stops covering the page
                // and taking touches.
                splashLayout.animate().alpha(0f).setDuration(350).withEndAction(new Runnable() {
                    public void run() {
                        splashLayout.setVisibility(View.GONE);
                    }
                });
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Harici şema ve yan kaynak hatalarını yok say
                if (failingUrl != null && (
                    failingUrl.startsWith("whatsapp:") || 
                    failingUrl.startsWith("intent:") || 
                    failingUrl.startsWith("tel:") || 
                    failingUrl.startsWith("mailto:") ||
                    failingUrl.contains("wa.me") ||
                    failingUrl.contains("/kitap/") ||
                    failingUrl.contains("matrixgold") ||
                    failingUrl.endsWith(".png") || failingUrl.endsWith(".jpg") || failingUrl.endsWith(".svg") ||
                    failingUrl.endsWith(".js") || failingUrl.endsWith(".css") || failingUrl.contains("tailwindcss") ||
                    failingUrl.contains("gstatic")
                )) {
                    return;
                }
                
                // isPageLoaded stays true after the first finished page, so later failures leave
                // the current page as it is.
                if (isPageLoaded) {
                    return; // Sayfa yüklendiyse yerel mobile.html yedeğine dönme
                }
                
                view.loadUrl(DEFAULT_URL);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.getUrl() != null) {
                    String subUrl = request.getUrl().toString();
                    if (subUrl.startsWith("whatsapp:") || subUrl.startsWith("intent:") || subUrl.startsWith("tel:") || subUrl.startsWith("mailto:") || 
                        subUrl.contains("wa.me") || subUrl.contains("/kitap/") || subUrl.contains("matrixgold")) {
                        return; // Harici ağ hatalarını görmezden gel!
                    }
                    // Subframe and subresource failures never trigger the fallback, so one broken
                    // image cannot replace a working page.
                    if (!request.isForMainFrame()) {
                        return; // Yan kaynakların başarısızlığını atla
                    }
                }
                
                if (isPageLoaded) {
                    return; // Sayfa açıldıktan sonra mobile.html'e dönme
                }
                
                if (request != null && request.isForMainFrame()) {
                    String denemeUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    // If the failing load is the bundled page itself, the splash shows the error
                    // and a retry button instead of reloading the same page without end.
                    if (DEFAULT_URL.equals(denemeUrl)) {
                        showConnectionError("Bağlantı kurulamadı: " + (error != null ? error.getDescription() : ""));
                        return;
                    }
                    view.loadUrl(DEFAULT_URL);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame() && !isPageLoaded) {
                    String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    if (failingUrl.contains("/kitap/") || failingUrl.contains("matrixgold")) {
                        return; // Kitap dosyası hataları yedeğe döndürmez
                    }
                    int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                    if (statusCode == 404 || statusCode >= 500) {
                        view.loadUrl(DEFAULT_URL);
                    }
                }
            }

            // Any certificate error aborts the request instead of proceeding.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        webView.setWebChromeClient(chromeClient = new WebChromeClient() {
            // Kendi sunucularımızdaki sayfaların medya yakalama istekleri için çalışma zamanı izni iste, diğerlerini reddet
            @Override
            public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request.getOrigin() == null || !isOwnHost(request.getOrigin().getHost())) {
                            request.deny();
                            return;
                        }
                        enableSpeakerphone(true);
                        
                        java.util.List<String> nativePerms = new java.util.ArrayList<String>();
                        String[] webResources = request.getResources();
                        boolean needsNativePrompt = false;
                        
                        if (webResources != null) {
                            for (String res : webResources) {
                                if (android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        nativePerms.add(android.Manifest.permission.RECORD_AUDIO);
                                        needsNativePrompt = true;
                                    }
                                }
                                if (android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                                    if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        nativePerms.add(android.Manifest.permission.CAMERA);
                                        needsNativePrompt = true;
                                    }
                                }
                            }
                        }
                        
                        if (needsNativePrompt) {
                            pendingWebPermissionRequest = request;
                            requestPermissions(nativePerms.toArray(new String[0]), 102);
                        } else {
                            try { request.grant(request.getResources()); } catch (Exception e) {}
                        }
                    }
                });
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // A 1 by 1 transparent bitmap stands in for the poster, so video elements without
                // one show no placeholder image.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            // A second show while fullscreen is active is refused by telling its callback the view
            // is hidden. Otherwise the video view replaces the WebView inside fullscreenContainer
            // until onHideCustomView.
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                showOverlayControls();
            }

            // Returns early when nothing is shown, so both the page and the back handler can
            // request it. Otherwise it undoes onShowCustomView and lets the page know fullscreen
            // ended.
            public void onHideCustomView() {
                if (customView == null) return;
                fullscreenContainer.removeView(customView);
                fullscreenContainer.setVisibility(View.GONE);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                webView.setVisibility(View.VISIBLE);
            }

            // Replaces the browser confirm box with a native dialog that cannot be dismissed by
            // tapping outside or by pressing back, so the JsResult is answered by one of the two
            // buttons. Returning true tells the WebView the dialog is handled.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Mavi Atölye")
                        .setMessage(message)
                        .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("\u0130ptal", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            // Alert counterpart with one button; the page script stays blocked until that button
            // confirms the result.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Mavi Atölye")
                        .setMessage(message)
                        .setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
        });
    }

    // Doğrudan denenen sunucular: genel adres, sonra yerel ağ adresi (ayar)
    private String[] directBases() {
        return new String[]{
            "https://canli-akademi.ornekstudyo.example",
            getSharedPreferences("ern_push_prefs", Context.MODE_PRIVATE).getString("lan_base_url", "http://192.168.1.176:8000")
        };
    }

    // Canlı durum ve tünel adresi keşfi
    public LiveCheckResult checkLiveStatus() {
        LiveCheckResult result = new LiveCheckResult();
        
        String dynamicBackendUrl = "";
        // With nothing reachable, the timeouts alone can add up to about 18.8 s per pass: 2 × 3 s
        // for the bases, 2 × 2.4 s for the feeds and 2 × 4 s for the JSON files.
        for (String base : directBases()) {
            try {
                URL apiUrl = new URL(base + "/api/lesson/public-status");
                HttpURLConnection conn = (HttpURLConnection) apiUrl.openConnection();
                conn.setConnectTimeout(1500);
                conn.setReadTimeout(1500);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                // Any 2xx or 3xx counts as found; the body is ignored here and fetched again at
                // the end.
                if (code >= 200 && code < 400) {
                    dynamicBackendUrl = base;
                    break;
                }
            } catch (Exception e) {
                // Sessizce bir sonraki adaya geç
            }
        }
        
        // Doğrudan ulaşılamadıysa ntfy köprü kanallarını dene
        if (dynamicBackendUrl.isEmpty()) {
            String[] bridgeFeeds = new String[]{ BRIDGE_FEED, BRIDGE_FEED_V2 };
            for (String bFeed : bridgeFeeds) {
                HttpURLConnection conn = null;
                try {
                    // poll=1 makes ntfy return its cached messages and close the response instead
                    // of streaming, so readLine reaches the end.
                    URL feedUrl = new URL(bFeed + "?poll=1");
                    conn = (HttpURLConnection) feedUrl.openConnection();
                    conn.setConnectTimeout(1200);
                    conn.setReadTimeout(1200);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        // Lines are read in order, and later ones overwrite earlier ones: OFFLINE
                        // clears the base found so far, a JSON line may set it, and a bare tunnel
                        // URL sets it. Example: tunnel A, OFFLINE, tunnel B leaves B, while tunnel
                        // A followed by OFFLINE leaves nothing, so the next feed is tried.
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (line.equals("OFFLINE")) {
                                dynamicBackendUrl = "";
                            } else if (line.startsWith("{")) {
                                String tUrl = extractJsonField(line, "tunnel_url");
                                // tunnel_url is preferred; a stream_url is used only when
                                // tunnel_url is missing or does not start with http.
                                if (tUrl.startsWith("http")) dynamicBackendUrl = tUrl;
                                else {
                                    String sUrl = extractJsonField(line, "stream_url");
                                    if (sUrl.startsWith("http") && sUrl.contains("trycloudflare.com")) {
                                        // A stream_url counts only on a trycloudflare.com host,
                                        // and removing /ogrenci from it gives the base.
                                        dynamicBackendUrl = sUrl.replace("/ogrenci", "");
                                    }
                                }
                                
                                // A line counts as an alert if it names one of two event types or
                                // carries alert_id. The ID falls back to timestamp, and the title
                                // and text fall back to title and message, then to built-in
                                // defaults; a later line with an ID overwrites an earlier alert.
                                if (line.contains("\"PUSH_ALERT\"") || line.contains("\"LESSON_CALL_ACTIVE\"") || line.contains("\"alert_id\"")) {
                                    String aId = extractJsonField(line, "alert_id");
                                    if (aId.isEmpty()) aId = extractJsonField(line, "timestamp");
                                    String aTitle = extractJsonField(line, "alert_title");
                                    if (aTitle.isEmpty()) aTitle = extractJsonField(line, "title");
                                    String aMsg = extractJsonField(line, "alert_message");
                                    if (aMsg.isEmpty()) aMsg = extractJsonField(line, "message");
                                    
                                    if (!aId.isEmpty()) {
                                        result.alertId = aId;
                                        result.alertTitle = aTitle.isEmpty() ? "🔴 Mavi Atölye: Canlı Ders Başlıyor!" : aTitle;
                                        result.alertMessage = aMsg.isEmpty() ? "Deniz Hoca canlı derse başlıyor! Katılmak için dokununuz." : aMsg;
                                    }
                                }
                            } else if ((line.startsWith("http://") || line.startsWith("https://")) && line.contains("trycloudflare.com")) {
                                dynamicBackendUrl = line.trim();
                            }
                        }
                        reader.close();
                        // Stops at the first feed that leaves a base; alerts read from a feed that
                        // ended without one are kept while the next feed is read.
                        if (!dynamicBackendUrl.isEmpty()) break;
                    }
                } catch (Exception e) {
                    if (conn != null) conn.disconnect();
                }
            }
        }
        
        // Yedek: statik bridge json
        if (dynamicBackendUrl.isEmpty()) {
            for (String bridgeJsonBase : BRIDGE_JSON_URLS) {
                HttpURLConnection connection = null;
                try {
                    // The time parameter makes each URL unique, so HTTP caches cannot return an
                    // older copy of the file.
                    URL url = new URL(bridgeJsonBase + "?t=" + System.currentTimeMillis());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();
                        String jsonStr = sb.toString();
                        String tunnelKey = "\"tunnel_url\"";
                        int tKeyIdx = jsonStr.indexOf(tunnelKey);
                        if (tKeyIdx != -1) {
                            int urlStart = jsonStr.indexOf("http", tKeyIdx);
                            if (urlStart != -1) {
                                int endQuote = jsonStr.indexOf("\"", urlStart);
                                if (endQuote != -1) {
                                    dynamicBackendUrl = jsonStr.substring(urlStart, endQuote).replace("\\/", "/");
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (connection != null) connection.disconnect();
                }
            }
        }
        
        // Without a base nothing more can be learned, so reachable stays false; an alert read from
        // a bridge feed is still returned.
        if (dynamicBackendUrl.isEmpty()) return result;
        
        // Strips every trailing slash before paths are appended, so a base ending in / or //
        // becomes the bare base.
        String base = dynamicBackendUrl.replaceAll("/+$", "");
        result.tunnelUrl = base;
        result.streamUrl = base + "/mobil";

        HttpURLConnection statusConn = null;
        try {
            // The endpoint is fetched again even when the direct probe already reached it, because
            // the probe did not read the body.
            URL statusUrl = new URL(base + "/api/lesson/public-status");
            statusConn = (HttpURLConnection) statusUrl.openConnection();
            statusConn.setConnectTimeout(2500);
            statusConn.setReadTimeout(2500);
            statusConn.setRequestMethod("GET");
            int statusCode = statusConn.getResponseCode();
            if (statusCode >= 200 && statusCode < 400) {
                BufferedReader jsonReader = new BufferedReader(new InputStreamReader(statusConn.getInputStream()));
                StringBuilder statusJson = new StringBuilder();
                String sLine;
                while ((sLine = jsonReader.readLine()) != null) statusJson.append(sLine);
                jsonReader.close();
                String payload = statusJson.toString();

                result.reachable = true;
                // The live flags are plain substring tests that accept no space or one space after
                // the colon; any other spacing reads as false.
                result.isLive = payload.contains("\"is_live\":true") || payload.contains("\"is_live\": true");
                result.instructorOnline = payload.contains("\"instructor_online\":true") || payload.contains("\"instructor_online\": true");
                
                // Bridge bildirimlerini senkronize et
                int alertIdx = payload.indexOf("\"latest_push_alert\"");
                if (alertIdx != -1) {
                    String alertPart = payload.substring(alertIdx);
                    String aId = extractJsonField(alertPart, "id");
                    String aTitle = extractJsonField(alertPart, "title");
                    String aMsg = extractJsonField(alertPart, "message");
                    if (!aId.isEmpty()) {
                        result.alertId = aId;
                        if (!aTitle.isEmpty()) result.alertTitle = aTitle;
                        if (!aMsg.isEmpty()) result.alertMessage = aMsg;
                    }
                }
                
                // Takes the text between the first two quotes after the colon; unlike
                // extractJsonField, no escapes are processed here.
                String titleKey = "\"active_lesson_title\"";
                int tIdx = payload.indexOf(titleKey);
                if (tIdx != -1) {
                    int colonIdx = payload.indexOf(":", tIdx);
                    if (colonIdx != -1) {
                        int q1 = payload.indexOf("\"", colonIdx);
                        if (q1 != -1) {
                            int q2 = payload.indexOf("\"", q1 + 1);
                            if (q2 != -1) result.title = payload.substring(q1 + 1, q2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (statusConn != null) statusConn.disconnect();
        }
        return result;
    }

    /**
     * Runs one check on a new thread, then loads the stream page if the backend is reachable and
     * live, otherwise the bundled page. It also seeds wasLive, wasInstructorOnline and
     * hasCompletedInitialCheck so the monitor does not announce a state already present at launch.
     * The retry button calls it too.
     */
    private void discoverAndLoadInitialUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LiveCheckResult firstRes = checkLiveStatus();
                // Uygulama çift bildirim atmasın diye başlangıçta sessizce kilitle
                hasCompletedInitialCheck = true;
                wasLive = firstRes.isLive;
                wasInstructorOnline = firstRes.instructorOnline;
                
                // Etkin tüneli kaydet
                if (firstRes.reachable && !firstRes.tunnelUrl.isEmpty()) {
                    activeBackendUrl = firstRes.tunnelUrl;
                }
                
                // Example: a reachable backend with the instructor online but not live still loads
                // the bundled page, and the monitor moves to the stream later only if its page
                // checks allow it.
                final String targetUrl = (firstRes.reachable && !firstRes.streamUrl.isEmpty() && firstRes.isLive) ? firstRes.streamUrl : DEFAULT_URL;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolvedUrl = targetUrl;
                        webView.loadUrl(targetUrl);
                    }
                });
            }
        }).start();
    }

    /**
     * Background loop: sleep three seconds, check, handle a new alert, then compare the live and
     * instructor states with the previous pass and notify on changes to true. Interruption ends
     * it, any other exception skips to the next pass, and it stops once isMonitoring is cleared.
     */
    private void startLiveMonitorThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isMonitoring.get()) {
                    try {
                        // 3 saniyede bir tara
                        Thread.sleep(3000); 
                        
                        final LiveCheckResult liveRes = checkLiveStatus();
                        
                        android.content.SharedPreferences prefs = getSharedPreferences("ern_push_prefs", Context.MODE_PRIVATE);
                        // Loaded on the first pass only, or again if the stored ID is empty.
                        if (lastSeenAlertId.isEmpty()) {
                            lastSeenAlertId = prefs.getString("last_alert_id", "");
                        }
                        
                        if (!liveRes.alertId.isEmpty() && !liveRes.alertId.equals(lastSeenAlertId)) {
                            // Once the first check is done, any new alert is fresh. Before that,
                            // the ID is tried as a timestamp, with values below 10,000,000,000
                            // taken as seconds. Example: an ID of 1,234,567 becomes 1,234,567,000
                            // ms, far from now, so it is not shown; a non-numeric ID is not shown
                            // either.
                            boolean isFresh = hasCompletedInitialCheck;
                            if (!isFresh) {
                                try {
                                    long aTime = Long.parseLong(liveRes.alertId);
                                    if (aTime < 10000000000L) aTime *= 1000L; // Saniyeyi milisaniyeye çevir
                                    // 5 dakikadan (300.000 ms) yeni ise bildir
                                    if (Math.abs(System.currentTimeMillis() - aTime) <= 300000L) {
                                        isFresh = true;
                                    }
                                } catch (Exception err) {}
                            }
                            
                            // The ID is recorded even when it is not shown, so an old alert is
                            // dropped once instead of being tested again on every pass.
                            lastSeenAlertId = liveRes.alertId;
                            prefs.edit().putString("last_alert_id", liveRes.alertId).apply();
                            
                            if (isFresh) {
                                String targetNotifUrl = !liveRes.streamUrl.isEmpty() ? liveRes.streamUrl : resolvedUrl;
                                showLiveNotification(liveRes.alertTitle, liveRes.alertMessage, targetNotifUrl);
                                
                                if (!liveRes.streamUrl.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Switches only when the WebView has no URL, shows a
                                            // main-site page other than the live subdomain, or
                                            // shows a book page; a page already on a tunnel or the
                                            // live site stays.
                                            String currUrl = webView != null ? webView.getUrl() : "";
                                            if (currUrl == null || (currUrl.contains("ornekstudyo.example") && !currUrl.contains("canli-akademi")) || currUrl.contains("kitap")) {
                                                resolvedUrl = liveRes.streamUrl;
                                                webView.loadUrl(liveRes.streamUrl);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // If the monitor finishes a check before discovery, this pass only seeds
                        // the state. The alert block above has already run, so a fresh alert can
                        // still notify on this pass.
                        if (!hasCompletedInitialCheck) {
                            hasCompletedInitialCheck = true;
                            wasLive = liveRes.isLive;
                            wasInstructorOnline = liveRes.instructorOnline;
                            continue; // İlk açılışta sakin dur, uyarı gönderip duyurma!
                        }
                        
                        if (liveRes.reachable) {
                            consecutiveFailures = 0;
                            
                            // Etkin tüneli kaydet ve sayfadaki JS değişkenini güncelle
                            if (!liveRes.tunnelUrl.isEmpty()) {
                                // The backend is pushed into the page on every reachable pass,
                                // even when unchanged, so a page that loaded late still receives
                                // it.
                                activeBackendUrl = liveRes.tunnelUrl;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (webView != null) {
                                            webView.evaluateJavascript(
                                                "if (typeof updateBackendBaseUrl === 'function') updateBackendBaseUrl(" + JSONObject.quote(activeBackendUrl) + ");",
                                                null
                                            );
                                        }
                                    }
                                });
                            }

                            // Runs on every pass that found a base, whatever the live state. It
                            // moves the user from main-site pages other than the live subdomain
                            // and book pages to the stream page.
                            if (!liveRes.streamUrl.isEmpty()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String currUrl = webView != null ? webView.getUrl() : "";
                                        if (currUrl != null && currUrl.contains("ornekstudyo.example") && !currUrl.contains("canli-akademi") && !currUrl.contains("/kitap/")) {
                                            resolvedUrl = liveRes.streamUrl; 
                                            webView.loadUrl(liveRes.streamUrl); 
                                        }
                                    }
                                });
                            }
                            
                            // isUserWatchingLive reads WebView state, which must be read on the UI
                            // thread, so it runs there as a FutureTask while this thread blocks on
                            // get until the answer arrives.
                            java.util.concurrent.FutureTask<Boolean> watchingTask = new java.util.concurrent.FutureTask<Boolean>(new java.util.concurrent.Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    return isUserWatchingLive();
                                }
                            });
                            runOnUiThread(watchingTask);
                            final boolean watchingLive = watchingTask.get();

                            // When the lesson goes live, both flags are set, so it also counts as
                            // instructor online and no separate online notification follows.
                            if (liveRes.isLive) {
                                if (!wasLive) {
                                    wasLive = true;
                                    wasInstructorOnline = true;
                                    resolvedUrl = liveRes.streamUrl;
                                    long now = System.currentTimeMillis();
                                    // Eğer öğrenci izlemiyorsa 15 dakika soğuma
                                    if (!watchingLive && (now - lastLiveNotifiedTime > 15 * 60 * 1000L)) {
                                        lastLiveNotifiedTime = now;
                                        showLiveNotification("\uD83D\uDD34 Usta Eğitmen Canlı Yayında!", "Deniz Hoca canlı dersi başlattı! Katılmak için dokununuz.", liveRes.streamUrl);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = webView.getUrl();
                                            if (url == null || (url.contains("ornekstudyo.example") && !url.contains("canli-akademi")) || url.contains("kitap")) {
                                                webView.loadUrl(liveRes.streamUrl);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // When not live, wasLive is cleared so the next live pass can
                                // notify again. The instructor flag follows its own change to
                                // true, with a cooldown of 20 * 60 * 1000 = 1,200,000 ms.
                                wasLive = false;
                                if (liveRes.instructorOnline) {
                                    if (!wasInstructorOnline) {
                                        wasInstructorOnline = true;
                                        resolvedUrl = liveRes.streamUrl;
                                        long now = System.currentTimeMillis();
                                        // Eğer öğrenci izlemiyorsa 20 dakika soğuma
                                        if (!watchingLive && (now - lastInstructorNotifiedTime > 20 * 60 * 1000L)) {
                                            lastInstructorNotifiedTime = now;
                                            showLiveNotification("\uD83D\uDFE2 Deniz Hoca Stüdyoda Çevrimiçi!", "Usta Eğitmen stüdyoyu açtı. Canlı ders başlamak üzere masaya geçebilirsiniz.", liveRes.streamUrl);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String url = webView.getUrl();
                                                if (url == null || (url.contains("ornekstudyo.example") && !url.contains("canli-akademi")) || url.contains("kitap")) {
                                                    webView.loadUrl(liveRes.streamUrl);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    wasInstructorOnline = false;
                                }
                            }
                        } else {
                            // Only this thread reads and writes the counter, and any reachable
                            // pass resets it to zero.
                            consecutiveFailures++;
                            if (consecutiveFailures >= 5) {
                                // 5 ardışık hatadan sonra durumu sıfırla
                                wasLive = false;
                                wasInstructorOnline = false;
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interruption during the sleep or during the wait on get ends the loop.
                        break;
                    } catch (Exception e) {
                        // Hatada döngüye devam et
                    }
                }
            }
        }).start();
    }

    /**
     * Brings the splash back fully opaque with the message and a retry button, and resets
     * isPageLoaded so the next load can fall back again. It is posted to the UI thread, so any
     * thread can call it.
     */
    private void showConnectionError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isPageLoaded = false;
                splashLayout.setVisibility(View.VISIBLE);
                splashLayout.setAlpha(1f);
                txtStatus.setText(msg);
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Any failure, not only NameNotFoundException, reads as not installed. On API 30+ the answer
     * also depends on which packages the app may see.
     */
    private boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the URL is handed to another app or dropped, so the WebView does not load
     * it, and false for ordinary web URLs. It handles messaging links, intent URIs and tel, mailto
     * and sms; errors inside are swallowed and still return true.
     */
    private boolean handleExternalUrl(String url) {
        if (url == null || url.isEmpty()) return false;

        // WhatsApp ve WhatsApp Business yönlendirici
        if (url.startsWith("whatsapp://") || url.contains("wa.me") || url.contains("api.whatsapp.com")) {
            try {
                android.net.Uri finalUri;
                if (url.contains("wa.me/") || url.contains("api.whatsapp.com")) {
                    android.net.Uri parsedUri = android.net.Uri.parse(url);
                    String textParam = parsedUri.getQueryParameter("text");
                    String phoneNumber = "";
                    
                    if (url.contains("wa.me/")) {
                        // The offset of 6 is the length of wa.me/, so the substring starts at the
                        // number.
                        phoneNumber = url.substring(url.indexOf("wa.me/") + 6);
                        int qIdx = phoneNumber.indexOf("?");
                        if (qIdx != -1) phoneNumber = phoneNumber.substring(0, qIdx);
                    } else if (parsedUri.getQueryParameter("phone") != null) {
                        phoneNumber = parsedUri.getQueryParameter("phone");
                    }
                    
                    // Keeping only digits drops +, spaces and dashes, which the deep link's phone
                    // parameter would not accept.
                    phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                    
                    StringBuilder deepLink = new StringBuilder("whatsapp://send?");
                    if (!phoneNumber.isEmpty()) {
                        deepLink.append("phone=").append(phoneNumber);
                    }
                    if (textParam != null && !textParam.isEmpty()) {
                        if (!phoneNumber.isEmpty()) deepLink.append("&");
                        deepLink.append("text=").append(android.net.Uri.encode(textParam));
                    }
                    finalUri = android.net.Uri.parse(deepLink.toString());
                } else {
                    finalUri = android.net.Uri.parse(url);
                }

                PackageManager pm = getPackageManager();
                boolean isBusinessInstalled = isPackageInstalled("com.whatsapp.w4b", pm);
                boolean isConsumerInstalled = isPackageInstalled("com.whatsapp", pm);

                Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A package is set only when exactly one of the two apps is installed; with both
                // or neither, the system's chooser or default handler decides.
                if (isBusinessInstalled && !isConsumerInstalled) {
                    intent.setPackage("com.whatsapp.w4b");
                } else if (isConsumerInstalled && !isBusinessInstalled) {
                    intent.setPackage("com.whatsapp");
                }
                startActivity(intent);
            } catch (Exception e) {
                // If the deep link cannot be opened, the original link is offered to any app that
                // handles it.
                try {
                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fallbackIntent);
                } catch (Exception ignored) {
                }
            }
            return true;
        }

        // intent:// URI'lerini çözümle
        if (url.startsWith("intent://")) {
            try {
                // Clearing the component and selector and adding BROWSABLE limits the link to
                // activities that accept browsable intents, rather than a component named in the
                // URI. If nothing resolves, the browser_fallback_url extra is opened instead.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        // Eğer paket yoksa alt adrese (fallback) yönlendir
                        String browserUrl = intent.getStringExtra("browser_fallback_url");
                        if (browserUrl != null && !browserUrl.isEmpty()) {
                            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(browserUrl));
                            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(fallbackIntent);
                        }
                    }
                }
            } catch (Exception e) {}
            return true;
        }

        // Dialer, mail and SMS links go to the system handler; if none exists, the exception is
        // swallowed and the WebView still does not load them.
        if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    // Geri tuşu: önce sayfadaki açık modalleri kapat, yoksa normal geri git
    public void handleBackNavigation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customView != null) {
                    chromeClient.onHideCustomView();
                    return;
                }
                if (webView != null) {
                    String modalCheckJS = 
                        "(function() {" +
                        "  var prep = document.getElementById('instructorPreparingOverlay');" +
                        "  if (prep && prep.style.display !== 'none' && getComputedStyle(prep).display !== 'none') {" +
                        "    if (typeof closeDiamondGameModal === 'function') { closeDiamondGameModal(); } else { prep.style.display = 'none'; }" +
                        "    return 'MODAL_CLOSED';" +
                        "  }" +
                        "  var book = document.getElementById('studentDigitalBookModal');" +
                        "  if (book && book.style.display !== 'none' && getComputedStyle(book).display !== 'none') {" +
                        "    if (typeof closeStudentDigitalBookModal === 'function') { closeStudentDigitalBookModal(); } else { book.style.display = 'none'; }" +
                        "    return 'MODAL_CLOSED';" +
                        "  }" +
                        "  var curr = document.getElementById('studentCurriculumModal');" +
                        "  if (curr && curr.style.display !== 'none' && getComputedStyle(curr).display !== 'none') {" +
                        "    if (typeof closeStudentCurriculumModal === 'function') { closeStudentCurriculumModal(); } else { curr.style.display = 'none'; }" +
                        "    return 'MODAL_CLOSED';" +
                        "  }" +
                        "  var modals = document.querySelectorAll('.app-modal, #phoneGuideModal, #studentLayoutModal, #modalBook, #modalGame, #modalCurriculum, #modalIOSInstall, #diamondGameWrapper');" +
                        "  for (var i = 0; i < modals.length; i++) {" +
                        "    var m = modals[i];" +
                        "    if (m && m.style.display !== 'none' && getComputedStyle(m).display !== 'none') {" +
                        "      m.style.display = 'none';" +
                        "      return 'MODAL_CLOSED';" +
                        "    }" +
                        "  }" +
                        "  if (window.mobileChatState === 'open' && typeof window.closeMobileChatSheet === 'function') {" +
                        "    window.closeMobileChatSheet();" +
                        "    return 'MODAL_CLOSED';" +
                        "  }" +
                        "  if (window.currentMobileSlideIndex === 0 && typeof window.mobileSlideTo === 'function') {" +
                        "    window.mobileSlideTo(1);" +
                        "    return 'MODAL_CLOSED';" +
                        "  }" +
                        "  return 'NO_MODAL';" +
                        "})();";

                    webView.evaluateJavascript(modalCheckJS, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            // evaluateJavascript passes the value JSON-encoded, with quotes around
                            // it, so contains is used instead of equals; a script error yields the
                            // text null and falls through to normal back.
                            if (result != null && result.contains("MODAL_CLOSED")) {
                                // JS içindeki modallar kapatıldıysa Native geri gitmeyi iptal et!
                                return;
                            }
                            performNormalBack();
                        }
                    });
                } else {
                    performNormalBack();
                }
            }
        });
    }

    /**
     * On the student or stream page, or with no page, back history is used, and an exit prompt
     * appears when none is left. On any other page without history, the app returns to its home
     * page instead of offering to exit.
     */
    private void performNormalBack() {
        String currUrl = webView != null ? webView.getUrl() : "";
        boolean isOnStudentPage = currUrl != null && (currUrl.contains("/mobil") || currUrl.endsWith("/ogrenci") || currUrl.endsWith("/ogrenci.html"));
        
        if (isOnStudentPage || currUrl == null || currUrl.isEmpty() || currUrl.equals("about:blank")) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                showExitConfirmation();
            }
            return;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            navigateBackToStudent();
        }
    }

    /**
     * Loads resolvedUrl, or the bundled page when none is set; posted to the UI thread because the
     * bridge also calls it.
     */
    public void navigateBackToStudent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    String targetUrl = (resolvedUrl != null && !resolvedUrl.isEmpty()) ? resolvedUrl : DEFAULT_URL;
                    webView.loadUrl(targetUrl);
                }
            }
        });
    }

    /**
     * Only the positive button finishes the activity; the negative button just closes the dialog.
     */
    private void showExitConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Mavi Atölye")
                .setMessage("Canl\u0131 e\u011fitim uygulamas\u0131ndan \u00e7\u0131kmak istiyor musunuz?")
                .setPositiveButton("Evet, \u00c7\u0131k", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Kal", null)
                .show();
    }

    /**
     * Routes the hardware back key through handleBackNavigation instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    @Override
    protected void onResume() {
        // The WebView pauses and resumes its processing with the activity, and isAppInForeground
        // feeds isUserWatchingLive.
        super.onResume();
        isAppInForeground = true;
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppInForeground = false;
        if (webView != null) webView.onPause();
    }

    // Kullanıcı ön planda canlı yayın sayfasını izliyorsa true döner (bildirim bastırılır)
    private boolean isUserWatchingLive() {
        if (!isAppInForeground || webView == null) return false;
        String currUrl = webView.getUrl();
        if (currUrl == null || currUrl.isEmpty()) return false;
        
        boolean isOnStudentPage = currUrl.contains("/mobil") || currUrl.contains("/ogrenci");
        boolean isOnTunnelPage = currUrl.contains("trycloudflare.com");
        
        if (isOnStudentPage && !currUrl.contains("ornekstudyo.example/ogrenci")) {
            return true; 
        }
        
        if (isOnTunnelPage) {
            return true; 
        }
        
        return false;
    }

    @Override
    protected void onDestroy() {
        isMonitoring.set(false);
        // Wake lock'u bırak
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception e) {}
        }
        
        // TTS motorunu kapat
        if (nativeTts != null) {
            try { nativeTts.stop(); nativeTts.shutdown(); } catch (Exception e) {}
        }
        
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Exposed to page script as AndroidApp. Its methods run on a WebView background thread, so the
     * ones that touch views or the activity post to the UI thread, while getLiveTunnelUrl and
     * hasAudioPermission answer directly.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public String getLiveTunnelUrl() {
            if (activeBackendUrl != null && !activeBackendUrl.isEmpty()) {
                return activeBackendUrl;
            }
            if (resolvedUrl != null && !resolvedUrl.startsWith("file:")) {
                return resolvedUrl;
            }
            return "";
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void onLessonStarted(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Web sayfası canlı dersin başladığını bildirdiğinde
                    if (isUserWatchingLive()) return;
                    long now = System.currentTimeMillis();
                    if (now - lastLiveNotifiedTime > 15 * 60 * 1000L) {
                        lastLiveNotifiedTime = now;
                        String notifMsg = (title != null && !title.isEmpty()) ? title : "Deniz Hoca canlı yayına başladı.";
                        showLiveNotification("\uD83D\uDD34 Mavi Atölye: Canlı Ders Başladı!", notifMsg, resolvedUrl);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openWhatsApp(final String phone, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String cleanPhone = phone != null ? phone.replaceAll("[^0-9]", "") : "";
                    String waUrl = "https://wa.me/" + cleanPhone + (message != null ? "?text=" + android.net.Uri.encode(message) : "");
                    handleExternalUrl(waUrl);
                }
            });
        }

        @JavascriptInterface
        public void notifyStatus(final String title, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLiveNotification(title, message, resolvedUrl);
                }
            });
        }

        @JavascriptInterface
        public void toggleOrientation() {
            MainActivity.this.toggleOrientation();
        }

        @JavascriptInterface
        public void goBackToStudent() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navigateBackToStudent();
                }
            });
        }

        @JavascriptInterface
        public void setOrientation(String type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("landscape".equalsIgnoreCase(type)) {
                        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        isLandscape = true;
                        if (btnRotate != null) btnRotate.setText("\uD83D\uDD04 Dikey Yap");
                    } else if ("portrait".equalsIgnoreCase(type)) {
                        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        isLandscape = false;
                        if (btnRotate != null) btnRotate.setText("\uD83D\uDD04 Yan Çevir");
                    } else {
                        toggleOrientation();
                    }
                }
            });
        }

        /**
         * HTML sayfası tarafından çağrılan hoparlör anahtarı.
         */
        @JavascriptInterface
        public void setSpeakerphone(final boolean on) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableSpeakerphone(on);
                }
            });
        }

        /**
         * Metni yerel TTS motoruyla seslendirir.
         */
        @JavascriptInterface
        public void speakText(final String text, final String lang, final String rateStr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        enableSpeakerphone(true);
                        
                        if (nativeTts == null || !isTtsReady || text == null || text.isEmpty()) return;
                        
                        float rate = 0.95f;
                        try { rate = Float.parseFloat(rateStr); } catch (Exception e) {}
                        nativeTts.setSpeechRate(rate);
                        
                        if (lang != null && lang.toLowerCase().startsWith("en")) {
                            nativeTts.setLanguage(java.util.Locale.US);
                        } else {
                            nativeTts.setLanguage(new java.util.Locale("tr", "TR"));
                        }
                        
                        nativeTts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "ern_book_tts");
                    } catch (Exception e) {}
                }
            });
        }

        /**
         * Yerel TTS motorunu susturur.
         */
        @JavascriptInterface
        public void stopSpeaking() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (nativeTts != null) {
                            nativeTts.stop();
                        }
                    } catch (Exception e) {}
                }
            });
        }

        /**
         * Mikrofon izni verilmemişse ister.
         */
        @JavascriptInterface
        public void requestAudioPermission() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableSpeakerphone(true);
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 102);
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean hasAudioPermission() {
            return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

    }
}
