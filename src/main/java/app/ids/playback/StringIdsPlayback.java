/*
 * Holds one hundred nine int values as public static, non-final fields that callers read by class
 * name. Nothing here computes, validates or links the values. Because the fields are not final,
 * each read takes the current value at runtime, and an assignment from any code changes what every
 * later reader sees. The declaration order differs from the numeric order of the names, but every
 * initializer is a plain literal with no reference to another field. So static initialization
 * gives the same values in any order.
 */
package app.ids.playback;

public final class StringIdsPlayback {
    /**
     * Declarations alternate between two runs of names, stringId001 to stringId026 and stringId027
     * to stringId052. Within each run the value rises with the name number, for example
     * stringId001 is 2132017220 and stringId026 is 2132017371.
     */
    public static int stringId001 = 2132017220;
    /**
     * The second interleaved run starts at 2132017704 and ends with stringId052 at 2132017771, so
     * all of its values sit above those of the first run.
     */
    public static int stringId027 = 2132017704;
    public static int stringId002 = 2132017222;
    public static int stringId028 = 2132017707;
    public static int stringId003 = 2132017223;
    public static int stringId029 = 2132017708;
    public static int stringId004 = 2132017225;
    public static int stringId030 = 2132017709;
    public static int stringId005 = 2132017234;
    public static int stringId031 = 2132017716;
    public static int stringId006 = 2132017256;
    public static int stringId032 = 2132017717;
    public static int stringId007 = 2132017257;
    public static int stringId033 = 2132017719;
    public static int stringId008 = 2132017262;
    public static int stringId034 = 2132017733;
    public static int stringId009 = 2132017324;
    public static int stringId035 = 2132017734;
    public static int stringId010 = 2132017329;
    public static int stringId036 = 2132017739;
    public static int stringId011 = 2132017337;
    public static int stringId037 = 2132017740;
    public static int stringId012 = 2132017338;
    public static int stringId038 = 2132017741;
    public static int stringId013 = 2132017339;
    public static int stringId039 = 2132017742;
    public static int stringId014 = 2132017352;
    public static int stringId040 = 2132017743;
    public static int stringId015 = 2132017353;
    public static int stringId041 = 2132017744;
    public static int stringId016 = 2132017354;
    public static int stringId042 = 2132017745;
    public static int stringId017 = 2132017355;
    public static int stringId043 = 2132017746;
    public static int stringId018 = 2132017356;
    public static int stringId044 = 2132017747;
    public static int stringId019 = 2132017360;
    public static int stringId045 = 2132017748;
    public static int stringId020 = 2132017361;
    public static int stringId046 = 2132017749;
    public static int stringId021 = 2132017362;
    public static int stringId047 = 2132017750;
    public static int stringId022 = 2132017363;
    public static int stringId048 = 2132017751;
    public static int stringId023 = 2132017368;
    public static int stringId049 = 2132017752;
    public static int stringId024 = 2132017369;
    public static int stringId050 = 2132017753;
    public static int stringId025 = 2132017370;
    public static int stringId051 = 2132017770;
    public static int stringId026 = 2132017371;
    public static int stringId052 = 2132017771;
    /**
     * From here names come in triples drawn from three runs: stringId053 to stringId078,
     * stringId079 to stringId104, and stringId105 to stringId109. Each run still rises with its
     * name number. The runs are not ordered against each other, though: stringId053 (2132017182)
     * is smaller than stringId001 (2132017220).
     */
    public static int stringId053 = 2132017182;
    public static int stringId079 = 2132017382;
    /**
     * This third run ends after five names, at stringId109 (2132017905), so the last pairs below
     * have no entry from it.
     */
    public static int stringId105 = 2132017772;
    public static int stringId054 = 2132017183;
    public static int stringId080 = 2132017388;
    public static int stringId106 = 2132017775;
    public static int stringId055 = 2132017184;
    public static int stringId081 = 2132017389;
    public static int stringId107 = 2132017794;
    public static int stringId056 = 2132017185;
    public static int stringId082 = 2132017390;
    public static int stringId108 = 2132017903;
    public static int stringId057 = 2132017187;
    public static int stringId083 = 2132017392;
    public static int stringId109 = 2132017905;
    public static int stringId058 = 2132017188;
    public static int stringId084 = 2132017507;
    public static int stringId059 = 2132017189;
    public static int stringId085 = 2132017512;
    public static int stringId060 = 2132017190;
    public static int stringId086 = 2132017513;
    public static int stringId061 = 2132017191;
    public static int stringId087 = 2132017514;
    public static int stringId062 = 2132017192;
    public static int stringId088 = 2132017515;
    public static int stringId063 = 2132017193;
    public static int stringId089 = 2132017520;
    public static int stringId064 = 2132017194;
    public static int stringId090 = 2132017539;
    public static int stringId065 = 2132017195;
    public static int stringId091 = 2132017540;
    public static int stringId066 = 2132017196;
    public static int stringId092 = 2132017570;
    public static int stringId067 = 2132017197;
    public static int stringId093 = 2132017573;
    public static int stringId068 = 2132017198;
    public static int stringId094 = 2132017647;
    public static int stringId069 = 2132017199;
    public static int stringId095 = 2132017649;
    public static int stringId070 = 2132017205;
    public static int stringId096 = 2132017659;
    public static int stringId071 = 2132017206;
    public static int stringId097 = 2132017662;
    public static int stringId072 = 2132017207;
    public static int stringId098 = 2132017677;
    public static int stringId073 = 2132017209;
    public static int stringId099 = 2132017689;
    public static int stringId074 = 2132017210;
    public static int stringId100 = 2132017690;
    public static int stringId075 = 2132017212;
    public static int stringId101 = 2132017693;
    public static int stringId076 = 2132017213;
    public static int stringId102 = 2132017694;
    public static int stringId077 = 2132017214;
    public static int stringId103 = 2132017702;
    public static int stringId078 = 2132017219;
    public static int stringId104 = 2132017703;

    /**
     * The private constructor blocks instantiation; access goes through the static fields.
     */
    private StringIdsPlayback() {
    }
}
