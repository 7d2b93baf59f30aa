/*
 * Holds seven int values as public static fields read by class name; the private constructor
 * blocks instantiation.
 */
package app.ids.search;

public final class StringIdsSearch {
    public static int stringId01 = 2132017269;
    public static int stringId02 = 2132017646;
    /**
     * stringId03 to stringId07 hold consecutive values, 2132017796 to 2132017800.
     */
    public static int stringId03 = 2132017796;
    public static int stringId04 = 2132017797;
    public static int stringId05 = 2132017798;
    public static int stringId06 = 2132017799;
    public static int stringId07 = 2132017800;

    private StringIdsSearch() {
    }
}
