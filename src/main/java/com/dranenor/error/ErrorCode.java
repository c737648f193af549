/*
 * Lists test error codes, each pairing a number with a user-facing description that is empty for
 * most codes.
 */
package com.dranenor.error;

public enum ErrorCode {
    /**
     * None marks the absence of an error; TestError.matches treats a null error as equal to it.
     */
    None(-1, ""),
    UNKNOWN(0, "An error occurred. Please check your connection and try again."),
    INIT_ENGINE(1, ""),
    COULD_NOT_DOWNLOAD_SERVERS(2, "Could not find closest server. Please check your connection and try again."),
    PREPARING_CURRENT_TEST(4, ""),
    STARTING_CURRENT_TEST(5, ""),
    TEST_RUN(6, ""),
    TEST_RUN_IO(7, ""),
    TEST_CANCELLED(8, "");

    private int code;

    private String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
