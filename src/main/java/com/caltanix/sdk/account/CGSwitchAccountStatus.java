package com.caltanix.sdk.account;

/**
 * Google Play Games 优先登录（loginWithPGSPrior）时账号的变化，见 CGAccount.Delegate.onSwitchPGSAccountStatus
 */
public enum CGSwitchAccountStatus {
    // the PGS id was bound to the logged-in account
    Bound,
    // the PGS id belongs to another account, which is now logged in
    Switched
}
