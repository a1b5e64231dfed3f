/*
 * Gathers string resource ids as int constants in two blocks: lettered fields holding literal
 * values, then named fields that each copy an id from R.string. There are no methods and no
 * mutable state. Every field is public, static and final, so its value is fixed once the class
 * initialises and is read through the class name. A named field's value comes only from the R
 * entry on its right, so fields with different names can hold the same id. Pointing a field at the
 * wrong entry changes which text a lookup returns, and the compiler raises no error as long as the
 * entry exists.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Abstract and with no constructor declared, so it cannot be created with new. It serves only as a
 * holder for the constants below.
 */
public abstract class StringIds
{
    /**
     * Lettered ids are written as int literals instead of R references, so they keep the written
     * number when the resource table is rebuilt, while the named fields further down pick up
     * whatever R assigns when compiled. Each letter forms a group of a base field plus numbered
     * suffixes, and inside every group the value rises with the suffix: stringIdA is 2131951773,
     * stringIdA0 is 2131951960, stringIdA1 is 2131952541, and stringIdA5 reaches 2131953288.
     */
    public static final int stringIdA = 2131951773;

    public static final int stringIdA0 = 2131951960;

    public static final int stringIdA1 = 2131952541;

    public static final int stringIdA2 = 2131952889;

    public static final int stringIdA3 = 2131953002;

    public static final int stringIdA4 = 2131953087;

    public static final int stringIdA5 = 2131953288;

    /**
     * Across groups the values also rise with the letter at each position. The bases go 2131951773
     * for A, 2131951774 for B and 2131951779 for C, and the suffix 5 fields go 2131953288,
     * 2131953289 and 2131953291 for the same three letters.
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
     * The suffix 5 value jumps here from 2131953314 for K to 2131953353 for L, while the L base is
     * only one above the K base. The step between neighbouring letters is not constant, so no
     * literal in this block can be worked out from its neighbours; each must be read as written.
     */
    public static final int stringIdL5 = 2131953353;

    public static final int stringIdM = 2131951800;

    public static final int stringIdM0 = 2131951982;

    public static final int stringIdM1 = 2131952562;

    public static final int stringIdM2 = 2131952913;

    public static final int stringIdM3 = 2131953019;

    /**
     * stringIdM4 is 2131953128, 27 above stringIdL4 at 2131953101, whereas stringIdM3 sits just
     * one above stringIdL3. Steps differ by suffix as well as by letter.
     */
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
     * stringIdQ5 at 2131953414 is 53 above stringIdP5 at 2131953361, the widest step between
     * neighbouring suffix 5 fields in the uppercase block.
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
     * stringIdT5, at 2131953441, is the highest literal in this file and the last uppercase field
     * with a suffix 5.
     */
    public static final int stringIdT5 = 2131953441;

    /**
     * Only the uppercase groups A to T carry a suffix 5 field. U through Z stop at suffix 4, so
     * each of these six groups has six fields instead of seven, and no stringIdU5 to stringIdZ5
     * exists.
     */
    public static final int stringIdU = 2131951821;

    public static final int stringIdU0 = 2131952006;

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

    /**
     * stringIdZ closes the uppercase block at 2131951828 for its base, and the group ends with
     * stringIdZ4 at 2131953184.
     */
    public static final int stringIdZ = 2131951828;

    public static final int stringIdZ0 = 2131952040;

    public static final int stringIdZ1 = 2131952743;

    public static final int stringIdZ2 = 2131952928;

    public static final int stringIdZ3 = 2131953050;

    public static final int stringIdZ4 = 2131953184;

    /**
     * The lowercase groups run from suffix 0 through 5 for every letter and again rise with both
     * letter and suffix. Their bases start below the uppercase ones: stringIdLowerA is 2131951643
     * against 2131951773 for stringIdA, and 2131951643 is the lowest literal in this file.
     */
    public static final int stringIdLowerA = 2131951643;

    public static final int stringIdLowerA0 = 2131951830;

    public static final int stringIdLowerA1 = 2131952042;

    public static final int stringIdLowerA2 = 2131952769;

    public static final int stringIdLowerA3 = 2131952929;

    public static final int stringIdLowerA4 = 2131953051;

    public static final int stringIdLowerA5 = 2131953199;

    /**
     * stringIdLowerB is 8 above stringIdLowerA, and stringIdLowerC is only 1 above stringIdLowerB.
     * The lowercase steps are as irregular as the uppercase ones.
     */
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
     * stringIdLowerE1 at 2131952509 is 463 above stringIdLowerD1 at 2131952046. From E onward the
     * suffix 1 values of the lowercase groups sit close to those of the uppercase block.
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

    /**
     * This is the last lettered group. stringIdLowerZ0 at 2131951957 sits just below stringIdA0 at
     * 2131951960, and stringIdLowerZ at 2131951746 is below stringIdA. Lowercase and uppercase
     * values therefore interleave instead of forming two separate ranges.
     */
    public static final int stringIdLowerZ = 2131951746;

    public static final int stringIdLowerZ0 = 2131951957;

    public static final int stringIdLowerZ1 = 2131952540;

    public static final int stringIdLowerZ2 = 2131952887;

    public static final int stringIdLowerZ3 = 2131953001;

    public static final int stringIdLowerZ4 = 2131953085;

    public static final int stringIdLowerZ5 = 2131953286;

    // Named ids that the code reads, each mirroring its R entry.

    public static final int accept = R.string.accept;

    /**
     * The names below mix snake_case, camelCase and upper-case styles. The style carries no
     * meaning, since every field is the same kind of int id and only the R entry on the right
     * decides its value. For example, address_lookup_hint and addressSearchTitle point at two
     * different R entries.
     */
    public static final int address_lookup_hint = R.string.address_lookup_hint;

    public static final int addressSearchTitle = R.string.address_search_title;

    /**
     * annotation_changed_accept and annotation_changed_cancel are separate R entries from accept
     * and cancel. Editing the shared accept or cancel text leaves these two unchanged.
     */
    public static final int annotation_changed_accept = R.string.annotation_changed_accept;

    public static final int annotation_changed_cancel = R.string.annotation_changed_cancel;

    public static final int annotation_changed_message = R.string.annotation_changed_message;

    /**
     * ANNOTATION_HIDDEN_INFO and ANNOTATION_VISIBLE_INFO are plain int ids despite their
     * constant-style names. Each is bound to its own R entry, the same as the camelCase fields
     * around them.
     */
    public static final int ANNOTATION_HIDDEN_INFO = R.string.annotation_hidden_info;

    public static final int ANNOTATION_VISIBLE_INFO = R.string.annotation_visible_info;

    public static final int annotationsShown = R.string.annotations_shown;

    public static final int annotationsTitle = R.string.annotations_title;

    public static final int annotationsUpdatedAction = R.string.annotations_updated_action;

    public static final int annotationsUpdatedMessage = R.string.annotations_updated_message;

    public static final int area_format = R.string.area_format;

    public static final int area_info_message = R.string.area_info_message;

    public static final int areaHectares = R.string.area_hectares;

    /**
     * Hectare and square metre texts each come as two R entries, the second under an _alternative
     * name. The members of each pair are separate entries, so each must be edited on its own.
     */
    public static final int areaHectaresAlternative = R.string.area_hectares_alternative;

    public static final int areaInfoText = R.string.area_info_text;

    public static final int areaSquareMeters = R.string.area_square_meters;

    public static final int areaSquareMetersAlternative = R.string.area_square_meters_alternative;

    public static final int available_space = R.string.available_space;

    public static final int baseMapsSection = R.string.base_maps_section;

    /**
     * buttonCancel, cancel, cancelText and cancelSelection each read a different R entry. These
     * cancel-style ids are not interchangeable, and changing one text does not change the others.
     */
    public static final int buttonCancel = R.string.button_cancel;

    public static final int buttonLicense = R.string.button_license;

    public static final int buttonLogin = R.string.button_login;

    public static final int buttonResendConfirmation = R.string.button_resend_confirmation;

    public static final int buttonSelectWeek = R.string.button_select_week;

    public static final int cacheCleared = R.string.cache_cleared;

    public static final int cancel = R.string.cancel;

    public static final int cancel_creation_confirm = R.string.cancel_creation_confirm;

    public static final int cancel_creation_message = R.string.cancel_creation_message;

    public static final int cancel_creation_title = R.string.cancel_creation_title;

    public static final int cancelDownloadText = R.string.cancel_download_text;

    public static final int cancelPauseDownloadMessage = R.string.cancel_pause_download_message;

    public static final int cancelRouteRecordingMessage = R.string.cancel_route_recording_message;

    public static final int cancelSelection = R.string.cancel_selection;

    public static final int cancelText = R.string.cancel_text;

    public static final int cannotChangeGroupMessage = R.string.cannot_change_group_message;

    public static final int cannotChangeGroupTitle = R.string.cannot_change_group_title;

    public static final int cantCreatePendingMessage = R.string.cant_create_pending_message;

    public static final int cantDeleteDownloadingMessage = R.string.cant_delete_downloading_message;

    public static final int clearCache = R.string.clear_cache;

    public static final int clearCacheDialogButton = R.string.clear_cache_dialog_button;

    public static final int clearCacheDialogMessage = R.string.clear_cache_dialog_message;

    public static final int clearCacheDialogTitle = R.string.clear_cache_dialog_title;

    public static final int clearCode = R.string.clear_code;

    public static final int clearingCache = R.string.clearing_cache;

    public static final int clearRoute = R.string.clear_route;

    public static final int close = R.string.close;

    public static final int clusterListTitle = R.string.cluster_list_title;

    public static final int codeRequired = R.string.code_required;

    public static final int confirm_delete_group_message = R.string.confirm_delete_group_message;

    public static final int confirm_delete_group_title = R.string.confirm_delete_group_title;

    public static final int confirm_leave_group_message = R.string.confirm_leave_group_message;

    public static final int confirm_leave_group_title = R.string.confirm_leave_group_title;

    public static final int continueDownload = R.string.continue_download;

    public static final int continueDownloadText = R.string.continue_download_text;

    public static final int coordinates_clip_label = R.string.coordinates_clip_label;

    public static final int coordinateSearchTitle = R.string.coordinate_search_title;

    public static final int coordinatesFormat = R.string.coordinates_format;

    public static final int copied_to_clipboard = R.string.copied_to_clipboard;

    public static final int creating_group = R.string.creating_group;

    public static final int creatingTracker = R.string.creating_tracker;

    public static final int creatingUserMapData = R.string.creating_user_map_data;

    public static final int default_annotation_name = R.string.default_annotation_name;

    public static final int DEFAULT_ITEM_LABEL = R.string.default_item_label;

    /**
     * default_route_name and defaultRouteName both read R.string.default_route_name. The two
     * always hold the identical id, so comparing them always gives true, and editing that entry
     * changes the text behind both names.
     */
    public static final int default_route_name = R.string.default_route_name;

    public static final int defaultPlaceName = R.string.default_place_name;

    public static final int defaultRouteName = R.string.default_route_name;

    public static final int delete = R.string.delete;

    public static final int delete_annotation_message = R.string.delete_annotation_message;

    public static final int delete_annotation_title = R.string.delete_annotation_title;

    public static final int delete_route_message = R.string.delete_route_message;

    public static final int delete_route_title = R.string.delete_route_title;

    public static final int deleteAction = R.string.delete_action;

    /**
     * deleteConfirmMultiple and deleteConfirmSingle are two R.string entries rather than one
     * R.plurals entry. Choosing between the singular and plural text is left to whoever reads
     * them, and the same holds for removeConfirmMultiple and removeConfirmSingle further down.
     */
    public static final int deleteConfirmMultiple = R.string.delete_confirm_multiple;

    public static final int deleteConfirmSingle = R.string.delete_confirm_single;

    public static final int deleteMapDataConfirm = R.string.delete_map_data_confirm;

    public static final int deleteMapDataFailed = R.string.delete_map_data_failed;

    public static final int deleteTrackerMessage = R.string.delete_tracker_message;

    public static final int deleteTrackerTitle = R.string.delete_tracker_title;

    public static final int deleting_group = R.string.deleting_group;

    public static final int deletingMapData = R.string.deleting_map_data;

    public static final int deletingTracker = R.string.deleting_tracker;

    /**
     * dialog_no and dialog_yes are separate entries from no and yes, from dialogNegativeButton and
     * dialogPositiveButton, and from NEGATIVE_BUTTON_LABEL and POSITIVE_BUTTON_LABEL. None of
     * these yes or no style ids alias another.
     */
    public static final int dialog_no = R.string.dialog_no;

    public static final int dialog_yes = R.string.dialog_yes;

    public static final int dialogNegativeButton = R.string.dialog_negative_button;

    public static final int dialogPositiveButton = R.string.dialog_positive_button;

    public static final int disableSearchHistory = R.string.disable_search_history;

    public static final int discardChangesMessage = R.string.discard_changes_message;

    /**
     * distance_km_format and distance_m_format read different R entries from
     * distanceKilometersFormat and distanceMetersFormat. The two naming pairs can therefore carry
     * different texts.
     */
    public static final int distance_km_format = R.string.distance_km_format;

    public static final int distance_m_format = R.string.distance_m_format;

    public static final int distanceKilometersFormat = R.string.distance_kilometers_format;

    public static final int distanceMetersFormat = R.string.distance_meters_format;

    public static final int downloadError = R.string.download_error;

    public static final int downloadFailed = R.string.download_failed;

    public static final int downloadFailedTitle = R.string.download_failed_title;

    public static final int downloadFeaturesDb = R.string.download_features_db;

    public static final int downloadingFeatures = R.string.downloading_features;

    public static final int downloadPendingEmpty = R.string.download_pending_empty;

    public static final int downloadProgress = R.string.download_progress;

    public static final int downloadReady = R.string.download_ready;

    public static final int downloadStarting = R.string.download_starting;

    public static final int downloadTitle = R.string.download_title;

    public static final int downloadWithoutWifi = R.string.download_without_wifi;

    public static final int edit_group_title = R.string.edit_group_title;

    public static final int emailConfirmationDialogMessage = R.string.email_confirmation_dialog_message;

    public static final int emailConfirmationDialogPrimaryText = R.string.email_confirmation_dialog_primary_text;

    public static final int emailConfirmationDialogTitle = R.string.email_confirmation_dialog_title;

    public static final int EMPTY_LIST_NO_ANNOTATIONS = R.string.empty_list_no_annotations;

    public static final int EMPTY_LIST_NO_PLACES = R.string.empty_list_no_places;

    public static final int EMPTY_LIST_NO_ROUTES = R.string.empty_list_no_routes;

    public static final int EMPTY_LIST_NO_SEARCH_RESULTS = R.string.empty_list_no_search_results;

    public static final int EMPTY_LIST_SYNCING = R.string.empty_list_syncing;

    public static final int emptyGroupSummary = R.string.empty_group_summary;

    public static final int emptyList = R.string.empty_list;

    public static final int enableSearchHistory = R.string.enable_search_history;

    /**
     * error, error_dialog_title and errorTitle are three distinct entries. errorDialogButton below
     * is separate from all of them.
     */
    public static final int error = R.string.error;

    public static final int error_dialog_title = R.string.error_dialog_title;

    public static final int errorAlreadyMember = R.string.error_already_member;

    public static final int errorDialogButton = R.string.error_dialog_button;

    public static final int errorDuplicateName = R.string.error_duplicate_name;

    public static final int errorDuplicateNameCreatingTracker = R.string.error_duplicate_name_creating_tracker;

    public static final int errorDuplicateUser = R.string.error_duplicate_user;

    public static final int errorEmailAddressRequired = R.string.error_email_address_required;

    public static final int errorEmailOrPasswordInvalid = R.string.error_email_or_password_invalid;

    public static final int errorExternalTrackerAlreadyExists = R.string.error_external_tracker_already_exists;

    public static final int errorFailed = R.string.error_failed;

    public static final int errorGroupNotFound = R.string.error_group_not_found;

    public static final int errorInternalService = R.string.error_internal_service;

    public static final int errorInvalidCode = R.string.error_invalid_code;

    public static final int errorInvalidEmailAddress = R.string.error_invalid_email_address;

    public static final int errorInvalidInterval = R.string.error_invalid_interval;

    /**
     * errorInvalidPasswordLength and errorInvalidPasswordLengthFormat are separate R entries. Only
     * the second has an R name ending in _format.
     */
    public static final int errorInvalidPasswordLength = R.string.error_invalid_password_length;

    public static final int errorInvalidPasswordLengthFormat = R.string.error_invalid_password_length_format;

    public static final int errorInvalidTicket = R.string.error_invalid_ticket;

    public static final int errorJoinCodeExpired = R.string.error_join_code_expired;

    public static final int errorJoinCodeRequired = R.string.error_join_code_required;

    public static final int errorNameRequired = R.string.error_name_required;

    public static final int errorNetwork = R.string.error_network;

    public static final int errorNotGroupOwner = R.string.error_not_group_owner;

    public static final int errorServer = R.string.error_server;

    public static final int errorSubscriptionRequired = R.string.error_subscription_required;

    public static final int errorTitle = R.string.error_title;

    public static final int errorTooOldApplicationVersion = R.string.error_too_old_application_version;

    public static final int errorTrackerAlreadyExists = R.string.error_tracker_already_exists;

    public static final int errorTrackerNotFound = R.string.error_tracker_not_found;

    public static final int errorUnavailable = R.string.error_unavailable;

    /**
     * etrsTm35FinLabel, kkjLabel, mercatorLabel, wgs84Label and wgs84MinutesLabel each read their
     * own R entry. No two coordinate-label fields share an id.
     */
    public static final int etrsTm35FinLabel = R.string.etrs_tm35_fin_label;

    public static final int export_failed = R.string.export_failed;

    public static final int export_progress_format = R.string.export_progress_format;

    public static final int export_succeeded = R.string.export_succeeded;

    public static final int failedNetworkErrorMessage = R.string.failed_network_error_message;

    public static final int failedWritingFileMessage = R.string.failed_writing_file_message;

    public static final int featureCategories = R.string.feature_categories;

    public static final int featureRestrictedTitle = R.string.feature_restricted_title;

    public static final int featuresDbMissing = R.string.features_db_missing;

    public static final int featuresTab = R.string.features_tab;

    public static final int feedbacksSent = R.string.feedbacks_sent;

    public static final int fieldRequired = R.string.field_required;

    public static final int filterByGroup = R.string.filter_by_group;

    public static final int folderNotFoundMessage = R.string.folder_not_found_message;

    public static final int folderNotFoundTitle = R.string.folder_not_found_title;

    /**
     * grid_clip_label, coordinates_clip_label and join_code_clip_label are three separate entries.
     * A text change for one clip label does not reach the others.
     */
    public static final int grid_clip_label = R.string.grid_clip_label;

    public static final int gridCoordinatesFormat = R.string.grid_coordinates_format;

    public static final int group_create_failed = R.string.group_create_failed;

    public static final int group_created = R.string.group_created;

    public static final int group_delete_failed = R.string.group_delete_failed;

    public static final int group_deleted = R.string.group_deleted;

    public static final int group_join_failed = R.string.group_join_failed;

    public static final int group_joined = R.string.group_joined;

    /**
     * group_label_empty and group_label_empty_compact are separate entries, so the compact form
     * has its own text rather than reusing the plain one.
     */
    public static final int group_label_empty = R.string.group_label_empty;

    public static final int group_label_empty_compact = R.string.group_label_empty_compact;

    public static final int group_leave_failed = R.string.group_leave_failed;

    public static final int group_left = R.string.group_left;

    public static final int group_name_required = R.string.group_name_required;

    public static final int group_save_failed = R.string.group_save_failed;

    public static final int group_saved = R.string.group_saved;

    /**
     * header, header_compact, header_with_group and header_with_group_compact are four separate
     * entries. No field here maps one variant onto another.
     */
    public static final int header = R.string.header;

    public static final int header_compact = R.string.header_compact;

    public static final int header_with_group = R.string.header_with_group;

    public static final int header_with_group_compact = R.string.header_with_group_compact;

    public static final int hideTracker = R.string.hide_tracker;

    public static final int ICON_AND_COLOR_DIALOG_TITLE = R.string.icon_and_color_dialog_title;

    public static final int import_failed = R.string.import_failed;

    public static final int import_progress_format = R.string.import_progress_format;

    public static final int import_succeeded = R.string.import_succeeded;

    public static final int import_succeeded_empty = R.string.import_succeeded_empty;

    public static final int importantChannelDescription = R.string.important_channel_description;

    /**
     * importantChannelId is a string resource rather than a Java literal, so its text is whatever
     * that resource holds for the current configuration. The same applies to promotionChannelId
     * and serviceChannelId.
     */
    public static final int importantChannelId = R.string.important_channel_id;

    public static final int importantChannelName = R.string.important_channel_name;

    public static final int inputDialogMessage = R.string.input_dialog_message;

    public static final int inputDialogTitle = R.string.input_dialog_title;

    public static final int invalid_name_message = R.string.invalid_name_message;

    public static final int invalid_name_title = R.string.invalid_name_title;

    public static final int join_code_clip_label = R.string.join_code_clip_label;

    public static final int join_code_copied = R.string.join_code_copied;

    public static final int join_code_valid_hours = R.string.join_code_valid_hours;

    public static final int joined_groups = R.string.joined_groups;

    public static final int joining_group = R.string.joining_group;

    public static final int kkjLabel = R.string.kkj_label;

    public static final int latLngFormat = R.string.lat_lng_format;

    public static final int leave_group = R.string.leave_group;

    public static final int leaving_group = R.string.leaving_group;

    public static final int liveTracking = R.string.live_tracking;

    /**
     * The four interval fields map to R names with no underscore before the number, as in
     * live_tracking15_minutes. liveTrackingUntilStopped is a separate entry, not one of those
     * four.
     */
    public static final int liveTracking15Minutes = R.string.live_tracking15_minutes;

    public static final int liveTracking30Minutes = R.string.live_tracking30_minutes;

    public static final int liveTracking5Minutes = R.string.live_tracking5_minutes;

    public static final int liveTracking60Minutes = R.string.live_tracking60_minutes;

    public static final int liveTrackingInfo = R.string.live_tracking_info;

    public static final int liveTrackingTitle = R.string.live_tracking_title;

    public static final int liveTrackingUntilStopped = R.string.live_tracking_until_stopped;

    public static final int loading = R.string.loading;

    public static final int loading_failed = R.string.loading_failed;

    public static final int locationOption = R.string.location_option;

    public static final int locationOptionsTitle = R.string.location_options_title;

    public static final int locationPermissionError = R.string.location_permission_error;

    public static final int manageTrackers = R.string.manage_trackers;

    public static final int mapInfoTitle = R.string.map_info_title;

    public static final int mercatorLabel = R.string.mercator_label;

    public static final int messageBrowsedMapRequiresSubscription = R.string.message_browsed_map_requires_subscription;

    public static final int messageConfirmEmail = R.string.message_confirm_email;

    public static final int messageEmailNotConfirmed = R.string.message_email_not_confirmed;

    public static final int messageFeatureRequiresLogin = R.string.message_feature_requires_login;

    public static final int messageFeatureRequiresSubscription = R.string.message_feature_requires_subscription;

    public static final int messageIntercomRequiresLogin = R.string.message_intercom_requires_login;

    public static final int messageLoginHint = R.string.message_login_hint;

    public static final int messageLoginRequired = R.string.message_login_required;

    public static final int messageRoutePlanningRequiresSubscription = R.string.message_route_planning_requires_subscription;

    public static final int messageSelectedMapRequiresSubscription = R.string.message_selected_map_requires_subscription;

    public static final int messageSubscriptionAttachedToAnotherAccount = R.string.message_subscription_attached_to_another_account;

    public static final int messageSubscriptionDeviceLimitExceeded = R.string.message_subscription_device_limit_exceeded;

    public static final int messageSubscriptionNoLongerValid = R.string.message_subscription_no_longer_valid;

    public static final int move_to_external_storage_info = R.string.move_to_external_storage_info;

    public static final int move_to_internal_storage_info = R.string.move_to_internal_storage_info;

    public static final int movedToGroup = R.string.moved_to_group;

    public static final int moveToGroup = R.string.move_to_group;

    public static final int my_groups = R.string.my_groups;

    public static final int nameRequired = R.string.name_required;

    public static final int nauticalDisclaimer = R.string.nautical_disclaimer;

    public static final int nauticalDisclaimerText = R.string.nautical_disclaimer_text;

    public static final int NEGATIVE_BUTTON_LABEL = R.string.negative_button_label;

    public static final int no = R.string.no;

    public static final int no_join_code = R.string.no_join_code;

    public static final int noAnnotationsToExport = R.string.no_annotations_to_export;

    public static final int noFeaturesDownloaded = R.string.no_features_downloaded;

    public static final int noGroups = R.string.no_groups;

    public static final int noNetworkMessage = R.string.no_network_message;

    public static final int noOfflineMapsHtml = R.string.no_offline_maps_html;

    public static final int noSearchResults = R.string.no_search_results;

    public static final int noStatus = R.string.no_status;

    public static final int noticeTitle = R.string.notice_title;

    /**
     * notificationText reads R.string.service_notification_channel_id, not an entry named after
     * the field. It holds the same id as recordingNotificationChannel and serviceChannelId.
     */
    public static final int notificationText = R.string.service_notification_channel_id;

    public static final int notificationTitle = R.string.notification_title;

    public static final int noWifiDownloadMessage = R.string.no_wifi_download_message;

    public static final int noWifiMessage = R.string.no_wifi_message;

    public static final int offlineMapsStorage = R.string.offline_maps_storage;

    public static final int ok = R.string.ok;

    public static final int overlayMapsSection = R.string.overlay_maps_section;

    public static final int ownRecording = R.string.own_recording;

    public static final int pause = R.string.pause;

    public static final int pausedMessage = R.string.paused_message;

    public static final int pausedNoNetworkMessage = R.string.paused_no_network_message;

    public static final int pausedNoWifiMessage = R.string.paused_no_wifi_message;

    public static final int placeSearchTitle = R.string.place_search_title;

    public static final int pleaseWait = R.string.please_wait;

    public static final int POSITIVE_BUTTON_LABEL = R.string.positive_button_label;

    public static final int powerSavingOff = R.string.power_saving_off;

    public static final int powerSavingOffMessage = R.string.power_saving_off_message;

    public static final int powerSavingOn = R.string.power_saving_on;

    public static final int powerSavingOnMessage = R.string.power_saving_on_message;

    /**
     * primaryCountPlural and primaryCountSingle are plain R.string entries, not an R.plurals
     * entry. Picking one by count has to happen outside this class, and the same is true of
     * secondaryCountPlural and secondaryCountSingle.
     */
    public static final int primaryCountPlural = R.string.primary_count_plural;

    public static final int primaryCountSingle = R.string.primary_count_single;

    public static final int progressMessage = R.string.progress_message;

    public static final int promotionChannelDescription = R.string.promotion_channel_description;

    public static final int promotionChannelId = R.string.promotion_channel_id;

    public static final int promotionChannelName = R.string.promotion_channel_name;

    public static final int qrCodeDialogTitle = R.string.qr_code_dialog_title;

    public static final int qrCodeInvalid = R.string.qr_code_invalid;

    public static final int qrCodeRead = R.string.qr_code_read;

    /**
     * recordingNotificationChannel is bound to R.string.service_notification_channel_id as well.
     * It therefore carries the same id as notificationText and serviceChannelId.
     */
    public static final int recordingNotificationChannel = R.string.service_notification_channel_id;

    public static final int recordingNotificationTitle = R.string.recording_notification_title;

    public static final int recordingsTitle = R.string.recordings_title;

    public static final int removableListEmpty = R.string.removable_list_empty;

    public static final int removableListTitle = R.string.removable_list_title;

    public static final int removeConfirmMultiple = R.string.remove_confirm_multiple;

    public static final int removeConfirmSingle = R.string.remove_confirm_single;

    public static final int rename = R.string.rename;

    public static final int resendDialogMessage = R.string.resend_dialog_message;

    public static final int resendDialogNegativeButton = R.string.resend_dialog_negative_button;

    public static final int resendDialogPositiveButton = R.string.resend_dialog_positive_button;

    public static final int resendNotificationText = R.string.resend_notification_text;

    public static final int resendNotificationTitle = R.string.resend_notification_title;

    public static final int restore = R.string.restore;

    public static final int restoreFailed = R.string.restore_failed;

    public static final int restoreSucceeded = R.string.restore_succeeded;

    public static final int resume = R.string.resume;

    public static final int route_details_title = R.string.route_details_title;

    public static final int ROUTE_HIDDEN_INFO = R.string.route_hidden_info;

    public static final int route_stats_title = R.string.route_stats_title;

    public static final int ROUTE_VISIBLE_INFO = R.string.route_visible_info;

    public static final int routePlanningMessage = R.string.route_planning_message;

    public static final int routePlanningTitle = R.string.route_planning_title;

    public static final int routeRecordingActive = R.string.route_recording_active;

    public static final int routeRecordingInactive = R.string.route_recording_inactive;

    public static final int save = R.string.save;

    public static final int saving_group = R.string.saving_group;

    public static final int savingTracker = R.string.saving_tracker;

    public static final int scanCode = R.string.scan_code;

    public static final int searchHint = R.string.search_hint;

    public static final int secondaryCountPlural = R.string.secondary_count_plural;

    public static final int secondaryCountSingle = R.string.secondary_count_single;

    public static final int select = R.string.select;

    public static final int SELECT_ALL_COUNT = R.string.select_all_count;

    /**
     * SELECT_ALL_COUNT, SELECT_ALL_COUNT_OF_TOTAL and selectAllFormat are three separate R
     * entries.
     */
    public static final int SELECT_ALL_COUNT_OF_TOTAL = R.string.select_all_count_of_total;

    public static final int select_group = R.string.select_group;

    public static final int selectAllFormat = R.string.select_all_format;

    public static final int serviceChannelDescription = R.string.service_channel_description;

    /**
     * serviceChannelId is the third field bound to R.string.service_notification_channel_id, with
     * notificationText and recordingNotificationChannel. All three always carry the same id, so
     * editing that one entry changes the text behind all three names.
     */
    public static final int serviceChannelId = R.string.service_notification_channel_id;

    public static final int serviceChannelName = R.string.service_channel_name;

    public static final int shared_to_group = R.string.shared_to_group;

    public static final int sharing_location = R.string.sharing_location;

    public static final int sharing_tracker = R.string.sharing_tracker;

    /**
     * sizeGigabytesFormat and sizeInGigabytes read different R entries, and so do the two megabyte
     * fields. There are four separate size texts in all.
     */
    public static final int sizeGigabytesFormat = R.string.size_gigabytes_format;

    public static final int sizeInGigabytes = R.string.size_in_gigabytes;

    public static final int sizeInMegabytes = R.string.size_in_megabytes;

    public static final int sizeMegabytesFormat = R.string.size_megabytes_format;

    public static final int snoozeDismiss = R.string.snooze_dismiss;

    public static final int snoozeExpiredMessage = R.string.snooze_expired_message;

    public static final int snoozeLater = R.string.snooze_later;

    public static final int snoozeReminderMessage = R.string.snooze_reminder_message;

    public static final int snoozeShow = R.string.snooze_show;

    public static final int speed_format = R.string.speed_format;

    /**
     * speedFormat reads the same R.string.speed_format as speed_format above. Both always hold the
     * identical id.
     */
    public static final int speedFormat = R.string.speed_format;

    public static final int start_transfer = R.string.start_transfer;

    public static final int startTrackerRecording = R.string.start_tracker_recording;

    public static final int statusDownloading = R.string.status_downloading;

    public static final int statusFailedNetworkError = R.string.status_failed_network_error;

    public static final int statusFailedWritingFile = R.string.status_failed_writing_file;

    public static final int statusFolderNotFound = R.string.status_folder_not_found;

    public static final int statusIncomplete = R.string.status_incomplete;

    /**
     * statusNoValidQuota and statusNoValidQuotaRestricted are separate entries. So are
     * statusPaused and its no-network and no-wifi variants, so each status can carry its own text.
     */
    public static final int statusNoValidQuota = R.string.status_no_valid_quota;

    public static final int statusNoValidQuotaRestricted = R.string.status_no_valid_quota_restricted;

    public static final int statusPaused = R.string.status_paused;

    public static final int statusPausedNoNetwork = R.string.status_paused_no_network;

    public static final int statusPausedNoWifi = R.string.status_paused_no_wifi;

    public static final int statusPendingDelete = R.string.status_pending_delete;

    public static final int statusUnavailable = R.string.status_unavailable;

    public static final int stopLiveTracking = R.string.stop_live_tracking;

    public static final int stopTrackerRecording = R.string.stop_tracker_recording;

    public static final int storageChangeNote = R.string.storage_change_note;

    public static final int storageExternal = R.string.storage_external;

    public static final int storageExternalSelected = R.string.storage_external_selected;

    public static final int storageInternal = R.string.storage_internal;

    public static final int storageInternalSelected = R.string.storage_internal_selected;

    public static final int syncConfirmMessage = R.string.sync_confirm_message;

    public static final int syncNow = R.string.sync_now;

    public static final int tabKeywords = R.string.tab_keywords;

    public static final int tabPlaces = R.string.tab_places;

    public static final int tabRoutes = R.string.tab_routes;

    public static final int total_size = R.string.total_size;

    public static final int tracker_share_failed = R.string.tracker_share_failed;

    public static final int tracker_shared = R.string.tracker_shared;

    public static final int trackerCreated = R.string.tracker_created;

    public static final int trackerCreateFailed = R.string.tracker_create_failed;

    public static final int trackerHelp = R.string.tracker_help;

    public static final int trackerInfo = R.string.tracker_info;

    public static final int trackerRouteNameFormat = R.string.tracker_route_name_format;

    public static final int trackersOff = R.string.trackers_off;

    public static final int trackersOn = R.string.trackers_on;

    public static final int trackingInterval = R.string.tracking_interval;

    public static final int trackingIntervalDescription = R.string.tracking_interval_description;

    /**
     * trackingIntervalDescriptionH02 and trackingIntervalDescriptionWatch are separate entries
     * from the plain trackingIntervalDescription. Changing one description leaves the other two
     * unchanged.
     */
    public static final int trackingIntervalDescriptionH02 = R.string.tracking_interval_description_h02;

    public static final int trackingIntervalDescriptionWatch = R.string.tracking_interval_description_watch;

    public static final int trackingIntervalHint = R.string.tracking_interval_hint;

    public static final int trackingIntervalTitle = R.string.tracking_interval_title;

    public static final int transfer_finished = R.string.transfer_finished;

    public static final int transfer_progress_percent = R.string.transfer_progress_percent;

    public static final int transferFailed = R.string.transfer_failed;

    public static final int turnOnGpsMessage = R.string.turn_on_gps_message;

    public static final int twoFieldDialogConfirm = R.string.two_field_dialog_confirm;

    public static final int twoFieldDialogLabel = R.string.two_field_dialog_label;

    public static final int twoFieldDialogTitle = R.string.two_field_dialog_title;

    public static final int unassignedTitle = R.string.unassigned_title;

    public static final int unnamedCollection = R.string.unnamed_collection;

    public static final int update = R.string.update;

    public static final int updateFeaturesDbMessage = R.string.update_features_db_message;

    public static final int updateRequiredMessage = R.string.update_required_message;

    public static final int uploadLimitInfo = R.string.upload_limit_info;

    public static final int uploadLimitInfoAction = R.string.upload_limit_info_action;

    public static final int uploadLimitReached = R.string.upload_limit_reached;

    public static final int userMapDataCreated = R.string.user_map_data_created;

    public static final int userMapDataCreateFailed = R.string.user_map_data_create_failed;

    public static final int userMapDataCreateInfo = R.string.user_map_data_create_info;

    public static final int userMapDataTab = R.string.user_map_data_tab;

    public static final int waitForCacheClearing = R.string.wait_for_cache_clearing;

    public static final int weekFlagButton = R.string.week_flag_button;

    public static final int weekPickerTitle = R.string.week_picker_title;

    public static final int wgs84Label = R.string.wgs84_label;

    public static final int wgs84MinutesLabel = R.string.wgs84_minutes_label;

    /**
     * yes, like no, is its own entry, separate from dialog_yes and from the positive button ids.
     * It is the last field, and no other field aliases it.
     */
    public static final int yes = R.string.yes;

}
