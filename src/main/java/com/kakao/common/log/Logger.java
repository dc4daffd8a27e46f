package com.kakao.common.log;

/**
 * A named logger. Its name is the android.util.Log tag that {@link Log2} writes under.
 */
public class Logger {

    /** Shared logger of the database classes. */
    public static final Logger DATABASE = getLogger("Database");

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public String getName() {
        return name;
    }
}
