/*
 * Wraps an object in a java.lang.reflect.Proxy that logs API calls. When the interface method
 * called through the proxy carries CGApiAnnotation, a task is posted to the main thread. That task
 * turns the arguments into a JSON object of "param(i)" entries, logs it, optionally sends a RUM
 * log, and passes it to VerificationUtils.FunctionSendToPc. The real method then runs on the
 * calling thread; its exception is unwrapped and rethrown, and its run time is logged.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AopInvocationHandler implements InvocationHandler {
    private Object obj;
    private Handler handler;
    /**
     * The proxy implements only the interfaces declared directly on obj's class, not those of its
     * superclasses. T must therefore be one of those interfaces; asking for the concrete class
     * makes the unchecked cast fail with ClassCastException at the call site.
     */
    public static <T> T newInstance(T obj){
        Class aClass = obj.getClass() ;
        return (T) Proxy.newProxyInstance(aClass.getClassLoader(),aClass.getInterfaces() ,new AopInvocationHandler(obj));
    }

    private AopInvocationHandler(Object obj) {
        this.obj = obj;
        // Tied to the main looper, so the logging task always runs on the main thread. When the
        // call itself is made on the main thread, that task runs only after the real method has
        // returned.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        // The Method passed in is the interface method the proxy was called through, so the
        // annotation must sit on the interface declaration to be seen.
        final CGApiAnnotation annotation = method.getAnnotation(CGApiAnnotation.class);
        if (annotation != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //Print method name/参数 名
                    LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(),annotation.moduleName()).logLevel(CGLog.LogLevel.d).methodName(method.getName()).logs(String.format("ApiAnnotation clazz: %s", method.getName())).build());
                    JSONObject paramsJSON = new JSONObject();
                    // The args array is read when the posted task runs, not when the call is made.
                    // An argument the real method changes in between is logged in its changed
                    // state.
                    if (args != null){
                        for (int i = 0;i < args.length;i ++){
                            try{
                                // A null argument makes getClass throw. The outer catch swallows
                                // the exception, and that parameter is left out of paramsJSON.
                                Class<? extends Object> clz = args[i].getClass();
                                // Simple values become their toString text. For example, the
                                // arguments ("abc", 5) yield {"param(0)":"abc","param(1)":"5"}.
                                if (args[i] instanceof String||args[i] instanceof Long||args[i] instanceof Integer||args[i] instanceof Boolean||args[i] instanceof Float||args[i] instanceof Enum) {
                                    paramsJSON.put(String.format("param(%d)", i), args[i].toString());
                                }else if(args[i] instanceof List){
                                    List<Object> lists = (List<Object>) args[i];
                                    JSONArray jsonArray = new JSONArray(lists);
                                    paramsJSON.put(String.format("param(%d)", i), jsonArray);
                                }else {
                                    String methodName = null;
                                    // Any other argument is matched by its exact runtime class
                                    // name to pick a public no-arg method whose String result
                                    // becomes the value. Subclasses fall to default, which records
                                    // only the class name.
                                    switch (clz.getName()){
                                        case "java.lang.String":
                                            paramsJSON.put(String.format("param(%d)", i), args[i].toString());
                                            methodName = null;
                                            break;
                                        case "com.caltanix.sdk.CGSettings":
                                            methodName = "toJsonString";
                                            break;
                                        case "com.caltanix.sdk.CGSdk$CGLanguage":
                                            methodName = "toString";
                                        case "com.caltanix.sdk.internal.UserInfo":
                                            methodName = "toString";
                                            break;
                                        case "com.caltanix.sdk.account.CGAccountType":
                                            methodName = "getSocialType";
                                            break;
                                        case "com.caltanix.sdk.advertising.CGAdvertising$CGAdvertisingType":
                                            methodName = "name";
                                            break;
                                        case "com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper$SetUserType":
                                            methodName = "name";
                                            break;
                                        case "org.json.JSONObject":
                                            methodName = "toString";
                                            break;
                                        case "java.util.HashMap":
                                            methodName = "toString";
                                            // The class name is written first and replaced by the
                                            // toString text once that call succeeds.
                                            paramsJSON.put(String.format("param(%d)", i),clz.getName());
                                            break;
                                        default:
                                            methodName = null;
                                            paramsJSON.put(String.format("param(%d)", i),clz.getName());
                                            break;
                                    }
                                    if (!TextUtils.isEmpty(methodName)){
                                        try {
                                            // getMethod finds public methods only. A missing
                                            // method, a failing call or a non-String result is
                                            // caught below, so the entry keeps any value put
                                            // before it or stays absent.
                                            Method argMethod = args[i].getClass().getMethod(methodName);
                                            if (argMethod != null){
                                                String res = (String) argMethod.invoke(args[i]);
                                                paramsJSON.put(String.format("param(%d)", i), res);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    //Print method name/参数 名
                    LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(),annotation.moduleName()).logLevel(CGLog.LogLevel.d).methodName(method.getName()).logs(String.format("ApiAnnotation method:%s ,params: %s", method.getName(), paramsJSON.toString())).build());
                    //仓库打印log
                    if (annotation.needRumReport()) {
                        // A second log, of type rum, carrying the same method name and parameters.
                        LogUtil.terminal(new CGNormalReportLog.Builder(annotation.logTag(),annotation.moduleName()).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(method.getName()).logs(String.format("method:%s ,params: %s", method.getName(), paramsJSON.toString())).build());
                    }
                    //发送给PC
                    VerificationUtils.FunctionSendToPc(method.getName(),paramsJSON.toString(),0);
                }
            });
        }
        //调用真实场景
        long startTime = System.currentTimeMillis();
        // An exception thrown by the target method is rethrown to the caller as it was thrown.
        // Because the elapsed-time log below is skipped in that case, failures are not timed.
        Object result;
        try {
            // The real call runs on the caller's thread without waiting for the posted logging
            // task.
            result = method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        long endTime = System.currentTimeMillis();
        // The elapsed time covers only the real call; for example, a start of 1000 and an end of
        // 1042 log "42ms". Posting the logging task happens before startTime is read, so it is not
        // counted.
        LogUtil.terminal(new CGNormalReportLog.Builder("AopInvocationHandler","base").logLevel(CGLog.LogLevel.d).methodName(method.getName()).logs("ApiAnnotation " + method.getName() + " 方法耗时：" + (endTime - startTime) + "ms").build());
        return result;
    }
}
