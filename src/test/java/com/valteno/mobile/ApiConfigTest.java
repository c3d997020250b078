/*
 * Pins ApiConfig's URL builders by checking exact URLs for good input and requiring an
 * IllegalArgumentException for each bad one. The portal path builder, the course and enquiry form
 * builders and the sign-in action builder are each tested separately, and rejects is the shared
 * check for the refusals.
 */
package com.valteno.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The URL rules every request rests on: portal paths, course ULIDs and sign-in actions. */
public class ApiConfigTest {
    /**
     * A builder that returns normally fails with "accepted"; any exception of another type is not
     * caught, so it fails the test as well.
     */
    private static void rejects(Runnable build) { try { build.run(); fail("accepted"); } catch (IllegalArgumentException expected) { } }

    @Test public void portalPathsAreChecked() {
        assertEquals("https://portal.example/api/mobile/v1/student/fees?page=2", ApiConfig.portalUrl("/fees?page=2"));
        // Null, a path with no leading slash, a bare "/", dot segments, an empty segment, a space,
        // a fragment and an absolute URL must all throw.
        for (String bad : new String[]{null, "fees", "/", "/a/../b", "/a//b", "/a b", "/a#b", "https://other.example/x"}) rejects(() -> ApiConfig.portalUrl(bad));
    }

    @Test public void courseUlidsAreChecked() {
        assertEquals("https://portal.example/api/mobile/v1/courses", ApiConfig.courseUrl(null));
        assertEquals("https://portal.example/api/mobile/v1/courses/01jm0h6dvrwyv86cvgdmf4d7bq", ApiConfig.courseUrl("01jm0h6dvrwyv86cvgdmf4d7bq"));
        assertEquals("https://portal.example/api/mobile/v1/enrollment-form/01JM0H6DVRWYV86CVGDMF4D7BQ", ApiConfig.inquiryFormUrl("01JM0H6DVRWYV86CVGDMF4D7BQ"));
        // A 25-character id, a 27-character one, a 26-character one ending in U and a traversal
        // string are refused by both builders; the lowercase id above shows that case is kept.
        for (String bad : new String[]{"01JM0H6DVRWYV86CVGDMF4D7B", "01JM0H6DVRWYV86CVGDMF4D7BQQ", "01JM0H6DVRWYV86CVGDMF4D7BU", "../../config0000000000000"}) { rejects(() -> ApiConfig.courseUrl(bad)); rejects(() -> ApiConfig.inquiryFormUrl(bad)); }
        // Unlike courseUrl, which gives the course list for null, inquiryFormUrl has no form
        // without an id.
        rejects(() -> ApiConfig.inquiryFormUrl(null));
    }

    @Test public void onlyTheSignInActionsAreAccepted() {
        assertEquals("https://portal.example/api/mobile/v1/auth/logout", ApiConfig.studentUrl("logout"));
        // An action outside the accepted set, one carrying a path and the empty string are all
        // refused.
        for (String bad : new String[]{"register", "login/../x", ""}) rejects(() -> ApiConfig.studentUrl(bad));
    }
}
