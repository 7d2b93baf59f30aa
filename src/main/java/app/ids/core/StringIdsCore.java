/*
 * Holds thirty-four int values as public static fields that nothing computes or checks, so callers
 * just read each one by class name.
 */
package app.ids.core;

/**
 * The fields are not final, so they are not compile-time constants: each read fetches the current
 * value at runtime, and an assignment anywhere changes it for every later reader.
 */
public final class StringIdsCore {
    public static int stringId01 = 2132017614;
    public static int stringId02 = 2132017621;
    public static int stringId03 = 2132017622;
    public static int stringId04 = 2132017623;
    public static int stringId05 = 2132017624;
    public static int stringId06 = 2132017625;
    public static int stringId07 = 2132017664;
    public static int stringId08 = 2132017776;
    /**
     * Name order is not value order here: stringId09 (2132017238) through stringId34 (2132017606)
     * all hold smaller values than stringId01 (2132017614).
     */
    public static int stringId09 = 2132017238;
    public static int stringId10 = 2132017239;
    public static int stringId11 = 2132017240;
    public static int stringId12 = 2132017241;
    public static int stringId13 = 2132017258;
    public static int stringId14 = 2132017259;
    public static int stringId15 = 2132017260;
    public static int stringId16 = 2132017261;
    public static int stringId17 = 2132017421;
    public static int stringId18 = 2132017478;
    public static int stringId19 = 2132017505;
    public static int stringId20 = 2132017523;
    public static int stringId21 = 2132017553;
    public static int stringId22 = 2132017554;
    public static int stringId23 = 2132017555;
    public static int stringId24 = 2132017574;
    public static int stringId25 = 2132017583;
    public static int stringId26 = 2132017584;
    public static int stringId27 = 2132017585;
    public static int stringId28 = 2132017586;
    public static int stringId29 = 2132017587;
    public static int stringId30 = 2132017588;
    public static int stringId31 = 2132017599;
    public static int stringId32 = 2132017600;
    public static int stringId33 = 2132017605;
    public static int stringId34 = 2132017606;

    /**
     * The private constructor blocks instantiation, so the class acts purely as a holder for its
     * static fields.
     */
    private StringIdsCore() {
    }
}
