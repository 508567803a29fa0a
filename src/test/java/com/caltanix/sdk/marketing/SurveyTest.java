/*
 * Runs surveys through the SDK's real start, the survey helper and the screen it opens, and
 * records each listener callback as a string in results. openScreen asks the helper to start the
 * survey, takes the intent Robolectric captured from the launcher, and builds
 * SimpleFragmentActivity from that intent so the screen sees the same extras. The cases cover
 * submitting, pressing back, lost connectivity, the mapping of survey error codes to CGError, an
 * empty hash and a module that is not initialized.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.marketing.survey.CGSurveyHelper;
import com.caltanix.sdk.marketing.survey.SimpleFragmentActivity;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Surveys from the real start through CGSurveyHelper and SimpleFragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /** What the listener got: "ok:hash" or the error's JSON. */
    private final List<String> results = new ArrayList<>();

    private Activity startWithListener() throws Exception {
        Activity launcher = SdkTest.start();
        // The listener is registered after start and writes into the instance field; JUnit makes a
        // new test instance per test, so results starts empty in each one.
        CGSurveyHelper.getInstance().registerSurveyFinishedListener(new CGSurveyHelper.OnSurveyFinishedListener() {
            public void OnSurveySubmitFail(CGError errBody) {
                results.add(errBody.toJsonString());
            }

            public void OnSurveySubmitSuccess(String surveyHash) {
                results.add("ok:" + surveyHash);
            }
        });
        return launcher;
    }

    /** Opens the survey screen the helper asked for. */
    private static Activity openScreen(Activity launcher, String hash, JSONObject params) {
        CGSurveyHelper.getInstance().startSurveyActivity(launcher, hash, params);
        // getNextStartedActivity consumes the captured intent, so a later null means no new
        // activity was started.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void submittedSurveyReachesListener() throws Exception {
        Activity launcher = startWithListener();
        Activity screen = openScreen(launcher, "HASH1", new JSONObject("{\"uid\":\"u1\"}"));

        CGSurveyHelper.getInstance().startSurveyActivity(launcher, "HASH2");
        // While one survey screen is open, a second start request is ignored and launches nothing.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The submit control is found by its view tag "submit".
        screen.getWindow().getDecorView().findViewWithTag("submit").performClick();
        assertEquals(List.of("ok:HASH1"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedOrFailedSurveyReachesListener() throws Exception {
        Activity launcher = startWithListener();
        Activity screen = openScreen(launcher, "HASH3", null);
        screen.onBackPressed();
        JSONObject error = new JSONObject(results.get(0));
        // Pressing back reports the respondent-exited error, with the survey hash carried in the
        // extra JSON.
        assertEquals(CGError.SurveyMonkeyRespondentExitedSurvey.getErrCode(), error.getInt("err_code"));
        assertEquals("HASH3", new JSONObject(error.getString("extra")).getString("hash"));
        assertTrue(screen.isFinishing());

        screen = openScreen(launcher, "HASH4", null);
        // Clearing the active network makes the next submit fail with the bad-connection error
        // instead of succeeding.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.getWindow().getDecorView().findViewWithTag("submit").performClick();
        assertEquals(CGError.SurveyMonkeyBadConnection.getErrCode(), new JSONObject(results.get(1)).getInt("err_code"));
    }

    /** Codes 1..10 map to 5000..5009; an unknown code reports nothing but still ends the run. */
    @Test
    public void errorCodesMapToSurveyErrors() throws Exception {
        startWithListener();
        // Each code lands at index code - 1 in results, and its err_code is 4999 + code. For
        // example, code 1 gives 5000 and code 10 gives 5009.
        for (int code = 1; code <= 10; code++) {
            CGSurveyHelper.getInstance().setSurveyCallback(new SMError(code, "d" + code));
            JSONObject error = new JSONObject(results.get(code - 1));
            assertEquals(4999 + code, error.getInt("err_code"));
            assertEquals("d" + code, new JSONObject(error.getString("extra")).getString("description"));
        }
        // Code 42 is outside 1..10, so no callback is added and the size stays 10.
        CGSurveyHelper.getInstance().setSurveyCallback(new SMError(42, "unknown"));
        assertEquals(10, results.size());
    }

    @Test
    public void emptyHashOrNotInitialized() throws Exception {
        Activity launcher = startWithListener();
        // An empty hash reports SurveyMonkeyUnknown at once and starts no screen.
        CGSurveyHelper.getInstance().startSurveyActivity(launcher, "");
        assertEquals(CGError.SurveyMonkeyUnknown.getErrCode(), new JSONObject(results.get(0)).getInt("err_code"));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // Here moduleInitialized is looked up on CGSurveyHelper itself, because the reflection
        // helper only finds fields declared on the class it is given.
        GoogleAnalyticsTest.set(CGSurveyHelper.getInstance(), CGSurveyHelper.class, "moduleInitialized", false);
        CGSurveyHelper.getInstance().startSurveyActivity(launcher, "HASH5");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // When the module is not initialized, the helper neither opens a screen nor calls the
        // listener.
        assertEquals(1, results.size());

        // A fresh start initializes the module again, so the same hash now opens a screen, and its
        // back press adds the second result.
        SdkTest.start();
        openScreen(launcher, "HASH5", null).onBackPressed();
        assertEquals(2, results.size());
    }
}
