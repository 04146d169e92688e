/*
 * Acts as the home dashboard for the connected playlist: it works out which playlist is active,
 * shows the app expiry and the playlist account expiry, marks sections whose data is cached on
 * disk, and opens the channel screens. The playlist fields come first from the launching Intent,
 * then from SharedPreferences and PlaylistCache when extras are missing, and are replaced whole by
 * the playlist picker's result. Two flags, isAppExpired and isPlaylistExpired, are set by the
 * expiry code and checked by every content click before any screen opens. Network replies from
 * ApiService are moved onto the main thread before they change fields or views, and onCreate calls
 * its setup steps in a fixed order because each step reads fields the one before it fills.
 */
package com.syvaro.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.syvaro.app.network.ApiService;
import com.syvaro.app.utils.MacAddressHelper;
import com.syvaro.app.utils.PlaylistCache;
import com.syvaro.app.utils.SecurityCheck;

import java.util.Locale;

import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {

    /**
     * View references filled once by initViews; each may be null if the layout lacks its id, so
     * every later use is null-checked.
     */
    private TextView playlistNameText;
    private TextView appExpiryText;   // Shows app expiry from MAC config
    private TextView playlistExpiryText; // Shows Xtream playlist expiry
    private TextView macAddressText;
    /**
     * sportsCard is bound to R.id.radiosCard, the same id animateCardsEntrance uses for its fourth
     * card.
     */
    private CardView liveTvCard, moviesCard, seriesCard, sportsCard;
    private TextView badgeLiveTv, badgeMovies, badgeSeries, badgeSports;
    private Button refreshBtn, changePlaylistBtn, logoutBtn, languageBtn, settingsBtn, catchUpBtn, favoritesBtn;
    private LinearLayout btnPremiumTop;
    /**
     * True only after updateAppExpiryUI has parsed a date whose last second has passed; the click
     * handlers check it before isPlaylistExpired, so the app-expired dialog wins when both are
     * set.
     */
    private boolean isAppExpired = false;

    /**
     * Resolved by loadUserData in this order: Intent extra, then PlaylistCache.getLastConnectedId,
     * then the active saved playlist's id.
     */
    private String currentPlaylistId;
    private String playlistName;
    /**
     * Filled from the Intent, then the "admin_app_expiry" preference, then the active playlist,
     * and later overwritten by recheckAppStatus and onActivityResult; updateAppExpiryUI turns it
     * into the label and the expired flag.
     */
    private String appExpiryRaw; // raw expiry string (dd/MM/yyyy etc.)
    /**
     * Set only through setPlaylistExpiredState, so the flag and the label text always change
     * together.
     */
    private boolean isPlaylistExpired = false;

    /**
     * Connection details shared by fetchPlaylistExpiry, checkLocalCacheStatus and the open
     * methods; when only m3uUrl is present, extractXtreamFromM3U can derive the other three from
     * it and set playlistType to "xtream".
     */
    private String xtreamUrl, xtreamUsername, xtreamPassword, m3uUrl, playlistType;

    /**
     * Request code shared by the change-playlist button and the open methods' no-playlist path;
     * onActivityResult only acts on results carrying this code.
     */
    private static final int REQUEST_CODE_PLAYLIST = 1001;

    /**
     * Applies the saved language before the activity's resources load, so every string and layout
     * is inflated in that locale; reading the "My_Lang" key that saveLocale writes is what lets
     * recreate() show the new language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        android.content.SharedPreferences sp = newBase.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Falls back to "en" when no language has ever been chosen.
        String lang = sp.getString("My_Lang", "en");
        java.util.Locale locale = new java.util.Locale(lang);
        // Changing the JVM default locale also affects the SimpleDateFormat instances built later
        // with Locale.getDefault(), so date labels follow the chosen language.
        java.util.Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.setLocale(locale);
        // The wrapped context carries the locale configuration; passing newBase unchanged would
        // keep the system language.
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    /**
     * Setup steps run in dependency order: views first, then playlist data, which writes into
     * those views, then credential derivation, then the expiry fetch that needs the derived
     * credentials, and only then listeners and animations on the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityCheck.enforceSecurity(this);
        // Keeps the display awake for as long as the dashboard is in the foreground.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sticky immersive mode hides the status and navigation bars; a swipe brings them back
        // briefly and they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_player);

        // Must run before loadUserData and setupTVAnimations, which both read the view fields this
        // sets.
        initViews();
        loadUserData();
        // Runs after loadUserData because it parses the m3uUrl that loadUserData restores.
        extractXtreamFromM3U();
        fetchPlaylistExpiry();
        setupClickListeners();
        setupTVAnimations();
        animateCardsEntrance();
    }

    /**
     * Fades the four section cards in one after another: with the index i the start delays are 40,
     * 70, 100 and 130 ms, and each fade lasts 140 ms, so the last card settles about 270 ms after
     * the call.
     */
    private void animateCardsEntrance() {
        int[] cardIds = {R.id.liveTvCard, R.id.moviesCard, R.id.seriesCard, R.id.radiosCard};
        for (int i = 0; i < cardIds.length; i++) {
            View card = findViewById(cardIds[i]);
            if (card != null) {
                // Initial state: invisible and slightly shifted down
                card.setAlpha(0f);
                // The 16 px downward offset is animated back to 0 together with the alpha, so each
                // card slides up while it fades in.
                card.setTranslationY(16f);
                
                // Animate in a super-quick staggered fashion
                card.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(140)
                    .setStartDelay(40 + (i * 30))
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .start();
            }
        }
    }

    /**
     * One shared focus listener gives cards and buttons a 5% zoom when they gain focus and returns
     * them to full size when they lose it, which is the only focus cue on a remote-driven screen.
     */
    private void setupTVAnimations() {
        // animate() cancels a running animation on the same properties, so fast D-pad moves never
        // leave a view stuck half-scaled.
        android.view.View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.animate()
                        .scaleX(1.05f)
                        .scaleY(1.05f)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator())
                        .setDuration(90)
                        .start();
            } else {
                v.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator())
                        .setDuration(90)
                        .start();
            }
        };

        // Each view is checked separately so a layout without one of them still gets listeners on
        // the rest.
        if (liveTvCard != null) liveTvCard.setOnFocusChangeListener(focusListener);
        if (moviesCard != null) moviesCard.setOnFocusChangeListener(focusListener);
        if (seriesCard != null) seriesCard.setOnFocusChangeListener(focusListener);
        if (sportsCard != null) sportsCard.setOnFocusChangeListener(focusListener);
        if (refreshBtn != null) refreshBtn.setOnFocusChangeListener(focusListener);
        if (changePlaylistBtn != null) changePlaylistBtn.setOnFocusChangeListener(focusListener);
        if (languageBtn != null) languageBtn.setOnFocusChangeListener(focusListener);
        if (settingsBtn != null) settingsBtn.setOnFocusChangeListener(focusListener);
        if (logoutBtn != null) logoutBtn.setOnFocusChangeListener(focusListener);
        if (catchUpBtn != null) catchUpBtn.setOnFocusChangeListener(focusListener);
        if (favoritesBtn != null) favoritesBtn.setOnFocusChangeListener(focusListener);
        if (btnPremiumTop != null) btnPremiumTop.setOnFocusChangeListener(focusListener);
    }

    /**
     * Binds every field to its layout id; findViewById returns null for an id missing from the
     * layout, which is why later code guards each view.
     */
    private void initViews() {
        playlistNameText = findViewById(R.id.playlistNameText);
        appExpiryText = findViewById(R.id.appExpiryText);
        playlistExpiryText = findViewById(R.id.expiryText);
        macAddressText = findViewById(R.id.macAddressText);
        liveTvCard = findViewById(R.id.liveTvCard);
        moviesCard = findViewById(R.id.moviesCard);
        seriesCard = findViewById(R.id.seriesCard);
        sportsCard = findViewById(R.id.radiosCard);
        badgeLiveTv = findViewById(R.id.badgeLiveTv);
        badgeMovies = findViewById(R.id.badgeMovies);
        badgeSeries = findViewById(R.id.badgeSeries);
        badgeSports = findViewById(R.id.badgeSports);
        refreshBtn = findViewById(R.id.refreshBtn);
        changePlaylistBtn = findViewById(R.id.changePlaylistBtn);
        languageBtn = findViewById(R.id.languageBtn);
        settingsBtn = findViewById(R.id.settingsBtn);
        logoutBtn = findViewById(R.id.logoutBtn);
        catchUpBtn = findViewById(R.id.btnCatchUpDashboard);
        favoritesBtn = findViewById(R.id.btnFavoritesDashboard);
        btnPremiumTop = findViewById(R.id.btnPremiumTop);

        // Set bottom version row text
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        if (tvAppVersion != null) {
            // BuildConfig.VERSION_NAME comes from the build configuration, so the label follows
            // the build without code changes.
            tvAppVersion.setText("Version " + BuildConfig.VERSION_NAME);
        }
    }

    /**
     * Rebuilds the playlist state from the current Intent, falling back to stored data for each
     * missing piece, then paints the name, MAC and expiry labels; onNewIntent calls it again after
     * setIntent, so it must tolerate overwriting earlier values.
     */
    private void loadUserData() {
        currentPlaylistId = getIntent().getStringExtra("playlist_id");
        if (currentPlaylistId == null || currentPlaylistId.isEmpty()) {
            // Empty extras count as missing, the same as null, here and in every fallback below.
            currentPlaylistId = PlaylistCache.getLastConnectedId(this);
        }
        playlistName = getIntent().getStringExtra("playlist_name");
        appExpiryRaw = getIntent().getStringExtra("expiry");

        // Fallback to SharedPreferences if expiry date is missing in intent
        if (appExpiryRaw == null || appExpiryRaw.isEmpty()) {
            android.content.SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
            // Reads the value that a successful promo redemption in showPromoDialog writes, so a
            // redeemed expiry shows even when the Intent carries none.
            appExpiryRaw = prefs.getString("admin_app_expiry", null);
        }

        // Fetched once here only for the label; recheckAppStatus and the promo flow fetch it again
        // themselves.
        String macAddress = MacAddressHelper.getMacAddress(this);

        xtreamUrl = getIntent().getStringExtra("xtream_url");
        xtreamUsername = getIntent().getStringExtra("xtream_username");
        xtreamPassword = getIntent().getStringExtra("xtream_password");
        m3uUrl = getIntent().getStringExtra("m3u_url");
        playlistType = getIntent().getStringExtra("playlist_type");

        // Defensive fallback: if Intent extras are missing, restore from active PlaylistCache cache
        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            // Restoring from the active saved playlist happens only when both URLs are missing; in
            // that case playlistType is always replaced, and only the URL branch that matches the
            // saved type is filled.
            PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(this);
            if (active != null) {
                if (currentPlaylistId == null || currentPlaylistId.isEmpty()) currentPlaylistId = active.id;
                if (playlistName == null || playlistName.isEmpty()) playlistName = active.name;
                if (appExpiryRaw == null || appExpiryRaw.isEmpty()) appExpiryRaw = active.expiry;
                playlistType = active.type;
                // Any type other than "m3u" is treated as a credential-based playlist and fills
                // the three xtream fields.
                if ("m3u".equals(active.type)) {
                    m3uUrl = active.url;
                } else {
                    xtreamUrl = active.url;
                    xtreamUsername = active.username;
                    xtreamPassword = active.password;
                }
            }
        }

        if (playlistNameText != null) {
            // A missing name shows as "Main" rather than the text "null".
            playlistNameText.setText("Playlist: " + (playlistName != null ? playlistName : "Main"));
        }
        if (macAddressText != null) {
            macAddressText.setText("Your MAC: " + macAddress);
        }

        // Runs before the playlist expiry block so the app expiry label is set even if no cached
        // playlist expiry exists.
        updateAppExpiryUI(appExpiryRaw);

        // The same key is built in fetchPlaylistExpiry when it stores a fresh result, so values
        // written there are found here on the next start.
        String playlistKey = PlaylistCache.getPlaylistKey(currentPlaylistId, xtreamUrl, xtreamUsername);
        String cachedExpiry = getIntent().getStringExtra("playlist_expiry_formatted");
        // The two Intent extras are read as a pair; only when the formatted text is missing are
        // both taken from PlaylistCache instead.
        boolean cachedExpired = getIntent().getBooleanExtra("playlist_is_expired", false);

        if (cachedExpiry == null || cachedExpiry.isEmpty()) {
            cachedExpiry = PlaylistCache.getCachedPlaylistExpiry(this, playlistKey);
            cachedExpired = PlaylistCache.getCachedPlaylistExpiredState(this, playlistKey);
        }

        // With no cached expiry at all the label is left alone until fetchPlaylistExpiry answers.
        if (cachedExpiry != null && !cachedExpiry.isEmpty()) {
            setPlaylistExpiredState(cachedExpired, cachedExpiry);
        }
    }

    // Parses the app expiry from a raw date string
    private void updateAppExpiryUI(String raw) {
        if (appExpiryText == null) return;

        if (raw == null || raw.isEmpty() || raw.equalsIgnoreCase("Lifetime")) {
            appExpiryText.setText("App Exp: Lifetime");
            appExpiryText.setTextColor(android.graphics.Color.parseColor("#FFCC00"));
            isAppExpired = false;
            return;
        }

        // Try parsing: handle dd/MM/yyyy, yyyy-MM-dd, and other formats
        java.util.Date expDate = null;
        // Formats are tried in order and the first that parses wins; for example "2025-03-05"
        // fails "dd/MM/yyyy" at the dash and succeeds with "yyyy-MM-dd".
        String[] fmts = {"dd/MM/yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"};
        for (String fmt : fmts) {
            try {
                // DateFormat.parse(String) need not consume the whole text, so a value with a
                // trailing time is already accepted by the second pattern and its time part
                // ignored.
                expDate = new java.text.SimpleDateFormat(fmt, java.util.Locale.getDefault()).parse(raw);
                if (expDate != null) break;
            } catch (Exception ignored) {}
        }

        // The date is compared by its last second, not its start: an expiry of 05/03/2025 becomes
        // 05/03/2025 23:59:59 local time, so the app stays usable for the whole expiry day.
        if (expDate != null) {
            java.util.Date now = new java.util.Date();
            java.text.SimpleDateFormat outFmt = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
            
            // Check if date has passed (valid until the end of the day)
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(expDate);
            cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
            cal.set(java.util.Calendar.MINUTE, 59);
            cal.set(java.util.Calendar.SECOND, 59);
            java.util.Date lastInstant = cal.getTime();

            // Once lastInstant is earlier than the current time, the app counts as expired and
            // every content click is blocked.
            if (lastInstant.before(now)) {
                appExpiryText.setText("App Exp: Expired");
                appExpiryText.setTextColor(android.graphics.Color.RED);
                isAppExpired = true;
                
                // Auto-open the expired dialog
                new android.os.Handler().postDelayed(() -> showExpiredDialog(), 400);
            } else {
                // Re-formatted as dd/MM/yyyy so all accepted input formats display the same way.
                appExpiryText.setText("App Exp: " + outFmt.format(expDate));
                appExpiryText.setTextColor(android.graphics.Color.parseColor("#FFCC00"));
                isAppExpired = false;
            }
        } else {
            // Unparseable values are shown as received in white and do not block the app.
            appExpiryText.setText("App Exp: " + raw);
            appExpiryText.setTextColor(android.graphics.Color.WHITE);
            isAppExpired = false;
        }

        // Reached only for dated or unparseable values; the Lifetime branch returns before this
        // line.
        if (btnPremiumTop != null) {
            btnPremiumTop.setVisibility(isAppExpired ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    /**
     * Keeps the playlist flag and its label in step; the flag is stored before the null check so
     * click gating works even when the label view is missing from the layout.
     */
    private void setPlaylistExpiredState(boolean expired, String expiryFormatted) {
        this.isPlaylistExpired = expired;
        if (playlistExpiryText == null) return;

        if (expired) {
            playlistExpiryText.setText("⚠️ RENEW PLAYLIST");
            playlistExpiryText.setTextColor(android.graphics.Color.parseColor("#FF4D4D"));
            playlistExpiryText.setBackgroundResource(R.drawable.bg_pill_expired_renew);
            // Padding is given in dp and converted with the screen density; at density 2.0 this
            // gives 16 px horizontally and 2 × 2 = 4 px vertically.
            int padH = (int) (8 * getResources().getDisplayMetrics().density);
            int padV = (int) (2 * getResources().getDisplayMetrics().density);
            playlistExpiryText.setPadding(padH, padV, padH, padV);
            playlistExpiryText.setClickable(true);
            playlistExpiryText.setFocusable(true);
            // The expired pill becomes focusable and clickable so a remote user can reach the
            // renew dialog from it.
            playlistExpiryText.setOnClickListener(v -> showPlaylistExpiredDialog());
        } else {
            // A null text shows "Exp: Unlimited", but an empty string is shown as empty, which is
            // how fetchPlaylistExpiry blanks the label for a playlist without a base URL.
            playlistExpiryText.setText(expiryFormatted != null ? expiryFormatted : "Exp: Unlimited");
            playlistExpiryText.setTextColor(android.graphics.Color.parseColor("#FFB300"));
            playlistExpiryText.setBackgroundResource(android.R.color.transparent);
            playlistExpiryText.setPadding(0, 0, 0, 0);
            // Undoes every change made by the expired branch, so a label that was once expired
            // does not stay clickable after a renewal.
            playlistExpiryText.setClickable(false);
            playlistExpiryText.setFocusable(false);
            playlistExpiryText.setOnClickListener(null);
        }
    }

    private void fetchPlaylistExpiry() {
        // Needs the Xtream base URL and both credentials. An M3U playlist qualifies only if
        // extractXtreamFromM3U derived them first, which is why onCreate, onNewIntent and
        // onActivityResult call that method just before this one. A playlist without an Xtream
        // base URL (a plain M3U) has no account expiry, so a previous playlist's label and expired
        // flag are cleared.
        if (xtreamUrl == null || xtreamUrl.isEmpty()) { setPlaylistExpiredState(false, ""); return; }
        // Returns without touching the label, so whatever label and flag were set earlier stay in
        // place.
        if (xtreamUsername == null || xtreamPassword == null) return;

        // Asks the account endpoint for this playlist's user info; the reply decides both the
        // expiry text and whether content clicks are blocked.
        ApiService.getXtreamUserInfo(xtreamUrl, xtreamUsername, xtreamPassword, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Skips the reply when the activity is already closing so no views of a finishing
                // screen are updated.
                if (PlayerActivity.this.isFinishing()) return;
                // runOnUiThread makes the view updates run on the main thread whichever thread
                // delivered the callback.
                runOnUiThread(() -> {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("user_info")) {
                        JSONObject userInfo = json.getJSONObject("user_info");
                        // Accepts either key, preferring "exp_date"; a JSON null comes back from
                        // optString as the text "null", hence the extra check below.
                        String expDateStr = userInfo.optString("exp_date", userInfo.optString("expiry_date", ""));
                        String expiryFormatted;
                        boolean isExpired = false;

                        if (expDateStr == null || expDateStr.isEmpty() || expDateStr.equals("null")) {
                            expiryFormatted = "Exp: Unlimited";
                        } else {
                            try {
                                // The value is read as Unix seconds and multiplied by 1000 for
                                // Date; for example 1700000000 becomes 1700000000000 ms, and the
                                // account counts as expired once that moment has passed.
                                long expTimestamp = Long.parseLong(expDateStr);
                                if (expTimestamp > 0) {
                                    java.util.Date date = new java.util.Date(expTimestamp * 1000L);
                                    expiryFormatted = "Exp: " + new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(date);
                                    isExpired = date.before(new java.util.Date());
                                } else {
                                    expiryFormatted = "Exp: Unlimited";
                                }
                            } catch (Exception e) {
                                // Non-numeric text is shown as received and does not mark the
                                // playlist expired.
                                expiryFormatted = "Exp: " + expDateStr;
                            }
                        }

                        String status = userInfo.optString("status", "");
                        // A status of "Expired" or "Disabled", in any letter case, blocks content
                        // even when the date is still in the future or absent.
                        if (status.equalsIgnoreCase("Expired") || status.equalsIgnoreCase("Disabled")) {
                            isExpired = true;
                        }

                        setPlaylistExpiredState(isExpired, expiryFormatted);
                        String key = PlaylistCache.getPlaylistKey(currentPlaylistId, xtreamUrl, xtreamUsername);
                        // Stores the result under the key loadUserData reads, so the next launch
                        // can show it before a new reply arrives.
                        PlaylistCache.setCachedPlaylistExpiry(PlayerActivity.this, key, expiryFormatted, isExpired);
                    }
                } catch (Exception ignored) {}
            });
            }
            // Network errors are ignored, leaving the previous label and flag unchanged.
            @Override public void onError(String error) {}
        });
    }

    /**
     * Derives the base URL and credentials from an M3U link of the form
     * base/get.php?username=u1&password=p1&type=m3u, giving base, "u1" and "p1"; each field is
     * filled only when it is still empty, so values passed explicitly are kept.
     */
    private void extractXtreamFromM3U() {
        // All three markers must be present; a link missing any of them is left untouched and
        // playlistType keeps its value.
        if (m3uUrl != null && m3uUrl.contains("get.php") && m3uUrl.contains("username=") && m3uUrl.contains("password=")) {
            try {
                // If "get.php" is not preceded by a slash, indexOf returns -1 and substring
                // throws; the catch then skips the rest, including the playlistType change.
                if (xtreamUrl == null || xtreamUrl.isEmpty()) xtreamUrl = m3uUrl.substring(0, m3uUrl.indexOf("/get.php"));
                if (xtreamUsername == null || xtreamUsername.isEmpty()) {
                    // The offset 9 is the length of "username=" (and of "password=" below); the
                    // value ends at the next '&' or at the end of the link.
                    String sub = m3uUrl.substring(m3uUrl.indexOf("username=") + 9);
                    xtreamUsername = sub.contains("&") ? sub.substring(0, sub.indexOf("&")) : sub;
                }
                if (xtreamPassword == null || xtreamPassword.isEmpty()) {
                    String sub = m3uUrl.substring(m3uUrl.indexOf("password=") + 9);
                    xtreamPassword = sub.contains("&") ? sub.substring(0, sub.indexOf("&")) : sub;
                }
                // Marks the playlist as credential-based so later code, such as the
                // change-playlist button, passes xtreamUrl rather than m3uUrl.
                playlistType = "xtream";
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on every return to the dashboard, so cache badges, app status and playlist expiry
     * reflect changes made on other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Dynamically display Local Access badges for cached categories
        checkLocalCacheStatus();

        // Re-check the app config every time we come back
        recheckAppStatus();
        fetchPlaylistExpiry();

        // Smooth focus return to Live TV card after returning to dashboard.
        if (liveTvCard != null) {
            // Posting delays the focus request until the view hierarchy has been laid out; the
            // isFinishing check stops it on a closing screen.
            liveTvCard.post(() -> {
                if (isFinishing()) return;
                if (liveTvCard != null) liveTvCard.requestFocus();
            });
        }
    }

    // Shows a Local Access badge for each section that has cache files on disk
    private void checkLocalCacheStatus() {
        // Uses the same prefix helper as the open methods, so badges and the memory-cache check
        // refer to the same playlist.
        String prefix = PlaylistCache.getPlaylistPrefix(m3uUrl, xtreamUrl, xtreamUsername);
        java.io.File fDir = getFilesDir();
        java.io.File cDir = getCacheDir();

        boolean isCachedLive = isSectionCached(fDir, cDir, "live", prefix);
        boolean isCachedMovies = isSectionCached(fDir, cDir, "movies", prefix);
        boolean isCachedSeries = isSectionCached(fDir, cDir, "series", prefix);
        boolean isCachedSports = isSectionCached(fDir, cDir, "sports", prefix);

        // The text is set again each time in case the layout supplies different placeholder text;
        // visibility alone carries the cached state.
        if (badgeLiveTv != null) { badgeLiveTv.setText("● Local Access"); badgeLiveTv.setVisibility(isCachedLive ? android.view.View.VISIBLE : android.view.View.GONE); }
        if (badgeMovies != null) { badgeMovies.setText("● Local Access"); badgeMovies.setVisibility(isCachedMovies ? android.view.View.VISIBLE : android.view.View.GONE); }
        if (badgeSeries != null) { badgeSeries.setText("● Local Access"); badgeSeries.setVisibility(isCachedSeries ? android.view.View.VISIBLE : android.view.View.GONE); }
        if (badgeSports != null) { badgeSports.setText("● Local Access"); badgeSports.setVisibility(isCachedSports ? android.view.View.VISIBLE : android.view.View.GONE); }
    }

    // Checks whether a non-empty cache file for the section exists in either directory
    private boolean isSectionCached(java.io.File fDir, java.io.File cDir, String type, String prefix) {
        // For type "movies" and prefix P the names are "cache_all_channels_movies_P.json" and
        // "cache_cats_movies_P.json".
        String fileAll = "cache_all_channels_" + type + "_" + prefix + ".json";
        String fileCats = "cache_cats_" + type + "_" + prefix + ".json";
        
        // Both names are checked in the files directory and in the cache directory, four files in
        // all.
        java.io.File oldAll = new java.io.File(fDir, fileAll);
        java.io.File oldCats = new java.io.File(fDir, fileCats);
        java.io.File newAll = new java.io.File(cDir, fileAll);
        java.io.File newCats = new java.io.File(cDir, fileCats);
        
        // A file counts only if it exists and is longer than zero bytes, so an empty file left by
        // an interrupted write does not show a badge.
        return (oldAll.exists() && oldAll.length() > 0) ||
               (oldCats.exists() && oldCats.length() > 0) ||
               (newAll.exists() && newAll.length() > 0) ||
               (newCats.exists() && newCats.length() > 0);
    }

    /**
     * Gives a card both a touch click and remote-key activation through the same action.
     */
    private void setupCardClickListener(View card, View.OnClickListener action) {
        if (card == null) return;
        card.setOnClickListener(action);
        card.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN of the three confirm keys is consumed; other keys return false so
            // D-pad navigation between cards still works.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                v.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Every content entry point checks the app flag first, then the playlist flag, and only then
     * opens a screen; settings, language, premium, change playlist and exit stay reachable while
     * expired.
     */
    private void setupClickListeners() {
        setupCardClickListener(liveTvCard, v -> {
            if (isAppExpired) {
                showExpiredDialog();
            } else if (isPlaylistExpired) {
                showPlaylistExpiredDialog();
            } else {
                openLiveTV(null);
            }
        });
        setupCardClickListener(moviesCard, v -> {
            if (isAppExpired) {
                showExpiredDialog();
            } else if (isPlaylistExpired) {
                showPlaylistExpiredDialog();
            } else {
                openLiveTV("movies");
            }
        });
        setupCardClickListener(seriesCard, v -> {
            if (isAppExpired) {
                showExpiredDialog();
            } else if (isPlaylistExpired) {
                showPlaylistExpiredDialog();
            } else {
                openLiveTV("series");
            }
        });
        setupCardClickListener(sportsCard, v -> {
            if (isAppExpired) {
                showExpiredDialog();
            } else if (isPlaylistExpired) {
                showPlaylistExpiredDialog();
            } else {
                openLiveTV("sports");
            }
        });

        // The file cache is cleared before checkLocalCacheStatus runs, so the badges disappear at
        // once instead of on the next resume.
        if (refreshBtn != null) refreshBtn.setOnClickListener(v -> {
            // Clear the file caches before refreshing
            PlaylistCache.clearFileCache(PlayerActivity.this);
            
            // Show the sync HUD dialog
            showRefreshHud();
            
            // Also re-verify MAC / App status on manual press
            recheckAppStatus();
            fetchPlaylistExpiry();
            
            // Instantly re-verify the cache status badges
            checkLocalCacheStatus();
        });
        if (changePlaylistBtn != null) changePlaylistBtn.setOnClickListener(v -> {
            Intent intent = new Intent(PlayerActivity.this, PlaylistManagerActivity.class);
            // Only playlistType "m3u" sends m3uUrl; any other type, including a null one, sends
            // xtreamUrl.
            String currentUrl = (playlistType != null && playlistType.equals("m3u")) ? m3uUrl : xtreamUrl;
            intent.putExtra("current_url", currentUrl);
            // Reads the id from the Intent, not from currentPlaylistId, so it reflects the launch
            // extras rather than a playlist chosen later through onActivityResult.
            String currentId = getIntent().getStringExtra("playlist_id");
            if (currentId == null) currentId = PlaylistCache.getLastConnectedId(this);
            intent.putExtra("current_playlist_id", currentId);
            // The picker's answer arrives in onActivityResult under REQUEST_CODE_PLAYLIST.
            startActivityForResult(intent, REQUEST_CODE_PLAYLIST);
        });
        if (languageBtn != null) languageBtn.setOnClickListener(v -> showLanguageDialog());
        if (catchUpBtn != null) catchUpBtn.setOnClickListener(v -> {
            if (isAppExpired) {
                showExpiredDialog();
            } else if (isPlaylistExpired) {
                showPlaylistExpiredDialog();
            } else {
                openCatchUp();
            }
        });
        if (favoritesBtn != null) favoritesBtn.setOnClickListener(v -> {
            if (isAppExpired) {
                showExpiredDialog();
            } else if (isPlaylistExpired) {
                showPlaylistExpiredDialog();
            } else {
                openFavorites();
            }
        });
        // Settings is reachable even when the app is expired.
        if (settingsBtn != null) settingsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(PlayerActivity.this, SettingsActivity.class);
            intent.putExtra("expiry", appExpiryRaw); // Pass the current app expiry to SettingsActivity
            startActivity(intent);
        });

        if (btnPremiumTop != null) {
            btnPremiumTop.setOnClickListener(v -> {
                Intent intent = new Intent(PlayerActivity.this, PremiumActivity.class);
                startActivity(intent);
            });
        }
        if (logoutBtn != null) logoutBtn.setOnClickListener(v -> showExitDialog());
    }

    /**
     * Asks the config endpoint for the device's entries and takes the expiry of the one matching
     * the current playlist id, or of the first entry when none matches; failures and malformed
     * replies change nothing.
     */
    private void recheckAppStatus() {
        String macAddress = MacAddressHelper.getMacAddress(PlayerActivity.this);
        ApiService.getConfig(macAddress, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(response);
                        // A reply without "success" set to true is ignored, keeping the current
                        // expiry.
                        if (json.has("success") && json.getBoolean("success")) {
                            org.json.JSONArray data = json.getJSONArray("data");
                            // The id comes from the Intent or the last connected id, not from
                            // currentPlaylistId.
                            String currentId = PlayerActivity.this.getIntent().getStringExtra("playlist_id");
                            if (currentId == null) currentId = PlaylistCache.getLastConnectedId(PlayerActivity.this);
                            org.json.JSONObject selPlaylist = null;
                            for (int i = 0; i < data.length(); i++) {
                                org.json.JSONObject p = data.getJSONObject(i);
                                if (currentId != null && currentId.equals(p.optString("id", ""))) {
                                    selPlaylist = p;
                                    break;
                                }
                            }
                            // Falls back to the first entry so a device with entries always gets
                            // an expiry, even if its ids differ from the stored one.
                            if (selPlaylist == null && data.length() > 0) {
                                selPlaylist = data.getJSONObject(0);
                            }

                            if (selPlaylist != null) {
                                // An entry without "expiry_date" is read as "Lifetime", which
                                // updateAppExpiryUI treats as never expiring.
                                appExpiryRaw = selPlaylist.optString("expiry_date", "Lifetime");
                                updateAppExpiryUI(appExpiryRaw);
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
            @Override public void onError(String error) {}
        });
    }

    /**
     * Offers buying premium or redeeming a promo code; the dialog_vip_expired layout must contain
     * all three button ids, as findViewById would return null and the listener calls would throw.
     */
    private void showExpiredDialog() {
        android.app.Dialog dialog = new android.app.Dialog(PlayerActivity.this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.dialog_vip_expired);
        dialog.setCancelable(true);

        android.widget.TextView btnBuyPremium = dialog.findViewById(R.id.btnBuyPremium);
        android.widget.TextView btnRedeemPromo = dialog.findViewById(R.id.btnRedeemPromo);
        android.widget.TextView btnCancel = dialog.findViewById(R.id.btnCancel);

        btnBuyPremium.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed before leaving so it is not left attached to the paused
            // activity.
            startActivity(new Intent(PlayerActivity.this, PremiumActivity.class));
        });

        btnRedeemPromo.setOnClickListener(v -> {
            dialog.dismiss();
            showPromoDialog();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Lets the user cancel or switch playlists; switching reuses changePlaylistBtn's click handler
     * so the picker gets the same extras.
     */
    private void showPlaylistExpiredDialog() {
        android.app.Dialog dialog = new android.app.Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_playlist_expired);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Override the XML layout width with WRAP_CONTENT
            dialog.getWindow().setLayout(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        dialog.setCancelable(true);

        dialog.findViewById(R.id.btnCancelExpired).setOnClickListener(v -> dialog.dismiss());

        dialog.findViewById(R.id.btnChangePlaylistExpired).setOnClickListener(v -> {
            dialog.dismiss();
            // Without that button in the layout the dialog only closes.
            if (changePlaylistBtn != null) {
                changePlaylistBtn.performClick();
            }
        });

        dialog.show();
    }

    /**
     * Sends a trimmed promo code with the device MAC; on success it stores the new expiry and
     * restarts from SplashActivity, otherwise it shows the server's message or the error.
     */
    private void showPromoDialog() {
        android.app.Dialog dialog = new android.app.Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_promo);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The dialog width is 85% of the screen width; on a 1920 px wide display that is 1632
            // px.
            int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        android.widget.EditText etPromoCode = dialog.findViewById(R.id.etPromoCode);
        View btnCancelPromo = dialog.findViewById(R.id.btnCancelPromo);
        View btnSubmitPromo = dialog.findViewById(R.id.btnSubmitPromo);

        btnCancelPromo.setOnClickListener(v -> dialog.dismiss());
        btnSubmitPromo.setOnClickListener(v -> {
            String code = etPromoCode.getText().toString().trim();
            // Whitespace-only input is trimmed to empty and rejected before any network call.
            if (code.isEmpty()) {
                android.widget.Toast.makeText(PlayerActivity.this, "Please enter a valid promo code", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            android.widget.Toast.makeText(PlayerActivity.this, "Verifying code...", android.widget.Toast.LENGTH_SHORT).show();
            String macAddress = MacAddressHelper.getMacAddress(PlayerActivity.this);

            ApiService.redeemPromoCode(macAddress, code, new ApiService.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    runOnUiThread(() -> {
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(response);
                            if (json.has("success") && json.getBoolean("success")) {
                                String newExpiry = json.optString("new_expiry", "");
                                android.widget.Toast.makeText(PlayerActivity.this, "Promo Code Redeemed! " + json.optString("message", ""), android.widget.Toast.LENGTH_LONG).show();

                                if (!newExpiry.isEmpty()) {
                                    // Written to the same preference loadUserData reads as a
                                    // fallback, so the new expiry survives the restart.
                                    getSharedPreferences("AppConfig", MODE_PRIVATE).edit().putString("admin_app_expiry", newExpiry).apply();
                                }
                                
                                dialog.dismiss();
                                
                                // Immediately reload Splash screen to clear expired states and refresh home dashboard!
                                Intent splashIntent = new Intent(PlayerActivity.this, SplashActivity.class);
                                // NEW_TASK with CLEAR_TASK removes every activity in the task,
                                // including this one, before the splash screen starts.
                                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(splashIntent);
                                finish();
                            } else {
                                android.widget.Toast.makeText(PlayerActivity.this, json.optString("message", "Invalid Promo Code"), android.widget.Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // A reply that is not valid JSON is shown as received inside the
                            // toast.
                            android.widget.Toast.makeText(PlayerActivity.this, "Response Error: " + response, android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> android.widget.Toast.makeText(PlayerActivity.this, "Error: " + error, android.widget.Toast.LENGTH_LONG).show());
                }
            });
        });

        dialog.show();
    }

    /**
     * Each language row shares one listener that maps the clicked view id to a locale code and a
     * display name; unknown ids fall back to English.
     */
    private void showLanguageDialog() {
        android.app.Dialog dialog = new android.app.Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language_selection);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        android.view.View.OnClickListener langClickListener = v -> {
            String langKey = "en";
            String langName = "ENGLISH";
            int id = v.getId();
            if (id == R.id.langEn) { langKey = "en"; langName = "ENGLISH"; }
            else if (id == R.id.langDe) { langKey = "de"; langName = "GERMAN"; }
            else if (id == R.id.langEs) { langKey = "es"; langName = "SPANISH"; }
            else if (id == R.id.langTr) { langKey = "tr"; langName = "TURKISH"; }
            else if (id == R.id.langAr) { langKey = "ar"; langName = "ARABIC"; }
            else if (id == R.id.langIt) { langKey = "it"; langName = "ITALIAN"; }
            else if (id == R.id.langRu) { langKey = "ru"; langName = "RUSSIAN"; }
            else if (id == R.id.langZh) { langKey = "zh"; langName = "CHINESE"; }
            else if (id == R.id.langHi) { langKey = "hi"; langName = "HINDI"; }
            else if (id == R.id.langJa) { langKey = "ja"; langName = "JAPANESE"; }

            // Saving before recreating is needed because attachBaseContext reads the stored code
            // when the activity is rebuilt.
            saveLocale(langKey);
            
            // Show styled branded toast
            showLanguageToast(langName);
            
            dialog.dismiss();
            
            // Small delay before recreating with the new locale
            new android.os.Handler().postDelayed(() -> {
                // recreate() rebuilds the activity, and attachBaseContext then applies the saved
                // locale to all its text.
                recreate();
            }, 800);
        };

        dialog.findViewById(R.id.langEn).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langDe).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langEs).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langTr).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langAr).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langIt).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langRu).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langZh).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langHi).setOnClickListener(langClickListener);
        dialog.findViewById(R.id.langJa).setOnClickListener(langClickListener);

        dialog.findViewById(R.id.btnCancelLang).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Shows the chosen language name in a custom centered toast; any failure while inflating or
     * showing it is swallowed so the language change still goes ahead.
     */
    private void showLanguageToast(String langName) {
        try {
            android.view.LayoutInflater inflater = getLayoutInflater();
            android.view.View layout = inflater.inflate(R.layout.layout_language_toast, null);
            
            android.widget.TextView tvLanguageName = layout.findViewById(R.id.tvLanguageName);
            if (tvLanguageName != null) {
                tvLanguageName.setText(langName);
            }
            
            // The application context is used so the toast is not tied to this activity, which
            // recreate() replaces shortly after.
            android.widget.Toast toast = new android.widget.Toast(getApplicationContext());
            toast.setDuration(android.widget.Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.setGravity(android.view.Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the code under "My_Lang" in "Settings", the key attachBaseContext reads, and also
     * updates the current Resources so later lookups before recreate() use the new locale.
     */
    private void saveLocale(String lang) {
        android.content.SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so the recreate 800 ms later already reads the new value.
        editor.apply();

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        android.content.res.Resources res = getResources();
        android.content.res.Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Shows a short cosmetic sync dialog: a spinner for 1000 ms, then a success state for 800 ms,
     * then it closes itself, about 1.8 s in total.
     */
    private void showRefreshHud() {
        if (isFinishing()) return;
        try {
            android.app.Dialog dialog = new android.app.Dialog(PlayerActivity.this);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sync_hud);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setDimAmount(0.35f);
            }
            dialog.setCancelable(true);

            final View card = dialog.findViewById(R.id.syncHudCard);
            final android.widget.ProgressBar progressBar = dialog.findViewById(R.id.syncHudProgress);
            final android.widget.TextView iconCheck = dialog.findViewById(R.id.syncHudCheck);
            final android.widget.TextView title = dialog.findViewById(R.id.syncHudTitle);
            final android.widget.TextView sub = dialog.findViewById(R.id.syncHudSub);

            // The dialog is shown before the timers are posted so the isShowing checks inside them
            // test this dialog.
            dialog.show();

            // Switch to the success state after 1.0 second
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // Skips the success state when the screen is closing or the user has already
                // dismissed the dialog.
                if (isFinishing() || !dialog.isShowing()) return;

                // Switch to success state
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (iconCheck != null) iconCheck.setVisibility(View.VISIBLE);
                if (title != null) {
                    title.setText("Playlist Refreshed!");
                    title.setTextColor(android.graphics.Color.parseColor("#4ADE80")); // vibrant green
                }
                if (sub != null) {
                    sub.setText("All data up to date");
                }
                if (card != null) {
                    card.setBackgroundResource(R.drawable.dialog_sync_hud_success_bg);
                }

                // Auto-dismiss the dialog 0.8 seconds after showing the success tick mark
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        // The same guard keeps dismiss from running on a dialog that is already
                        // gone or on a finishing activity.
                        if (!isFinishing() && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception ignored) {}
                }, 800);
            }, 1000);

        } catch (Exception e) {
            // If building the dialog fails, a plain toast still confirms the refresh.
            android.widget.Toast.makeText(PlayerActivity.this, "Refreshed", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back never closes the dashboard directly; it always asks through the exit dialog.
     */
    @Override
    public void onBackPressed() { showExitDialog(); }

    /**
     * Confirming exit calls finishAffinity, which closes this activity and those below it in the
     * task with the same affinity.
     */
    private void showExitDialog() {
        android.app.Dialog dialog = new android.app.Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit_vip);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        android.widget.TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        android.widget.TextView btnExit = dialog.findViewById(R.id.btnExit);
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
        if (btnExit != null) btnExit.setOnClickListener(v -> { dialog.dismiss(); finishAffinity(); });
        dialog.show();
    }

    /**
     * Replaces the whole playlist state with the picker's result; each field is overwritten even
     * when its extra is absent, so nothing of the previous playlist is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or other request codes leave the current playlist untouched.
        if (requestCode == REQUEST_CODE_PLAYLIST && resultCode == RESULT_OK && data != null) {
            currentPlaylistId = data.getStringExtra("playlist_id");
            playlistName = data.getStringExtra("playlist_name");
            // The Intent is not updated, so code that reads getIntent() later still sees the
            // launch extras.
            appExpiryRaw = data.getStringExtra("expiry");

            updateAppExpiryUI(appExpiryRaw);

            m3uUrl = data.getStringExtra("m3u_url");
            xtreamUrl = data.getStringExtra("xtream_url");
            xtreamUsername = data.getStringExtra("xtream_username");
            xtreamPassword = data.getStringExtra("xtream_password");
            playlistType = data.getStringExtra("playlist_type");

            if (playlistNameText != null) playlistNameText.setText("Playlist: " + playlistName);
            // Derivation runs before the fetch because fetchPlaylistExpiry needs the base URL and
            // credentials that an M3U link may supply.
            extractXtreamFromM3U();
            fetchPlaylistExpiry();
            Toast.makeText(this, "Connected: " + playlistName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new launch Intent for this running activity is stored first, because loadUserData reads
     * every value through getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadUserData();
        extractXtreamFromM3U();
        fetchPlaylistExpiry();
    }

    // Throttles repeated card clicks (e.g. D-Pad spam).
    private long lastCardClickTime = 0;
    /**
     * Opens the channel list for one section, or "live" when category is null; the next screen is
     * LiveTVActivity when that section's channels are already in memory, otherwise the loading
     * screen.
     */
    private void openLiveTV(String category) {
        if (isAppExpired) { showExpiredDialog(); return; }

        // elapsedRealtime is not affected by wall-clock changes; a click at 5000 ms followed by
        // one at 5600 ms is dropped since 600 < 1000.
        long now = SystemClock.elapsedRealtime();
        if (now - lastCardClickTime < 1000) {
            return;
        }
        // lastCardClickTime is shared with openFavorites and openCatchUp, so a click on any of
        // them blocks all three for the next second.
        lastCardClickTime = now;

        // Re-verify playlist connections from PlaylistCache fallback if intent extras are missing
        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            // Restores the connection from the active saved playlist in the same way loadUserData
            // does, for when the fields were never filled.
            PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(this);
            if (active != null) {
                if (currentPlaylistId == null || currentPlaylistId.isEmpty()) currentPlaylistId = active.id;
                if (playlistName == null || playlistName.isEmpty()) playlistName = active.name;
                if (appExpiryRaw == null || appExpiryRaw.isEmpty()) appExpiryRaw = active.expiry;
                playlistType = active.type;
                if ("m3u".equals(active.type)) {
                    m3uUrl = active.url;
                } else {
                    xtreamUrl = active.url;
                    xtreamUsername = active.username;
                    xtreamPassword = active.password;
                }
                extractXtreamFromM3U();
            }
        }

        // Still nothing to connect to after the fallback, so the user is sent to the playlist
        // picker, whose result arrives in onActivityResult.
        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            Toast.makeText(this, "No playlist connected. Please select or add a playlist.", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(this, PlaylistManagerActivity.class), REQUEST_CODE_PLAYLIST);
            return;
        }

        // Null category maps to "live", which is also the key suffix used for the memory cache
        // below.
        String section = category != null ? category : "live";

        // Check if the category's all-channels JSON payload is already loaded in PlaylistCache memory
        String prefix = PlaylistCache.getPlaylistPrefix(m3uUrl, xtreamUrl, xtreamUsername);
        // For prefix P and category "movies" the key is "P_movies"; a hit skips the loading
        // screen.
        String cacheKey = prefix + "_" + section;
        boolean isMemoryCached = PlaylistCache.hasMemoryCache(cacheKey);

        Class<?> nextActivity = isMemoryCached ? LiveTVActivity.class : LiveTvLoadingActivity.class;
        Intent intent = new Intent(PlayerActivity.this, nextActivity);
        
        // Ensure playlist parameters are populated
        intent.putExtra("playlist_id", currentPlaylistId != null ? currentPlaylistId : getIntent().getStringExtra("playlist_id"));
        intent.putExtra("playlist_name", playlistName);
        intent.putExtra("xtream_url", xtreamUrl);
        intent.putExtra("xtream_username", xtreamUsername);
        intent.putExtra("xtream_password", xtreamPassword);
        intent.putExtra("m3u_url", m3uUrl);
        intent.putExtra("playlist_type", playlistType);
        intent.putExtra("app_expiry", appExpiryRaw);
        // No filter extra is sent for live TV, only for the named sections.
        if (category != null) intent.putExtra("category_filter", category);
        
        startActivity(intent);
        // Fade transition between the dashboard and the channel screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same checks and fallbacks as openLiveTV, but always uses the live channel cache and asks the
     * next screen to open favorites.
     */
    private void openFavorites() {
        if (isAppExpired) { showExpiredDialog(); return; }

        long now = SystemClock.elapsedRealtime();
        if (now - lastCardClickTime < 1000) {
            return;
        }
        lastCardClickTime = now;

        // Re-verify playlist connections from PlaylistCache fallback if intent extras are missing
        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(this);
            if (active != null) {
                if (currentPlaylistId == null || currentPlaylistId.isEmpty()) currentPlaylistId = active.id;
                if (playlistName == null || playlistName.isEmpty()) playlistName = active.name;
                if (appExpiryRaw == null || appExpiryRaw.isEmpty()) appExpiryRaw = active.expiry;
                playlistType = active.type;
                if ("m3u".equals(active.type)) {
                    m3uUrl = active.url;
                } else {
                    xtreamUrl = active.url;
                    xtreamUsername = active.username;
                    xtreamPassword = active.password;
                }
                extractXtreamFromM3U();
            }
        }

        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            Toast.makeText(this, "No playlist connected. Please select or add a playlist.", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(this, PlaylistManagerActivity.class), REQUEST_CODE_PLAYLIST);
            return;
        }

        String prefix = PlaylistCache.getPlaylistPrefix(m3uUrl, xtreamUrl, xtreamUsername);
        // The "_live" suffix means favorites skip the loading screen only when live channels are
        // in memory.
        String cacheKey = prefix + "_live";
        boolean isMemoryCached = PlaylistCache.hasMemoryCache(cacheKey);

        Class<?> nextActivity = isMemoryCached ? LiveTVActivity.class : LiveTvLoadingActivity.class;
        Intent intent = new Intent(PlayerActivity.this, nextActivity);
        
        intent.putExtra("playlist_id", currentPlaylistId != null ? currentPlaylistId : getIntent().getStringExtra("playlist_id"));
        intent.putExtra("playlist_name", playlistName);
        intent.putExtra("xtream_url", xtreamUrl);
        intent.putExtra("xtream_username", xtreamUsername);
        intent.putExtra("xtream_password", xtreamPassword);
        intent.putExtra("m3u_url", m3uUrl);
        intent.putExtra("playlist_type", playlistType);
        intent.putExtra("app_expiry", appExpiryRaw);
        intent.putExtra("open_favorites", true);
        
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Opens LiveTVActivity directly in catch-up mode, without the memory-cache check; it does not
     * check isAppExpired itself, and its one caller checks both flags before calling.
     */
    private void openCatchUp() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCardClickTime < 1000) {
            return;
        }
        lastCardClickTime = now;

        // Re-verify playlist connections from PlaylistCache fallback if intent extras are missing
        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            PlaylistCache.SavedPlaylist active = PlaylistCache.getActivePlaylist(this);
            if (active != null) {
                if (currentPlaylistId == null || currentPlaylistId.isEmpty()) currentPlaylistId = active.id;
                if (playlistName == null || playlistName.isEmpty()) playlistName = active.name;
                if (appExpiryRaw == null || appExpiryRaw.isEmpty()) appExpiryRaw = active.expiry;
                playlistType = active.type;
                if ("m3u".equals(active.type)) {
                    m3uUrl = active.url;
                } else {
                    xtreamUrl = active.url;
                    xtreamUsername = active.username;
                    xtreamPassword = active.password;
                }
                extractXtreamFromM3U();
            }
        }

        if ((xtreamUrl == null || xtreamUrl.isEmpty()) && (m3uUrl == null || m3uUrl.isEmpty())) {
            Toast.makeText(this, "No playlist connected. Please select or add a playlist.", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(this, PlaylistManagerActivity.class), REQUEST_CODE_PLAYLIST);
            return;
        }

        // Catch-up always goes straight to LiveTVActivity, never to the loading screen.
        Intent intent = new Intent(PlayerActivity.this, LiveTVActivity.class);
        
        intent.putExtra("playlist_id", currentPlaylistId != null ? currentPlaylistId : getIntent().getStringExtra("playlist_id"));
        intent.putExtra("playlist_name", playlistName);
        intent.putExtra("xtream_url", xtreamUrl);
        intent.putExtra("xtream_username", xtreamUsername);
        intent.putExtra("xtream_password", xtreamPassword);
        intent.putExtra("m3u_url", m3uUrl);
        intent.putExtra("playlist_type", playlistType);
        intent.putExtra("app_expiry", appExpiryRaw);
        intent.putExtra("is_catchup_mode", true);
        // NO_ANIMATION together with overridePendingTransition(0, 0) makes the switch instant.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
