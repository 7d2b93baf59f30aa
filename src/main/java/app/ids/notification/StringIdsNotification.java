/*
 * Holds three int values as public static fields; stringId01 repeats a value used by two sibling
 * classes.
 */
package app.ids.notification;

public final class StringIdsNotification {
    public static int stringId01 = 2132017278;
    public static int stringId02 = 2132017810;
    public static int stringId03 = 2132017811;

    private StringIdsNotification() {
    }
}
