package com.belrito.android.xsilibrary.core;

/**
 * Stand-in for the maker's XSI library: the signed-in user's profile.
 */
public class UserProfileData {

    private String userId;
    private String impId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String passwordExpiresDays;

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }
}
