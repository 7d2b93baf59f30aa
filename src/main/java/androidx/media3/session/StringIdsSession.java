/*
 * Holds six int values as public static fields read by class name; the class has no behaviour, and
 * its constructor is private.
 */
package androidx.media3.session;

public final class StringIdsSession {
    public static int stringId01 = 2132017216;
    public static int stringId02 = 2132017330;
    public static int stringId03 = 2132017563;
    public static int stringId04 = 2132017564;
    public static int stringId05 = 2132017567;
    public static int stringId06 = 2132017568;

    private StringIdsSession() {
    }
}
