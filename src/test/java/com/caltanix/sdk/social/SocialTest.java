/*
 * Drives Google sign-in end to end through CGSocial and CGAccount on a simulated device. Setup
 * registers the Play services package, runs the SDK start, and records every CGAccount delegate
 * callback in calls. The next helper waits for and consumes those callbacks by name. The screen
 * and onScreen helpers find the GoogleSignInActivity the launcher started, fill in or cancel it,
 * and optionally deliver its result back to the launcher. Restarts are simulated by clearing the
 * helper's initialized flag and calling SdkTest.start again, so the SDK rebuilds its state from
 * the device's remaining Google sign-in.
 */
package com.caltanix.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.social.google.CGGoogleHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The social jobs from the real start on a device with Play services: Google sign-in through the
 * sign-in screen (its result delivered to the launcher) and silently, and the account's Google
 * login, bind and session check against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Both come from getInstance and are the same objects across tests, so state left by one test
     * (sign-in, delegate, session) is visible to the next unless a test clears it.
     */
    private final CGSocial social = CGSocial.getInstance();
    private final CGAccount account = CGAccount.getInstance();
    /**
     * Each entry is {delegate method name, argument array} in arrival order; next() takes the
     * oldest entry with a given name, so repeated callbacks of one name are consumed in order.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Passed to every CGSocial call; its only entry is social_type = "google".
     */
    private final Bundle google = new Bundle();
    /**
     * Reassigned at every simulated restart; sign-in screens are started from it and their results
     * are delivered back to it.
     */
    private Activity launcher;

    @Before
    public void start() throws Exception {
        // The package is installed before SdkTest.start so the start sees Play services;
        // userUpdateAndErrors deletes it and restarts to reach the uninitialized case.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(packageManager()).installPackage(playServices);
        google.putString("social_type", "google");
        launcher = SdkTest.start();
        // The proxy answers every Delegate method by recording it and returning null, which only
        // works while those methods return void or an object type; a primitive return would fail
        // on unboxing null.
        account.setDelegate((CGAccount.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CGAccount.Delegate.class}, (proxy, method, args) -> {
                    // For a method with no parameters Proxy passes args as null, so next() returns
                    // null for it, as with next("onLogout").
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                }));
    }

    /** The next start is a new process: the helper initializes again from what the device kept. */
    @After
    public void restartProcess() {
        // Also called in the middle of tests, right before SdkTest.start, to simulate a process
        // restart there.
        CGGoogleHelper.getInstance().helperInitialized = false;
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /**
     * Fails with "no <name>" when SdkTest.await returns false; otherwise removes the first
     * matching call and returns its arguments.
     */
    private Object[] next(String name) throws InterruptedException {
        assertTrue("no " + name, SdkTest.await(() -> calls.stream().anyMatch(c -> c[0].equals(name))));
        Object[] call = calls.stream().filter(c -> c[0].equals(name)).findFirst().get();
        // Removing the entry means a second next("onLoginSuccess") needs a new callback, which is
        // how the restart test proves the session was restored by the new start.
        calls.remove(call);
        return (Object[]) call[1];
    }

    /**
     * Keeps the payload of the last onSuccess or onError; tests read it only after the main looper
     * has been idled by onScreen or screen().
     */
    private static final class Result implements CGCallback {
        JSONObject user;
        CGError error;

        @Override
        public void onSuccess(JSONObject result) {
            user = result;
        }

        @Override
        public void onError(CGError error) {
            this.error = error;
        }
    }

    /** The sign-in screen the launcher started; null when none. */
    private ShadowActivity.IntentForResult screen() {
        // Idle first so a screen started from work posted to the main thread is recorded before
        // the query.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started activity is returned once, so a second call returns null unless another
        // screen was started meanwhile.
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    /** The user signs in on the screen (email null: leaves it); delivered to the launcher if asked. */
    private void onScreen(String email, String name, boolean deliver) {
        // If nothing was started, started is null and the next line fails with
        // NullPointerException.
        ShadowActivity.IntentForResult started = screen();
        assertEquals(GoogleSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        // Builds the real sign-in activity from the launcher's intent; setup takes it through
        // create, start and resume so its views exist.
        Activity screen = Robolectric.buildActivity(GoogleSignInActivity.class, started.intent).setup().get();
        // email null means the user cancels; otherwise the email, name and photo fields are filled
        // by view tag before sign_in is clicked.
        if (email != null) {
            ((TextView) screen.getWindow().getDecorView().findViewWithTag("email")).setText(email);
            ((TextView) screen.getWindow().getDecorView().findViewWithTag("name")).setText(name);
            ((TextView) screen.getWindow().getDecorView().findViewWithTag("photo")).setText("https://pics.test/" + name);
            screen.getWindow().getDecorView().findViewWithTag("sign_in").performClick();
        } else {
            screen.getWindow().getDecorView().findViewWithTag("cancel").performClick();
        }
        // Both buttons must finish the screen, otherwise there is no result to deliver.
        assertTrue(screen.isFinishing());
        // With deliver false the result is dropped: the device keeps the Google account but the
        // launcher never sees the result, as in silentSignInWhenTheScreenResultWasLost.
        if (deliver) {
            shadowOf(launcher).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        // Lets the SDK handle the delivered result and call the callbacks before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String email() {
        return UUID.randomUUID().toString().substring(0, 8) + "@gmail.test";
    }

    @Test
    public void loginThroughTheScreenCancelAndLogout() throws Exception {
        assertFalse(social.isUserLoggedIn(google));
        Result cancelled = new Result();
        social.login(google, cancelled);
        // Cancelling the delivered screen must end with GoogleSignInUserCancel and no login.
        onScreen(null, null, true);
        assertEquals(CGError.GoogleSignInUserCancel, cancelled.error);
        assertFalse(social.isUserLoggedIn(google));

        String email = email();
        Result result = new Result();
        social.login(google, result);
        onScreen(email, "Ann", true);
        JSONObject user = result.user;
        assertEquals(email, user.getString("email"));
        assertEquals("Ann", user.getString("name"));
        assertEquals("https://pics.test/Ann", user.getString("pic"));
        // uid, access_token and auth_code must all be present and non-empty.
        assertFalse(user.getString("uid").isEmpty() || user.getString("access_token").isEmpty()
                || user.getString("auth_code").isEmpty());
        // neither the token nor the e-mail is logged
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(email)
                || log.msg.contains(user.optString("access_token"))));
        assertTrue(social.isUserLoggedIn(google));

        // signed in: the next login needs no screen; logout signs out of the device too
        Result again = new Result();
        social.login(google, again);
        // Already signed in, so no screen is started and the same uid comes back.
        assertNull(screen());
        assertEquals(user.getString("uid"), again.user.getString("uid"));
        social.logout(google);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(social.isUserLoggedIn(google));
        // Logout also clears the device's Google sign-in, so the following login needs the screen
        // again.
        assertNull(GoogleSignIn.getLastSignedInAccount(launcher));
        social.login(google, new Result());
        assertTrue(screen() != null);
    }

    @Test
    public void silentSignInWhenTheScreenResultWasLost() throws Exception {
        String email = email();
        social.login(google, new Result());
        // The result is not delivered, so the SDK does not count the user as logged in yet.
        onScreen(email, "Bo", false);
        assertFalse(social.isUserLoggedIn(google));
        // the account stayed on the device: silent sign-in finds it
        Result result = new Result();
        social.login(google, result);
        // No screen: the account left on the device is found without user interaction.
        assertNull(screen());
        assertEquals(email, result.user.getString("email"));
        assertTrue(social.isUserLoggedIn(google));
    }

    @Test
    public void accountLoginAndSessionCheckOnRestart() throws Exception {
        String email = email();
        account.login(CGAccountType.Google);
        onScreen(email, "Cy", true);
        // The session is the first argument of onLoginSuccess.
        CGSessionBase session = (CGSessionBase) next("onLoginSuccess")[0];
        String fpid = session.getFpid();
        // The test expects snsId in the form "google:" + the Google account id.
        String platformId = "google:" + GoogleSignIn.getLastSignedInAccount(launcher).getId();
        assertEquals(CGAccountType.Google, session.getAccountType());
        assertEquals(platformId, session.getSnsId());
        assertEquals(email, session.getEmail());
        account.bindSocialInfo(true);
        // onBindSocialInfo's second argument is a JSONArray whose first element is that platform
        // id.
        assertEquals(platformId, ((JSONArray) next("onBindSocialInfo")[1]).getString(0));

        // next start: the session is checked and Google still has the user
        restartProcess();
        launcher = SdkTest.start();
        // The same fpid after the restart shows the session was restored, not created again.
        assertEquals(fpid, ((CGSessionBase) next("onLoginSuccess")[0]).getFpid());
        // sns_name is the display name typed on the sign-in screen.
        assertEquals("Cy", new JSONObject(account.getSession().toJsonString()).getString("sns_name"));

        // signed out of Google meanwhile: the social session ends at the next start
        social.logout(google);
        restartProcess();
        launcher = SdkTest.start();
        next("onLogout");
        assertFalse(account.isUserLoggedIn());
    }

    @Test
    public void bindGuestToGoogleAndBoundToOther() throws Exception {
        String owned = email();
        account.login(CGAccountType.Google);
        onScreen(owned, "Di", true);
        // The fpid of the account that now owns this Google user.
        String owner = ((CGSessionBase) next("onLoginSuccess")[0]).getFpid();

        // a new guest (the Google session ends with the switch) binds the same Google user
        account.createNewExpressAccount();
        String guest = ((CGSessionBase) next("onLoginSuccess")[0]).getFpid();
        assertFalse(social.isUserLoggedIn(google));
        account.bind(CGAccountType.Google);
        onScreen(owned, "Di", true);
        // The bind fails with GoogleAccountBoundToOther, and the error's JSON names the owner's
        // fpid.
        CGError error = (CGError) next("onBindAccountError")[0];
        assertEquals(CGError.GoogleAccountBoundToOther, error);
        assertTrue(error.toJsonString().contains(owner));
        // A failed bind leaves Google signed out.
        assertFalse(social.isUserLoggedIn(google));

        account.bind(CGAccountType.Google);
        // A new email gives an unbound Google user, so the bind succeeds and keeps the guest's
        // fpid while the account type becomes Google.
        onScreen(email(), "Ed", true);
        CGSessionBase bound = (CGSessionBase) next("onBindAccountSuccess")[0];
        assertEquals(guest, bound.getFpid());
        assertEquals(CGAccountType.Google, bound.getAccountType());
    }

    @Test
    public void userUpdateAndErrors() throws Exception {
        Result notLoggedIn = new Result();
        // Before any Google login the update call fails with UserNotLoggedIn.
        social.onSocialUserUpdate("google", notLoggedIn);
        assertEquals(CGError.UserNotLoggedIn, notLoggedIn.error);
        social.login(google, new Result());
        onScreen(email(), "Fay", true);
        Result update = new Result();
        social.onSocialUserUpdate("google", update);
        // After login the update returns the current user's name.
        assertEquals("Fay", update.user.getString("name"));

        // without Play services the helper stays uninitialized: no Google login, no account login
        shadowOf(packageManager()).deletePackage("com.google.android.gms");
        restartProcess();
        launcher = SdkTest.start();
        assertFalse(social.isHelperEnabled("google"));
        Result uninit = new Result();
        social.login(google, uninit);
        // CGSocial login fails at once with GoogleSignInModeUnInit, and CGAccount login reports
        // LoginFailed through onBindOrLoginError.
        assertEquals(CGError.GoogleSignInModeUnInit, uninit.error);
        account.login(CGAccountType.Google);
        assertEquals(CGError.LoginFailed, next("onBindOrLoginError")[0]);
    }
}
