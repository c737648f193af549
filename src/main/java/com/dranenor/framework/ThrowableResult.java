/*
 * Extends Result with the throwable behind a failure. A success must carry none, and a failure
 * must always carry one.
 */
package com.dranenor.framework;

public class ThrowableResult<T> extends Result<T> {

    private final Throwable throwable;

    public static <T> ThrowableResult<T> successWith(T value) {
        return new ThrowableResult<T>(true, value, null);
    }

    public static <T> ThrowableResult<T> failureWith(Throwable throwable) {
        return new ThrowableResult<T>(false, null, throwable);
    }

    /**
     * The base constructor runs first, so a failure that also has a value is rejected there before
     * the throwable checks.
     */
    protected ThrowableResult(boolean ok, T value, Throwable throwable) {
        super(ok, value);
        if (ok && throwable != null) {
            throw new IllegalArgumentException("Exception given in ok case");
        }
        if (!ok && throwable == null) {
            throw new IllegalArgumentException("Exception missing in fail case");
        }

        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;

        ThrowableResult that = (ThrowableResult) object;

        // Throwable does not override equals, so two failures with separate but similar exceptions
        // are unequal.
        return !(throwable != null ? !throwable.equals(that.throwable) : that.throwable != null);

    }

    @Override
    public int hashCode() {
        // Example: a failure whose throwable hashes to 5 gives 31 * 0 + 5 = 5.
        int result = super.hashCode();
        result = 31 * result + (throwable != null ? throwable.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "isOk=" + ok +
                ", value=" + value +
                ", failure=" + throwable +
                '}';
    }
}
