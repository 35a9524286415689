/*
 * Thin wrapper over android.util.Log that fixes one tag per instance. getLogger builds a new
 * instance on every call, so callers keep theirs in a field.
 */
package logging;

import android.util.Log;

public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void error(String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
