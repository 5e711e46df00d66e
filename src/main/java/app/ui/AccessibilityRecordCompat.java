/*
 * Static helpers that pass maximum scroll offsets straight to an AccessibilityRecord; the class is
 * abstract and holds only static members.
 */
package app.ui;

import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordCompat {

    public static void setMaxScrollX(AccessibilityRecord record, int scrollX) {
        record.setMaxScrollX(scrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int scrollY) {
        record.setMaxScrollY(scrollY);
    }
}
