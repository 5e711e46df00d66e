/*
 * Keeps all measurement marks on an image in two containers. Marks of type 2 go to a MeasureGroup
 * of area marks, and marks of type 1 go to a ShapeGroup of measurements. Adding a type 1 mark also
 * raises a public flag for each kind it reports. Drawing, updating, counting, clearing and hit
 * testing cover both containers, and the findFirst lookups search only the measurements.
 */
package measure;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.mimero.measurekit.AreaMark;
import com.mimero.measurekit.Mark;
import com.mimero.measurekit.MeasureMark;
import com.mimero.measurekit.ShapeGroup;

import java.util.function.Predicate;

public class MeasureManager extends Mark {
   public boolean angle = false;
   public boolean area = false;
   public boolean circle = false;
   public boolean cross = false;
   public boolean curve = false;
   public boolean distance = false;
   public ShapeGroup drawings = new ShapeGroup();
   public boolean editable = false;
   public boolean ellipse = false;
   protected MeasureGroup groups = new MeasureGroup();
   public boolean label = false;
   public boolean line = false;
   public boolean perimeter = false;
   public boolean point = false;
   public boolean polygon = false;
   public boolean rect = false;
   public boolean ratio = false;
   public boolean spline = false;
   public boolean textual = false;
   public boolean trace = false;
   public boolean volume = false;

   /**
    * Types other than 1 and 2 are ignored. A type 2 mark must be an AreaMark and a type 1 mark a
    * MeasureMark, or the cast throws.
    */
   public void addMeasure(Mark mark) {
      if (mark.getType() == 2) {
         this.groups.addChild((AreaMark)mark);
      } else if (mark.getType() == 1) {
         MeasureMark measure = (MeasureMark)mark;
         if (measure.isEditable()) {
            // The kind flags only ever become true. Neither removeMeasure nor clearAll resets
            // them, so they record every kind added since the manager was created.
            this.editable = true;
         }

         if (measure.isDistance()) {
            this.distance = true;
         }

         if (measure.isAngle()) {
            this.angle = true;
         }

         if (measure.isArea()) {
            this.area = true;
         }

         if (measure.isPerimeter()) {
            this.perimeter = true;
         }

         if (measure.isRatio()) {
            this.ratio = true;
         }

         if (measure.isVolume()) {
            this.volume = true;
         }

         if (measure.isTrace()) {
            this.trace = true;
         }

         if (measure.isTextual()) {
            this.textual = true;
         }

         if (measure.isCircle()) {
            this.circle = true;
         }

         if (measure.isPolygon()) {
            this.polygon = true;
         }

         if (measure.isRect()) {
            this.rect = true;
         }

         if (measure.isCurve()) {
            this.curve = true;
         }

         if (measure.isLine()) {
            this.line = true;
         }

         if (measure.isPoint()) {
            this.point = true;
         }

         if (measure.isLabel()) {
            this.label = true;
         }

         if (measure.isEllipse()) {
            this.ellipse = true;
         }

         if (measure.isSpline()) {
            this.spline = true;
         }

         if (measure.isCross()) {
            this.cross = true;
         }

         this.drawings.addChild(measure);
      }

   }

   public void clearAll() {
      this.drawings.clearChildren();
      this.groups.clearChildren();
   }

   /**
    * Type 2 counts the area marks, type 1 counts the measurements, and any other value returns the
    * sum of both, for example 3 areas and 4 measurements give 7.
    */
   public int countByType(int type) {
      if (type == 2) {
         return this.groups.childCount();
      } else {
         return type == 1 ? this.drawings.getChildCount() : this.groups.childCount() + this.drawings.getChildCount();
      }
   }

   @Override
   public void draw(Canvas canvas) {
      // Measurements are drawn before area groups, so the groups appear on top on the Canvas.
      this.drawings.draw(canvas);
      this.groups.draw(canvas);
   }

   public MeasureMark findFirstActive() {
      return this.drawings.findFirstActive();
   }

   public MeasureMark findFirstDraggable() {
      return this.drawings.findFirstDraggable();
   }

   public MeasureMark findFirstEditable() {
      return this.drawings.findFirstEditable();
   }

   public MeasureMark findFirstHidden() {
      return this.drawings.findFirstHidden();
   }

   public MeasureMark findFirstHighlighted() {
      return this.drawings.findFirstHighlighted();
   }

   public MeasureMark findFirstLocked() {
      return this.drawings.findFirstLocked();
   }

   public MeasureMark findFirstResizable() {
      return this.drawings.findFirstResizable();
   }

   public MeasureMark findFirstSelected() {
      return this.drawings.findFirstSelected();
   }

   public MeasureMark findFirstVisible() {
      return this.drawings.findFirstVisible();
   }

   public Mark findMarkAt(PointF point) {
      // Area groups are tested first, matching the drawing order in which they lie on top, and
      // measurements are tested only when no group is hit.
      Mark hit = this.groups.hitTest(point);
      return hit != null ? hit : this.drawings.hitTest(point);
   }

   @Override
   public Mark hitTest(PointF point) {
      return this.findMarkAt(point);
   }

   /**
    * Deselects every measurement: no handle is active and no label is touched.
    */
   public void deselectAll() {
      this.drawings.reset();
   }

   public MeasureMark findFirstTrace() {
      return this.findFirst(MeasureMark::isTrace);
   }

   public MeasureMark findFirstDistance() {
      return this.findFirst(MeasureMark::isDistance);
   }

   public MeasureMark findFirstVolume() {
      return this.findFirst(MeasureMark::isVolume);
   }

   public MeasureMark findFirstAngle() {
      return this.findFirst(MeasureMark::isAngle);
   }

   public MeasureMark findFirstRatio() {
      return this.findFirst(MeasureMark::isRatio);
   }

   public MeasureMark getNeedleMark() {
      return this.findFirst(MeasureMark::isNeedle);
   }

   // The first measurement, in insertion order, that has the property.
   private MeasureMark findFirst(Predicate<MeasureMark> property) {
      for(int index = 0; index < this.drawings.getChildCount(); ++index) {
         // Reads the ShapeGroup's children directly and casts each to MeasureMark, so every child
         // there must be a MeasureMark.
         MeasureMark measure = (MeasureMark)this.drawings.children.get(index);
         if (property.test(measure)) {
            return measure;
         }
      }

      return null;
   }

   public void removeMeasure(Mark mark) {
      // Marks are removed by the same type codes used when adding, and marks of any other type are
      // left alone.
      if (mark.getType() == 2) {
         this.groups.removeChild((AreaMark)mark);
      } else if (mark.getType() == 1) {
         this.drawings.removeChild((MeasureMark)mark);
      }

   }

   @Override
   public void update() {
      // Measurements are updated before area groups, the same order used for drawing.
      this.drawings.update();
      this.groups.update();
   }
}
