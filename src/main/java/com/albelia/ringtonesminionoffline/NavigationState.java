/*
 * Global static flags holding a pending screen transition and its style.
 */
package com.albelia.ringtonesminionoffline;

public final class NavigationState {
    public static boolean pendingTransition;
    public static int transitionStyle;

    private NavigationState() {
    }
}
