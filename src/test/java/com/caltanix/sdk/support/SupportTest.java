/*
 * Exercises the rating and support helpers through the Unity wrappers after a full SDK start.
 * Setup clears any cached rate dialog, starts the SDK, sends every Unity message from both
 * wrappers into the unity list, and registers a store app that answers the store listing URL.
 * Tests press dialog buttons and idle the main looper, then check the started activity, the dialog
 * text or theme, and the latest Unity message. The last test rebuilds CGSupport from its own
 * config and resets a private rating flag by reflection to check which dialog buttons show.
 */
package com.caltanix.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.unity3d.CGAppRateWrapper;
import com.caltanix.sdk.unity3d.CGHelpshiftWrapper;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.d01.global.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Rating and support from the real start, through the Unity wrappers.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Tests compare started store intents against this URL; the resolve entry in setUp is keyed on
     * this exact intent.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.d01.global";

    /**
     * Every message the wrappers send to Unity, in order; lastUnity reads the newest one after
     * idling.
     */
    private final List<String> unity = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the start too, not only after each test.
        dropRateDialog();
        activity = SdkTest.start();
        // Both delegates take the message as a String, so unity::add fits either.
        CGAppRateWrapper.setDelegate(unity::add);
        CGHelpshiftWrapper.setDelegate(unity::add);
        // a store app that opens the listing
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)), store);
    }

    /** The cached rate dialog of a test's activity goes as that activity would. */
    @After
    public void dropRateDialog() {
        CGRatingHelper.getInstance().onDestroy();
    }

    private static AlertDialog shownDialog() {
        // The most recently created dialog; the cast assumes it is an AlertDialog, and it must be
        // showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idle so click handlers' posted work and the Unity messages run before the test checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUnity() {
        // Idle first so queued Unity messages arrive; fails with IndexOutOfBoundsException if none
        // was sent.
        shadowOf(Looper.getMainLooper()).idle();
        return unity.get(unity.size() - 1);
    }

    private static String text(AlertDialog dialog) {
        // android.R.id.message is the view holding an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showAppRate_buttonsReachUnity_feedbackOpensConversation() throws Exception {
        // Both helpers are enabled by the configuration SdkTest.start loads.
        assertTrue(CGSupport.getInstance().isHelperEnabled("rating"));
        assertTrue(CGSupport.getInstance().isHelperEnabled("helpshift"));

        CGAppRateWrapper.showAppRate();
        AlertDialog dialog = shownDialog();
        assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Feedback", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Rate opens the store listing and tells Unity OnAppRateClickRate.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(lastUnity().contains("OnAppRateClickRate"));

        CGAppRateWrapper.showAppRate();
        // The negative button reports OnAppRateClickClose.
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(lastUnity().contains("OnAppRateClickClose"));

        CGAppRateWrapper.showAppRate();
        // Feedback reports OnAppRateClickFeedback and then opens a support conversation dialog,
        // which is the latest dialog checked on the next line.
        click(shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(lastUnity().contains("OnAppRateClickFeedback"));
        assertTrue(text(shownDialog()).contains("game_id: 2210"));
    }

    @Test
    public void gotoAppStore_andInAppReview() {
        // gotoAppStore opens the listing directly, with no dialog.
        CGAppRateWrapper.gotoAppStore();
        assertEquals(STORE_URL, shadowOf(activity).getNextStartedActivity().getDataString());

        // In-app review shows a dialog; after it is dismissed and the looper idled, CGRatingHelper
        // logs the completion listener's success.
        CGAppRateWrapper.inAppReview();
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("CGRatingHelper").stream()
                .anyMatch(l -> l.msg.contains("[inAppReview] flow.addOnCompleteListener success")));
    }

    @Test
    public void themes_rateDialogAndSupportScreens() {
        // Themes are set by style name; the shown dialog's context must carry the matching style
        // resource.
        CGAppRateWrapper.setTheme("fp__dialog_fullscreen");
        CGAppRateWrapper.showAppRate();
        assertEquals(R.style.fp__dialog_fullscreen, ((ContextThemeWrapper) shownDialog().getContext()).getThemeResId());

        CGHelpshiftWrapper.setCustomTheme("fp__dialog_fullscreen");
        CGHelpshiftWrapper.showFAQs();
        assertEquals(R.style.fp__dialog_fullscreen, ((ContextThemeWrapper) shownDialog().getContext()).getThemeResId());
        // Reset with null so the theme does not carry over to later tests.
        CGAppRateWrapper.setTheme(null);
        CGHelpshiftWrapper.setCustomTheme(null);
    }

    @Test
    public void conversationAndFaqs_openWithUserMetadataAndTags() {
        // The user's uid and game profile show up as metadata in the support screens.
        ContextConstantUtils.getCurrentUser().setUid("u42");
        ContextConstantUtils.getCurrentUser().update("s7", "g9", "Hero", "12", "3", true);
        CGHelpshiftWrapper.setCustomTags("{\"server\":\"s7\",\"lang\":\"en\"}");
        // The assertions below still find lang and server, so "{}" and "" leave the tags set just
        // before in place.
        CGHelpshiftWrapper.setCustomTags("{}");
        CGHelpshiftWrapper.setCustomTags("");

        CGHelpshiftWrapper.showConversation();
        AlertDialog conversation = shownDialog();
        String shown = text(conversation);
        // The conversation text must include uid, game user name, vip level and both custom tags.
        assertTrue(shown, shown.contains("uid: u42") && shown.contains("game_user_name: Hero")
                && shown.contains("vip_level: 3") && shown.contains("lang=\"en\"") && shown.contains("server=\"s7\""));
        conversation.dismiss();

        CGHelpshiftWrapper.showFAQs();
        shown = text(shownDialog());
        assertTrue(shown, shown.contains("uid: u42") && shown.contains("server=\"s7\""));
    }

    @Test
    public void supportPushesAndToken_unreadCountToUnity() throws Exception {
        // A conversation is opened first, then two pushes arrive through the static handlePush, as
        // the push module calls it by reflection.
        CGHelpshiftWrapper.showConversation();
        // the push module's reflective calls
        Map<String, String> push = new HashMap<>();
        push.put("origin", "helpshift");
        push.put("alert", "An agent replied");
        for (int i = 0; i < 2; i++) {
            ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper",
                    "handlePush", new Class[]{Map.class}, push);
        }

        // With false the count is sent right away: the newest message already holds
        // hsMessagesCount 2 without idling.
        CGHelpshiftWrapper.RequestUnreadMessageCount(false);
        assertEquals(2, new JSONObject(unity.get(unity.size() - 1)).getInt("hsMessagesCount"));
        unity.clear();
        // With true nothing is sent until the main looper runs; after idling the answer names
        // fpDidReceiveUnreadMessagesCount and still counts 2.
        CGHelpshiftWrapper.RequestUnreadMessageCount(true);
        assertTrue(unity.isEmpty());
        JSONObject answer = new JSONObject(lastUnity());
        assertEquals("fpDidReceiveUnreadMessagesCount", answer.getString("callback_function_name"));
        assertEquals(2, answer.getInt("hsMessagesCount"));

        // Opening the conversation shows the pushed reply and brings the unread count back to 0.
        CGHelpshiftWrapper.showConversation();
        assertTrue(text(shownDialog()).contains("An agent replied"));
        CGHelpshiftWrapper.RequestUnreadMessageCount(true);
        assertEquals(0, new JSONObject(lastUnity()).getInt("hsMessagesCount"));
    }

    @Test
    public void helpersByConfig_storeButtonOnlyForConfiguredPackage() throws Exception {
        CGSupport support = CGSupport.getInstance();
        // "rating" without a pkgname stays off, an unknown name is ignored, and helpshift is off
        // because it is not listed.
        support.initialize(new JSONObject("{\"adapters\":[\"rating\",\"nosuch\"]}"));
        assertFalse(support.isHelperEnabled("rating"));  // no pkgname
        assertFalse(support.isHelperEnabled("nosuch"));
        assertFalse(support.isHelperEnabled("helpshift"));

        // "Rating" with a capital R is accepted, and a pkgname is enough to enable it even though
        // com.other is not the package in STORE_URL.
        support.initialize(new JSONObject("{\"adapters\":[\"Rating\"],\"rating\":{\"pkgname\":\"com.other\"}}"));
        assertTrue(support.isHelperEnabled("rating"));
        // a fresh process: helpEnabled, once true, is never looked up again
        Field helpEnabled = CGRatingHelper.class.getDeclaredField("helpEnabled");
        helpEnabled.setAccessible(true);
        boolean wasEnabled = helpEnabled.getBoolean(CGRatingHelper.getInstance());
        // Set to false so showAppRate works it out again from the new config; the old value is put
        // back at the end for later tests.
        helpEnabled.setBoolean(CGRatingHelper.getInstance(), false);
        CGAppRateWrapper.showAppRate();
        AlertDialog dialog = shownDialog();
        // Rate is hidden because the configured package is not this app's, while Close stays
        // visible.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());  // no helpshift
        helpEnabled.setBoolean(CGRatingHelper.getInstance(), wasEnabled);
    }
}
