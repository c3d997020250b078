/*
 * Each method returns a complete endpoint URL under one fixed host and API prefix. When an input
 * fails its check, the method throws IllegalArgumentException before any request can be built.
 */
package com.valteno.mobile;

/** Builds API endpoint URLs; portal paths and course ULIDs are validated. */
public final class ApiConfig {
    private ApiConfig() {}
    /**
     * After the leading slash, only letters, digits, underscore, slash, ?, =, & and hyphen are
     * allowed. For example, "/admission-requests" passes, while "/a/../b" and "/a//b" are
     * rejected.
     */
    public static String portalUrl(String path) {if(path==null||!path.matches("/[A-Za-z0-9_/?=&-]+")||path.contains("..")||path.contains("//"))throw new IllegalArgumentException("Invalid portal path");return "https://portal.example/api/mobile/v1/student"+path;}
    public static String inquiryFormUrl(String courseUlid){if(courseUlid==null||!courseUlid.matches("(?i)[0-9A-HJKMNP-TV-Z]{26}"))throw new IllegalArgumentException("Invalid course ULID");return "https://portal.example/api/mobile/v1/enrollment-form/"+courseUlid;}
    public static String districtsUrl(int stateId){return "https://portal.example/api/mobile/v1/locations/districts?state_id="+stateId;}
    public static String publicInquiryUrl(){return "https://portal.example/api/mobile/v1/inquiries";}
    /**
     * A null ulid gives the course list URL; a non-null ulid must match the 26-character pattern.
     */
    public static String courseUrl(String ulid){if(ulid!=null&&!ulid.matches("(?i)[0-9A-HJKMNP-TV-Z]{26}"))throw new IllegalArgumentException("Invalid course ULID");return "https://portal.example/api/mobile/v1/courses"+(ulid==null?"":"/"+ulid);}
    /**
     * Only login, me and logout are accepted; any other action throws.
     */
    public static String studentUrl(String action){if(!action.equals("login")&&!action.equals("me")&&!action.equals("logout"))throw new IllegalArgumentException("Unknown action");return "https://portal.example/api/mobile/v1/auth/"+action;}
    public static String configurationUrl(){return "https://portal.example/api/mobile/v1/config";}
}
