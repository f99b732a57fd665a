/*
 * Adapts Jetty's Logger interface to the app's Log class, sending every level to the
 * "EXGATE_LIB_PROXY" tag. Before logging, format fills Jetty-style "{}" placeholders in the
 * message.
 */
package com.norsatix.exgate.lib.proxy;

import com.norsatix.log.Log;

import org.eclipse.jetty.util.log.Logger;

public class ProxyLogger implements Logger {
    @Override
    public String getName() {
        return ProxyLogger.class.getName();
    }

    @Override
    public void warn(String s, Object... objects) {
        Log.w("EXGATE_LIB_PROXY", format(s, objects));
    }

    /**
     * Each argument replaces the next "{}" in order. Once no placeholders remain, further
     * arguments are appended after a space, and unused placeholders stay literal. Example: ("a {}
     * b {}", 1) gives "a 1 b {}", and ("x", 1, 2) gives "x 1 2". A null message becomes "null".
     */
    private String format(String s, Object... args)
    {
        String braces = "{}";
        s = String.valueOf(s);
        StringBuilder builder = new StringBuilder();
        int start = 0;
        for (Object arg : args)
        {
            int bracesIndex = s.indexOf(braces, start);
            if (bracesIndex < 0)
            {
                builder.append(s.substring(start));
                builder.append(" ");
                builder.append(arg);
                start = s.length();
            }
            else
            {
                builder.append(s.substring(start, bracesIndex));
                builder.append(String.valueOf(arg));
                start = bracesIndex + braces.length();
            }
        }
        builder.append(s.substring(start));
        return builder.toString();
    }

    @Override
    public void warn(Throwable throwable) {
        Log.w("EXGATE_LIB_PROXY", throwable);
    }

    @Override
    public void warn(String s, Throwable throwable) {
        Log.w("EXGATE_LIB_PROXY", s, throwable);
    }

    @Override
    public void info(String s, Object... objects) {
        Log.i("EXGATE_LIB_PROXY", format(s, objects));
    }

    @Override
    public void info(Throwable throwable) {
        Log.i("EXGATE_LIB_PROXY", "", throwable);
    }

    @Override
    public void info(String s, Throwable throwable) {
        Log.i("EXGATE_LIB_PROXY", s, throwable);
    }

    /**
     * Debug output depends on the platform log level for the tag, not on any flag held here.
     */
    @Override
    public boolean isDebugEnabled() {
        return Log.isLoggable("EXGATE_LIB_PROXY", android.util.Log.DEBUG);
    }

    /**
     * The requested flag is not stored, so isDebugEnabled alone decides.
     */
    @Override
    public void setDebugEnabled(boolean b) {

    }

    @Override
    public void debug(String s, Object... objects) {
        Log.d("EXGATE_LIB_PROXY", format(s, objects));
    }

    @Override
    public void debug(Throwable throwable) {
        Log.d("EXGATE_LIB_PROXY", "", throwable);
    }

    @Override
    public void debug(String s, Throwable throwable) {
        Log.d("EXGATE_LIB_PROXY", s, throwable);
    }

    /**
     * Returns a fresh logger whatever name is asked for; all instances log under the same tag.
     */
    @Override
    public Logger getLogger(String s) {
        return new ProxyLogger();
    }

    /**
     * Ignored throwables are still logged, at warn level with the marker "IGNORED".
     */
    @Override
    public void ignore(Throwable throwable) {
        Log.w("EXGATE_LIB_PROXY", "IGNORED", throwable);
    }
}
