/*
 * Error values for CGCallback.onError and the account delegate, each a numeric code with a
 * message. Codes are grouped by thousands: 1000 general, 2000 account, 3000 social, 4000 payment,
 * 5000 survey and 6000 photo. A caller attaches details with setExtra or setPaymentError, and
 * toJsonString renders code, message and whatever details are set.
 */
package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 错误码与错误信息
 * The named errors are shared instances: a caller that sets an extra or a payment error sets it on
 * a copy().
 */
public class CGError {

    // General
    public static final CGError ErrorUnspecific = new CGError(1000, "Unspecified error");

    // Account
    public static final CGError UserNotLoggedIn = new CGError(2000, "User is not logged in");
    public static final CGError LoginFailed = new CGError(2001, "Login failed");
    public static final CGError FailedToParseAccountResponse = new CGError(2002, "Failed to parse the account server response");
    public static final CGError InvalidPlatformToken = new CGError(2003, "Invalid platform token");
    public static final CGError AccountBoundToOther = new CGError(2004, "Account is already bound to another user");
    public static final CGError FacebookAccountBoundToOther = new CGError(2005, "Facebook account is already bound to another user");
    public static final CGError GoogleAccountBoundToOther = new CGError(2006, "Google account is already bound to another user");
    public static final CGError NaverAccountBoundToOther = new CGError(2007, "Naver account is already bound to another user");
    public static final CGError TwitterAccountBoundToOther = new CGError(2008, "Twitter account is already bound to another user");

    // Social
    public static final CGError DeviceUnSupportGoogleService = new CGError(3000, "Google Play services are not available on this device");
    public static final CGError GoogleSignInModeUnInit = new CGError(3001, "Google sign-in is not initialized");
    public static final CGError GoogleSignInUserCancel = new CGError(3002, "Google sign-in was cancelled or failed");

    // Payment
    public static final CGError InitCdKeyFailed = new CGError(4000, "Cd-key helper is not initialized");
    public static final CGError CdKeyIsEmptyFailed = new CGError(4001, "Cd-key is empty");
    public static final CGError CdKeyGameSendProductsFailed = new CGError(4002, "Cd-key exchange request failed");

    // Survey
    public static final CGError SurveyMonkeyToken = new CGError(5000, "Survey token error");
    public static final CGError SurveyMonkeyBadConnection = new CGError(5001, "Survey bad connection");
    public static final CGError SurveyMonkeyResponseParseFailed = new CGError(5002, "Survey response parse failed");
    public static final CGError SurveyMonkeyCollectorClosed = new CGError(5003, "Survey collector closed");
    public static final CGError SurveyMonkeyRetrievingResponse = new CGError(5004, "Survey error retrieving response");
    public static final CGError SurveyMonkeySurveyDeleted = new CGError(5005, "Survey deleted");
    public static final CGError SurveyMonkeyResponseLimitHit = new CGError(5006, "Survey response limit hit");
    public static final CGError SurveyMonkeyRespondentExitedSurvey = new CGError(5007, "Respondent exited the survey");
    public static final CGError SurveyMonkeyNonExistentLink = new CGError(5008, "Survey link does not exist");
    public static final CGError SurveyMonkeyInternalServerError = new CGError(5009, "Survey internal server error");
    public static final CGError SurveyMonkeyUnknown = new CGError(5010, "Survey unknown error");

    // Photo
    public static final CGError FailedToOpenGallery = new CGError(6000, "Failed to open the gallery");
    public static final CGError FailedToClipPhoto = new CGError(6001, "Failed to clip the photo");
    public static final CGError FailedToShowPicture = new CGError(6002, "Failed to show the picture");
    public static final CGError FailedToCompressedPicture = new CGError(6003, "Failed to compress the picture");
    public static final CGError CompressionPictureIsTooLarge = new CGError(6004, "Compressed picture is still too large");
    public static final CGError CompressionExpectationsNotMet = new CGError(6005, "Compression did not meet the expectations");

    /**
     * Code and message are fixed at construction; extra and paymentError start as null and are the
     * only state that can change.
     */
    private final int errCode;
    private final String errMsg;
    private String extra;
    private PaymentError paymentError;

    /**
     * Private, so the only instances are the named constants and those made by createUnKnowError
     * and copy.
     */
    private CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * A new error for a code that has no named constant, e.g. a status returned by a server.
     */
    public static CGError createUnKnowError(int errCode, String errMsg) {
        // The code is taken as given, with no check against the named codes, so it may repeat one
        // of them.
        return new CGError(errCode, errMsg);
    }

    /**
     * A new error with this one's code and message, and no extra or payment error yet.
     */
    public CGError copy() {
        return new CGError(errCode, errMsg);
    }

    public int getErrCode() {
        return errCode;
    }

    public void setExtra(String extra) {
        // Any string, null included; a null extra is left out of toJsonString's output.
        this.extra = extra;
    }

    public void setPaymentError(PaymentError paymentError) {
        // Replaces any payment error set before; null removes it from the JSON output.
        this.paymentError = paymentError;
    }

    /**
     * e.g. {"err_code":4001,"err_msg":"Cd-key is empty","payment_error":{"cdkey":"","through_cargo":"c1"}}
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("err_code", errCode);
            json.put("err_msg", errMsg);
            // JSONObject.put with a null value removes the key, so an unset extra does not appear
            // at all, as in the example above.
            json.put("extra", extra);
            // The nested object is written only when a payment error is set; its two fields go in
            // as stored, and a null one is left out of that object too.
            if (paymentError != null) {
                JSONObject payment = new JSONObject();
                payment.put("cdkey", paymentError.cdkey);
                payment.put("through_cargo", paymentError.throughCargo);
                json.put("payment_error", payment);
            }
        } catch (JSONException e) {
            // The catch handles the checked exception by printing the stack trace, and the JSON
            // built up to that point is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The cd-key and through cargo of the request a payment error belongs to.
     */
    public static class PaymentError {
        /**
         * Read directly by toJsonString through the outer class; neither changes once the object
         * is built.
         */
        private final String cdkey;
        private final String throughCargo;

        public PaymentError(String cdkey, String throughCargo) {
            this.cdkey = cdkey;
            this.throughCargo = throughCargo;
        }
    }
}
