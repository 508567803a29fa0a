/*
 * Opens a full-screen survey. startActivity packs the survey hash and the params (as JSON text)
 * into the intent, and onCreate parses them back and adds the survey fragment over the content
 * view. When the fragment finishes, or the back key is pressed, the error is passed to the survey
 * helper before the screen closes; the error is null on a normal finish.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.utils.LogUtil;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷页面：显示 surveyHash 对应的问卷（带上参数）；提交、关闭或失败时把结果交给
 * CGSurveyHelper.setSurveyCallback 并关闭页面
 */
public class SimpleFragmentActivity extends Activity implements SMFeedbackFragment.Listener {

    private static final String LOG_TAG = "SimpleFragmentActivity";
    private static final String EXTRA_SURVEY_HASH = "survey_hash";
    private static final String EXTRA_PARAMS = "survey_params";

    public static void startActivity(Activity activity, String surveyHash, JSONObject params) {
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        intent.putExtra(EXTRA_SURVEY_HASH, surveyHash);
        // A JSONObject cannot be put in an intent, so it travels as text; null params leave the
        // extra null, and onCreate then passes null params to the fragment.
        intent.putExtra(EXTRA_PARAMS, params == null ? null : params.toString());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its survey fragment back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        JSONObject params = null;
        try {
            String paramsJson = getIntent().getStringExtra(EXTRA_PARAMS);
            params = paramsJson == null ? null : new JSONObject(paramsJson);
        } catch (JSONException e) {
            // Unreadable params are only logged, and the survey still opens with null params.
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "survey params error");
        }
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, SMFeedbackFragment.newInstance(getIntent().getStringExtra(EXTRA_SURVEY_HASH), params))
                .commit();
    }

    /**
     * Closing the screen counts as the respondent leaving the survey.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called: the screen closes through finish() in
        // onFeedbackFinished, after the helper has been told about the exit.
        onFeedbackFinished(null, new SMError(SMError.ERROR_CODE_RESPONDENT_EXITED_SURVEY, "Respondent exited the survey"));
    }

    @Override
    public void onFeedbackFinished(JSONObject response, SMError error) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "survey finished, response: " + response
                + (error == null ? "" : ", error: " + error.errorCode + " " + error.getDescription()));
        CGSurveyHelper.getInstance().setSurveyCallback(error);
        finish();
    }
}
