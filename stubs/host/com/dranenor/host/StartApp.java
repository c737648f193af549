// The start command (README): the host starts the app against the stand-in server, runs it for a
// while, prints the texts on screen and writes target/start.png. Not a test: surefire runs it only
// when named with -Dtest=StartApp.
package com.dranenor.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.runUntil(() -> host.viewWithText("begin test") != null, 30000);
        host.tap(host.viewWithText("begin test"));
        host.run(Long.getLong("start.millis", 15000));
        System.out.println("On screen: " + host.texts());
        host.screenshot(new File("target/start.png"));
        System.out.println("Screenshot: target/start.png");
        host.stop();
    }
}
