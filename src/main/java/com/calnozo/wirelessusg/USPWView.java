/*
 * Adds nothing to USImageView beyond the three standard View constructors, so layout inflation and
 * code both reach the superclass directly.
 */
package com.calnozo.wirelessusg;

import android.content.Context;
import android.util.AttributeSet;

import com.calnozo.wirelessusg.usview.USImageView;

public class USPWView extends USImageView {

    public USPWView(Context context) {
        super(context);
    }

    public USPWView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
