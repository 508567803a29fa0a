/*
 * Runs one survey at a time and reports its outcome to a single registered listener. initialize
 * only sets the flag that startSurveyActivity requires. startSurveyActivity checks that flag, a
 * busy flag and the hash, then stores the hash and opens SimpleFragmentActivity. The result
 * returns through setSurveyCallback, which turns a null error into a success callback or maps the
 * error code to a CGError, then clears the busy flag so the next survey can start. mSurveyHash,
 * isExecuting and startTime carry the state across that round trip.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSurveyHelper extends BaseMarketingHelper {

    public static final String LOG_TAG = CGSurveyHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.8.0", 0);

    // 调查结果监听的接口
    public interface OnSurveyFinishedListener extends Proguard {
        void OnSurveySubmitFail(CGError errBody);
        void OnSurveySubmitSuccess(String surveyHash);
    }

    /**
     * Static, so one listener serves every instance. Registering again replaces the previous
     * listener, and registering null leaves outcomes only logged.
     */
    private static CGSurveyHelper.OnSurveyFinishedListener surveyFinishedListener = null;
    public void registerSurveyFinishedListener(CGSurveyHelper.OnSurveyFinishedListener surveyFinishedListener) {
        CGSurveyHelper.surveyFinishedListener = surveyFinishedListener;
    }
    public CGSurveyHelper.OnSurveyFinishedListener getSurveyFinishedListener() {
        return CGSurveyHelper.surveyFinishedListener;
    }
    /**
     * SMError.errorCode values that notifySurveyError recognises, each mapped to one CGError
     * constant.
     */
    private static final int ERROR_CODE_TOKEN = 1;
    private static final int ERROR_CODE_BAD_CONNECTION = 2;
    private static final int ERROR_CODE_RESPONSE_PARSE_FAILED = 3;
    private static final int ERROR_CODE_COLLECTOR_CLOSED = 4;
    private static final int ERROR_CODE_RETRIEVING_RESPONSE = 5;
    private static final int ERROR_CODE_SURVEY_DELETED = 6;
    private static final int ERROR_CODE_RESPONSE_LIMIT_HIT = 7;
    private static final int ERROR_CODE_RESPONDENT_EXITED_SURVEY = 8;
    private static final int ERROR_CODE_NONEXISTENT_LINK = 9;
    private static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 10;

    //当前调查的surveyHash
    private String mSurveyHash;

    /**
     * Set at launch and used only for the duration in setSurveyCallback's log: a launch at 1000 ms
     * and a result at 4500 ms logs 3500.
     */
    private long startTime;

    /**
     * True from launch until setSurveyCallback. While it is set, startSurveyActivity ignores new
     * requests without calling the listener.
     */
    private boolean isExecuting;

    /**
     * Set by initialize and never cleared in the shown code.
     */
    private boolean moduleInitialized = false;

    private CGSurveyHelper(){
        super();
    }

    public static final CGSurveyHelper instance = new CGSurveyHelper();

    public static CGSurveyHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("caltanix survey init!").build());

        // No setup or parameters are needed; params is not read.
        moduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        // Surveys may run before any user has logged in.
        return false;
    }

    @Override
    public void traceRum(CGNormalReportLog cgNormalReportLog) {
        if( cgNormalReportLog != null ){
            LogUtil.terminal(cgNormalReportLog);
        }
    }

    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);

    private void notifySurveySuccessful(CGSurveyHelper.OnSurveyFinishedListener listener, String surveyHash){
        if( listener!=null  ){
            // On the only call path the argument is mSurveyHash, so the callback and the log below
            // report the same hash.
            listener.OnSurveySubmitSuccess(surveyHash);
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("submit successful:"+mSurveyHash).build());
    }

    /**
     * An unknown error code still ends the run, because setSurveyCallback clears isExecuting after
     * this returns.
     */
    private void notifySurveyError(CGSurveyHelper.OnSurveyFinishedListener listener, SMError smError){
        // Only codes 1 to 10 reach a listener. Any other code, for example 11, matches no case, so
        // the listener gets no failure callback and nothing is logged here.
        switch (smError.errorCode){
            case ERROR_CODE_TOKEN:
                dispatchError(listener, CGError.SurveyMonkeyToken, smError);
                break;
            case ERROR_CODE_BAD_CONNECTION:
                dispatchError(listener, CGError.SurveyMonkeyBadConnection, smError);
                break;
            case ERROR_CODE_RESPONSE_PARSE_FAILED:
                dispatchError(listener, CGError.SurveyMonkeyResponseParseFailed, smError);
                break;
            case ERROR_CODE_COLLECTOR_CLOSED:
                dispatchError(listener, CGError.SurveyMonkeyCollectorClosed, smError);
                break;
            case ERROR_CODE_RETRIEVING_RESPONSE:
                dispatchError(listener, CGError.SurveyMonkeyRetrievingResponse, smError);
                break;
            case ERROR_CODE_SURVEY_DELETED:
                dispatchError(listener, CGError.SurveyMonkeySurveyDeleted, smError);
                break;
            case ERROR_CODE_RESPONSE_LIMIT_HIT:
                dispatchError(listener, CGError.SurveyMonkeyResponseLimitHit, smError);
                break;
            case ERROR_CODE_RESPONDENT_EXITED_SURVEY:
                dispatchError(listener, CGError.SurveyMonkeyRespondentExitedSurvey, smError);
                break;
            case ERROR_CODE_NONEXISTENT_LINK:
                dispatchError(listener, CGError.SurveyMonkeyNonExistentLink, smError);
                break;
            case ERROR_CODE_INTERNAL_SERVER_ERROR:
                dispatchError(listener, CGError.SurveyMonkeyInternalServerError, smError);
                break;
        }
    }

    private void dispatchError(CGSurveyHelper.OnSurveyFinishedListener listener, CGError error, SMError smError){
        // The extra on the CGError is JSON text holding the SMError's domain and description and
        // the current hash. org.json drops a key whose value is null, so a null hash leaves out
        // "hash". If a put throws, the keys added before it are kept.
        JSONObject errorJson = new JSONObject();
        try{
            if(smError!=null){
                errorJson.put("domain", smError.getDomain());
                errorJson.put("description", smError.getDescription());
            }
            errorJson.put("hash", mSurveyHash);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        error.setExtra(errorJson.toString());
        if(listener != null){
            listener.OnSurveySubmitFail(error);
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("error code:"+error.getErrCode()+",error body："+error.toJsonString()).build());
    }

    /**
     * Entry point for the survey result: a null smError means success. It is the only place that
     * clears isExecuting, so if it is never called, later surveys stay blocked.
     */
    public void setSurveyCallback(SMError smError){
        OnSurveyFinishedListener listener = getSurveyFinishedListener();
        if(smError == null){
            notifySurveySuccessful(listener, mSurveyHash );
        }
        else{
            notifySurveyError(listener, smError);
        }
        // Cleared only after the listener has run, so a listener that starts another survey from
        // inside its callback is ignored as still busy.
        isExecuting = false;
        mLogUtil.logToTerminal(
                mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("onActivityResult")
                        .eTag("survey-load-finished")
                        .logs(String.format("current hash: %s, state: %s, duration time: %d", mSurveyHash, (smError==null?"successful":"failed"), System.currentTimeMillis()-startTime))
                        .build()
        );
    }

    public void startSurveyActivity(Activity activity, String surveyHash, JSONObject... passParamObj){
        // Before initialize, the request is only logged; the listener is not called.
        if( !moduleInitialized ){
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[caltanix error]: survey module isn`t inited").build());
            return;
        }

        if(isExecuting){
            return;
        }

        // An empty hash fails right away with SurveyMonkeyUnknown and leaves mSurveyHash and
        // isExecuting as they were.
        if(surveyHash == null || surveyHash.equals("") ){
            OnSurveyFinishedListener listener = getSurveyFinishedListener();
            if(listener != null){
                listener.OnSurveySubmitFail(CGError.SurveyMonkeyUnknown);
            }
            return;
        }
        mSurveyHash = surveyHash;
        JSONObject paramObj = null;
        // Only the first optional parameter object is used and any extras are ignored; with none,
        // null is passed on.
        if( passParamObj.length > 0 ){
            paramObj = passParamObj[0];
        }

        gotoSMActivity(activity, paramObj);

    }

    /**
     * Launches with mSurveyHash, so startSurveyActivity must store the new hash before this call.
     */
    private void gotoSMActivity(Activity activity, JSONObject passParamObj){
        // The flag and start time are set after the launch call; if startActivity throws,
        // isExecuting stays false.
        SimpleFragmentActivity.startActivity( activity,  mSurveyHash ,  passParamObj);
        isExecuting = true;
        startTime = System.currentTimeMillis();
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("invoke survey hash:"+mSurveyHash+",pass param:"+(passParamObj!=null?passParamObj.toString():null)).build());
    }

}
