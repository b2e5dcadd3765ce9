package org.belrito.iris.fragments;

/**
 * The number the account is set up with; the "onLogin" argument says it is asked for at sign-in.
 */
public class AutoConfigBwkFragment extends PhoneNumberFragment {
}
