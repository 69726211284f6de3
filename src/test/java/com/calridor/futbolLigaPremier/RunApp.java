package com.calridor.futbolLigaPremier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app as its users would, under Robolectric: mvn -q test-compile exec:exec@run
 * (see AppRun; the PNG goes to target/screenshot.png).
 */
public class RunApp {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppRun.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
