/*
 * Supplies an optional notification color, icon resource and title; the boxed values may be null.
 */
package notification;

public interface NotificationConfig {
    Integer getColor();

    Integer getIconRes();

    String getTitle();
}
