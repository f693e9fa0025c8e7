package util;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import app.control.AppUserControl;

import shared.MobileVoip.MobileApplication;

/**
 * Runs once the engine has started: an account that the engine holds is signed in again.
 */
public class AppBootstrap {
    private static final AppBootstrap instance = new AppBootstrap();

    public static AppBootstrap getInstance() {
        return instance;
    }

    public void initialize() {
        AppUserControl userControl = MobileApplication.instance.userControl;
        IUserAccount.UserAccountInfo account = userControl.getAccountInfo();
        if (account != null && account.sUserName != null && !account.sUserName.isEmpty()) {
            userControl.startSignIn(account.sUserName);
        }
    }
}
