/*
 * True when both are null, otherwise a.equals(b); a null a never calls equals.
 */
package com.garsafen.mp3.chanson;

public final class NullSafeEquals {
    private NullSafeEquals() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
