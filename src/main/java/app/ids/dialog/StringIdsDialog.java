/*
 * Holds thirteen int values as public static, non-final fields, read by class name at runtime and
 * assignable by any code.
 */
package app.ids.dialog;

public final class StringIdsDialog {
    public static int stringId01 = 2132017251;
    public static int stringId02 = 2132017494;
    public static int stringId03 = 2132017658;
    /**
     * From here the values climb in small gaps, for example 2132017679 to 2132017683 in steps of
     * one, then 2132017685 and 2132017687.
     */
    public static int stringId04 = 2132017673;
    public static int stringId05 = 2132017674;
    public static int stringId06 = 2132017679;
    public static int stringId07 = 2132017680;
    public static int stringId08 = 2132017681;
    public static int stringId09 = 2132017682;
    public static int stringId10 = 2132017683;
    public static int stringId11 = 2132017685;
    public static int stringId12 = 2132017687;
    public static int stringId13 = 2132017721;

    private StringIdsDialog() {
    }
}
