/*
 * The app's start under Robolectric, its host here (see README): starts the backend stand-in and
 * the device parts, launches the launcher activity and prints each screen until the app waits for
 * the user. -DlaunchUrl=... adds a launchUrl extra to the launcher intent.
 */
package de.telrotra.mv.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.backend().setLog(System.out::println);
        AppHost host = new AppHost(System.out::println);
        host.launch(System.getProperty("launchUrl"));
        host.runUntilQuiet(3000, 60000);
        System.out.println("(the app waits for the user)");
    }
}
