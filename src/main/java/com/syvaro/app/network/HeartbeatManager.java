/*
 * Sends a heartbeat to the backend while any of the app's activities is started, and stops when
 * all of them are stopped. init registers lifecycle callbacks that count started activities. The
 * first start caches the device MAC, sends one ping at once and posts a repeating Runnable on the
 * main-thread Handler. Each run pings again and reschedules itself 3 to 3.5 minutes later while
 * the count stays above zero, and the last stop removes the pending run. Pings go through
 * ApiService.sendHeartbeat and are skipped while no MAC is cached.
 */
package com.syvaro.app.network;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.syvaro.app.utils.MacAddressHelper;

import java.util.Random;

/**
 * Sunucuya periyodik "ping" gönderen, sadece ön planda çalışan merkezi HeartbeatManager.
 */
public class HeartbeatManager {

    private static final long BASE_INTERVAL_MS = 3 * 60 * 1000; // 3 dakika
    /**
     * random.nextInt(30000) adds 0 to 29999 ms, so each gap falls between 180000 and 209999 ms.
     */
    private static final long JITTER_MAX_MS = 30 * 1000; // 30 saniye kadar rastgele oynama

    private static HeartbeatManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the first activity start until the count returns to zero, which keeps a second
     * loop from being posted.
     */
    private boolean isRunning = false;
    private boolean isInitialized = false;
    /**
     * Counts activities that have started and not yet stopped, and changes only in the
     * synchronized start and stop methods.
     */
    private int activeActivityCount = 0;
    /**
     * Fetched once and never refreshed; if the lookup fails it stays null and is tried again on
     * the next activity start.
     */
    private String cachedMac = null;
    private final Random random = new Random();

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecked on each run, so the loop ends by itself once the manager has stopped.
            if (isRunning && activeActivityCount > 0) {
                sendPing();

                // Belirlenen temel saniyeye rastgele JITTER eklenir (Örn: 3 dakika - azami 30 sn)
                long nextDelay = BASE_INTERVAL_MS + random.nextInt((int) JITTER_MAX_MS);
                handler.postDelayed(this, nextDelay);
            }
        }
    };

    private HeartbeatManager() {
    }

    public static synchronized HeartbeatManager getInstance() {
        if (instance == null) {
            instance = new HeartbeatManager();
        }
        return instance;
    }

    /**
     * Uygulama açılışında bir defa Application içinden çağrılmalıdır.
     * Ekran durumlarını izler.
     */
    public synchronized void init(Application app) {
        // Repeated calls and a null Application are ignored, so the callbacks are registered at
        // most once.
        if (isInitialized || app == null)
            return;

        isInitialized = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                onActivityStart(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                onActivityStop();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private synchronized void onActivityStart(Context context) {
        activeActivityCount++;

        // İlk aktif ekranda cihaz MAC adresini al, cache'te varsa tekrar alma
        if (cachedMac == null && context != null) {
            try {
                cachedMac = MacAddressHelper.getMacAddress(context.getApplicationContext());
            } catch (Throwable t) {
                // Hata olursa cache alınmaz
            }
        }

        // The count is always positive right after the increment, so isRunning is what stops a
        // second started activity from launching a parallel loop.
        if (!isRunning && activeActivityCount > 0) {
            isRunning = true;
            // İlk açılışta hemen bir kere ping at
            sendPing();
            // Sonra istenilen intervalle döngüyü başlat
            long nextDelay = BASE_INTERVAL_MS + random.nextInt((int) JITTER_MAX_MS);
            handler.postDelayed(heartbeatRunnable, nextDelay);
        }
    }

    private synchronized void onActivityStop() {
        // Clamped at zero, so a stop without a matching start cannot make the count negative.
        activeActivityCount = Math.max(0, activeActivityCount - 1);
        if (activeActivityCount == 0 && isRunning) {
            isRunning = false;
            // Removing the pending run ends the loop, and the next start begins a fresh cycle with
            // an immediate ping.
            handler.removeCallbacks(heartbeatRunnable);
        }
    }

    private void sendPing() {
        if (cachedMac != null && !cachedMac.isEmpty()) {
            ApiService.sendHeartbeat(cachedMac);
        }
    }
}
