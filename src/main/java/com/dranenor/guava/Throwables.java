package com.dranenor.guava;

import com.dranenor.framework.Unguarded;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for walking and printing throwables; the class is final and holds no state.
 */
public final class Throwables {
    /**
     * Returns an unmodifiable list that starts with {@code throwable},
     * followed by its cause (if any), followed by that cause's cause, etc. The
     * chain ends when a throwable with a {@code null} cause is encountered.
     *
     * @param throwable
     *     a non-null {@link Throwable}
     * @return an unmodifiable list containing the causal chain
     */
    public static List<Throwable> getCausalChain(Throwable throwable) {
        // Fails fast on null input, so a null argument never yields an empty list.
        checkNotNull(throwable);
        // Most causal chains are short, so a small initial capacity avoids resizing in the common
        // case.
        List<Throwable> causes = new ArrayList<>(4);
        Throwable t = throwable;
        // A cycle in the cause chain would make this loop run forever; only chains ending in a
        // null cause terminate.
        while (t != null) {
            causes.add(t);
            t = t.getCause();
        }
        return Collections.unmodifiableList(causes);
    }

    /**
     * Returns the printed stack trace of {@code throwable} as a string.
     *
     * @param throwable
     *     the object whose stack trace is requested
     */
    @Unguarded
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        // A null throwable throws NullPointerException here because the argument is not checked.
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Returns its argument unchanged, so the check can be used inline in an expression.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
