package com.syvaro.app.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.jna.Pointer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs Debian's libmpv2 (libmpv.so.2), which .ci/run installs. */
@RunWith(RobolectricTestRunner.class)
public class MPVPlayerViewTest {
    /** libmpv sends MPV_EVENT_IDLE (11) after every end of file; events after it must still be handled. */
    @Test
    public void eventsAfterIdleAreStillHandled() throws Exception {
        MPVPlayerView view = new MPVPlayerView(RuntimeEnvironment.getApplication());
        Pointer mpv = LibMpv.INSTANCE.mpv_create();
        LibMpv.INSTANCE.mpv_set_option_string(mpv, "vo", "null");
        LibMpv.INSTANCE.mpv_set_option_string(mpv, "ao", "null");
        assertEquals(0, LibMpv.INSTANCE.mpv_initialize(mpv));
        Field ctx = MPVPlayerView.class.getDeclaredField("mpvContext");
        ctx.setAccessible(true);
        ctx.set(view, mpv);
        int[] errors = new int[1];
        view.setEventListener(new MPVPlayerView.EventListener() {
            @Override public void onPlaybackStateChanged(boolean p) {}
            @Override public void onError(String e) { errors[0]++; }
            @Override public void onBuffering(boolean b) {}
        });
        Method start = MPVPlayerView.class.getDeclaredMethod("startEventLoop");
        start.setAccessible(true);
        start.invoke(view);
        for (int n = 1; n <= 2; n++) {
            LibMpv.INSTANCE.mpv_command(mpv, new String[]{"loadfile", "/nonexistent/" + n + ".ts", null});
            for (int t = 0; t < 50 && errors[0] < n; t++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(n, errors[0]);
        }
        Method stop = MPVPlayerView.class.getDeclaredMethod("stopEventLoop");
        stop.setAccessible(true);
        stop.invoke(view);
        LibMpv.INSTANCE.mpv_terminate_destroy(mpv);
    }
}
