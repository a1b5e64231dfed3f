package app.resources.ids;

/**
 * Every field is a public static final int set from a literal, so each one is a compile-time
 * constant. The Java compiler copies such values into every class that reads them. A changed value
 * here reaches those classes only when they are recompiled too. The class is abstract, has no
 * state and declares no methods.
 */
public abstract class StringIds
{
    /**
     * Uppercase names are a plain letter followed by suffixes 0 to 5. Lowercase names add "Lower"
     * and use the same suffixes. Sorted by value, the fields run in this order: plain lowercase a
     * to z, then plain uppercase A to Z, then suffix 0 lowercase, then suffix 0 uppercase, and so
     * on up to suffix 5. Because that order is strictly increasing, no two fields here share a
     * value.
     */
    public static final int stringIdA = 2131951773;

    /**
     * stringIdA0 (2131951960) is the first suffix 0 uppercase value. It sits 3 above
     * stringIdLowerZ0 (2131951957), the last suffix 0 lowercase value.
     */
    public static final int stringIdA0 = 2131951960;

    /**
     * The suffix 1 uppercase run starts at 2131952541, one above stringIdLowerZ1 (2131952540).
     */
    public static final int stringIdA1 = 2131952541;

    public static final int stringIdA2 = 2131952889;

    public static final int stringIdA3 = 2131953002;

    public static final int stringIdA4 = 2131953087;

    public static final int stringIdA5 = 2131953288;

    /**
     * stringIdB is stringIdA plus one, but stringIdC jumps to 2131951779, five further on. A
     * numeric range between two of these names therefore also covers values that no field here
     * holds. Adjacent names must not be assumed one apart.
     */
    public static final int stringIdB = 2131951774;

    public static final int stringIdB0 = 2131951961;

    public static final int stringIdB1 = 2131952543;

    public static final int stringIdB2 = 2131952891;

    public static final int stringIdB3 = 2131953003;

    public static final int stringIdB4 = 2131953088;

    public static final int stringIdB5 = 2131953289;

    public static final int stringIdC = 2131951779;

    public static final int stringIdC0 = 2131951971;

    public static final int stringIdC1 = 2131952546;

    public static final int stringIdC2 = 2131952899;

    public static final int stringIdC3 = 2131953004;

    public static final int stringIdC4 = 2131953089;

    public static final int stringIdC5 = 2131953291;

    public static final int stringIdD = 2131951780;

    public static final int stringIdD0 = 2131951972;

    public static final int stringIdD1 = 2131952547;

    public static final int stringIdD2 = 2131952904;

    public static final int stringIdD3 = 2131953005;

    public static final int stringIdD4 = 2131953090;

    public static final int stringIdD5 = 2131953292;

    public static final int stringIdE = 2131951781;

    public static final int stringIdE0 = 2131951973;

    public static final int stringIdE1 = 2131952551;

    public static final int stringIdE2 = 2131952905;

    public static final int stringIdE3 = 2131953006;

    public static final int stringIdE4 = 2131953091;

    /**
     * Within each letter, values rise with the suffix but by uneven steps. For E, the step from E4
     * (2131953091) to E5 (2131953298) is 207.
     */
    public static final int stringIdE5 = 2131953298;

    public static final int stringIdF = 2131951782;

    public static final int stringIdF0 = 2131951974;

    public static final int stringIdF1 = 2131952552;

    public static final int stringIdF2 = 2131952906;

    public static final int stringIdF3 = 2131953007;

    public static final int stringIdF4 = 2131953092;

    public static final int stringIdF5 = 2131953301;

    public static final int stringIdG = 2131951784;

    public static final int stringIdG0 = 2131951975;

    public static final int stringIdG1 = 2131952553;

    public static final int stringIdG2 = 2131952907;

    public static final int stringIdG3 = 2131953008;

    public static final int stringIdG4 = 2131953093;

    public static final int stringIdG5 = 2131953302;

    public static final int stringIdH = 2131951785;

    public static final int stringIdH0 = 2131951976;

    public static final int stringIdH1 = 2131952554;

    public static final int stringIdH2 = 2131952908;

    public static final int stringIdH3 = 2131953010;

    public static final int stringIdH4 = 2131953097;

    public static final int stringIdH5 = 2131953305;

    public static final int stringIdI = 2131951789;

    public static final int stringIdI0 = 2131951977;

    public static final int stringIdI1 = 2131952555;

    public static final int stringIdI2 = 2131952909;

    public static final int stringIdI3 = 2131953012;

    public static final int stringIdI4 = 2131953098;

    public static final int stringIdI5 = 2131953310;

    public static final int stringIdJ = 2131951797;

    public static final int stringIdJ0 = 2131951978;

    public static final int stringIdJ1 = 2131952556;

    public static final int stringIdJ2 = 2131952910;

    public static final int stringIdJ3 = 2131953014;

    public static final int stringIdJ4 = 2131953099;

    public static final int stringIdJ5 = 2131953311;

    public static final int stringIdK = 2131951798;

    public static final int stringIdK0 = 2131951979;

    public static final int stringIdK1 = 2131952560;

    public static final int stringIdK2 = 2131952911;

    public static final int stringIdK3 = 2131953017;

    public static final int stringIdK4 = 2131953100;

    public static final int stringIdK5 = 2131953314;

    public static final int stringIdL = 2131951799;

    public static final int stringIdL0 = 2131951980;

    public static final int stringIdL1 = 2131952561;

    public static final int stringIdL2 = 2131952912;

    public static final int stringIdL3 = 2131953018;

    public static final int stringIdL4 = 2131953101;

    /**
     * stringIdL5 (2131953353) and stringIdM5 (2131953355) are two apart, even though L4 to M4
     * differs by 27.
     */
    public static final int stringIdL5 = 2131953353;

    public static final int stringIdM = 2131951800;

    public static final int stringIdM0 = 2131951982;

    public static final int stringIdM1 = 2131952562;

    public static final int stringIdM2 = 2131952913;

    public static final int stringIdM3 = 2131953019;

    public static final int stringIdM4 = 2131953128;

    public static final int stringIdM5 = 2131953355;

    public static final int stringIdN = 2131951802;

    public static final int stringIdN0 = 2131951983;

    public static final int stringIdN1 = 2131952567;

    public static final int stringIdN2 = 2131952914;

    public static final int stringIdN3 = 2131953022;

    public static final int stringIdN4 = 2131953129;

    public static final int stringIdN5 = 2131953356;

    public static final int stringIdO = 2131951803;

    public static final int stringIdO0 = 2131951985;

    public static final int stringIdO1 = 2131952568;

    public static final int stringIdO2 = 2131952915;

    public static final int stringIdO3 = 2131953023;

    public static final int stringIdO4 = 2131953141;

    public static final int stringIdO5 = 2131953358;

    public static final int stringIdP = 2131951805;

    public static final int stringIdP0 = 2131951986;

    public static final int stringIdP1 = 2131952569;

    public static final int stringIdP2 = 2131952916;

    public static final int stringIdP3 = 2131953025;

    public static final int stringIdP4 = 2131953142;

    public static final int stringIdP5 = 2131953361;

    public static final int stringIdQ = 2131951806;

    public static final int stringIdQ0 = 2131951987;

    public static final int stringIdQ1 = 2131952570;

    public static final int stringIdQ2 = 2131952917;

    public static final int stringIdQ3 = 2131953031;

    public static final int stringIdQ4 = 2131953143;

    /**
     * stringIdQ5 (2131953414) is 53 above stringIdP5, the widest step between neighbouring letters
     * in the suffix 5 uppercase run.
     */
    public static final int stringIdQ5 = 2131953414;

    public static final int stringIdR = 2131951815;

    public static final int stringIdR0 = 2131951988;

    public static final int stringIdR1 = 2131952571;

    public static final int stringIdR2 = 2131952918;

    public static final int stringIdR3 = 2131953033;

    public static final int stringIdR4 = 2131953144;

    public static final int stringIdR5 = 2131953415;

    public static final int stringIdS = 2131951816;

    public static final int stringIdS0 = 2131951996;

    public static final int stringIdS1 = 2131952572;

    public static final int stringIdS2 = 2131952919;

    public static final int stringIdS3 = 2131953037;

    public static final int stringIdS4 = 2131953151;

    public static final int stringIdS5 = 2131953418;

    public static final int stringIdT = 2131951819;

    public static final int stringIdT0 = 2131952003;

    public static final int stringIdT1 = 2131952585;

    public static final int stringIdT2 = 2131952921;

    public static final int stringIdT3 = 2131953038;

    public static final int stringIdT4 = 2131953154;

    /**
     * stringIdT5 (2131953441) is the largest value in this class. Suffix 5 uppercase names stop at
     * T.
     */
    public static final int stringIdT5 = 2131953441;

    /**
     * Letters U to Z have suffixes 0 to 4 only, so there is no stringIdU5 through stringIdZ5.
     * Anything that forms a name from a letter and a suffix must stop at 4 for these six letters.
     */
    public static final int stringIdU = 2131951821;

    public static final int stringIdU0 = 2131952006;

    /**
     * stringIdU1 (2131952686) is 101 above stringIdT1, a wide step inside the suffix 1 uppercase
     * run.
     */
    public static final int stringIdU1 = 2131952686;

    public static final int stringIdU2 = 2131952922;

    public static final int stringIdU3 = 2131953039;

    public static final int stringIdU4 = 2131953156;

    public static final int stringIdV = 2131951822;

    public static final int stringIdV0 = 2131952016;

    public static final int stringIdV1 = 2131952687;

    public static final int stringIdV2 = 2131952923;

    public static final int stringIdV3 = 2131953040;

    public static final int stringIdV4 = 2131953158;

    public static final int stringIdW = 2131951823;

    public static final int stringIdW0 = 2131952019;

    public static final int stringIdW1 = 2131952719;

    public static final int stringIdW2 = 2131952924;

    public static final int stringIdW3 = 2131953041;

    public static final int stringIdW4 = 2131953160;

    public static final int stringIdX = 2131951824;

    public static final int stringIdX0 = 2131952031;

    public static final int stringIdX1 = 2131952724;

    public static final int stringIdX2 = 2131952925;

    public static final int stringIdX3 = 2131953042;

    public static final int stringIdX4 = 2131953161;

    public static final int stringIdY = 2131951825;

    public static final int stringIdY0 = 2131952038;

    public static final int stringIdY1 = 2131952725;

    public static final int stringIdY2 = 2131952927;

    public static final int stringIdY3 = 2131953044;

    public static final int stringIdY4 = 2131953167;

    public static final int stringIdZ = 2131951828;

    public static final int stringIdZ0 = 2131952040;

    public static final int stringIdZ1 = 2131952743;

    public static final int stringIdZ2 = 2131952928;

    public static final int stringIdZ3 = 2131953050;

    /**
     * stringIdZ4 (2131953184) is the last suffix 4 uppercase value. The suffix 5 lowercase run
     * begins just above it.
     */
    public static final int stringIdZ4 = 2131953184;

    /**
     * stringIdLowerA (2131951643) is the smallest value in this class. Every plain lowercase value
     * is lower than stringIdA (2131951773).
     */
    public static final int stringIdLowerA = 2131951643;

    /**
     * The suffix 0 lowercase run starts at 2131951830, two above stringIdZ (2131951828), the last
     * plain uppercase value.
     */
    public static final int stringIdLowerA0 = 2131951830;

    /**
     * The suffix 1 lowercase run starts at 2131952042, two above stringIdZ0 (2131952040).
     */
    public static final int stringIdLowerA1 = 2131952042;

    /**
     * The suffix 2 lowercase run starts at 2131952769, 26 above stringIdZ1 (2131952743).
     */
    public static final int stringIdLowerA2 = 2131952769;

    /**
     * stringIdLowerA3 (2131952929) is one above stringIdZ2 (2131952928).
     */
    public static final int stringIdLowerA3 = 2131952929;

    /**
     * stringIdLowerA4 (2131953051) is one above stringIdZ3 (2131953050).
     */
    public static final int stringIdLowerA4 = 2131953051;

    /**
     * stringIdLowerA5 (2131953199) is 15 above stringIdZ4 (2131953184).
     */
    public static final int stringIdLowerA5 = 2131953199;

    public static final int stringIdLowerB = 2131951651;

    public static final int stringIdLowerB0 = 2131951831;

    public static final int stringIdLowerB1 = 2131952043;

    public static final int stringIdLowerB2 = 2131952771;

    public static final int stringIdLowerB3 = 2131952930;

    public static final int stringIdLowerB4 = 2131953053;

    public static final int stringIdLowerB5 = 2131953211;

    public static final int stringIdLowerC = 2131951652;

    public static final int stringIdLowerC0 = 2131951834;

    public static final int stringIdLowerC1 = 2131952045;

    public static final int stringIdLowerC2 = 2131952836;

    public static final int stringIdLowerC3 = 2131952932;

    public static final int stringIdLowerC4 = 2131953054;

    public static final int stringIdLowerC5 = 2131953212;

    public static final int stringIdLowerD = 2131951673;

    public static final int stringIdLowerD0 = 2131951842;

    public static final int stringIdLowerD1 = 2131952046;

    public static final int stringIdLowerD2 = 2131952837;

    public static final int stringIdLowerD3 = 2131952934;

    public static final int stringIdLowerD4 = 2131953055;

    public static final int stringIdLowerD5 = 2131953213;

    public static final int stringIdLowerE = 2131951675;

    public static final int stringIdLowerE0 = 2131951844;

    /**
     * stringIdLowerE1 (2131952509) is 463 above stringIdLowerD1 (2131952046), the widest step
     * between neighbouring letters in any run here.
     */
    public static final int stringIdLowerE1 = 2131952509;

    public static final int stringIdLowerE2 = 2131952843;

    public static final int stringIdLowerE3 = 2131952936;

    public static final int stringIdLowerE4 = 2131953056;

    public static final int stringIdLowerE5 = 2131953214;

    public static final int stringIdLowerF = 2131951684;

    public static final int stringIdLowerF0 = 2131951846;

    public static final int stringIdLowerF1 = 2131952511;

    public static final int stringIdLowerF2 = 2131952845;

    public static final int stringIdLowerF3 = 2131952937;

    public static final int stringIdLowerF4 = 2131953058;

    public static final int stringIdLowerF5 = 2131953215;

    public static final int stringIdLowerG = 2131951686;

    public static final int stringIdLowerG0 = 2131951849;

    public static final int stringIdLowerG1 = 2131952513;

    public static final int stringIdLowerG2 = 2131952847;

    public static final int stringIdLowerG3 = 2131952938;

    public static final int stringIdLowerG4 = 2131953061;

    public static final int stringIdLowerG5 = 2131953216;

    public static final int stringIdLowerH = 2131951688;

    public static final int stringIdLowerH0 = 2131951850;

    public static final int stringIdLowerH1 = 2131952514;

    public static final int stringIdLowerH2 = 2131952850;

    public static final int stringIdLowerH3 = 2131952940;

    public static final int stringIdLowerH4 = 2131953062;

    public static final int stringIdLowerH5 = 2131953217;

    public static final int stringIdLowerI = 2131951689;

    public static final int stringIdLowerI0 = 2131951851;

    public static final int stringIdLowerI1 = 2131952517;

    public static final int stringIdLowerI2 = 2131952851;

    public static final int stringIdLowerI3 = 2131952941;

    public static final int stringIdLowerI4 = 2131953065;

    public static final int stringIdLowerI5 = 2131953225;

    public static final int stringIdLowerJ = 2131951692;

    public static final int stringIdLowerJ0 = 2131951852;

    public static final int stringIdLowerJ1 = 2131952519;

    public static final int stringIdLowerJ2 = 2131952852;

    public static final int stringIdLowerJ3 = 2131952942;

    public static final int stringIdLowerJ4 = 2131953068;

    public static final int stringIdLowerJ5 = 2131953248;

    public static final int stringIdLowerK = 2131951693;

    public static final int stringIdLowerK0 = 2131951859;

    public static final int stringIdLowerK1 = 2131952520;

    public static final int stringIdLowerK2 = 2131952860;

    public static final int stringIdLowerK3 = 2131952948;

    public static final int stringIdLowerK4 = 2131953069;

    public static final int stringIdLowerK5 = 2131953249;

    public static final int stringIdLowerL = 2131951694;

    public static final int stringIdLowerL0 = 2131951860;

    public static final int stringIdLowerL1 = 2131952522;

    public static final int stringIdLowerL2 = 2131952861;

    public static final int stringIdLowerL3 = 2131952949;

    public static final int stringIdLowerL4 = 2131953070;

    public static final int stringIdLowerL5 = 2131953251;

    public static final int stringIdLowerM = 2131951695;

    public static final int stringIdLowerM0 = 2131951861;

    public static final int stringIdLowerM1 = 2131952523;

    public static final int stringIdLowerM2 = 2131952863;

    public static final int stringIdLowerM3 = 2131952952;

    public static final int stringIdLowerM4 = 2131953072;

    public static final int stringIdLowerM5 = 2131953252;

    public static final int stringIdLowerN = 2131951698;

    public static final int stringIdLowerN0 = 2131951862;

    public static final int stringIdLowerN1 = 2131952524;

    public static final int stringIdLowerN2 = 2131952871;

    public static final int stringIdLowerN3 = 2131952975;

    public static final int stringIdLowerN4 = 2131953073;

    public static final int stringIdLowerN5 = 2131953254;

    public static final int stringIdLowerO = 2131951702;

    public static final int stringIdLowerO0 = 2131951863;

    public static final int stringIdLowerO1 = 2131952525;

    public static final int stringIdLowerO2 = 2131952872;

    public static final int stringIdLowerO3 = 2131952976;

    public static final int stringIdLowerO4 = 2131953074;

    public static final int stringIdLowerO5 = 2131953258;

    public static final int stringIdLowerP = 2131951714;

    public static final int stringIdLowerP0 = 2131951864;

    public static final int stringIdLowerP1 = 2131952526;

    public static final int stringIdLowerP2 = 2131952873;

    public static final int stringIdLowerP3 = 2131952978;

    public static final int stringIdLowerP4 = 2131953075;

    public static final int stringIdLowerP5 = 2131953260;

    public static final int stringIdLowerQ = 2131951722;

    public static final int stringIdLowerQ0 = 2131951866;

    public static final int stringIdLowerQ1 = 2131952527;

    public static final int stringIdLowerQ2 = 2131952874;

    public static final int stringIdLowerQ3 = 2131952981;

    public static final int stringIdLowerQ4 = 2131953076;

    public static final int stringIdLowerQ5 = 2131953261;

    public static final int stringIdLowerR = 2131951723;

    public static final int stringIdLowerR0 = 2131951876;

    public static final int stringIdLowerR1 = 2131952528;

    public static final int stringIdLowerR2 = 2131952875;

    public static final int stringIdLowerR3 = 2131952985;

    public static final int stringIdLowerR4 = 2131953077;

    public static final int stringIdLowerR5 = 2131953262;

    public static final int stringIdLowerS = 2131951724;

    public static final int stringIdLowerS0 = 2131951879;

    public static final int stringIdLowerS1 = 2131952530;

    public static final int stringIdLowerS2 = 2131952876;

    public static final int stringIdLowerS3 = 2131952986;

    public static final int stringIdLowerS4 = 2131953078;

    public static final int stringIdLowerS5 = 2131953264;

    public static final int stringIdLowerT = 2131951725;

    public static final int stringIdLowerT0 = 2131951880;

    public static final int stringIdLowerT1 = 2131952531;

    public static final int stringIdLowerT2 = 2131952877;

    public static final int stringIdLowerT3 = 2131952987;

    public static final int stringIdLowerT4 = 2131953079;

    public static final int stringIdLowerT5 = 2131953266;

    public static final int stringIdLowerU = 2131951729;

    public static final int stringIdLowerU0 = 2131951884;

    public static final int stringIdLowerU1 = 2131952532;

    public static final int stringIdLowerU2 = 2131952878;

    public static final int stringIdLowerU3 = 2131952988;

    public static final int stringIdLowerU4 = 2131953080;

    public static final int stringIdLowerU5 = 2131953270;

    public static final int stringIdLowerV = 2131951735;

    public static final int stringIdLowerV0 = 2131951888;

    public static final int stringIdLowerV1 = 2131952534;

    public static final int stringIdLowerV2 = 2131952883;

    public static final int stringIdLowerV3 = 2131952989;

    public static final int stringIdLowerV4 = 2131953081;

    public static final int stringIdLowerV5 = 2131953271;

    public static final int stringIdLowerW = 2131951736;

    public static final int stringIdLowerW0 = 2131951890;

    public static final int stringIdLowerW1 = 2131952535;

    public static final int stringIdLowerW2 = 2131952884;

    public static final int stringIdLowerW3 = 2131952992;

    public static final int stringIdLowerW4 = 2131953082;

    public static final int stringIdLowerW5 = 2131953276;

    public static final int stringIdLowerX = 2131951737;

    public static final int stringIdLowerX0 = 2131951899;

    public static final int stringIdLowerX1 = 2131952536;

    public static final int stringIdLowerX2 = 2131952885;

    public static final int stringIdLowerX3 = 2131952999;

    public static final int stringIdLowerX4 = 2131953083;

    public static final int stringIdLowerX5 = 2131953282;

    public static final int stringIdLowerY = 2131951740;

    public static final int stringIdLowerY0 = 2131951902;

    public static final int stringIdLowerY1 = 2131952537;

    public static final int stringIdLowerY2 = 2131952886;

    public static final int stringIdLowerY3 = 2131953000;

    public static final int stringIdLowerY4 = 2131953084;

    public static final int stringIdLowerY5 = 2131953283;

    public static final int stringIdLowerZ = 2131951746;

    /**
     * stringIdLowerZ0 (2131951957) is 55 above stringIdLowerY0, a wide step at the end of the
     * suffix 0 lowercase run.
     */
    public static final int stringIdLowerZ0 = 2131951957;

    public static final int stringIdLowerZ1 = 2131952540;

    public static final int stringIdLowerZ2 = 2131952887;

    public static final int stringIdLowerZ3 = 2131953001;

    public static final int stringIdLowerZ4 = 2131953085;

    /**
     * stringIdLowerZ5 (2131953286) is two below stringIdA5 (2131953288), where the suffix 5
     * uppercase run resumes.
     */
    public static final int stringIdLowerZ5 = 2131953286;

}
