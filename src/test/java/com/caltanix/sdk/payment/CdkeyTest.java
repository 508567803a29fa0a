/*
 * Exercises cd-key exchange from a real SDK start, with a logged-in user, against a local HTTP
 * endpoint that records each request and holds the set of valid keys. exchange calls the helper
 * with a Result delegate and waits for a callback, lastRequest finds the newest request sent for a
 * key, and monitoring polls the log endpoint for the service_monitoring trace of a call. Cases
 * cover a valid key, used and unknown keys, the checks that stop a call before any request is
 * sent, a second call while one is in flight, and server URLs set through initialize. Cases that
 * change the helper's state run SdkTest.start in finally to restore it.
 */
package com.caltanix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.payment.cdkey.CGCdkeyHelper;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CdkeyEndpoint;
import standin.LogEndpoint;
import standin.StandInServer;

/**
 * Cd-key exchange from the real start, with a logged-in user, against the payment stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CdkeyTest {

    /** Records what a delegate is told. */
    static class Result implements CGCdkeyHelper.Delegate {
        /**
         * Holds the cd-key and the through-cargo joined as "cdkey/throughCargo", so one string
         * compares both.
         */
        String success;
        CGError error;
        /**
         * Counts both callbacks, so a wait can stop on either one and a test can show that a
         * delegate was never called.
         */
        int calls;

        @Override
        public void onCdkeySuccess(String cdkey, String throughCargo) {
            success = cdkey + "/" + throughCargo;
            calls++;
        }

        @Override
        public void onCdkeyError(CGError paymentError) {
            error = paymentError;
            calls++;
        }
    }

    private static CGCdkeyHelper login(String uid) throws Exception {
        SdkTest.start();
        // The logged-in uid is what the request later carries as both uid and fpid when
        // isGameUserID is false.
        CGDataControl.logUserLogin(uid);
        return CGCdkeyHelper.getInstance();
    }

    private static Result exchange(String cdkey, boolean isGameUserID) throws Exception {
        Result result = new Result();
        // The through-cargo is "cargo-" plus the key, so a success for K-1 reads "K-1/cargo-K-1".
        CGCdkeyHelper.getInstance().exchange(cdkey, "googleplay", "s1", "cargo-" + cdkey, isGameUserID, result);
        // The callback arrives asynchronously, so the method polls until calls is set.
        assertTrue(SdkTest.await(() -> result.calls > 0));
        return result;
    }

    private static Map<String, String> lastRequest(String cdkey) {
        Map<String, String> last = null;
        for (Map<String, String> request : CdkeyEndpoint.requests()) {
            // Each match overwrites the previous one, so the last request for the key wins; the
            // result is null when none matches.
            last = cdkey.equals(request.get("cdkey")) ? request : last;
        }
        return last;
    }

    /** The service_monitoring trace whose property key contains part. */
    private static JSONObject monitoring(String key, String part) throws Exception {
        // A one-element array lets the lambda store what it finds, since the lambda cannot assign
        // a local variable.
        JSONObject[] found = new JSONObject[1];
        SdkTest.await(() -> {
            for (JSONObject e : LogEndpoint.received("d01global_rum", "service_monitoring")) {
                JSONObject p = e.optJSONObject("properties");
                // Every poll rescans all traces, and the last one whose property contains part is
                // kept.
                found[0] = p.optString(key).contains(part) ? p : found[0];
            }
            return found[0] != null;
        });
        // The result of await is not checked, so this assert supplies the failure message when no
        // trace ever arrived.
        assertTrue("no service_monitoring trace with " + part, found[0] != null);
        return found[0];
    }

    @Test
    public void validKeyIsRedeemedAndTraced() throws Exception {
        assertTrue(login("u7").canMakePurchases());
        CdkeyEndpoint.addKeys("K-1");
        Result result = exchange("K-1", false);
        assertEquals("K-1/cargo-K-1", result.success);
        Map<String, String> sent = lastRequest("K-1");
        assertEquals("u7", sent.get("uid"));
        assertEquals("u7", sent.get("fpid"));
        // game_id is not passed to exchange; the helper adds it to the request itself.
        assertEquals("2210", sent.get("game_id"));
        assertEquals("googleplay", sent.get("channel"));
        assertEquals("s1", sent.get("section"));

        // The trace is found by the quoted key inside its extra property.
        JSONObject trace = monitoring("extra", "\"K-1\"");
        assertEquals("success", trace.getString("http_status"));
        assertTrue(trace.getString("http_url").endsWith("/cdkey/exchange"));
        // response_size equals the byte length of the extra text in the default charset.
        assertEquals(trace.getString("extra").getBytes().length, trace.getInt("response_size"));
    }

    @Test
    public void usedAndUnknownKeysGiveTheServersStatusAndReason() throws Exception {
        login("u8");
        // update gives the current user the game user id "g8", which an isGameUserID exchange then
        // sends as uid.
        ContextConstantUtils.getCurrentUser().update("srv1", "g8", "name", "1", "0", false);
        CdkeyEndpoint.addKeys("K-2");
        assertEquals("K-2/cargo-K-2", exchange("K-2", true).success);
        // with isGameUserID the game user id is sent as uid
        assertEquals("g8", lastRequest("K-2").get("uid"));
        assertEquals("u8", lastRequest("K-2").get("fpid"));

        CGError used = exchange("K-2", true).error;
        // The server's status 2 becomes the error code, and the server's reason becomes err_msg.
        // The status also appears again inside extra.
        assertEquals(2, used.getErrCode());
        JSONObject json = new JSONObject(used.toJsonString());
        assertEquals("cdkey already used", json.getString("err_msg"));
        assertEquals("K-2", json.getJSONObject("payment_error").getString("cdkey"));
        assertEquals(2, new JSONObject(json.getString("extra")).getInt("status"));

        CGError unknown = exchange("K-none", false).error;
        // An unknown key comes back with status 3 and its own reason.
        assertEquals(3, unknown.getErrCode());
        assertEquals("cdkey not found", new JSONObject(unknown.toJsonString()).getString("err_msg"));
    }

    @Test
    public void emptyKeyNotInitializedAndNoDelegateSendNothing() throws Exception {
        CGCdkeyHelper helper = login("u9");
        int requests = CdkeyEndpoint.requests().size();
        Result empty = new Result();
        helper.exchange("", "p", "c", "cargo-e", false, empty);
        // An empty key fails at once with CdKeyIsEmptyFailed.
        assertEquals(CGError.CdKeyIsEmptyFailed.getErrCode(), empty.error.getErrCode());
        try {
            // A null delegate throws IllegalArgumentException. If it does not, the
            // assertTrue(false) on the next line fails the test.
            helper.exchange("K-x", "p", "c", "cargo", false, null);
            assertTrue("no delegate must throw", false);
        } catch (IllegalArgumentException expected) {
            // the caller's error
        }
        // helperInitialized is declared on BasePaymentHelper, so the field must be looked up there
        // rather than on CGCdkeyHelper.
        Field initialized = BasePaymentHelper.class.getDeclaredField("helperInitialized");
        initialized.setAccessible(true);
        try {
            initialized.set(helper, false);
            assertFalse(helper.canMakePurchases());
            Result notReady = new Result();
            helper.exchange("K-x", "p", "c", "cargo", false, notReady);
            assertEquals(CGError.InitCdKeyFailed.getErrCode(), notReady.error.getErrCode());
            // None of the calls rejected above sent a request to the endpoint.
            assertEquals(requests, CdkeyEndpoint.requests().size());
        } finally {
            // Starting again restores the helper's initialized state even when an assertion above
            // has failed.
            SdkTest.start();
        }
        assertTrue(helper.canMakePurchases());
    }

    @Test
    public void secondCallWhileOneRunsIsDroppedUntilTheAnswer() throws Exception {
        CGCdkeyHelper helper = login("u10");
        CdkeyEndpoint.addKeys("K-3", "K-4");
        Result first = new Result();
        Result second = new Result();
        helper.exchange("K-3", "p", "c", "cargo", false, first);
        // The same key, sent while the first call is still in flight, is dropped: this delegate is
        // never called.
        helper.exchange("K-3", "p", "c", "cargo", false, second);
        assertTrue(SdkTest.await(() -> first.calls > 0));
        assertEquals("K-3/cargo", first.success);
        assertEquals(0, second.calls);
        // Exactly one request for K-3 reached the endpoint.
        assertEquals(1, CdkeyEndpoint.requests().stream().filter(r -> "K-3".equals(r.get("cdkey"))).count());

        // the answer ends the run: the next exchange is sent
        Result next = new Result();
        helper.exchange("K-4", "p", "c", "cargo", false, next);
        assertTrue(SdkTest.await(() -> next.calls > 0));
        assertEquals("K-4/cargo", next.success);
    }

    /** A runtime backup endpoint makes the helper ping the payment host; without a backup URL a failed ping keeps it. */
    @Test
    public void failedPingWithoutBackupUrlKeepsThePaymentServer() throws Exception {
        CGCdkeyHelper helper = login("u12");
        // Setting the backup endpoint is what makes initialize ping the payment host.
        ContextConstantUtils.setConfigParams("config_endpoint_backup", "backup");
        try {
            String url = "http://127.0.0.1:" + StandInServer.PORT + "/cdkey/exchange";
            helper.initialize(new JSONObject().put("payment_server_url", url));
            // a ping of the same host answers after the helper's one
            CompletableFuture<Boolean> ping = new CompletableFuture<>();
            SystemUtil.ping(ping::complete, url.split("/")[2]);
            assertFalse(ping.get(20, TimeUnit.SECONDS));
            // The short pause lets the helper finish handling its own ping result before the
            // exchange is sent.
            Thread.sleep(200);
            CdkeyEndpoint.addKeys("K-6");
            // With no backup URL, the failed ping leaves the configured payment server in place,
            // so the exchange still succeeds.
            assertEquals("K-6/cargo-K-6", exchange("K-6", false).success);
        } finally {
            // Clearing the parameter and restarting keep later tests from pinging.
            ContextConstantUtils.setConfigParams("config_endpoint_backup", null);
            SdkTest.start();
        }
    }

    @Test
    public void unreachableServerFailsAndIsTraced() throws Exception {
        CGCdkeyHelper helper = login("u11");
        try {
            // This URL points at an address the exchange cannot reach.
            helper.initialize(new JSONObject().put("payment_server_url", "http://127.0.0.1:1/cdkey/exchange"));
            CGError error = exchange("K-5", false).error;
            // A failed connection is reported as CdKeyGameSendProductsFailed, and a trace with
            // http_status "failure" records the full URL.
            assertEquals(CGError.CdKeyGameSendProductsFailed.getErrCode(), error.getErrCode());
            JSONObject trace = monitoring("http_url", "127.0.0.1:1/");
            assertEquals("failure", trace.getString("http_status"));
            assertEquals("http://127.0.0.1:1/cdkey/exchange", trace.getString("http_url"));
        } finally {
            SdkTest.start();
        }
    }
}
