/*
 * Signs in through PortalTest.signIn, opens the credential screen and checks its form: new
 * passwords that are too short or do not match, and a wrong current password, are each refused. A
 * valid change with a new username then signs the student out with a toast and clears the stored
 * token. The last two steps show the old credentials failing and the new ones signing in.
 */
package com.valteno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13: changing the credentials checks the form, posts it and signs the student out. */
@RunWith(RobolectricTestRunner.class)
public class CredentialTest {
    @BeforeClass public static void portal() throws Exception { Device.startPortal(); }
    @AfterClass public static void stop() { Device.stopPortal(); }

    /**
     * Fills the three password fields by hint and taps Update; the username field keeps whatever
     * it holds.
     */
    private static Device form(Device d, String current, String next, String confirm) {
        return d.type("Current password", current).type("New password (minimum 6 characters)", next).type("Confirm new password", confirm).tap("Update Credentials");
    }

    @Test public void changeCredentialsChecksThenSignsOut() {
        Device d = PortalTest.signIn(new Device(), "ravi.kumar", "ravi2026").waitFor("Ravi Kumar").tap("Credential").waitFor("Secure your account");
        // The username field starts filled with the signed-in username.
        assertEquals("ravi.kumar", d.field("Username").getText().toString());
        // "short" has 5 characters, under the minimum of 6, and gets the same message as
        // mismatched passwords.
        form(d, "ravi2026", "short", "short").waitFor("Enter a username, current password and matching new passwords.");
        form(d, "ravi2026", "newpass1", "newpass2").waitFor("Enter a username, current password and matching new passwords.");
        form(d, "wrong", "newpass1", "newpass1").waitFor("The current password is incorrect.");
        // After the portal rejects the current password, the field is emptied for the next try.
        assertEquals("", d.field("Current password").getText().toString());
        d.type("Username", "ravi.k");
        form(d, "ravi2026", "newpass1", "newpass1").waitFor("Student Sign In");
        assertTrue(ShadowToast.showedToast("Credentials updated. Please sign in again."));
        // A new TokenStore reads the same preferences, so null here means the session really
        // ended.
        assertNull(new TokenStore(RuntimeEnvironment.getApplication()).read());
        d.type("Username", "ravi.kumar").type("Password", "ravi2026").tap("Sign In").waitFor("These credentials do not match our records.");
        d.type("Username", "ravi.k").type("Password", "newpass1").tap("Sign In").waitFor("Ravi Kumar");
    }
}
