/*
 * Holds two settings, meeting invites on or off and a guest join link, and exposes them read-only.
 */
package common.core.lib.config;

/**
 * The UC settings of the signed-in account that the calling screens read.
 */
public class UcConfiguration {

    private boolean meetingInviteEnabled;
    private String guestJoinLink;

    public boolean isMeetingInviteEnabled() {
        return meetingInviteEnabled;
    }

    public String getGuestJoinLink() {
        return guestJoinLink;
    }
}
