/*
 * Holds int values for layouts in two forms: 44 public static fields set from literal numbers,
 * which any code may reassign at run time, and nine final fields copied from R.layout when the
 * class initialises. The class has no methods, so every value is what its initializer or a later
 * assignment set.
 */
package app.common;

import com.calnozo.wirelessusg.R;

public abstract class LayoutIds {
   /**
    * These literal fields are not final, so they are not constant expressions and cannot serve as
    * switch case labels. All 44 values are distinct. Within the uppercase and lowercase series
    * each value rises with its letter, though with gaps (layoutIdG to layoutIdH jumps by 7). Every
    * lowercase value is below layoutIdA.
    */
   public static int layoutIdA = 2131492919;
   public static int layoutIdB = 2131492920;
   public static int layoutIdC = 2131492921;
   public static int layoutIdD = 2131492922;
   public static int layoutIdE = 2131492923;
   public static int layoutIdF = 2131492924;
   public static int layoutIdG = 2131492925;
   public static int layoutIdH = 2131492932;
   public static int layoutIdI = 2131492934;
   public static int layoutIdJ = 2131492935;
   public static int layoutIdK = 2131492936;
   public static int layoutIdL = 2131492937;
   public static int layoutIdM = 2131492938;
   public static int layoutIdN = 2131492939;
   public static int layoutIdO = 2131492940;
   public static int layoutIdP = 2131492945;
   public static int layoutIdQ = 2131492946;
   public static int layoutIdR = 2131492947;
   /**
    * The lowercase series covers all 26 letters, a to z, while the uppercase series stops at R.
    */
   public static int layoutIdLowerA = 2131492892;
   public static int layoutIdLowerB = 2131492893;
   public static int layoutIdLowerC = 2131492894;
   public static int layoutIdLowerD = 2131492895;
   public static int layoutIdLowerE = 2131492896;
   public static int layoutIdLowerF = 2131492897;
   public static int layoutIdLowerG = 2131492898;
   public static int layoutIdLowerH = 2131492899;
   public static int layoutIdLowerI = 2131492900;
   public static int layoutIdLowerJ = 2131492901;
   public static int layoutIdLowerK = 2131492902;
   public static int layoutIdLowerL = 2131492903;
   public static int layoutIdLowerM = 2131492904;
   public static int layoutIdLowerN = 2131492905;
   public static int layoutIdLowerO = 2131492906;
   public static int layoutIdLowerP = 2131492908;
   public static int layoutIdLowerQ = 2131492909;
   public static int layoutIdLowerR = 2131492910;
   public static int layoutIdLowerS = 2131492911;
   public static int layoutIdLowerT = 2131492912;
   public static int layoutIdLowerU = 2131492913;
   public static int layoutIdLowerV = 2131492914;
   public static int layoutIdLowerW = 2131492915;
   public static int layoutIdLowerX = 2131492916;
   public static int layoutIdLowerY = 2131492917;
   public static int layoutIdLowerZ = 2131492918;
   /**
    * These nine are final and follow R.layout rather than fixed literals, so other code cannot
    * reassign them.
    */
   public static final int us_viewer = R.layout.us_viewer;
   public static final int clockLayout = R.layout.clock_viewer;
   public static final int viewerLayout = R.layout.viewer_layout;
   public static final int colorViewer = R.layout.color_viewer;
   public static final int measureViewer = R.layout.measure_viewer;
   public static final int pw_viewer = R.layout.pw_viewer;
   public static final int viewerLayer = R.layout.viewer_layer;
   public static final int listItemLayout = R.layout.list_item;
   public static final int listItemLayoutLarge = R.layout.list_item_large;
}
