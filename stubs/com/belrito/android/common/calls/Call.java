package com.belrito.android.common.calls;

/**
 * Stand-in for the maker's calling library: one call, with the number dialled, its type (1 voice,
 * 2 video) and its state. There is no audio; the state is what the engine moves.
 */
public class Call {

    public static final String DIALLING = "dialling";
    public static final String ACTIVE = "active";
    public static final String HELD = "held";
    public static final String ENDED = "ended";

    private final String number;
    private final int callType;
    private String state = DIALLING;

    public Call(String number, int callType) {
        this.number = number;
        this.callType = callType;
    }

    public String getNumber() {
        return number;
    }

    public int getCallType() {
        return callType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
