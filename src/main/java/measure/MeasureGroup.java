/*
 * Groups area marks into one composite mark. Drawing, updating and completeness checks are passed
 * to every child in insertion order, and hit testing returns the first child that reports a hit.
 * The child list is created lazily, and each method treats a missing list as empty.
 */
package measure;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.Mark;

import java.util.ArrayList;

public class MeasureGroup extends AreaMark {
   protected ArrayList children;

   @Override
   public void draw(Canvas canvas) {
      if (this.children != null) {
         for(int index = 0; index < this.children.size(); ++index) {
            ((AreaMark)this.children.get(index)).draw(canvas);
         }
      }

   }

   @Override
   public Mark hitTest(PointF point) {
      if (this.children != null) {
         for(int index = 0; index < this.children.size(); ++index) {
            // Earlier children win, so a mark added first takes priority where marks overlap.
            Mark hit = ((AreaMark)this.children.get(index)).hitTest(point);
            if (hit != null) {
               return hit;
            }
         }
      }

      return null;
   }

   @Override
   public boolean isComplete() {
      // With no children, or no list at all, the group counts as complete.
      if (this.children != null) {
         for(int index = 0; index < this.children.size(); ++index) {
            if (!((AreaMark)this.children.get(index)).isComplete()) {
               return false;
            }
         }
      }

      return true;
   }

   @Override
   public void update() {
      if (this.children != null) {
         for(int index = 0; index < this.children.size(); ++index) {
            ((AreaMark)this.children.get(index)).update();
         }
      }

   }

   public void addChild(AreaMark child) {
      // The list is created even when the child is null, and a null child is then skipped.
      if (this.children == null) {
         this.children = new ArrayList();
      }

      if (child != null) {
         this.children.add(child);
      }

   }

   public int childCount() {
      return this.children != null ? this.children.size() : 0;
   }

   public void clearChildren() {
      ArrayList children = this.children;
      if (children != null) {
         children.clear();
      }

   }

   public void removeChild(AreaMark child) {
      if (child != null) {
         if (this.children != null) {
            for(int index = 0; index < this.children.size(); ++index) {
               // Children are matched by reference, and only the first occurrence is removed.
               if ((AreaMark)this.children.get(index) == child) {
                  this.children.remove(index);
                  return;
               }
            }

         }
      }
   }
}
