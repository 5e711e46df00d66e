/*
 * Holds 186 int values in public static, non-final fields assigned from literals. The class has no
 * methods and refers to nothing else, so each value is whatever its initializer or the last
 * assignment by other code set. Because the fields are not final they are not constant
 * expressions: switch statements cannot use them as case labels, and every read sees any run-time
 * reassignment.
 */
package app.common;

/**
 * Each letter has a base field plus suffix 0 and suffix 1. Uppercase A to D and every lowercase
 * letter also have suffix 2. That gives 4 × 4 plus 22 × 3 uppercase fields and 26 × 4 lowercase
 * fields, 186 in all.
 */
public abstract class ViewIds2 {
   /**
    * No two fields share a value. The values form eight non-overlapping runs in this order:
    * lowercase base, uppercase base, lowercase 0, uppercase 0, lowercase 1, uppercase 1, lowercase
    * 2, uppercase 2. Within each run the values rise with the letter, so viewIdLowerZ sits just
    * below viewIdA, and viewIdLowerZ0 just below viewIdA0.
    */
   public static int viewIdA = 2131558448;
   public static int viewIdA0 = 2131558542;
   public static int viewIdA1 = 2131558659;
   public static int viewIdA2 = 2131558743;
   public static int viewIdB = 2131558450;
   public static int viewIdB0 = 2131558543;
   public static int viewIdB1 = 2131558660;
   public static int viewIdB2 = 2131558744;
   public static int viewIdC = 2131558451;
   public static int viewIdC0 = 2131558544;
   public static int viewIdC1 = 2131558661;
   public static int viewIdC2 = 2131558745;
   public static int viewIdD = 2131558452;
   public static int viewIdD0 = 2131558545;
   public static int viewIdD1 = 2131558662;
   public static int viewIdD2 = 2131558746;
   /**
    * From E to Z the uppercase letters stop at suffix 1, so no viewIdE2 through viewIdZ2 exists;
    * code that builds a field name by appending 2 must stay within A to D.
    */
   public static int viewIdE = 2131558453;
   public static int viewIdE0 = 2131558546;
   public static int viewIdE1 = 2131558664;
   public static int viewIdF = 2131558454;
   public static int viewIdF0 = 2131558547;
   public static int viewIdF1 = 2131558665;
   public static int viewIdG = 2131558455;
   public static int viewIdG0 = 2131558548;
   public static int viewIdG1 = 2131558666;
   /**
    * Neighbours are not evenly spaced: viewIdG to viewIdH jumps by 30 while most steps are 1, so
    * no value can be computed from its letter with a fixed offset.
    */
   public static int viewIdH = 2131558485;
   public static int viewIdH0 = 2131558557;
   public static int viewIdH1 = 2131558667;
   public static int viewIdI = 2131558486;
   public static int viewIdI0 = 2131558558;
   public static int viewIdI1 = 2131558668;
   public static int viewIdJ = 2131558489;
   public static int viewIdJ0 = 2131558559;
   public static int viewIdJ1 = 2131558669;
   public static int viewIdK = 2131558490;
   public static int viewIdK0 = 2131558560;
   public static int viewIdK1 = 2131558670;
   public static int viewIdL = 2131558491;
   public static int viewIdL0 = 2131558561;
   public static int viewIdL1 = 2131558671;
   public static int viewIdM = 2131558492;
   public static int viewIdM0 = 2131558562;
   public static int viewIdM1 = 2131558672;
   public static int viewIdN = 2131558493;
   public static int viewIdN0 = 2131558563;
   public static int viewIdN1 = 2131558675;
   public static int viewIdO = 2131558494;
   public static int viewIdO0 = 2131558564;
   public static int viewIdO1 = 2131558676;
   public static int viewIdP = 2131558495;
   public static int viewIdP0 = 2131558565;
   public static int viewIdP1 = 2131558677;
   public static int viewIdQ = 2131558496;
   /**
    * viewIdQ0 is 5 above viewIdP0, another gap inside the uppercase 0 run.
    */
   public static int viewIdQ0 = 2131558569;
   public static int viewIdQ1 = 2131558678;
   public static int viewIdR = 2131558502;
   public static int viewIdR0 = 2131558570;
   public static int viewIdR1 = 2131558679;
   public static int viewIdS = 2131558503;
   public static int viewIdS0 = 2131558571;
   public static int viewIdS1 = 2131558680;
   public static int viewIdT = 2131558504;
   public static int viewIdT0 = 2131558572;
   public static int viewIdT1 = 2131558681;
   public static int viewIdU = 2131558505;
   public static int viewIdU0 = 2131558573;
   public static int viewIdU1 = 2131558682;
   public static int viewIdV = 2131558506;
   public static int viewIdV0 = 2131558574;
   public static int viewIdV1 = 2131558683;
   public static int viewIdW = 2131558507;
   public static int viewIdW0 = 2131558575;
   public static int viewIdW1 = 2131558684;
   public static int viewIdX = 2131558508;
   public static int viewIdX0 = 2131558576;
   public static int viewIdX1 = 2131558685;
   public static int viewIdY = 2131558509;
   public static int viewIdY0 = 2131558579;
   public static int viewIdY1 = 2131558689;
   public static int viewIdZ = 2131558510;
   public static int viewIdZ0 = 2131558580;
   public static int viewIdZ1 = 2131558690;
   /**
    * The lowercase series has all four suffixes for every letter, a to z.
    */
   public static int viewIdLowerA = 2131558417;
   public static int viewIdLowerA0 = 2131558512;
   public static int viewIdLowerA1 = 2131558581;
   public static int viewIdLowerA2 = 2131558691;
   public static int viewIdLowerB = 2131558419;
   public static int viewIdLowerB0 = 2131558513;
   public static int viewIdLowerB1 = 2131558582;
   public static int viewIdLowerB2 = 2131558692;
   public static int viewIdLowerC = 2131558420;
   public static int viewIdLowerC0 = 2131558514;
   public static int viewIdLowerC1 = 2131558583;
   public static int viewIdLowerC2 = 2131558693;
   public static int viewIdLowerD = 2131558421;
   public static int viewIdLowerD0 = 2131558515;
   public static int viewIdLowerD1 = 2131558584;
   public static int viewIdLowerD2 = 2131558694;
   public static int viewIdLowerE = 2131558422;
   public static int viewIdLowerE0 = 2131558516;
   public static int viewIdLowerE1 = 2131558585;
   public static int viewIdLowerE2 = 2131558695;
   public static int viewIdLowerF = 2131558423;
   public static int viewIdLowerF0 = 2131558517;
   public static int viewIdLowerF1 = 2131558586;
   public static int viewIdLowerF2 = 2131558696;
   public static int viewIdLowerG = 2131558424;
   public static int viewIdLowerG0 = 2131558518;
   public static int viewIdLowerG1 = 2131558587;
   public static int viewIdLowerG2 = 2131558697;
   public static int viewIdLowerH = 2131558425;
   public static int viewIdLowerH0 = 2131558520;
   public static int viewIdLowerH1 = 2131558588;
   /**
    * viewIdLowerH2 is 3 above viewIdLowerG2; gaps occur in the lowercase runs as well.
    */
   public static int viewIdLowerH2 = 2131558700;
   public static int viewIdLowerI = 2131558426;
   public static int viewIdLowerI0 = 2131558522;
   public static int viewIdLowerI1 = 2131558589;
   public static int viewIdLowerI2 = 2131558701;
   public static int viewIdLowerJ = 2131558427;
   public static int viewIdLowerJ0 = 2131558523;
   public static int viewIdLowerJ1 = 2131558590;
   public static int viewIdLowerJ2 = 2131558702;
   public static int viewIdLowerK = 2131558429;
   public static int viewIdLowerK0 = 2131558524;
   public static int viewIdLowerK1 = 2131558591;
   public static int viewIdLowerK2 = 2131558703;
   public static int viewIdLowerL = 2131558430;
   public static int viewIdLowerL0 = 2131558525;
   public static int viewIdLowerL1 = 2131558592;
   public static int viewIdLowerL2 = 2131558704;
   public static int viewIdLowerM = 2131558431;
   public static int viewIdLowerM0 = 2131558526;
   public static int viewIdLowerM1 = 2131558594;
   public static int viewIdLowerM2 = 2131558705;
   public static int viewIdLowerN = 2131558432;
   public static int viewIdLowerN0 = 2131558527;
   public static int viewIdLowerN1 = 2131558595;
   public static int viewIdLowerN2 = 2131558706;
   public static int viewIdLowerO = 2131558433;
   public static int viewIdLowerO0 = 2131558528;
   public static int viewIdLowerO1 = 2131558596;
   public static int viewIdLowerO2 = 2131558707;
   public static int viewIdLowerP = 2131558434;
   public static int viewIdLowerP0 = 2131558529;
   public static int viewIdLowerP1 = 2131558597;
   public static int viewIdLowerP2 = 2131558708;
   public static int viewIdLowerQ = 2131558437;
   public static int viewIdLowerQ0 = 2131558530;
   public static int viewIdLowerQ1 = 2131558598;
   public static int viewIdLowerQ2 = 2131558709;
   public static int viewIdLowerR = 2131558438;
   public static int viewIdLowerR0 = 2131558532;
   public static int viewIdLowerR1 = 2131558599;
   public static int viewIdLowerR2 = 2131558710;
   public static int viewIdLowerS = 2131558439;
   public static int viewIdLowerS0 = 2131558533;
   public static int viewIdLowerS1 = 2131558601;
   /**
    * From viewIdLowerR2 to viewIdLowerS2 the step is 14 and to viewIdLowerT2 another 10, the
    * widest steps in the lowercase 2 run.
    */
   public static int viewIdLowerS2 = 2131558724;
   public static int viewIdLowerT = 2131558440;
   public static int viewIdLowerT0 = 2131558534;
   public static int viewIdLowerT1 = 2131558602;
   public static int viewIdLowerT2 = 2131558734;
   public static int viewIdLowerU = 2131558441;
   public static int viewIdLowerU0 = 2131558535;
   public static int viewIdLowerU1 = 2131558603;
   public static int viewIdLowerU2 = 2131558735;
   public static int viewIdLowerV = 2131558442;
   public static int viewIdLowerV0 = 2131558536;
   /**
    * The lowercase 1 run jumps by 51 between viewIdLowerU1 and viewIdLowerV1, then rises by 1
    * through viewIdLowerZ1.
    */
   public static int viewIdLowerV1 = 2131558654;
   public static int viewIdLowerV2 = 2131558736;
   public static int viewIdLowerW = 2131558443;
   public static int viewIdLowerW0 = 2131558537;
   public static int viewIdLowerW1 = 2131558655;
   public static int viewIdLowerW2 = 2131558739;
   public static int viewIdLowerX = 2131558444;
   public static int viewIdLowerX0 = 2131558538;
   public static int viewIdLowerX1 = 2131558656;
   public static int viewIdLowerX2 = 2131558740;
   public static int viewIdLowerY = 2131558445;
   public static int viewIdLowerY0 = 2131558539;
   public static int viewIdLowerY1 = 2131558657;
   public static int viewIdLowerY2 = 2131558741;
   public static int viewIdLowerZ = 2131558447;
   public static int viewIdLowerZ0 = 2131558541;
   public static int viewIdLowerZ1 = 2131558658;
   public static int viewIdLowerZ2 = 2131558742;
}
