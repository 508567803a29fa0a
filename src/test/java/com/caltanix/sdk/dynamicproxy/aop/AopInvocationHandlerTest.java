/*
 * Wraps a two-method interface in the SDK's dynamic proxy and checks what the proxy logs. Every
 * call that returns is timed and logged at once under the AopInvocationHandler tag. For a method
 * annotated with CGApiAnnotation, the argument logging is posted to the main looper, so the
 * ShopApi lines appear only after the looper is idled. A call that throws leaves no timing line,
 * and the caller gets the exception with its type and message.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A proxy made by AopInvocationHandler.newInstance logs the arguments of annotated calls
 * (after the call, on the main looper) and times every call that returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AopInvocationHandlerTest {

    /** An API the way the SDK declares one: annotated on the interface. */
    public interface Shop {
        /**
         * needRumReport = true is what produces the third, [rum]-prefixed ShopApi line and the
         * verification log that the test checks against the params JSON.
         */
        @CGApiAnnotation(logTag = "ShopApi", moduleName = "shop", needRumReport = true)
        String buy(Integer count, List<String> items, UserInfo user, Object box, String none, Double price) throws Exception;

        int plain(int value);
    }

    static class RealShop implements Shop {
        @Override
        public String buy(Integer count, List<String> items, UserInfo user, Object box, String none, Double price) throws Exception {
            // A negative count throws so that the test can drive a failing call through the proxy.
            if (count < 0) {
                throw new IllegalArgumentException("negative");
            }
            return count + "x" + items;
        }

        @Override
        public int plain(int value) {
            return value * 2;
        }
    }

    @Test
    public void logsAnnotatedCallsAndTimesEveryCall() throws Exception {
        SdkTest.start();
        Shop shop = AopInvocationHandler.newInstance((Shop) new RealShop());
        UserInfo user = new UserInfo();
        user.setUid("u-1");
        ShadowLog.clear();

        assertEquals("2x[gem, coin]", shop.buy(2, Arrays.asList("gem", "coin"), user, new Object(), null, 1.5));
        assertEquals(42, shop.plain(21));
        // Nothing is logged under ShopApi yet, because the argument logging has been posted to the
        // looper rather than run inline.
        assertTrue(logs("ShopApi").isEmpty());
        // Timing lines carry the [base] prefix rather than the annotation's moduleName, and the
        // unannotated plain method is timed as well.
        assertTrue(logs("AopInvocationHandler").get(0).matches("\\[base]\\[buy] ApiAnnotation buy 方法耗时：\\d+ms"));
        assertTrue(logs("AopInvocationHandler").get(1).startsWith("[base][plain] ApiAnnotation plain "));

        shadowOf(Looper.getMainLooper()).idle();
        List<String> api = logs("ShopApi");
        assertEquals(3, api.size());
        assertEquals("[shop][buy] ApiAnnotation clazz: buy", api.get(0));
        // The params JSON follows the marker "params: ", whose length is 8, so the substring
        // starts right after it.
        JSONObject params = new JSONObject(api.get(1).substring(api.get(1).indexOf("params: ") + 8));
        assertEquals("2", params.getString("param(0)"));
        assertEquals("[\"gem\",\"coin\"]", params.getJSONArray("param(1)").toString());
        assertEquals(user.toString(), params.getString("param(2)"));
        // Values with no JSON form are logged by class name. The Double 1.5 shows up as
        // java.lang.Double rather than its value, and the null fifth argument (index 4) is left
        // out entirely.
        assertEquals("java.lang.Object", params.getString("param(3)"));
        assertEquals("java.lang.Double", params.getString("param(5)"));
        assertTrue(!params.has("param(4)"));
        assertTrue(api.get(2).startsWith("[rum][shop][buy] method:buy ,params: "));
        // The verification log's data field holds the same params JSON as the ShopApi line.
        assertEquals(new JSONObject(logs(VerificationUtils.TAG).get(0)).getString("data"), params.toString());

        ShadowLog.clear();
        assertEquals("negative", assertThrows(IllegalArgumentException.class,
                () -> shop.buy(-1, Arrays.asList(), user, null, null, null)).getMessage());
        // Since the failed call never returned, no timing line was written after the log was
        // cleared.
        assertTrue(logs("AopInvocationHandler").isEmpty());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
