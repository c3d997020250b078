package com.valteno.mobile;

public final class BuildConfig { public static final String APPLICATION_ID="com.example.mobile"; public static final String BUILD_TYPE="release"; public static final boolean DEBUG=false; public static final String PROJECT_URL="https://portal.example"; public static final int VERSION_CODE=8; public static final String VERSION_NAME="1.8"; }
