package app.ui;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ClickableSpanAction extends ClickableSpan {

    private final int spanId;
    private final AccessibilityNodeInfo listener;
    private final int actionId;

    public ClickableSpanAction(int spanId, AccessibilityNodeInfo listener, int id) {

        this.spanId = spanId;
        this.listener = listener;
        this.actionId = id;
    }

    @Override
    public void onClick(View widget) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        listener.performAction(actionId, arguments);
    }

}
