/*
 * Connects the SDK's marketing layer to Firebase Analytics. A stored enable flag, read at each
 * start, decides whether initialize gets the FirebaseAnalytics instance. That instance is the only
 * state the other methods share. Each method that calls Firebase skips its work, or only logs,
 * while the instance is still null, so initialize must run first. Events pass through
 * onTraceData's channel filter into traceEvent, which converts JSON parameters to a Bundle with
 * jsonToBundle. Consent, user id and user properties go straight to Firebase.
 */
package com.caltanix.sdk.marketing.googleanalytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleanalyticsHelper extends BaseMarketingHelper {

    private static final String LOG_TAG = CGGoogleanalyticsHelper.class.getSimpleName();
    /**
     * Joins the two parts with a dot, giving "7.0.18.0.0"; initialize reports this string in its
     * first log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.18.0", 0);
    /**
     * Shared instance created when the class loads and returned by getInstance; the public
     * constructor still lets other code make separate instances, each with its own Firebase
     * reference.
     */
    private static final CGGoogleanalyticsHelper instance = new CGGoogleanalyticsHelper();

    /**
     * Stored through LocalStorageUtils; when the key is missing, both readers default to true, so
     * analytics is on unless it was turned off.
     */
    public static final String KEY_ANALYTICS_ENABLE = "KEY_ANALYTICS_ENABLE"; // 是否启用

    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);


    /**
     * Null until initialize runs with analytics enabled; no shown code sets it back to null, so
     * turning analytics off later does not release it in this process.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Startup path: it checks the stored flag with the given context, then calls initialize with
     * an empty object, so no new "enable" value is saved and the stored flag alone decides. If
     * reading the flag throws, the error is logged and initialization still goes ahead. initialize
     * then reads the flag again through ContextConstantUtils' context, not the one passed here.
     */
    public void inited(Context context){
        try{
            boolean enable = LocalStorageUtils.retrieveBoolean(context, KEY_ANALYTICS_ENABLE, true);
            if( !enable){
                traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics close").build());
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }

        try{
            initialize(new JSONObject());
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics opened").build());
        }catch (Exception e){
            e.printStackTrace();
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs(e.getMessage()).build());
        }
    }

    /**
     * 设置用户授权信息
     */
    public void setConsentByInvoke(boolean adStorage, boolean adUserData, boolean adPersonalization, boolean analyticsStorage){
        // All four consent types are always sent together, with true mapping to GRANTED and false
        // to DENIED. For example, (true, false, false, true) grants ad storage and analytics
        // storage and denies ad user data and ad personalization. Called before initialize, the
        // choice is only logged; it is neither kept nor applied later.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("[CG-CMP-FUNC] call [setConsentByInvoke] firebase setConsent adStorage(%b) adUserData(%b) adPersonalization(%b) analyticsStorage(%b)",adStorage,adUserData,adPersonalization,analyticsStorage));
        if(mFirebaseAnalytics!=null){
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new HashMap<>(4);

            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, adStorage? FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, adUserData?FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, adPersonalization?FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, analyticsStorage?FirebaseAnalytics.ConsentStatus.GRANTED: FirebaseAnalytics.ConsentStatus.DENIED);

            mFirebaseAnalytics.setConsent(consentSettings);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke finish.");
        }else{
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null");
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("[CG-CMP-FUNC] call setConsentByInvoke. mFirebaseAnalytics==null").build());
        }
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // A stored "enable" value is read before this run stores the new one, so turning
        // analytics off takes effect on a later start.
        boolean enable = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentContext(), KEY_ANALYTICS_ENABLE, true);
        // Only an explicit "enable" key changes the stored flag; inited passes none.
        if (params.has("enable")){
            LocalStorageUtils.save(ContextConstantUtils.getCurrentContext(), KEY_ANALYTICS_ENABLE,params.getBoolean("enable"));
        }
        if (!enable){
            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs("google analytics close").build());
            return;
        }

        // Reused across repeated initialize calls, so a second call only fetches the app instance
        // id again.
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ContextConstantUtils.getCurrentContext());
        }

        // Sets the flag that isModuleInitialized returns; it is left unchanged when analytics is
        // disabled, because of the early return above.
        moduleInitialized = (mFirebaseAnalytics!=null);


        if(moduleInitialized){
            // The app instance id arrives asynchronously. A successful, non-empty result is stored
            // in ContextConstantUtils under "cg_faid". A failed task or an empty id leaves that
            // key unchanged.
            mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if(task.isSuccessful()){
                        String appInstanceId = task.getResult();
                        if(!TextUtils.isEmpty(appInstanceId)){
                            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"FirebaseAnalytics appInstanceId:"+appInstanceId);
                            ContextConstantUtils.setNormalKV("cg_faid",TextUtils.isEmpty(appInstanceId)?"":appInstanceId);
                        }
                        else{
                            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"FirebaseAnalytics appInstanceId: null");
                        }
                    }
                }
            });
        }
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.e).logs("google analytics opened:" + moduleInitialized).build());
    }

    public CGGoogleanalyticsHelper() {
        super();
    }

    @Override
    public void traceRum(CGNormalReportLog cgNormalReportLog) {
        if( cgNormalReportLog != null ){
            LogUtil.terminal(cgNormalReportLog);
        }
    }

    /**
     * 用户登录
     * @param openId
     */
    @Override
    public void onUserLogin(String openId) {
        // A login before initialize is dropped, not queued; openId is passed to Firebase as given.
        if (mFirebaseAnalytics != null){
            mFirebaseAnalytics.setUserId(openId);
        }
    }

    /**
     * 是否初始化
     * @return
     */
    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public static  CGGoogleanalyticsHelper getInstance(){
        return instance;
    }

    @Override
    public void onTraceData(String eventName, JSONObject eventParams,int whichDataChannel) {
        // 0x20: adjust channel bit, -1: all channels
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).
                logLevel(CGLog.LogLevel.d)
                .logs(String.format("[century game] google analytics onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.ADJUST:%d"
                        ,whichDataChannel,whichDataChannel & 0x20
                        )).build());
        // Example: whichDataChannel 0x21 gives 0x21 & 0x20 = 0x20, so the event is traced; 0x01
        // gives 0 and is only logged.
        if (whichDataChannel == -1 || (whichDataChannel & 0x20) != 0) {
            traceEvent(eventName, eventParams);
        }
    }

    /**
     * Each key of params becomes one Firebase user property. When Firebase is ready, params must
     * not be null, because keys() is called on it directly.
     */
    public void setUserPropertis(JSONObject params){
        if(mFirebaseAnalytics==null){
            mLogUtil.logToTerminal(
                    mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("setUserPropertis")
                            .eTag("marketing-call-init")
                            .eventParams(params!=null?params.toString():null)
                            .logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null")
                            .build()
            );
            return;
        }

        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            try {
                String key = it.next();
                // Every value is sent as text: the number 5 becomes "5", and a nested object
                // becomes its JSON text.
                mFirebaseAnalytics.setUserProperty(key, String.valueOf(params.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null eventParams still sends the event, because jsonToBundle then returns an empty Bundle.
     * Both branches make the same logEvent call and differ only in the log text.
     */
    public void traceEvent(String eventName, JSONObject eventParams){
        if(mFirebaseAnalytics==null){
            mLogUtil.logToTerminal(
                    mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("traceEvent")
                            .eTag("marketing-call-init")
                            .eventParams(eventName)
                            .logs("[caltanix] GoogleAnalytics setUserPropertis fail:mFirebaseAnalytics ==null")
                            .build()
            );
            return;
        }

        Bundle eventParamsBundle = jsonToBundle(eventParams);
        if(eventParams==null){
            mFirebaseAnalytics.logEvent(eventName,  eventParamsBundle);

            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:null", eventName)).build());
        }
        else{
            mFirebaseAnalytics.logEvent(eventName,  eventParamsBundle);

            traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("google analytics trace data eventname:%s , eventParams:%s", eventName, eventParamsBundle.toString())).build());
        }
    }

    /**
     * Copies only values held as String, Long, Integer, Boolean, Float or Double. Other values,
     * such as nested objects or arrays, are skipped with no error. For example,
     * {"level":5,"tags":[1]} yields a Bundle holding only the int level = 5.
     */
    public Bundle jsonToBundle(JSONObject params){
        Bundle bundle = new Bundle();
        if (params == null){
            return bundle;
        }

        Iterator<String> it = params.keys();
        while (it.hasNext()){
            try {
                String key = it.next();
                Object value = params.get(key);
                if (value instanceof String){
                    bundle.putString(key, (String) value);
                } else if (value instanceof Long){
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Integer){
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Boolean){
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float){
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof Double){
                    bundle.putDouble(key, (Double) value);
                }
            } catch (JSONException e) {
                // A JSONException on one key is printed, and the rest of the keys are still
                // copied.
                e.printStackTrace();
            }
        }
        return bundle;
    }
}
