package org.belrito.iris.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sign-in state shared across the process.
 */
public class LoginFlags {

    /** Set by the first screen that starts the fast login, so it starts once. */
    public static final AtomicBoolean fastLoginStarted = new AtomicBoolean(false);
}
