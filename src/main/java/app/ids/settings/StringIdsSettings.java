/*
 * Holds four int values as public static fields; stringId01 shares 2132017278 with two sibling
 * classes.
 */
package app.ids.settings;

public final class StringIdsSettings {
    public static int stringId01 = 2132017278;
    public static int stringId02 = 2132017713;
    public static int stringId03 = 2132017714;
    public static int stringId04 = 2132017715;

    private StringIdsSettings() {
    }
}
