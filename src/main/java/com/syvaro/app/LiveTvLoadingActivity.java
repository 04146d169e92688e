/*
 * Shows a loading screen while PlaylistDataLoader fetches a playlist described by the launching
 * intent's extras, and then either moves on to LiveTVActivity or shows an error panel. onCreate
 * first runs the security check and the expiry check, then binds the views, copies the connection
 * extras into fields, wires the error buttons and starts the load. Loader callbacks mirror titles
 * and progress onto the screen; success forwards every original extra plus from_loader and closes
 * this screen. Failure switches to a panel worded either for no connectivity or for an invalid
 * list, from which retry starts the same load again with the stored fields.
 */
package com.syvaro.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvaro.app.utils.MacAddressHelper;
import com.syvaro.app.utils.PlaylistDataLoader;
import com.syvaro.app.utils.SecurityCheck;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveTvLoadingActivity extends AppCompatActivity {

    private View btnErrorChangePlaylist;
    private View btnErrorExit;
    private View btnErrorWebPortal;
    private View btnRetryLoading;
    /**
     * Compared only with "movies" and "series" to choose the opening title; otherwise it is passed
     * unchanged to the loader.
     */
    private String categoryFilter;
    private boolean isCatchUpMode;
    private View layoutErrorInfoCards;
    private View layoutLoadingCenter;
    private View layoutLoadingError;
    /**
     * When non-empty, this takes precedence over xtreamUrl as the URL handed to the playlist
     * manager.
     */
    private String m3uUrl;
    private ProgressBar pbLoading;
    private String playlistId;
    private TextView tvErrorFooter;
    private TextView tvErrorMac;
    private ImageView ivErrorQrCode;
    private TextView tvErrorSubtext;
    private TextView tvErrorTitle;
    private TextView tvLoadingSubtext;
    private TextView tvLoadingTitle;
    private String xtreamPassword;
    private String xtreamUrl;
    private String xtreamUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the expiry check and before any layout exists.
        SecurityCheck.enforceSecurity(this);
        // An expired value closes the screen before the content view is set, so no views are bound
        // and no load starts.
        if (isAppExpired(getIntent().getStringExtra("app_expiry"))) {
            finish();
            return;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersiveMode();
        setContentView(R.layout.activity_livetv_loading);

        // Every later use of these views checks for null first, so a layout without one of these
        // ids only skips that part of the screen.
        layoutLoadingCenter = findViewById(R.id.layoutLoadingCenter);
        pbLoading = findViewById(R.id.pbLoading);
        tvLoadingTitle = findViewById(R.id.tvLoadingTitle);
        tvLoadingSubtext = findViewById(R.id.tvLoadingSubtext);

        layoutLoadingError = findViewById(R.id.layoutLoadingError);
        tvErrorTitle = findViewById(R.id.tvErrorTitle);
        tvErrorSubtext = findViewById(R.id.tvErrorSubtext);
        layoutErrorInfoCards = findViewById(R.id.layoutErrorInfoCards);
        ivErrorQrCode = findViewById(R.id.tvErrorQrCode);
        tvErrorMac = findViewById(R.id.tvErrorMac);
        tvErrorFooter = findViewById(R.id.tvErrorFooter);
        btnErrorChangePlaylist = findViewById(R.id.btnErrorChangePlaylist);
        btnRetryLoading = findViewById(R.id.btnRetryLoading);
        btnErrorWebPortal = findViewById(R.id.btnErrorWebPortal);
        btnErrorExit = findViewById(R.id.btnErrorExit);

        // Extras are read once; retry reuses these fields rather than reading the intent again,
        // and any of them may be null.
        playlistId = getIntent().getStringExtra("playlist_id");
        xtreamUrl = getIntent().getStringExtra("xtream_url");
        xtreamUsername = getIntent().getStringExtra("xtream_username");
        xtreamPassword = getIntent().getStringExtra("xtream_password");
        m3uUrl = getIntent().getStringExtra("m3u_url");
        categoryFilter = getIntent().getStringExtra("category_filter");
        isCatchUpMode = getIntent().getBooleanExtra("is_catchup_mode", false);

        // Listeners are attached before the first load, so the buttons already work when the error
        // panel appears.
        setupErrorActions();
        startLoading();
    }

    private void setupErrorActions() {
        if (btnRetryLoading != null) {
            // Each press calls startLoading again, which resets the screen and issues a new
            // PlaylistDataLoader.load with the same fields.
            btnRetryLoading.setOnClickListener(v -> startLoading());
        }
        if (btnErrorChangePlaylist != null) {
            btnErrorChangePlaylist.setOnClickListener(v -> openPlaylistManager());
        }
        if (btnErrorWebPortal != null) {
            btnErrorWebPortal.setOnClickListener(v -> openWebPortal());
        }
        if (btnErrorExit != null) {
            btnErrorExit.setOnClickListener(v -> finish());
        }
    }

    private void openPlaylistManager() {
        Intent intent = new Intent(this, PlaylistManagerActivity.class);
        // For example, an empty m3uUrl with an Xtream URL set passes the Xtream URL as
        // current_url.
        intent.putExtra("current_url", (m3uUrl != null && !m3uUrl.isEmpty()) ? m3uUrl : xtreamUrl);
        intent.putExtra("current_playlist_id", playlistId);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so returning from the manager does
        // not land back on the failed load.
        finish();
    }

    private void openWebPortal() {
        // The portal URL is built from the device identifier outside the try block; only the
        // launch of the web view is guarded, and its failure is reported with a toast.
        String macAddress = MacAddressHelper.getMacAddress(this);
        String fullPortalUrl = SecurityCheck.getPortalUrl(macAddress);
        try {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", fullPortalUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open portal page", Toast.LENGTH_SHORT).show();
        }
    }

    /** Returns true if the active network is connected. */
    private boolean isNetworkAvailable(Context context) {
        try {
            // Any exception, a missing service or no active network all count as offline.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null or blank value, or "Lifetime" or "Unlimited" in any letter case, means the app never
     * expires.
     */
    private boolean isAppExpired(String expiryString) {
        if (expiryString == null || expiryString.trim().isEmpty()
                || expiryString.equalsIgnoreCase("Lifetime")
                || expiryString.equalsIgnoreCase("Unlimited")) {
            return false;
        }
        // Patterns are tried in order and the first one that parses decides the result; a pattern
        // that throws simply moves on to the next.
        String[] patterns = {"dd/MM/yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                Date expiryDate = sdf.parse(expiryString.trim());
                if (expiryDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(expiryDate);
                    // These three calls change fields of the parsed date before comparison; the
                    // value counts as expired only when that adjusted moment is strictly before
                    // the current time.
                    cal.set(11, 23);
                    cal.set(12, 59);
                    cal.set(13, 59);
                    return cal.getTime().before(new Date());
                }
            } catch (Exception ignored) {
            }
        }
        // A value that matches none of the patterns is treated as not expired, so the app keeps
        // running.
        return false;
    }

    private void applyImmersiveMode() {
        // Sticky immersive flags hide the status and navigation bars while letting a swipe show
        // them briefly; the layout flags keep content laid out as if the bars were absent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void startLoading() {
        // Retry calls this after the error panel has been shown, so the loading panel is restored
        // and the error panel hidden every time.
        if (layoutLoadingError != null) layoutLoadingError.setVisibility(View.GONE);
        if (layoutLoadingCenter != null) layoutLoadingCenter.setVisibility(View.VISIBLE);
        if (pbLoading != null) {
            // The bar stays indeterminate until the loader reports determinate progress through
            // onProgress.
            pbLoading.setIndeterminate(true);
            pbLoading.setProgress(0);
        }
        String openingTitle;
        // The favorites flag wins over the category filter: open_favorites true with a "movies"
        // filter still shows "Opening Favorites".
        if (getIntent().getBooleanExtra("open_favorites", false)) {
            openingTitle = "Opening Favorites";
        } else if ("movies".equals(categoryFilter)) {
            openingTitle = "Opening Movies";
        } else if ("series".equals(categoryFilter)) {
            openingTitle = "Opening Series";
        } else {
            openingTitle = "Opening Live TV";
        }
        if (tvLoadingTitle != null) tvLoadingTitle.setText(openingTitle);
        if (tvLoadingSubtext != null) tvLoadingSubtext.setText("Connecting to server");

        // Each callback posts its work with runOnUiThread, so views are touched only on the UI
        // thread whichever thread the loader reports from.
        PlaylistDataLoader.load(this, playlistId, xtreamUrl, xtreamUsername,
                xtreamPassword, m3uUrl, categoryFilter, isCatchUpMode,
                new PlaylistDataLoader.Callback() {

            @Override
            public void onProgress(String title, String subtext, int progress, boolean indeterminate) {
                runOnUiThread(() -> {
                    // Once the screen is finishing, after exit or a successful hand-off, late
                    // callbacks are dropped.
                    if (isFinishing()) return;
                    // A null title or subtext keeps the previous text rather than clearing it.
                    if (tvLoadingTitle != null && title != null) tvLoadingTitle.setText(title);
                    if (tvLoadingSubtext != null && subtext != null) tvLoadingSubtext.setText(subtext);
                    if (pbLoading != null) {
                        // The mode is switched only when it differs, so repeated reports in the
                        // same mode do not reset the bar.
                        if (pbLoading.isIndeterminate() != indeterminate) {
                            pbLoading.setIndeterminate(indeterminate);
                        }
                        if (!indeterminate) {
                            // Progress is clamped to 0..100, so a report of 130 shows 100 and a
                            // report of -5 shows 0.
                            int safeProgress = Math.max(0, Math.min(100, progress));
                            // The animated overload of setProgress exists only from API 24, so
                            // older devices jump straight to the value.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                pbLoading.setProgress(safeProgress, true);
                            } else {
                                pbLoading.setProgress(safeProgress);
                            }
                        }
                    }
                });
            }

            @Override
            public void onSuccess(List<LiveTVCategory> categories,
                                  List<LiveTVChannel> channels,
                                  Map<String, List<LiveTVChannel>> allChannels) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    Intent resultIntent = new Intent(LiveTvLoadingActivity.this, LiveTVActivity.class);
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        resultIntent.putExtras(getIntent().getExtras());
                    }
                    resultIntent.putExtra("from_loader", true);
                    // Forward-result makes any result LiveTVActivity sets go to whatever started
                    // this loader, since this screen finishes right after.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(resultIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                });
            }

            @Override
            public void onError(String reason) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    // The reason string is used only to classify the error, never shown as is.
                    showErrorUI(reason);
                });
            }
        });
    }

    /**
     * Chooses between a no-connectivity panel and an invalid-list panel, and also fills in the
     * device identifier, the footer timestamp and the portal QR code.
     */
    private void showErrorUI(String errorMsg) {
        if (layoutLoadingCenter != null) layoutLoadingCenter.setVisibility(View.GONE);
        if (layoutLoadingError != null) layoutLoadingError.setVisibility(View.VISIBLE);

        // Determine error type: no-internet vs invalid credentials
        boolean hasInternet = isNetworkAvailable(this);
        boolean isAuthError = false;
        if (errorMsg != null) {
            // Lowercasing with Locale.US keeps the matching independent of the device language.
            // Any listed substring marks the error as an auth error. A status code counts after a
            // space, so a server port such as :40123 does not.
            String msg = errorMsg.toLowerCase(Locale.US);
            // For example, a loader message containing "Expected BEGIN_OBJECT but was STRING"
            // becomes "expected begin_object…" and counts as an auth error, while a null message
            // never does.
            isAuthError = msg.contains("auth") || msg.contains(" 401") || msg.contains(" 403")
                    || msg.contains("begin_object") || msg.contains("unauthorized")
                    || msg.contains("forbidden") || msg.contains("credentials")
                    || msg.contains("password") || msg.contains("username")
                    || msg.contains("parsing failed") || msg.contains("no playlist");
        }

        // Read once and reused for the label, the footer and the QR code URL.
        String macAddress = MacAddressHelper.getMacAddress(this);
        if (tvErrorMac != null) tvErrorMac.setText(macAddress);

        if (tvErrorFooter != null) {
            // The footer time uses the device's default locale and time zone.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault());
            tvErrorFooter.setText("Your MAC: " + macAddress + " | Date: " + sdf.format(new java.util.Date()));
        }

        if (ivErrorQrCode != null) {
            try {
                String portalUrl = SecurityCheck.getPortalUrl(macAddress);
                // The QR image encodes the same portal URL the web portal button opens, at size
                // 250; any failure leaves the image view as it was.
                android.graphics.Bitmap qrImage = com.syvaro.app.server.FyroWebServer.generateQrCode(portalUrl, 250);
                if (qrImage != null) ivErrorQrCode.setImageBitmap(qrImage);
            } catch (Exception ignored) {}
        }

        // Connectivity is checked before the message type, so offline with a message containing "
        // 401" still shows the no-internet wording and isAuthError has no effect.
        if (!hasInternet) {
            if (tvErrorTitle != null) {
                tvErrorTitle.setText(Html.fromHtml("NO INTERNET <font color='#FF7A00'>CONNECTION</font>"));
            }
            if (tvErrorSubtext != null) {
                tvErrorSubtext.setText("PLEASE CHECK YOUR WI-FI OR ETHERNET CABLE");
            }
            if (layoutErrorInfoCards != null) layoutErrorInfoCards.setVisibility(View.GONE);
            // Focus goes to the button that fits the case: retry when offline, change playlist
            // when the list itself is rejected.
            if (btnRetryLoading != null) btnRetryLoading.requestFocus();
        } else {
            if (tvErrorTitle != null) {
                tvErrorTitle.setText(Html.fromHtml("YOUR LIST THAT YOU UPLOADED<br/>IS <font color='#FF7A00'>NOT VALID</font>"));
            }
            if (tvErrorSubtext != null) {
                if (isAuthError) {
                    tvErrorSubtext.setText("INCORRECT USERNAME / PASSWORD OR ACCOUNT EXPIRED");
                } else {
                    tvErrorSubtext.setText("SERVER UNREACHABLE OR INVALID PLAYLIST URL");
                }
            }
            // The info cards are shown only in the online case and hidden when offline.
            if (layoutErrorInfoCards != null) layoutErrorInfoCards.setVisibility(View.VISIBLE);
            if (btnErrorChangePlaylist != null) btnErrorChangePlaylist.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the exit button and only closes this screen.
        finish();
    }
}
