package com.caltanix.sdk.domain;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

/**
 * Checks whether the server domain of a module can be reached. Modules call it after a request to
 * their server failed; the outcome is reported as a rum log of that module.
 */
public class CGDomainConnectivityChecker {
    private static final String LOG_TAG = "CGDomainConnectivityChecker";
    /**
     * In milliseconds, so a connect gets up to 3.5 s.
     */
    private static final int TIMEOUT_MS = 3500;
    private static final CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();

    public static CGDomainConnectivityChecker getInstance() {
        return instance;
    }

    /**
     * Checks again, on a new thread, the domain of the module's server URL with a TCP connect
     * (the URL's port, else 443 for https and 80 otherwise) within 3.5 s.
     */
    public void retryCheckModuleDomain(final String module) {
        final String url = getModuleUrl(module);
        // A null or empty URL is logged at debug and no thread is started.
        final Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "no server domain known for module " + module);
            return;
        }
        final String host = uri.getHost();
        final int port = uri.getPort() > 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        // The TCP connect blocks. Each call starts its own thread, with no merging of repeated
        // checks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable = SystemUtil.checkDomainConnectivity(host, port, TIMEOUT_MS);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, module)
                        .logType(CGLog.LogType.rum)
                        .logLevel(reachable ? CGLog.LogLevel.d : CGLog.LogLevel.e)
                        .methodName("retryCheckModuleDomain")
                        .eTag("domain-connectivity-check")
                        .currentState(reachable ? "reachable" : "unreachable")
                        .logs(String.format("%s:%d", host, port))
                        .build());
            }
        }).start();
    }

    private static String getModuleUrl(String module) {
        if (CGNormalReportLog.CAFFEINE_MODULE.equals(module)) {
            return CGCaffeine.getInstance().getRegisterUrl();
        }
        if (CGNormalReportLog.BI_MODULE.equals(module)) {
            return CGBi.getInstance().getEndpoint();
        }
        // Modules other than caffeine and BI have no known URL and are only logged.
        return null;
    }
}
