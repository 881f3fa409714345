/*
 * Returns the given value unchanged, or throws a NullPointerException carrying the message when it
 * is null.
 */
package com.nortanex.imclient.utils;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
