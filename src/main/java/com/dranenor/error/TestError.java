package com.dranenor.error;

/**
 * An {@link TestError} represents an error that occurred during a test, carrying the following information
 * <ul>
 *  <li>{@link TestError#phase}</li>
 *  <li>{@link TestError#code}</li>
 *  <li>{@link TestError#message}</li>
 *  <li>{@link TestError#exception}</li>
 * </ul>
 *
 * @see ErrorCode
 * @see TestPhase
 */
public class TestError {

    /**
     * Shared instance for no error; its message and exception setters also mutate this shared
     * object.
     */
    public static final TestError DEFAULT = new TestError(TestPhase.STANDBY, ErrorCode.None);

    private final ErrorCode code;

    private final TestPhase phase;

    private String message = null;

    private Exception exception = null;

    public TestError(TestPhase phase, ErrorCode code) {
        this.code = code;
        this.phase = phase;
    }

    /**
     * A null argument matches only when this error's code is None.
     */
    public boolean matches(TestError error) {
        return error == null ? code == ErrorCode.None : code == error.getCode();
    }

    public ErrorCode getCode() {
        return code;
    }

    public TestPhase getPhase() {
        return phase;
    }

    /**
     * The text comes from the code, not from the message set on this instance.
     */
    public String getDescription() {
        return code.getDescription();
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
