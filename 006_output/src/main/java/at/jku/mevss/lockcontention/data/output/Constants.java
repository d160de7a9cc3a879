/*
 * Shared numeric codes for the event stream: group codes, the placeholder values that reduced
 * parsers put in when a flag omits a field, and the one-byte type codes that each event parser
 * checks first.
 */
package at.jku.mevss.lockcontention.data.output;

public class Constants {
    public static class Group {
        public static final int MONITORS = 1;
        public static final int JAVA_UTIL_CONCURRENT = 2;
    }

    /**
     * Placeholders stored in an event when a reduced record's flag bit omits the field, so a
     * hidden thread id reads as -1 and a hidden string as size 0 with an empty array.
     */
    public static class Hidden {
        public static final int GROUP = -1;
        public static final long OBJECT = -1;
        public static final long THREAD = -1;
        public static final long STACK = -1;
        public static final int STACK_DEPTH = -2;
        public static final long TIMESTAMP = 0;

        public static final int STRING_SIZE = 0;
        public static final byte[] STRING = {};

        public static final int IDENTITY_HASH = -1;
        public static final long LOCATION = -1;
    }
    /**
     * These differ from the Hidden values: 0 rather than -1 for thread and stack, and -1 rather
     * than -2 for stack depth.
     */
    public static class Unknown {
        public static final long THREAD = 0;
        public static final long STACK = 0;
        public static final int STACK_DEPTH = -1;
    }

    /**
     * Each reduced code is its full counterpart plus 100, and marker has no reduced code.
     */
    public static class EventType {
        public static final int CONTENTION_EVENT = 0;
        public static final int THREAD_START_EVENT = 1;
        public static final int MAIN_THREAD_START_EVENT = 2;
        public static final int NEW_MONITOR_EVENT = 3;
        public static final int NEW_STACK_EVENT = 4;
        public static final int MARKER_EVENT = 5;

        public static final int REDUCED_CONTENTION_EVENT = 100;
        public static final int REDUCED_THREAD_START_EVENT = 101;
        public static final int REDUCED_MAIN_THREAD_START_EVENT = 102;
        public static final int REDUCED_NEW_MONITOR_EVENT = 103;
        public static final int REDUCED_NEW_STACK_EVENT = 104;
    }
}
