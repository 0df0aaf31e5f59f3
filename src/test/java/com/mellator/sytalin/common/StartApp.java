package com.mellator.sytalin.common;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import backend.Backend;

/**
 * The start command (see README): starts the backend stand-in, launches the app from the
 * manifest's launcher intent in Robolectric, and prints the screen it comes to.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.get();
        App.boot();
        Activity screen = App.launch();
        System.out.println("\n" + App.screen(screen));
    }
}
