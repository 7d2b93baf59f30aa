/*
 * Holds seventeen int values as public static, non-final fields that callers read by class name.
 */
package app.ids.error;

public final class StringIdsError {
    /**
     * The values rise by one per name from 2132017306 to 2132017323. The one gap is 2132017314,
     * which falls between stringId08 (2132017313) and stringId09 (2132017315).
     */
    public static int stringId01 = 2132017306;
    public static int stringId02 = 2132017307;
    public static int stringId03 = 2132017308;
    public static int stringId04 = 2132017309;
    public static int stringId05 = 2132017310;
    public static int stringId06 = 2132017311;
    public static int stringId07 = 2132017312;
    public static int stringId08 = 2132017313;
    public static int stringId09 = 2132017315;
    public static int stringId10 = 2132017316;
    public static int stringId11 = 2132017317;
    public static int stringId12 = 2132017318;
    public static int stringId13 = 2132017319;
    public static int stringId14 = 2132017320;
    public static int stringId15 = 2132017321;
    public static int stringId16 = 2132017322;
    public static int stringId17 = 2132017323;

    private StringIdsError() {
    }
}
