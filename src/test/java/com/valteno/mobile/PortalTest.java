/*
 * Robolectric tests for the signed-in student portal against one stub portal that stays up for the
 * whole class. Each test signs in through the public Student Account tile with signIn, usually as
 * asha.verma, then chains Device calls (waitFor, tap, type, pick, back, recreate) through
 * dashboard, lists, details, documents and admission requests. TokenStore is read through the
 * application context to check when a session token is stored or cleared. Because the portal is
 * shared, tests depend on its fixed data, such as record counts, amounts and request numbers.
 */
package com.valteno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 12, 14 and 15: sign-in, the portal's dashboard, lists, details and documents, logout and admission requests. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * Started once for the class since every test here needs the server.
     */
    @BeforeClass public static void portal() throws Exception { Device.startPortal(); }
    @AfterClass public static void stop() { Device.stopPortal(); }

    /**
     * A fresh TokenStore on the application context each time, so reads see whatever the app last
     * saved.
     */
    private static TokenStore tokens() { return new TokenStore(RuntimeEnvironment.getApplication()); }
    /**
     * Fields are found by their labels; the returned Device is on whatever screen follows Sign In,
     * so callers wait for the expected outcome.
     */
    static Device signIn(Device d, String username, String password) {
        return d.waitFor("Student Account").tap("Student Account").waitFor("Student Sign In").type("Username", username).type("Password", password).tap("Sign In");
    }
    /**
     * Waiting for the student's name confirms the dashboard has loaded her data before the test
     * taps anything.
     */
    private static Device asha() { return signIn(new Device(), "asha.verma", "asha2026").waitFor("Asha Verma"); }

    @Test public void signInOpensTheDashboard() {
        Device d = asha().waitFor("Your services");
        assertEquals(StudentPortalActivity.class, d.top().getClass());
        assertNotNull(tokens().read());
        // Only the shared prefix of the greeting is checked.
        assertTrue(d.shows("Good "));
        // "1", "3" and "2" are exact screen strings, so each must appear as a label of its own.
        for (String s : new String[]{"Enrollment · VT-2026-0001", "Profile completeness", "89%", "1", "3", "2", "Admissions", "Exams", "Results", "₹ 8,000.00", "₹ 4,000.00", "Certification", "Help", "Logout"}) assertTrue(s, d.screen().contains(s));
        d.tap("Explore Courses");
        assertEquals(CoursesActivity.class, d.top().getClass());
        d.back().waitFor("Your services");
        // With a token stored, the Student Account tile leads straight to the dashboard instead of
        // the sign-in form.
        d.tap("⌂  App Home").tap("Student Account").waitFor("Your services");
    }

    @Test public void signInNeedsBothFieldsAndShowsTheServerMessage() {
        Device d = signIn(new Device(), "", "").waitFor("Enter your username and password.");
        d.type("Username", "asha.verma").type("Password", "wrong-password").tap("Sign In").waitFor("These credentials do not match our records.");
        assertEquals(StudentAccountActivity.class, d.top().getClass());
        // A rejected sign-in must leave no token behind.
        assertNull(tokens().read());
    }

    @Test public void listsArePagedAndShowNothingHereYetWhenEmpty() {
        // Three exams split over two pages: page 1 holds Semester 1 but not Final Project Viva,
        // which appears only on page 2.
        Device d = asha().tap("Exams").waitFor("Page 1 of 2 • 3 records");
        assertTrue(d.shows("Semester 1 Examination")); assertFalse(d.shows("Final Project Viva"));
        d.tap("Next Page").waitFor("Final Project Viva").waitFor("Page 2 of 2");
        d.tap("Previous Page").waitFor("Page 1 of 2").back().waitFor("Your services");
        d.tap("Fees").waitFor("₹ 12,000.00");
        assertTrue(d.screen().contains("Approved"));
        d.back().tap("ID Card").waitFor("View Back");
        d.back().tap("Certification").waitFor("MS-2026-0202");
        // Counting exact matches makes sure the certificate message and button each appear exactly
        // once.
        assertEquals(1, d.screen().stream().filter("Certificate is available for the final semester/year."::equals).count());
        assertEquals(1, d.screen().stream().filter("Open Certificate"::equals).count());
        d.back().tap("Results").waitFor("Semester 2 Examination");
        assertFalse(d.shows("Final Project Viva"));
        // The first Logout opens a confirmation and the second confirms it.
        d.back().waitFor("Your services").tap("Logout").tap("Logout");
        // Ravi has no exams, so the list shows its empty-state text.
        signIn(d, "ravi.kumar", "ravi2026").waitFor("Ravi Kumar").tap("Exams").waitFor("Nothing here yet");
    }

    @Test public void detailsShowAdmissionPaymentsTimetableAndMarks() {
        Device d = asha().tap("Admissions").tap("View Admission").waitFor("Admission Details");
        assertTrue(d.screen().contains("Fees After Discount")); assertTrue(d.screen().contains("₹ 12,000.00"));
        // Two backs go from details to the list, then to the dashboard.
        d.back().back().tap("Fees").tap("Payments & Receipts").waitFor("Payment 2");
        for (String s : new String[]{"Payment 1", "₹ 5,000.00", "₹ 3,000.00", "View Receipt", "Pending Amount", "₹ 4,000.00"}) assertTrue(s, d.screen().contains(s));
        d.back().back().tap("Exams").tap("View Timetable").waitFor("Exam Timetable");
        assertTrue(d.screen().contains("DCA-102")); assertTrue(d.screen().contains("2026-11-04"));
        d.back().back().tap("Results").tap("View Marks & Grade").waitFor("Subject-wise Marks");
        // Totals follow from the subject rows: 62 / 70 plus 25 / 30 gives 87 / 100, or 87 %, and
        // the overall 162.5 / 200 is 81.25 %.
        for (String s : new String[]{"162.5 / 200", "81.25 %", "A", "Computer Fundamentals", "62 / 70", "25 / 30", "87 / 100", "87 %", "48.5 / 70", "75.5 / 100", "Overall", "Pass", "Semester 1"}) assertTrue(s, d.screen().contains(s));
    }

    @Test public void profileAndHelpShowFieldsDocumentsAndContacts() {
        Device d = asha().tap("Profile").waitFor("Your student details");
        for (String s : new String[]{"Stu Father", "Mohan Verma", "Stu Dob", "2005-03-05", "Photo", "Aadhaar Card"}) assertTrue(s, d.screen().contains(s));
        // Stu Father and Stu Dob must be listed, while Stu Qualification must not.
        assertFalse(d.screen().contains("Stu Qualification"));
        d.back().tap("Help").waitFor("Your institute support");
        assertTrue(d.screen().contains("Office Hours")); assertTrue(d.screen().contains("Student Handbook"));
        d.tap("Call Institute").tap("Email Institute");
        // Both support actions are recorded as ACTION_SENDTO, with the number and address
        // URL-encoded (%2B, %20, %40).
        assertEquals(Intent.ACTION_SENDTO + " tel:%2B91%20141%20555%200100", d.external.get(0));
        assertEquals(Intent.ACTION_SENDTO + " mailto:help%40portal.example", d.external.get(1));
    }

    @Test public void documentsAreKeptPrivatelyAndLogoutEndsTheSession() {
        Device d = asha().tap("Admit Card").waitFor("Open Admit Card").tap("Open Admit Card").waitFor("Saved privately on this device.");
        assertEquals(StudentDocumentActivity.class, d.top().getClass());
        // Opened documents are written under the app's private files directory, one file per
        // opened document.
        File folder = new File(d.top().getFilesDir(), "documents");
        assertEquals(1, folder.listFiles().length);
        ArrayList<View> shown = new ArrayList<>();
        // The document image is found by its content description, which matches the button label.
        d.top().findViewById(android.R.id.content).findViewsWithText(shown, "Open Admit Card", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) shown.get(0)).getDrawable());
        // Kept so an ended session's token can be replayed below.
        String token = tokens().read();
        d.tap("Back").back().waitFor("Your services").tap("Logout").waitFor("End this student session?").tap("Logout");
        assertEquals(MainActivity.class, d.top().getClass());
        assertNull(tokens().read());
        // Logout also deletes the saved documents.
        assertEquals(0, folder.listFiles().length);
        // Putting back the old token and opening the portal directly must lead to sign-in, a
        // toast, and the token being cleared again.
        tokens().save(token);
        d = new Device(new Intent(RuntimeEnvironment.getApplication(), StudentPortalActivity.class)).waitFor("Student Sign In");
        assertEquals("Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertNull(tokens().read());
    }

    @Test public void aDocumentOfAnotherStudentShowsTheServerMessage() {
        asha();
        // The document path belongs to another student, so the server refuses it and its message
        // is shown.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StudentDocumentActivity.class).putExtra("path", "/documents/01JZFVQHDN73RGTJBDXN7YZTDB").putExtra("label", "Photo");
        new Device(open).waitFor("Document not found.");
    }

    /**
     * Skips the eight characters of "Request " and returns the next eight, "AR-" plus five more;
     * fails with the whole screen when no request line is present.
     */
    private static String request(Device d) { for (String s : d.screen()) if (s.startsWith("Request AR-")) return s.substring(8, 16); throw new AssertionError(d.screen()); }

    @Test public void admissionRequestIsSentOnceForTheSameBatch() {
        // From the courses list, the first View Details opens a course, and Enroll Now leads to
        // the batch form.
        Device d = asha().tap("Explore Courses").waitFor("5 courses").tap("View Details  →").waitFor("Already registered?").tap("Enroll Now  →").waitFor("Choose a batch to request admission.");
        assertEquals(AdmissionRequestActivity.class, d.top().getClass());
        d.tap("Submit Admission Request").waitFor("Please select a batch.");
        d.pick("Evening 2026").tap("Submit Admission Request").waitFor("Admission Request Received").waitFor("Pending");
        String first = request(d);
        // recreate() rebuilds the activity; resubmitting the same batch must return the existing
        // request number instead of a new one.
        d.recreate().waitFor("Choose a batch").tap("Submit Admission Request").waitFor("Admission Request Received");
        assertEquals(first, request(d));
        // A different batch is a new request and gets its own number.
        d.recreate().waitFor("Choose a batch").pick("Morning 2026").tap("Submit Admission Request").waitFor("Admission Request Received");
        assertNotEquals(first, request(d));
        assertTrue(d.shows("(Morning 2026) received."));
    }
}
