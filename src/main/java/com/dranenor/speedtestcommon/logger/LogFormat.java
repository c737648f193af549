/*
 * Builds short log strings. A throwable is rendered as its simple class name plus a non-empty
 * message, and values are joined with a separator while null or empty items are skipped.
 * describeException combines the two and describes every throwable in an exception's causal chain,
 * one per line.
 */
package com.dranenor.speedtestcommon.logger;

import android.text.TextUtils;

import com.dranenor.guava.Throwables;

import java.util.ArrayList;
import java.util.List;

public class LogFormat {

    public static String describe(Throwable t) {
        return describe(t, "null");
    }

    /**
     * Null gives nullRet. Otherwise new IOException("reset") gives "IOException: reset", and a
     * null or empty message leaves just "IOException".
     */
    public static String describe(Throwable t, final String nullRet) {
        if (t == null) {
            return nullRet;
        }
        return describeThrowable(t);
    }

    private static String describeThrowable(final Throwable t) {
        StringBuilder builder = new StringBuilder(t.getClass().getSimpleName());

        final String msg = t.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            builder.append(": ");
            builder.append(msg);
        }
        return builder.toString();
    }

    /**
     * Null maps to "", which the join methods then treat as an empty item and skip.
     */
    public static String stringOf(final Object object) {
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    /**
     * The separator goes only between kept items: (",", "a", null, "", "b") gives "a,b". The
     * varargs array itself must be non-null.
     */
    public static String joinObjects(final String separator, final Object... objects) {
        boolean firstAppend = true;
        StringBuilder builder = new StringBuilder();
        for(Object obj: objects) {
            String s = stringOf(obj);
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            if (firstAppend) {
                firstAppend = false;
            } else {
                builder.append(separator);
            }

            builder.append(s);

        }
        return builder.toString();
    }

    /**
     * Null iterable gives "". Otherwise it works like joinObjects.
     */
    public static <T> String joinIterable(final String separator, final Iterable<T> iterable) {
        if (iterable == null) {
            return "";
        }

        boolean firstAppend = true;
        StringBuilder builder = new StringBuilder();
        for(T obj: iterable) {
            String s = stringOf(obj);
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            if (firstAppend) {
                firstAppend = false;
            } else {
                builder.append(separator);
            }

            builder.append(s);

        }
        return builder.toString();
    }

    /**
     * Null elements become "null" through describe, so none are dropped. Unlike joinIterable, the
     * iterable must be non-null.
     */
    public static String joinThrowables(final String separator, final Iterable<Throwable> iterable) {
        List<String> strings = new ArrayList<>(4);
        for (Throwable t: iterable) {
            strings.add(describe(t));
        }
        return joinIterable(separator, strings);
    }

    /**
     * A null exception, or a chain that yields an empty string, falls back to defaultDesc, which
     * may itself be null.
     */
    public static String describeException(final Exception e, final String defaultDesc) {
        String desc = null;
        if (e != null) {
            desc = joinThrowables("\n", Throwables.getCausalChain(e));
        }

        if (TextUtils.isEmpty(desc)) {
            desc = defaultDesc;
        }
        return desc;

    }
}
