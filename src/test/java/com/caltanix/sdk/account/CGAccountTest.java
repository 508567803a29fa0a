/*
 * Robolectric tests that run CGAccount's public jobs end to end. Each test starts the SDK through
 * SdkTest.start and swaps the delegate for a dynamic proxy that appends each callback's name and
 * arguments to calls. Results arrive asynchronously, so next polls through SdkTest.await, which
 * idles the main looper, until a matching call appears, then removes it; a callback not consumed
 * stays in the list. Server effects such as SMS codes, reset mails and VIP mall roles are read
 * back through AccountEndpoint's static helpers. Its lifetimes are set low for a while to force
 * expiry.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.vipmall.AuthorizeVipMallUserBean;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountEndpoint;

/**
 * The account jobs, each from CGAccount.getInstance() after the real start, against the account
 * server stand-in; the delegate records every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CGAccountTest {

    /**
     * JUnit builds a new instance for each test method, so calls starts empty in every test.
     */
    private final CGAccount account = CGAccount.getInstance();
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        SdkTest.start();
        // Each Delegate call is recorded as its method name and argument array, with an empty
        // array for calls without arguments, so next can match entries by name.
        account.setDelegate((CGAccount.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CGAccount.Delegate.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
                    return null;
                }));
    }

    /** Waits for the next call of a delegate method and returns its arguments. */
    private Object[] next(String name) throws InterruptedException {
        // Fails with the callback's name when no such call arrives within SdkTest.await's ten
        // seconds.
        assertTrue("no " + name, SdkTest.await(() -> find(name) >= 0));
        // Removing the entry makes a later next with the same name wait for a new call instead of
        // returning this one again.
        return (Object[]) calls.remove(find(name))[1];
    }

    /**
     * Index of the oldest recorded call with that name, or -1 when there is none.
     */
    private int find(String name) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i)[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private String fpid(String callback, int arg) throws InterruptedException {
        // arg picks the argument that holds the session, e.g. 0 for onLoginSuccess and 1 for
        // onBindOrLoginSuccess.
        return ((CGSessionBase) next(callback)[arg]).getFpid();
    }

    private int error(String callback) throws InterruptedException {
        return ((CGError) next(callback)[0]).getErrCode();
    }

    private static Map<String, String> credentials(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        return params;
    }

    private static String unique() {
        // Eight characters of a random UUID make each test's e-mails new, so registrations do not
        // clash with accounts made earlier.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static AlertDialog dialog() {
        // Runs pending main-thread work so the dialog from the last call exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String sms(String number, String type) throws InterruptedException {
        // The code that was sent is read back from AccountEndpoint for the same calling code and
        // number, since no phone receives it.
        account.sendSmsCode(number, "82", type);
        next("onSendSmsCodeSuccess");
        return AccountEndpoint.smsCode("82", number);
    }

    @Test
    public void guestLoginChoiceAndLogout() throws Exception {
        // A new express account logs in at once; its session becomes current, and its fpid is kept
        // as the user id both in memory and in local storage.
        account.createNewExpressAccount();
        CGSessionBase session = (CGSessionBase) next("onLoginSuccess")[0];
        String first = session.getFpid();
        assertEquals(CGAccountType.Express, session.getAccountType());
        assertTrue(account.isUserLoggedIn());
        assertSame(session, account.getSession());
        assertEquals(first, ContextConstantUtils.getUserId());
        assertEquals(first, LocalStorageUtils.retrieve(null, ContextConstantUtils.KEY_RECENTLY_USERID, null));
        // Consumed here because an express login is followed by this callback, which would
        // otherwise stay in calls.
        next("onNeedVIPMAllAuthorization");

        account.createNewExpressAccount();
        String second = fpid("onLoginSuccess", 0);
        // Each createNewExpressAccount makes a distinct account.
        assertFalse(first.equals(second));

        account.logout();
        next("onLogout");
        assertFalse(account.isUserLoggedIn());
        assertNull(account.getSession());
        // Logout also clears the stored user id.
        assertNull(LocalStorageUtils.retrieve(null, ContextConstantUtils.KEY_RECENTLY_USERID, null));

        // the login choice lists the guest first, then google; the device's guest is the newest
        account.login();
        // Clicking item 0 logs in as second, not first.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(second, fpid("onLoginSuccess", 0));
        // Called again while logged in, login() reports the same account without any item being
        // clicked.
        account.login();
        assertEquals(second, fpid("onLoginSuccess", 0));
    }

    @Test
    public void emailRegisterLoginAndResetPassword() throws Exception {
        String email = unique() + "@mail.test";
        // register logs the new account in directly and reports an Email session through
        // onLoginSuccess.
        account.register(email, "pw1");
        CGSessionBase session = (CGSessionBase) next("onLoginSuccess")[0];
        String fpid = session.getFpid();
        assertEquals(CGAccountType.Email, session.getAccountType());
        assertEquals(email, session.getEmail());

        // Failures come back through onBindOrLoginError: 2011 when the same e-mail registers
        // again, 2001 for a wrong password.
        account.register(email, "pw1");
        assertEquals(2011, error("onBindOrLoginError"));
        account.login(CGAccountType.Email, credentials(email, "wrong"));
        assertEquals(2001, error("onBindOrLoginError"));
        account.login(CGAccountType.Email, credentials(email, "pw1"));
        assertEquals(fpid, fpid("onLoginSuccess", 0));

        account.resetPassword(email);
        // The pending message names the address, and the endpoint counts exactly one mail sent to
        // it.
        assertTrue(((String) next("onResetPasswordPending")[0]).contains(email));
        assertEquals(1, AccountEndpoint.resetMails(email));
        // An unknown address is refused with 2010.
        account.resetPassword("nobody-" + email);
        assertEquals(2010, error("onResetPasswordError"));
    }

    @Test
    public void mobileCodesRegisterLoginAndReset() throws Exception {
        account.countryCallingCode();
        List<?> codes = (List<?>) next("onCountryCallingCodeSuccess")[0];
        assertTrue(codes.stream().anyMatch(c -> "82".equals(((CountryCallingCodeBean) c).getCallingCode())));

        // A random number from 10000000 to 99999998, so each run uses a mobile account the server
        // has not seen.
        String number = String.valueOf(10000000 + (int) (Math.random() * 89999999));
        // The code type is checked against the number's state: a registered-type code for a new
        // number gives 2010, calling code 999 gives 2013, and an unregistered-type request after
        // registration gives 2011.
        account.sendSmsCode(number, "82", CGAccount.SEND_SMS_CODE_TYPE_REGISTERED);
        assertEquals(2010, error("onSendSmsCodeError"));
        account.sendSmsCode(number, "999", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        assertEquals(2013, error("onSendSmsCodeError"));
        String code = sms(number, CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        account.registerMobile(new MobileLoginBean(number, "82", "pw1", code));
        CGSessionBase session = (CGSessionBase) next("onLoginSuccess")[0];
        String fpid = session.getFpid();
        // The number and calling code are checked in the session's JSON, under mobile and csc.
        JSONObject json = new JSONObject(session.toJsonString());
        assertEquals(CGAccountType.Mobile, session.getAccountType());
        assertEquals(number, json.getString("mobile"));
        assertEquals("82", json.getString("csc"));
        account.sendSmsCode(number, "82", CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED);
        assertEquals(2011, error("onSendSmsCodeError"));

        // an expired code is refused, a fresh one resets the password
        AccountEndpoint.smsCodeLifetime = 0;
        // With lifetime 0 the next code is issued already expired; the finally restores 300 so
        // later sends and tests get usable codes even if sms fails.
        try {
            code = sms(number, CGAccount.SEND_SMS_CODE_TYPE_REGISTERED);
        } finally {
            AccountEndpoint.smsCodeLifetime = 300;
        }
        account.resetMobilePassword(new MobileLoginBean(number, "82", "pw2", code));
        // The expired code gives 2012 through onResetMobilePasswordError.
        assertEquals(2012, error("onResetMobilePasswordError"));
        code = sms(number, CGAccount.SEND_SMS_CODE_TYPE_REGISTERED);
        account.resetMobilePassword(new MobileLoginBean(number, "82", "pw2", code));
        next("onResetMobilePasswordSuccess");

        // After the reset the old password pw1 fails with 2001, while pw2 logs the same account
        // in.
        account.loginMobile(number, "82", "pw1");
        assertEquals(2001, error("onBindOrLoginError"));
        account.loginMobile(number, "82", "pw2");
        assertEquals(fpid, fpid("onLoginSuccess", 0));
    }

    @Test
    public void bindAndBoundToOther() throws Exception {
        String emailA = unique() + "@mail.test";
        String emailB = unique() + "@mail.test";
        account.register(emailA, "pw");
        String a = fpid("onLoginSuccess", 0);
        // The current session is now the guest, and the binds below apply to it.
        account.login(CGAccountType.Express);
        String guest = fpid("onLoginSuccess", 0);

        // Binding an unused e-mail keeps the guest's fpid and changes the session type to Email.
        account.bind(CGAccountType.Email, credentials(emailB, "pw"));
        CGSessionBase session = (CGSessionBase) next("onBindAccountSuccess")[0];
        assertEquals(guest, session.getFpid());
        assertEquals(CGAccountType.Email, session.getAccountType());
        // An e-mail that already belongs to A fails with AccountBoundToOther; its JSON names A's
        // fpid, and the guest session stays current.
        account.bind(CGAccountType.Email, credentials(emailA, "pw"));
        CGError bound = (CGError) next("onBindAccountError")[0];
        assertEquals(CGError.AccountBoundToOther, bound);
        assertTrue(bound.toJsonString().contains(a));
        assertEquals(guest, account.getSession().getFpid());

        // a guest session takes its e-mail from the server's answer
        account.login(CGAccountType.Express);
        session = (CGSessionBase) next("onLoginSuccess")[0];
        assertEquals(guest, session.getFpid());
        assertEquals(emailB, session.getEmail());

        account.logout();
        next("onLogout");
        // Binding after logout fails with UserNotLoggedIn.
        account.bind(CGAccountType.Express);
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), error("onBindAccountError"));
    }

    @Test
    public void tryBindElseLoginCgidAndConfirm() throws Exception {
        account.login(CGAccountType.Express);
        String guest = fpid("onLoginSuccess", 0);
        String number = String.valueOf(10000000 + (int) (Math.random() * 89999999));
        // The guest binds a new mobile number with a code fetched through sms.
        account.bindMobile(new MobileLoginBean(number, "82", "pw", sms(number, CGAccount.SEND_SMS_CODE_TYPE_UNREGISTERED)));
        next("onBindAccountSuccess");
        // the guest's own device binds to it again, with the number from the answer
        account.tryBindElseLogin(CGAccountType.Express);
        // onBindOrLoginSuccess carries the session as its second argument.
        JSONObject json = new JSONObject(((CGSessionBase) next("onBindOrLoginSuccess")[1]).toJsonString());
        assertEquals(number + "/82", json.getString("mobile") + "/" + json.getString("csc"));
        String email = unique() + "@mail.test";
        account.register(email, "pw");
        String a = fpid("onLoginSuccess", 0);

        // the device belongs to the guest: A is switched to it, with the number from the answer
        account.tryBindElseLogin(CGAccountType.Express);
        CGSessionBase session = (CGSessionBase) next("onBindOrLoginSuccess")[1];
        json = new JSONObject(session.toJsonString());
        assertEquals(guest, session.getFpid());
        assertEquals(number, json.getString("mobile"));
        assertEquals("82", json.getString("csc"));

        // a free CGID is bound to the guest, whose next login carries a code for it
        account.tryBindElseLoginCgid("cg" + number, "token");
        assertEquals(guest, fpid("onBindOrLoginSuccess", 1));
        // An empty platform token is refused with InvalidPlatformToken.
        account.tryBindElseLoginCgid("cg" + number, "");
        assertEquals(CGError.InvalidPlatformToken.getErrCode(), error("onBindOrLoginError"));
        account.login(CGAccountType.Express);
        next("onLoginSuccess");
        // onCgIdAutoLogin comes after onLoginSuccess and passes the CGID and then the guest's
        // fpid.
        Object[] cgid = next("onCgIdAutoLogin");
        assertEquals("cg" + number, cgid[0]);
        assertEquals(guest, cgid[1]);

        // with confirmation: declined keeps A, confirmed in the dialog switches to the guest
        account.login(CGAccountType.Email, credentials(email, "pw"));
        assertEquals(a, fpid("onLoginSuccess", 0));
        // The delegate is asked first, with the owner's fpid; confirmLogin(false) turns the
        // conflict into AccountBoundToOther and keeps A as the session.
        account.bindOrLoginWithConfirm(CGAccountType.Express);
        assertEquals(guest, next("onBindOrLoginWithConfirm")[0]);
        account.confirmLogin(false);
        assertEquals(CGError.AccountBoundToOther.getErrCode(), error("onBindOrLoginError"));
        assertEquals(a, account.getSession().getFpid());
        account.bindOrLoginWithConfirm(CGAccountType.Express);
        next("onBindOrLoginWithConfirm");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(guest, fpid("onBindOrLoginSuccess", 1));
    }

    @Test
    public void sessionRestoredOnNextStart() throws Exception {
        account.login(CGAccountType.Express);
        String guest = fpid("onLoginSuccess", 0);
        // A new start with the stored session logs it in again and reports onLoginSuccess.
        SdkTest.start();
        assertEquals(guest, fpid("onLoginSuccess", 0));
        assertTrue(account.isUserLoggedIn());

        // every session of the account ends on the server: check_session rejects it next start
        List<CGError> results = new ArrayList<>();
        // The result arrives only after the positive button is clicked, and null is the success
        // case.
        account.showClearLoginStatusAllDevices(results::add);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SdkTest.await(() -> results.size() == 1));
        assertNull(results.get(0));
        SdkTest.start();
        // The next start finds the session rejected, reports onLogout and clears the stored user
        // id.
        next("onLogout");
        assertFalse(account.isUserLoggedIn());
        assertNull(LocalStorageUtils.retrieve(null, ContextConstantUtils.KEY_RECENTLY_USERID, null));

        // an expired session is rejected as well
        AccountEndpoint.sessionLifetime = 0;
        // Lifetime 0 issues a session that is already expired; the finally restores thirty days,
        // 30*24*3600 = 2592000 seconds.
        try {
            account.login(CGAccountType.Express);
            next("onLoginSuccess");
        } finally {
            AccountEndpoint.sessionLifetime = 30L * 24 * 3600;
        }
        SdkTest.start();
        next("onLogout");
        assertNull(account.getSession());
    }

    @Test
    public void userCenterSocialInfoAndVipMall() throws Exception {
        // Before any login, the user center fails to open, social info reports false, and VIP mall
        // authorization fails with UserNotLoggedIn.
        account.showUserCenter();
        next("onUserCenterOpenFailed");
        account.bindSocialInfo(true);
        assertFalse((Boolean) next("onBindSocialInfo")[0]);
        AuthorizeVipMallUserBean role = new AuthorizeVipMallUserBean("s1", "r1", "Hero");
        account.authorizeVipMallUser(role);
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), error("onAuthorizeVipMallUserCallback"));

        account.login(CGAccountType.Express);
        String guest = fpid("onLoginSuccess", 0);
        next("onNeedVIPMAllAuthorization");
        account.bindSocialInfo(true);
        Object[] info = next("onBindSocialInfo");
        assertTrue((Boolean) info[0]);
        // The social info text holds an express: entry for the guest account.
        assertTrue(info[1].toString().contains("express:"));

        // An empty role id is refused with 2013; the full role succeeds with a null error and is
        // stored under the guest's fpid.
        account.authorizeVipMallUser(new AuthorizeVipMallUserBean("s1", "", "Hero"));
        assertEquals(2013, error("onAuthorizeVipMallUserCallback"));
        account.authorizeVipMallUser(role);
        assertNull(next("onAuthorizeVipMallUserCallback")[0]);
        assertEquals("r1", AccountEndpoint.vipMallRole(guest).getString("role_id"));

        account.showUserCenter();
        AlertDialog center = dialog();
        // The user center shows the fpid in its message; its positive button just closes it, and
        // its negative button logs out and then closes it.
        assertTrue(shadowOf(center).getMessage().toString().contains(guest));
        center.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next("onCloseUserCenter");
        account.showUserCenter();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        next("onLogout");
        next("onCloseUserCenter");
    }

    @Test
    public void loginWithPGSPriorKeepsTheGuestWithoutPlayGames() throws Exception {
        account.loginWithPGSPrior();
        CGSessionBase session = (CGSessionBase) next("onLoginSuccess")[0];
        String guest = session.getFpid();
        assertEquals(CGAccountType.Express, session.getAccountType());
        // a known guest: Play Games is tried next, and is not there
        account.loginWithPGSPrior();
        assertEquals(guest, fpid("onLoginSuccess", 0));
        CGAccountGlobalPresenter presenter = CGAccountGlobalPresenter.getInstance();
        // All three presenter flags end up false, so no pending step is left over from the login.
        assertFalse(presenter.needGuestFirst || presenter.bindNeedLoginCallback || presenter.jumpPGSFirst);
    }
}
