/*
 * refresh forwards to the static native method rc, taking no arguments.
 */
package com.fenvoro.lemonade;

public class Reachability {
    public static void refresh() {
        rc();
    }

    public static native void rc();
}
