package com.belrito.android.common.calls;

/**
 * Stand-in for the maker's calling library: the account's call settings. Outgoing call option 3
 * is VoIP.
 */
public class CallSettings {

    private static CallSettings instance;

    private int outgoingCallOption = 3;
    private String ownPhoneNumber;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    public int getOutgoingCallOption() {
        return outgoingCallOption;
    }

    public void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
    }

    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }
}
