/*
 * Holds seven int values as public static fields read by class name; the private constructor
 * blocks instantiation.
 */
package app.ids.layout;

public final class StringIdsLayout {
    public static int stringId01 = 2132017282;
    public static int stringId02 = 2132017284;
    public static int stringId03 = 2132017285;
    public static int stringId04 = 2132017288;
    public static int stringId05 = 2132017301;
    public static int stringId06 = 2132017302;
    public static int stringId07 = 2132017303;

    private StringIdsLayout() {
    }
}
