/*
 * Holds the outcome of an operation as an ok flag and an optional value, with equality based on
 * both.
 */
package com.dranenor.framework;

public class Result<T> {

    protected final boolean ok;

    protected final T value;

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value);
    }

    public static <T> Result<T> failure() {
        return new Result<T>(false, null);
    }

    /**
     * A failure never carries a value. A success may still hold null, which hasValue reports as
     * false.
     */
    protected Result(boolean ok, T value) {
        if (!ok && value != null) {
            throw new IllegalArgumentException("Value not allowed for failure");
        }

        this.ok = ok;
        this.value = value;
    }

    public boolean isOk() {
        return ok;
    }

    public boolean hasValue() {
        return ok && value != null;
    }

    /**
     * Returns null for every failure and for a success created with null.
     */
    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Requires the exact same class, so a Result never equals a ThrowableResult with the same
        // flag and value.
        if (object == null || getClass() != object.getClass()) return false;

        Result result = (Result) object;

        if (ok != result.ok) return false;
        return !(value != null ? !value.equals(result.value) : result.value != null);

    }

    @Override
    public int hashCode() {
        // Example: a success whose value hashes to 7 gives 31 * 1 + 7 = 38; a failure gives 0.
        int result = ok ? 1 : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "isOk=" + ok +
                ", value=" + value +
                '}';
    }
}
