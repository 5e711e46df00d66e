/*
 * Holds a list of MeasureMark children, stacks them top to bottom inside the shared defaultRect
 * when drawing, and forwards reset, hitTest and isComplete to them. Each added child is given an
 * id from a pool of 0 to 3, or -1 once the pool is empty. The pool is a stack in idPool whose
 * first idCount entries are the free ids; removeChild pushes an id back and clearChildren refills
 * the pool. The list is created on the first addChild, and every method treats a null list as
 * empty. Each findFirst method returns the first child in list order whose flag is set, or null.
 */
package com.mimero.measurekit;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;

public class ShapeGroup extends MeasureMark
{
    /**
     * Static, so one rectangle is shared by every group, and setDefaultRect replaces it for all of
     * them.
     */
    protected static Bounds defaultRect = new Bounds(0, 0, 0, 0);
    /**
     * Free ids sit in idPool[0] to idPool[idCount - 1]; entries at or above idCount are stale.
     */
    protected int idPool[] = {0, 1, 2, 3};
    protected int idCount = 4;
    public ArrayList children;

    public static void setDefaultRect(Bounds newRect) {
        defaultRect = newRect;
    }

    /**
     * A null child is skipped, though the list is still created; after all four ids are taken, a
     * further child is still added, with id -1.
     */
    public void addChild(MeasureMark child) {
        if (children == null) {
            children = new ArrayList();
        }

        if (child != null) {
            child.setId(acquireId());
            children.add(child);
        }
    }

    public void clearChildren() {
        // Nothing happens while the list was never created.
        if (children != null) {
            children.clear();
            // Every id is free again once the group is empty.
            for (int i = 0; i < idPool.length; i++) {
                idPool[i] = i;
            }
            idCount = 4;
        }
    }

    /**
     * Scans children in list order and stops at the first selected one; returns null when there
     * are no children or no match.
     */
    public MeasureMark findFirstSelected() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isSelected()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public MeasureMark findFirstDraggable() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isDraggable()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public MeasureMark findFirstVisible() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isVisible()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public MeasureMark findFirstResizable() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isResizable()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The same first-match scan as the index-based finders, done with an iterator.
     */
    public MeasureMark findFirstActive() {
        MeasureMark result = null;
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                MeasureMark value = (MeasureMark)it.next();
                if (value.isActive()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void reset() {
        // Resets each child in turn; the list and the id pool are left as they are.
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                value.reset();
            }
        }
    }

    public MeasureMark findFirstHighlighted() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isHighlighted()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        if (children == null) {
            return;
        }

        // y is the running top offset, the sum of the bounds heights of all earlier children as
        // set by setBounds earlier in this same pass; with heights 40 and 60, the third child
        // starts at y = 100.
        float y = 0;
        Bounds dst = defaultRect;
        for (int i = 0; i < children.size(); i++) {
            MeasureMark value = (MeasureMark)children.get(i);
            if (i > 0) {
                MeasureMark preValue = (MeasureMark)children.get(i - 1);
                y += preValue.bounds.height;
            }

            // The child's list index is passed along with its bounds.
            value.setBounds(dst.derive(0.0f, y, value.getHeight()), i);
            value.draw(canvas);
        }
    }

    public MeasureMark findFirstEditable() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isEditable()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public MeasureMark findFirstLocked() {
        MeasureMark result = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (value.isLocked()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public MeasureMark findFirstHidden() {
        MeasureMark result = null;
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                MeasureMark value = (MeasureMark)it.next();
                if (value.isHidden()) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    public void removeChild(MeasureMark child) {
        if (child == null || children == null) {
            return;
        }

        // Matches by identity, removes only the first occurrence and returns its id to the pool; a
        // child that is not in the list changes nothing.
        for (int i = 0; i < children.size(); i++) {
            MeasureMark value = (MeasureMark)children.get(i);
            if (value == child) {
                releaseId(child.getId());
                children.remove(i);
                break;
            }
        }
    }

    // Takes the next free id from the pool, or -1 when none is left.
    public int acquireId() {
        int result = -1;
        if (idCount > 0) {
            // Pops from the top of the stack, so a fresh pool hands out 3, then 2, 1 and 0.
            idCount--;
            result = idPool[idCount];
        }
        return result;
    }

    public void releaseId(int id) {
        // Out-of-range ids, including the -1 given when the pool ran empty, are ignored.
        if (id < 0 || id > 3) {
            return;
        }

        // Pushing only ids that are not already free keeps the free entries distinct, so idCount
        // never passes 4 and the write below stays inside the array. For example, after 3 and 2
        // are taken, releasing 2 stores it at idPool[2] and sets idCount to 3, and releasing 2
        // again finds it and does nothing.
        boolean inPool = false;
        if (idCount > 0) {
            for (int i = 0; i < idCount; i++) {
                if (id == idPool[i]) {
                    inPool = true;
                    break;
                }
            }
        }

        if (!inPool) {
            idPool[idCount++] = id;
        }
    }

    @Override
    public Mark hitTest(PointF point) {
        Mark result = null;
        if (children != null) {
            // The first child in list order that reports a hit wins, and later children are not
            // tested.
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                result = (MeasureMark)value.hitTest(point);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isComplete() {
        // An empty or missing list counts as complete; otherwise every child must be complete.
        boolean result = true;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MeasureMark value = (MeasureMark)children.get(i);
                if (!value.isComplete()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
