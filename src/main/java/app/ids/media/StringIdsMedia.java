/*
 * Holds four int values as public static fields; stringId01 has the same value, 2132017278, as
 * stringId01 in two sibling classes.
 */
package app.ids.media;

public final class StringIdsMedia {
    public static int stringId01 = 2132017278;
    public static int stringId02 = 2132017710;
    public static int stringId03 = 2132017711;
    public static int stringId04 = 2132017712;

    private StringIdsMedia() {
    }
}
