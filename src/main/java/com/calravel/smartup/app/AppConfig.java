/*
 * Holds the server endpoints as static strings, each built once by joining URL_ROOT with a fixed
 * path when the class initialises. Callers read the fields directly when they build requests, so a
 * changed endpoint has to be set on its own field.
 */
package com.calravel.smartup.app;

public class AppConfig {
    /**
     * URL_ROOT and these fields are not final, so they are not compile-time constants and are
     * built when the class initialises. The system properties smartup.url_file_root and
     * smartup.url_root, when set, replace the defaults.
     */
    public static String URL_FILE_ROOT = System.getProperty("smartup.url_file_root", "https://files.example/storage");
    /**
     * URL_ROOT has no trailing slash because each path below starts with one. A property override
     * should also leave it off, or every endpoint gets a double slash.
     */
    public static String URL_ROOT = System.getProperty("smartup.url_root", "https://app.example");

    /**
     * Being final and set from a literal, GPS_REQUEST is a compile-time constant and is copied
     * into the code that uses it. Unlike the strings, it is not read from any property.
     */
    public  final static int GPS_REQUEST = 1000;

    /**
     * Each endpoint is concatenated from URL_ROOT at class initialisation. Assigning URL_ROOT
     * later leaves every one of these fields pointing at the old root.
     */
    public static String URL_OTP_SIGNUP = URL_ROOT + "/api/v1/otp/signup/";
    public static String URL_SIGNUP_VERIFY = URL_ROOT + "/api/v1/otp/signup/verify/";
    public static String URL_FIREBASE_LOGIN = URL_ROOT + "/api/v1/firebase/login/";
    public static String URL_FIREBASE_SIGNUP = URL_ROOT + "/api/v1/firebase/signup/";
    public static String URL_OTP_LOGIN = URL_ROOT + "/api/v1/otp/login/";
    public static String URL_CHECK_LOGIN = URL_ROOT + "/api/v1/check/login/";
    public static String URL_LOGIN_VERIFY = URL_ROOT + "/api/v1/otp/login/verify/";
    public static String URL_HOME = URL_ROOT + "/api/v1/course/subjects/";
    /**
     * The token refresh path sits outside the versioned /api/v1/ tree.
     */
    public static String URL_REFRESH_TOKEN = URL_ROOT + "/api/token/refresh/";
    public static String URL_COURSES = URL_ROOT + "/api/v1/courses/";
    public static String URL_COURSE_SUB_STATUS = URL_ROOT + "/api/v1/course/sub/status/";
    public static String URL_USER_SUBSCRIPTIONS = URL_ROOT + "/api/v1/user/subscriptions/";
    public static String URL_SUBSCRIPTIONS = URL_ROOT + "/api/v1/subscriptions/";
    public static String URL_SUBSCRIPTION_DETAILS = URL_ROOT + "/api/v1/subscription/details/";
    /**
     * Only the trial subscription endpoint uses the v2 API.
     */
    public static String URL_SUBSCRIPTION_TRIAL = URL_ROOT + "/api/v2/subscription/trial/";
    public static String URL_SUBSCRIPTION_FREE = URL_ROOT + "/api/v1/subscription/free/";
    public static String URL_SUBJECT = URL_ROOT + "/api/v1/single/subject/";
    public static String URL_COMPLETE_PROFILE = URL_ROOT + "/api/v1/complete/profile/new/";
    public static String URL_CREATE_STUDENT = URL_ROOT + "/api/v1/create/student/";
    public static String URL_UPDATE_STUDENT = URL_ROOT + "/api/v1/update/student/";
    public static String URL_USER_STUDENTS = URL_ROOT + "/api/v1/user/students/";
    public static String URL_SET_PRIMARY_STUDENT = URL_ROOT + "/api/v1/set/primary/student/";
    public static String URL_UPDATE_ACCOUNT = URL_ROOT + "/api/v1/update/account/";
    public static String URL_CHAPTER_QUIZ_ANSWER = URL_ROOT + "/api/v1/chapter/quiz/answer/";
    public static String URL_ADD_TIMELINE = URL_ROOT + "/api/v1/add/timeline/";
    public static String URL_GET_STREAM = URL_ROOT + "/api/v1/get/stream/";
    public static String URL_SET_SYLLABUS = URL_ROOT + "/api/v1/set/syllabus/";
    public static String URL_PROFILE_TIMELINE = URL_ROOT + "/api/v1/profile/timeline/";
    public static String URL_LIVE_CLASSES = URL_ROOT + "/api/v1/live/classes/";
    public static String URL_PAY_ORDER = URL_ROOT + "/api/v1/pay/order/";
    public static String URL_SUB_KEY = URL_ROOT + "/api/v1/sub/key/";
    public static String URL_VERIFY_PAY_ORDER = URL_ROOT + "/api/v1/verify/pay/order/";
    public static String URL_GET_DOWNLOAD_URL = URL_ROOT + "/api/v1/get/download/url/";
    public static String URL_OTP_RESEND = URL_ROOT + "/api/v1/otp/resend/";
    public static String URL_CHAPTER_QUIZ = URL_ROOT + "/api/v1/chapter/quiz/";

}
