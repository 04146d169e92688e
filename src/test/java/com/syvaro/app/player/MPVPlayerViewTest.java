/*
 * Runs MPVPlayerView against a real libmpv loaded through JNA, with mpvFor putting in a context
 * that has null video and audio outputs. Private members such as startEventLoop, stopEventLoop,
 * getSafeProperty, mpvContext and CORE_IDLE_REPLY_ID are reached by reflection. The tests cover
 * events after idle, relative seeks in milliseconds, freeing of returned strings measured with
 * mallinfo2 through LibC, playback continuing after a stall, and surfaceDestroyed waiting for a
 * running worker task. silentWav writes a local playable file, so the timing checks need no
 * network.
 */
package com.syvaro.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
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
        Pointer mpv = mpvFor(view);
        // A one-element array, so the anonymous listener can increment the count.
        int[] errors = new int[1];
        view.setEventListener(new MPVPlayerView.EventListener() {
            @Override public void onPlaybackStateChanged(boolean p) {}
            @Override public void onError(String e) { errors[0]++; }
            @Override public void onBuffering(boolean b) {}
        });
        Method start = MPVPlayerView.class.getDeclaredMethod("startEventLoop");
        start.setAccessible(true);
        // The event loop has to run for load failures to reach the listener.
        start.invoke(view);
        for (int n = 1; n <= 2; n++) {
            // Each missing file must add exactly one onError. The second file checks that the loop
            // still answers after the events that followed the first.
            LibMpv.INSTANCE.mpv_command(mpv, new String[]{"loadfile", "/nonexistent/" + n + ".ts", null});
            // Up to five seconds per file, idling the main looper so that callbacks posted to it
            // run.
            for (int t = 0; t < 50 && errors[0] < n; t++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(n, errors[0]);
        }
        Method stop = MPVPlayerView.class.getDeclaredMethod("stopEventLoop");
        stop.setAccessible(true);
        stop.invoke(view);
        // The test created this context, so it destroys it once the loop has stopped.
        LibMpv.INSTANCE.mpv_terminate_destroy(mpv);
    }

    /** seekRelative takes milliseconds, as seekTo does: 10000 steps ten seconds on, not past the end. */
    @Test
    public void seekRelativeStepsMilliseconds() throws Exception {
        MPVPlayerView view = new MPVPlayerView(RuntimeEnvironment.getApplication());
        Pointer mpv = mpvFor(view);
        // Loaded paused, so the position stays at 0 until the seek moves it.
        LibMpv.INSTANCE.mpv_set_property_string(mpv, "pause", "yes");
        LibMpv.INSTANCE.mpv_command(mpv, new String[]{"loadfile", silentWav(), null});
        // Waits for the duration to be known before seeking.
        for (int t = 0; t < 50 && view.getLength() == 0; t++) Thread.sleep(100);
        view.seekRelative(10000);
        for (int t = 0; t < 50 && view.getPlaybackTimeMs() == 0; t++) Thread.sleep(100);
        // A reading within 500 ms of 10000 shows that the step was taken in milliseconds.
        assertEquals(10000, view.getPlaybackTimeMs(), 500);
        view.destroy();
    }

    /** Every string mpv hands back is freed: reading a 2 MiB value 32 times leaves the native heap as it was. */
    @Test
    public void propertyReadsFreeTheirStrings() throws Exception {
        MPVPlayerView view = new MPVPlayerView(RuntimeEnvironment.getApplication());
        Pointer mpv = mpvFor(view);
        // 2 << 20 is 2,097,152 characters.
        LibMpv.INSTANCE.mpv_set_property_string(mpv, "title", "t".repeat(2 << 20));
        Method get = MPVPlayerView.class.getDeclaredMethod("getSafeProperty", String.class);
        get.setAccessible(true);
        // Measured after the value is set, so only the reads count towards the difference.
        long before = heapInUse();
        for (int n = 0; n < 64; n++) assertEquals(2 << 20, ((String) get.invoke(view, "title")).length());
        // The bound is 48 MiB, while 64 reads of 2 MiB left unfreed would add at least 128 MiB.
        assertTrue(heapInUse() - before < (48 << 20));
        view.destroy();
    }

    /** A stall makes the view pause mpv for a rebuffer; paused mpv reports core-idle, and playback must still go on. */
    @Test
    public void playbackGoesOnAfterAStall() throws Exception {
        MPVPlayerView view = new MPVPlayerView(RuntimeEnvironment.getApplication());
        Pointer mpv = mpvFor(view);
        // The view's own reply id is reused, so core-idle changes come back tagged as if the view
        // had asked for them.
        Field idle = MPVPlayerView.class.getDeclaredField("CORE_IDLE_REPLY_ID");
        idle.setAccessible(true);
        // Format 1 is MPV_FORMAT_STRING in libmpv's client API.
        LibMpv.INSTANCE.mpv_observe_property(mpv, idle.getLong(null), "core-idle", 1);
        Method start = MPVPlayerView.class.getDeclaredMethod("startEventLoop");
        start.setAccessible(true);
        start.invoke(view);
        LibMpv.INSTANCE.mpv_command(mpv, new String[]{"loadfile", silentWav(), null});
        // Lets at least half a second play before resume is called and the stall is made.
        for (int t = 0; t < 50 && view.getPlaybackTimeMs() < 500; t++) Thread.sleep(100);
        view.resume();
        Thread.sleep(1000);
        // The clock stops, as when the stream stalls; the view's stall check takes over from here.
        LibMpv.INSTANCE.mpv_set_property_string(mpv, "pause", "yes");
        // Gives the pause time to take hold before the stalled position is sampled.
        Thread.sleep(500);
        long stalledAt = view.getPlaybackTimeMs();
        // Up to eight seconds for the view to get mpv moving again and a full second past the
        // stall.
        for (int t = 0; t < 80 && view.getPlaybackTimeMs() < stalledAt + 1000; t++) Thread.sleep(100);
        assertTrue(view.getPlaybackTimeMs() >= stalledAt + 1000);
        view.destroy();
    }

    /** surfaceDestroyed takes the context only once a worker task in progress (here a diagnostics run) has ended. */
    @Test
    public void surfaceDestroyedWaitsForTheWorkerTask() throws Exception {
        MPVPlayerView view = new MPVPlayerView(RuntimeEnvironment.getApplication());
        mpvFor(view);
        // running shows that the listener has started, and done keeps it blocked inside the worker
        // until the test releases it.
        CountDownLatch running = new CountDownLatch(1), done = new CountDownLatch(1);
        view.setDiagnosticsListener(d -> {
            running.countDown();
            try { done.await(); } catch (InterruptedException ignored) {}
        });
        // Here resume is what starts the diagnostics run, which calls the listener.
        view.resume();
        assertTrue(running.await(5, TimeUnit.SECONDS));
        Thread destroying = new Thread(() -> view.surfaceDestroyed(view.getHolder()));
        destroying.start();
        // For half a second surfaceDestroyed must stay blocked behind the running task.
        destroying.join(500);
        Field ctx = MPVPlayerView.class.getDeclaredField("mpvContext");
        ctx.setAccessible(true);
        // Still set, because the context is not taken while the task runs.
        assertNotNull(ctx.get(view));
        done.countDown();
        // After the release, surfaceDestroyed gets up to five seconds to finish and clear the
        // context.
        destroying.join(5000);
        assertNull(ctx.get(view));
    }

    /** An initialised mpv with no video or audio device, set as the view's context. */
    private static Pointer mpvFor(MPVPlayerView view) throws Exception {
        // Options are set before mpv_initialize. With vo and ao set to null no device is opened,
        // and an init result of 0 means success.
        Pointer mpv = LibMpv.INSTANCE.mpv_create();
        LibMpv.INSTANCE.mpv_set_option_string(mpv, "vo", "null");
        LibMpv.INSTANCE.mpv_set_option_string(mpv, "ao", "null");
        LibMpv.INSTANCE.mpv_set_option_string(mpv, "cache", "yes");
        assertEquals(0, LibMpv.INSTANCE.mpv_initialize(mpv));
        Field ctx = MPVPlayerView.class.getDeclaredField("mpvContext");
        ctx.setAccessible(true);
        // Written straight into the private field, so the view's methods act on this instance.
        ctx.set(view, mpv);
        return mpv;
    }

    /** Two minutes of 8 kHz silence as a WAV file. */
    private static String silentWav() throws Exception {
        File f = File.createTempFile("silence", ".wav");
        f.deleteOnExit();
        // 8000 one-byte frames per second for 120 seconds.
        byte[] pcm = new byte[8000 * 120];
        // 8 kHz, 8 bits, one channel, unsigned and little-endian; the frame count equals
        // pcm.length because each frame is one byte.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), pcm.length),
                AudioFileFormat.Type.WAVE, f);
        return f.getPath();
    }

    /** Bytes malloc holds, in its arenas and in mapped chunks (glibc's mallinfo2). */
    private static long heapInUse() {
        MallInfo m = LibC.INSTANCE.mallinfo2();
        // uordblks counts arena bytes in use and hblkhd counts bytes in mapped chunks, so their
        // sum is the allocated total.
        return m.uordblks + m.hblkhd;
    }

    public interface LibC extends Library {
        /**
         * Platform.C_LIBRARY_NAME gives the C library's name on the current platform.
         */
        LibC INSTANCE = Native.load(Platform.C_LIBRARY_NAME, LibC.class);
        MallInfo.ByValue mallinfo2();
    }

    /**
     * The field order must match struct mallinfo2, whose fields are all size_t, held here as long.
     */
    @Structure.FieldOrder({"arena", "ordblks", "smblks", "hblks", "hblkhd", "usmblks", "fsmblks", "uordblks", "fordblks", "keepcost"})
    public static class MallInfo extends Structure {
        public long arena, ordblks, smblks, hblks, hblkhd, usmblks, fsmblks, uordblks, fordblks, keepcost;
        // ByValue lets mallinfo2's struct result be returned by value, as the C function returns
        // it.
        public static class ByValue extends MallInfo implements Structure.ByValue {}
    }
}
