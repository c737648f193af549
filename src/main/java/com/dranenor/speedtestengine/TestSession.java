/*
 * An immutable holder that groups a tester, the result report it works on, and the session
 * configuration. Each is set once in the constructor and exposed through a getter.
 */
package com.dranenor.speedtestengine;

import com.dranenor.speedtestengine.config.TestSessionConfig;

public class TestSession
{
    final private ServerTester tester;
    final private ServerTester.ResultReport result;
    final private TestSessionConfig config;

    public TestSession(
            ServerTester tester,
            ServerTester.ResultReport result,
            TestSessionConfig config)
    {
        this.tester = tester;
        this.result = result;
        this.config = config;
    }

    public ServerTester getTester()
    {
        return tester;
    }

    public ServerTester.ResultReport getResult()
    {
        return result;
    }

    public TestSessionConfig getConfig()
    {
        return config;
    }
}
