/*
 * Builds the Firebase, Facebook and Adjust short-link configs through their builders and checks
 * each one's type, request JSON and isAvailable. isAvailable appends each required value that is
 * null or empty to the given StringBuilder, separated by commas in check order, and then ends with
 * "are lost!"; optional values never appear there. Values a caller never sets still shape the
 * body: the Facebook body carries data_version 2.0 and empty content and payload fields.
 */
package com.caltanix.sdk.shortlink.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The three short-link configs build their request body, check their required values and
 * report their type.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkConfigTest {

    /**
     * The URL is never contacted in these checks; it is only checked for being present.
     */
    private static final String URL = "http://127.0.0.1:18765/shortlink";

    @Test
    public void buildersMakeAvailableConfigsOfTheirType() throws Exception {
        SdkTest.start();
        CGShortLinkBaseConfig firebase = new CGSLFirebaseConfig.Builder(URL).appId("a1").dataVersion("1.0").gameId("2210")
                .domain("d.example").baseLink("https://d.example/x").payload("p").appStoreId("123").androidPackageName("com.d01.global")
                .iosBundleId("com.d01.ios").senderId("s9").build();
        CGShortLinkBaseConfig facebook = new CGSLFacebookConfig.Builder(URL).domain("d.example").baseLink("https://d.example/x")
                .appStoreId("123").androidPackageName("com.d01.global").iosBundleId("com.d01.ios").senderId("s9").appId("a1")
                .gameId("2210").imageUrl("https://d.example/i.png").androidMainActivity("com.vallenix.acelauncher.AceLaunchActivity")
                .fbAppId("fb1").iosSchemaUrl("d01://open").title("Join").build();
        // The Adjust builder uses set-prefixed method names, except for senderId.
        CGSLAdjustConfig adjust = new CGSLAdjustConfig.Builder(URL).setAppId("a1").setDataVersion("1.0").setGameId("2210")
                .senderId("s9").setCampaign("spring").setTrackerAndroid("trk").setScene("").build();

        StringBuilder errors = new StringBuilder();
        // One StringBuilder is shared across the three checks, so it stays empty only if every
        // config passes.
        assertTrue(firebase.isAvailable(errors) && facebook.isAvailable(errors) && adjust.isAvailable(errors));
        assertEquals("", errors.toString());
        assertEquals(CGBuildShortLinkType.CGBuildShortLinkTypeFirebase, firebase.getType());
        assertEquals(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook, facebook.getType());
        assertEquals(CGBuildShortLinkType.CGBuildShortLinkTypeAdjust, adjust.getType());
        String body = firebase.getParamsJson();
        // The Firebase config sends its domain under the key "host".
        assertTrue(body.contains("\"type\":\"firebase\"") && body.contains("\"host\":\"d.example\"") && body.contains("\"sender_id\":\"s9\""));
        // Comparing parsed JSON ignores key order. The empty scene and the unset payload are
        // absent from the body, trackerAndroid is sent as adjust_trace_code_android, and os
        // "android" is added by the config.
        assertEquals(JsonParser.parseString("{\"os\":\"android\",\"type\":\"adjust\",\"app_id\":\"a1\",\"data_version\":\"1.0\","
                + "\"game_id\":\"2210\",\"sender_id\":\"s9\",\"campaign\":\"spring\",\"adjust_trace_code_android\":\"trk\"}"),
                JsonParser.parseString(adjust.getParamsJson()));
        String fb = facebook.getParamsJson();
        // The Facebook body is typed fbshare and carries data_version 2.0 even though the builder
        // never set it; unset content and payload go out as empty strings.
        assertTrue(fb.contains("\"type\":\"fbshare\"") && fb.contains("\"data_version\":\"2.0\"") && fb.contains("\"title\":\"Join\"")
                && fb.contains("\"content\":\"\"") && fb.contains("\"payload\":\"\""));
    }

    /** Every missing required value is named once, in check order; optional ones are not. */
    @Test
    public void missingValuesAreListed() {
        StringBuilder errors = new StringBuilder();
        assertFalse(new CGSLFirebaseConfig.Builder(URL).domain(null).appId("a1").dataVersion("1").gameId("g").build().isAvailable(errors));
        // With domain null and the ids set, the six other required values are reported. The unset
        // payload is not listed, so it is optional.
        assertEquals("domain,BaseLink,AppleAppStoreId,AndroidPackageName,IosBundleId,SenderId,are lost!", errors.toString());
        // a null value is lost like a missing one
        errors.setLength(0);
        assertFalse(new CGSLFirebaseConfig.Builder(URL).domain("d").baseLink("b").appStoreId("1").androidPackageName("p")
                .iosBundleId("i").senderId(null).appId(null).dataVersion("1").gameId(null).build().isAvailable(errors));
        // SenderId, AppId and GameId come out in check order even though GameId was set last.
        assertEquals("SenderId,AppId,GameId,are lost!", errors.toString());

        errors.setLength(0);
        assertFalse(new CGSLAdjustConfig.Builder("").setAppId("").setDataVersion("1").setGameId("g").setPayload("p").build().isAvailable(errors));
        // An empty request URL and an empty AppId count as lost, just like the unset SenderId; the
        // unset campaign is not listed.
        assertEquals("RequestUrl,SenderId,AppId,are lost!", errors.toString());

        errors.setLength(0);
        assertFalse(new CGSLFacebookConfig.Builder(URL).build().isAvailable(errors));
        // A Facebook config with nothing set names all twelve required values.
        assertEquals("domain,BaseLink,AppleAppStoreId,AndroidPackageName,IosBundleId,SenderId,AppId,GameId,ImageUrl,"
                + "AndroidMainActivity,FacebookAppId,IosSchemaUrl,are lost!", errors.toString());
        errors.setLength(0);
        CGShortLinkBaseConfig facebook = new CGSLFacebookConfig.Builder(URL).domain(null).payload(null).build();
        assertFalse(facebook.isAvailable(errors));
        assertTrue(errors.toString().startsWith("domain,BaseLink,"));
        // The getters return empty strings for the null domain and payload, so the concatenation
        // is "" rather than "nullnull".
        assertEquals("", facebook.getDomain() + facebook.getPayLoad());
    }
}
