package com.dranenor.speedtestengine;

import com.dranenor.speedtestengine.config.TestSessionConfig;

import org.json.JSONObject;

/**
 * Runs a test against a target and reports its progress and result.
 */
public interface ServerTester
{
    /**
     * Callback for test progress and errors.
     */
    interface TestListener
    {
        /**
         * Reports the progress of the running test.
         */
        void onProgress(long bps);

        /**
         * Reports the progress of the running test together with an error.
         */
        void onProgressError(long bps, Exception error);

        /**
         * Reports an error of the test.
         *
         * @param error Reason for failure
         */
        void onError(Exception error);
    }


    /**
     * Pairs a test target with the JSON data of its test.
     */
    class ResultReport
    {
        final private TestResult target;
        final private JSONObject json;

        public ResultReport(TestResult target, JSONObject json)
        {
            this.target = target;
            this.json = json;
        }

        public TestResult getTarget()
        {
            return target;
        }

        public JSONObject getJson()
        {
            return json;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ResultReport that = (ResultReport) o;

            if (!target.equals(that.target)) {
                return false;
            }
            return json.equals(that.json);
        }

        @Override
        public int hashCode()
        {
            int result = target.hashCode();
            result = 31 * result + json.hashCode();
            return result;
        }
    }

    /**
     * Runs the test for the target and returns its result.
     */
    ResultReport runTest(TestResult target);

    /**
     * Starts the test for the target.
     *
     * @param target The target to test
     */
    void startTest(
            TestResult target,
            TestSessionConfig config);

    /**
     * Starts the test and reports its progress to the listener.
     *
     * @param listener The provided TestListener allows progress to be monitored.
     */
    void startTestWithListener(
            ResultReport target,
            TestSessionConfig config,
            TestListener listener);

    /**
     * Stops the test for the target.
     *
     * @param target The target under test
     */
    void stopTest(
            TestResult target,
            TestSessionConfig config);
}
