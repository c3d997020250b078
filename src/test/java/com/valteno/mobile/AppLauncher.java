/*
 * Drives the app by hand from the command line: it starts the portal process, opens the app
 * through Device and runs each step of the -Dsteps property in order. After the first screen and
 * after every step, print shows intents meant for other apps, toasts that appeared since the last
 * print and every visible text of the top screen. The portal process is stopped in finally, even
 * when a step throws.
 */
package com.valteno.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, against the portal stand-in and follows the steps in
 * -Dsteps ("tap:TEXT;type:LABEL=VALUE;pick:ITEM;back"), printing the toasts shown since and the
 * screen on top after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Count of toasts already printed, so each print shows only the ones that appeared after the
     * previous call.
     */
    private int toasts;

    @Test public void run() throws Exception {
        Device.startPortal();
        try {
            Device d = new Device(); print(d);
            // Without -Dsteps the split yields one empty step, which is skipped, so only the start
            // screen is printed.
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim(); if (step.isEmpty()) continue;
                System.out.println("> " + step);
                // A step with no colon, such as "back", is all verb with an empty argument;
                // "type:Code=DCA" gives verb "type" and argument "Code=DCA", split at the first
                // "=".
                String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step, arg = step.substring(verb.length()).replaceFirst("^:", "");
                switch (verb) {
                    case "tap": d.tap(arg); break;
                    case "type": d.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                    case "pick": d.pick(arg); break;
                    case "back": d.back(); break;
                    default: throw new IllegalArgumentException("unknown step: " + step);
                }
                print(d);
            }
        } finally { Device.stopPortal(); }
    }
    private void print(Device d) {
        for (String e : d.external) System.out.println("(intent for another app: " + e + ")");
        // Cleared after printing so each external intent is reported only once.
        d.external.clear();
        // The toast's text is kept only in its shadow.
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) System.out.println("(toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text") + ")");
        System.out.println("== " + d.top().getClass().getSimpleName());
        // Texts spanning several lines are indented on every line so they stay under their screen
        // heading.
        for (String s : d.screen()) System.out.println("   " + s.replace("\n", "\n   "));
    }
}
