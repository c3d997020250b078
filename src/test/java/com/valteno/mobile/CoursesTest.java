/*
 * Tests the course catalog, course details and public enquiry screens end to end through Device,
 * with the portal process started once for the whole class. catalog opens the list from the
 * launcher, enquiry goes on to the enquiry form and fill completes it, while number reads the
 * reference the screen shows after a submit. The enrol test stores a token beforehand to reach the
 * signed-in path.
 */
package com.valteno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 to 6: the course catalog, course details and the public enquiry. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
    @BeforeClass public static void portal() throws Exception { Device.startPortal(); }
    @AfterClass public static void stop() { Device.stopPortal(); }

    /**
     * Waiting for the "courses • Page" text makes sure a page has loaded before any test reads or
     * taps it.
     */
    private static Device catalog() { return new Device().waitFor("Explore Courses").tap("Explore Courses").waitFor("courses • Page"); }

    @Test public void catalogSearchesAndPages() {
        Device d = catalog().waitFor("5 courses • Page 1 of 2");
        // Five courses over two pages: a page-2 course is absent from page 1, and Previous is not
        // shown on the first page.
        assertTrue(d.shows("Diploma in Computer Applications")); assertFalse(d.shows("Spoken English")); assertFalse(d.screen().contains("Previous"));
        d.tap("Next").waitFor("5 courses • Page 2 of 2").waitFor("Spoken English");
        // On the last page there is no Next.
        assertFalse(d.screen().contains("Next"));
        d.tap("Previous").waitFor("Page 1 of 2");
        // A short query narrows the list to one course, reported as "1 courses • Page 1 of 1"; a
        // query with no match shows the empty message instead.
        d.type("Search name or course code", "tgst").tap("Search").waitFor("1 courses • Page 1 of 1");
        assertTrue(d.shows("Tally with GST")); assertFalse(d.shows("Diploma"));
        d.type("Search name or course code", "nothing like it").tap("Search").waitFor("No courses match your search.");
    }

    @Test public void detailsShowFactsAndFeesAndEnrollOpensTheEnquiryWhenSignedOut() {
        Device d = catalog().tap("View Details  →").waitFor("Session-wise Fee Structure");
        // Each string must appear within a visible text; the fee line holds the semester and
        // session, then the amount on the next line.
        for (String s : new String[]{"Category: Computer", "Code: DCA", "Duration: 12 Months", "Eligibility: 10th Pass", "Exam type: Semester", "Semester 1 • 2026-27\n₹6,500.00", "New applicant? Complete the enquiry form to apply for admission."}) assertTrue(s, d.screen().contains(s));
        d.tap("Enroll Now  →");
        // tap has already settled, so the enquiry screen is on top before its text is checked.
        assertEquals(InquiryFormActivity.class, d.top().getClass());
        d.waitFor("Complete the form. No login required.");
        // Two backs leave the enquiry form and the details screen, landing on the first catalog
        // page again.
        d.back().back().waitFor("5 courses • Page 1 of 2");
    }

    @Test public void enrollWhenSignedInOpensTheAdmissionRequestAndA401SignsOut() {
        TokenStore tokens = new TokenStore(RuntimeEnvironment.getApplication());
        tokens.save("revoked-token");
        // With a token the details screen shows the signed-in prompt, and Enroll Now takes the
        // admission path instead of the enquiry form.
        Device d = catalog().tap("View Details  →").waitFor("Already registered? Select a batch and submit your admission request.").tap("Enroll Now  →");
        d.waitFor("Student Sign In");
        assertEquals(StudentAccountActivity.class, d.top().getClass());
        // The portal turned the saved token down with 401, so the app cleared it and opened
        // sign-in.
        assertNull(tokens.read());
    }

    private static Device enquiry() {
        return catalog().tap("View Details  →").waitFor("Session-wise Fee Structure").tap("Enroll Now  →").waitFor("Complete the form. No login required.");
    }
    private static void fill(Device d, String email) {
        // Districts load only after a state is picked, so waiting for one district shows the list
        // has arrived before another is chosen.
        d.pick("Evening 2026").type("Name *", "Meera Shah").type("Date of Birth *", "2006-01-20").type("Father Name *", "Anil Shah")
            .type("Contact *", "9876500010").type("Email *", email).pick("Gujarat").waitFor("Ahmedabad").pick("Surat");
    }
    /**
     * 43 is the length of the prefix "Inquiry submitted successfully. Reference: ", so the rest is
     * the reference; with no such text the screen goes into the failure.
     */
    private static String number(Device d) { for (String s : d.screen()) if (s.startsWith("Inquiry submitted successfully. Reference: ")) return s.substring(43); throw new AssertionError(d.screen()); }

    @Test public void enquiryChecksRequiredFieldsAndChoicesThenShowsTheInquiryNumber() {
        Device d = enquiry();
        d.tap("Submit Enrollment");
        assertEquals("Required", String.valueOf(d.field("Name *").getError()));
        // After an empty submit only Name carries "Required", while Father Name has no error.
        assertEquals(null, d.field("Father Name *").getError());
        assertTrue(d.shows("Complete the form. No login required."));
        // The date is set through the picker dialog rather than typed, and must come back in
        // yyyy-MM-dd form.
        d.pick("Morning 2026").type("Name *", "Meera Shah").tap("Select date of birth").pick("2004-03-05");
        assertEquals("2004-03-05", d.field("Date of Birth *").getText().toString());
        d.type("Father Name *", "Anil Shah").type("Contact *", "9876500010").type("Email *", "meera@mail.example")
            .pick("Rajasthan").waitFor("Jaipur").pick("Jaipur").tap("Submit Enrollment").waitFor("Select Batch, Gender, State and District.");
        d.pick("Female").tap("Submit Enrollment").waitFor("Inquiry Received").waitFor("Inquiry number: INQ-");
        assertTrue(d.shows("Thank you, Meera Shah. Your enquiry has been received."));
        d.tap("Done");
        // Done returns to the catalog, so both the enquiry form and the details screen have
        // closed.
        assertEquals(CoursesActivity.class, d.top().getClass());
    }

    @Test public void enquiryReusesTheRequestKeyForAnUnchangedRetryAndRenewsItForAChange() {
        Device d = enquiry();
        fill(d, "first@mail.example"); d.pick("Other");
        d.tap("Submit Enrollment").waitFor("Inquiry number:");
        String first = number(d);
        ShadowDialog.getLatestDialog().dismiss();
        // After a recreate, as on rotation, the filled form survives, and resubmitting unchanged
        // data must return the same reference.
        d.recreate().waitFor("Surat");
        d.tap("Submit Enrollment").waitFor("Inquiry number:");
        assertEquals(first, number(d));
        ShadowDialog.getLatestDialog().dismiss();
        // Changing one field after a recreate must yield a new reference, so a new request is
        // sent.
        d.recreate().waitFor("Surat").type("Email *", "second@mail.example").tap("Submit Enrollment").waitFor("Inquiry number:");
        assertNotEquals(first, number(d));
    }
}
