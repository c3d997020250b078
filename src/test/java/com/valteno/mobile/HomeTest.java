/*
 * Robolectric tests for the public home screen, its content pages and the config the app keeps
 * between launches, each driving the app through a Device helper that waits for text, taps
 * labelled views and records outgoing intents. Tests that need a reachable server start the stub
 * portal and stop it in finally; the others rely on the portal being absent. Offline cases first
 * write a config into the "public_config" preferences under "json" and only then open a Device, so
 * the app finds it on start.
 */
package com.valteno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: the home screen, the content pages and the stored config. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeShowsBrandingNavigationTilesAndContentPages() throws Exception {
        Device.startPortal();
        try {
            Device d = new Device().waitFor("Skills for a connected future");
            for (String s : new String[]{"Valteno Institute", "About", "FAQ", "Explore Courses", "Student Account", "Call", "Email", "Home", "Courses", "Student", "Institute"}) assertTrue(s, d.screen().contains(s));
            assertFalse(d.shows("Offline"));
            // The logo is found by position: content root, its first child, that child's first
            // child (the header), whose first child must be an ImageView with a loaded drawable,
            // so reordering the header layout breaks this lookup.
            ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) d.top().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            assertNotNull("logo", ((ImageView) header.getChildAt(0)).getDrawable());
            d.tap("Call").tap("Email");
            // Device.external holds each outgoing intent as "action data", in tap order, so index
            // 0 is Call and index 1 is Email.
            assertEquals(2, d.external.size());
            assertTrue(d.external.get(0), d.external.get(0).startsWith(Intent.ACTION_DIAL + " tel:"));
            assertTrue(d.external.get(1), d.external.get(1).startsWith(Intent.ACTION_SENDTO + " mailto:help"));
            d.tap("About").waitFor("Teaching practical skills since 2009").waitFor("Our mission");
            // A content page replaces the home tiles rather than stacking above them.
            assertFalse(d.shows("Explore Courses"));
            d.tap("Back to Home").waitFor("Explore Courses");
            d.tap("Institute").waitFor("12 Lake Road, Jaipur");
            d.tap("Student").waitFor("Student Corner");
            d.tap("Courses");
            assertEquals(CoursesActivity.class, d.top().getClass());
        } finally { Device.stopPortal(); }
    }

    /**
     * No portal is running yet, so the first load must fail; the portal is started only before the
     * refresh tap, which must then reach it.
     */
    @Test public void failedLoadShowsMessageUntilRefreshReaches() throws Exception {
        Device d = new Device().waitFor("Unable to load configuration. Check your connection and tap the refresh icon.");
        assertFalse(d.shows("Explore Courses"));
        Device.startPortal();
        try { d.tap("Refresh app settings").waitFor("Skills for a connected future").waitFor("Explore Courses"); } finally { Device.stopPortal(); }
    }

    /**
     * The path is relative, so tests must run with the module directory as working directory.
     */
    private static JSONObject config() throws Exception { return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal-data.json")), "UTF-8")).getJSONObject("config"); }
    /**
     * commit() writes synchronously, so the value is stored before the next Device is created.
     */
    private static void store(JSONObject config) { RuntimeEnvironment.getApplication().getSharedPreferences("public_config", 0).edit().putString("json", config.toString()).commit(); }

    @Test public void storedConfigIsShownOfflineAndAUnknownPageFallsBackHome() throws Exception {
        store(config());
        Device d = new Device().waitFor("Offline • Showing saved public content").waitFor("Explore Courses");
        assertTrue(d.shows("Valteno Institute"));
        // The bundle stands in for saved instance state, reopening the activity on the "faq" page.
        Bundle saved = new Bundle(); saved.putString("page", "faq");
        new Device(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), saved).waitFor("How do I apply?");
        // With the faq entry removed, the restored page name no longer exists in the content and
        // the screen must fall back to home.
        JSONObject config = config(); config.getJSONObject("content").remove("faq"); store(config);
        d = new Device(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), saved).waitFor("Explore Courses");
        assertFalse(d.shows("How do I apply?"));
    }

    @Test public void disabledConfigShowsUnavailable() throws Exception {
        JSONObject config = config().put("enabled", false); config.remove("branding"); store(config);
        Device d = new Device().waitFor("App currently unavailable");
        assertTrue(d.shows("Offline"));
        assertFalse(d.shows("Explore Courses"));
        // screen() is checked by exact match here, so even the Courses navigation label must be
        // absent.
        assertFalse(d.screen().contains("Courses"));
    }
}
