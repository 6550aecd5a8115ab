/* Stand-in for OneConfig's Notifications (plain). */
package org.melmevik.oneconfig.api.notifications.v1;

public final class Notifications {
    private Notifications() {
    }

    public static void info(String title, String message, float duration) {
    }
}
