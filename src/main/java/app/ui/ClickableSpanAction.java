/*
 * A text span that, when clicked, makes the stored accessibility node perform actionId. spanId is
 * passed in the arguments bundle under "ACCESSIBILITY_CLICKABLE_SPAN_ID".
 */
package app.ui;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ClickableSpanAction extends ClickableSpan {

    private final int spanId;
    private final AccessibilityNodeInfo nodeInfo;
    private final int actionId;

    public ClickableSpanAction(int spanId, AccessibilityNodeInfo nodeInfo, int id) {

        this.spanId = spanId;
        this.nodeInfo = nodeInfo;
        this.actionId = id;
    }

    @Override
    public void onClick(View widget) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        // The clicked widget is not used; the action always goes to the node given at
        // construction.
        nodeInfo.performAction(actionId, arguments);
    }

}
