/*
 * Binds the native mpv client library through JNA so Java code can drive a player. A handle from
 * mpv_create is passed to every other call, properties and commands go in as strings, and events
 * come back from mpv_wait_event as a native pointer. The nested Structure classes mirror mpv's C
 * event structs. Each is built from a Pointer and read at once, so an event's data pointer can be
 * decoded into a property change, an end-of-file report or a log line. getPropertyString wraps the
 * one call whose result must be freed.
 */
package com.syvaro.app.player;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface LibMpv extends Library {
    /**
     * The library is loaded when the interface is first used. If it cannot be found, JNA throws an
     * error at that point instead of leaving INSTANCE null, so code that touches INSTANCE must be
     * ready for that error.
     */
    LibMpv INSTANCE = Native.load("mpv", LibMpv.class);

    Pointer mpv_create();
    int mpv_initialize(Pointer handle);
    int mpv_set_option_string(Pointer handle, String name, String data);
    int mpv_set_property_string(Pointer handle, String name, String data);
    /** mpv's own copy on the native heap: read it through getPropertyString, which frees it. */
    Pointer mpv_get_property_string(Pointer handle, String name);
    int mpv_observe_property(Pointer handle, long reply_userdata, String name, int format);
    int mpv_command(Pointer handle, String[] args);
    int mpv_command_string(Pointer handle, String args);
    Pointer mpv_wait_event(Pointer handle, double timeout);
    void mpv_free(Pointer data);
    void mpv_wakeup(Pointer handle);
    void mpv_terminate_destroy(Pointer handle);
    long mpv_client_api_version();
    int mpv_request_log_messages(Pointer handle, String min_level);
    String mpv_event_name(int mpv_event_id);

    /** A property as a string, or null when mpv has none; mpv's copy is freed once read. */
    static String getPropertyString(Pointer handle, String name) {
        Pointer p = INSTANCE.mpv_get_property_string(handle, name);
        if (p == null) return null;
        // The finally block frees mpv's copy even when decoding throws, so no native memory is
        // left behind on either path.
        try {
            return p.getString(0, "UTF-8");
        } finally {
            INSTANCE.mpv_free(p);
        }
    }

    /**
     * Field order and types must match the native struct exactly, because JNA lays out and reads
     * memory in this order. Reordering the list shifts every later field.
     */
    static class mpv_event extends Structure {
        public int event_id;
        public int error;
        public long reply_userdata;
        public Pointer data;

        public mpv_event() {
            super();
        }

        /**
         * Reads the native memory into the fields at construction, so values are a snapshot taken
         * at that moment.
         */
        public mpv_event(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("event_id", "error", "reply_userdata", "data");
        }
    }

    static class mpv_event_property extends Structure {
        public String name;
        public int format;
        public Pointer data;

        public mpv_event_property() {
            super();
        }

        public mpv_event_property(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("name", "format", "data");
        }

        public String getString() {
            // Format 1 is mpv's string format. For it, data points at a char pointer, so one more
            // dereference reaches the text. Any other format, a null pointer or a failed read
            // gives null.
            if (format != 1 || data == null) return null;
            try {
                Pointer strPtr = data.getPointer(0);
                return strPtr != null ? strPtr.getString(0, "UTF-8") : null;
            } catch (Throwable e) {
                return null;
            }
        }
    }

    static class mpv_event_end_file extends Structure {
        public int reason;
        public int error;
        public long playlist_entry_id;
        public long playlist_insert_id;
        public int playlist_insert_num_entries;

        public mpv_event_end_file() {
            super();
        }

        public mpv_event_end_file(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("reason", "error", "playlist_entry_id", "playlist_insert_id", "playlist_insert_num_entries");
        }
    }

    /**
     * Carries the text of log lines once mpv_request_log_messages has enabled them for a handle.
     */
    static class mpv_event_log_message extends Structure {
        public String prefix;
        public String level;
        public String text;
        public int log_level;

        public mpv_event_log_message() { super(); }
        public mpv_event_log_message(Pointer p) { super(p); read(); }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("prefix", "level", "text", "log_level");
        }
    }
}
