package com.surveymonkey.surveymonkeyandroidsdk.utils;

/**
 * Stand-in for the SurveyMonkey SDK's error (the SDK is not served): a code, its domain and a
 * description.
 */
public class SMError {

    public static final String DOMAIN = "SurveyMonkey";

    public static final int ERROR_CODE_BAD_CONNECTION = 2;
    public static final int ERROR_CODE_RESPONDENT_EXITED_SURVEY = 8;

    public final int errorCode;
    private final String description;

    public SMError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getDomain() {
        return DOMAIN;
    }

    public String getDescription() {
        return description;
    }
}
