/*
 * Holds int values for strings in two forms: 37 public static fields set from literal numbers,
 * which any code may reassign at run time, and nine final fields copied from R.string when the
 * class initialises. Nothing here computes anything; readers simply get each field's current
 * value.
 */
package app.common;

import com.calnozo.wirelessusg.R;

public abstract class StringIds {
   /**
    * The uppercase series runs only from A to K (11 fields), and the lowercase series covers a to
    * z (26 fields). Being non-final, none can be a switch case label.
    */
   public static int stringIdA = 2131624114;
   public static int stringIdB = 2131624118;
   public static int stringIdC = 2131624124;
   public static int stringIdD = 2131624129;
   public static int stringIdE = 2131624130;
   public static int stringIdF = 2131624135;
   public static int stringIdG = 2131624136;
   public static int stringIdH = 2131624138;
   public static int stringIdI = 2131624139;
   public static int stringIdJ = 2131624143;
   public static int stringIdK = 2131624150;
   /**
    * All 37 literal values are distinct, and each series rises with its letter. Every lowercase
    * value is below stringIdA, with uneven gaps (stringIdLowerM to stringIdLowerN jumps by 47), so
    * no value can be derived from its letter by a fixed offset.
    */
   public static int stringIdLowerA = 2131623942;
   public static int stringIdLowerB = 2131623944;
   public static int stringIdLowerC = 2131623990;
   public static int stringIdLowerD = 2131623991;
   public static int stringIdLowerE = 2131624002;
   public static int stringIdLowerF = 2131624003;
   public static int stringIdLowerG = 2131624008;
   public static int stringIdLowerH = 2131624011;
   public static int stringIdLowerI = 2131624017;
   public static int stringIdLowerJ = 2131624018;
   public static int stringIdLowerK = 2131624022;
   public static int stringIdLowerL = 2131624024;
   public static int stringIdLowerM = 2131624025;
   public static int stringIdLowerN = 2131624072;
   public static int stringIdLowerO = 2131624078;
   public static int stringIdLowerP = 2131624080;
   public static int stringIdLowerQ = 2131624083;
   public static int stringIdLowerR = 2131624085;
   public static int stringIdLowerS = 2131624086;
   public static int stringIdLowerT = 2131624089;
   public static int stringIdLowerU = 2131624093;
   public static int stringIdLowerV = 2131624095;
   public static int stringIdLowerW = 2131624100;
   public static int stringIdLowerX = 2131624101;
   public static int stringIdLowerY = 2131624107;
   public static int stringIdLowerZ = 2131624110;
   /**
    * These nine are final and take their values from R.string, so they cannot be reassigned and
    * follow R rather than literals.
    */
   public static final int biopsy_distance = R.string.biopsy_distance;
   public static final int biopsy_depth = R.string.biopsy_depth;
   public static final int biopsy_angle = R.string.biopsy_angle;
   public static final int measure_limit_reached = R.string.measure_limit_reached;
   public static final int probe_label = R.string.probe_label;
   public static final int frequency_label = R.string.frequency_label;
   public static final int titleLabel = R.string.titleLabel;
   public static final int mode_frozen = R.string.mode_frozen;
   public static final int mode_live = R.string.mode_live;
}
