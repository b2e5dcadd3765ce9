/*
 * One shared holder of the sign-out reason, set by one side and read once by another.
 */
package common.core.lib.account.session;

/**
 * Remembers why the last sign-out happened: 1 the user signed out, 2 the account was disabled.
 */
public class SignOutHelper {

    private static SignOutHelper instance;
    private int signOutReason;

    public static synchronized SignOutHelper getInstance() {
        if (instance == null) {
            instance = new SignOutHelper();
        }
        return instance;
    }

    public void setSignOutReason(int signOutReason) {
        this.signOutReason = signOutReason;
    }

    /**
     * The reason of the sign-out under way, once: a later sign-out without one has none.
     */
    public int takeSignOutReason() {
        // Reading clears the value to 0: after setSignOutReason(2) the first take returns 2 and
        // the next returns 0.
        int reason = signOutReason;
        signOutReason = 0;
        return reason;
    }
}
