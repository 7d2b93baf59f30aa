/*
 * Holds three int values as public static fields that callers read by class name.
 */
package app.ids.account;

public final class StringIdsAccount {
    public static int stringId01 = 2132017276;
    public static int stringId02 = 2132017808;
    public static int stringId03 = 2132017809;

    private StringIdsAccount() {
    }
}
