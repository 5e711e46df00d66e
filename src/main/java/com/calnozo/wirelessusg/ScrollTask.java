/*
 * A timer task that moves loopView.scrollOffset toward totalDistance by a tenth of the remaining
 * distance on each run, at least one unit. It posts message 1000 to the view's handler after each
 * step. Once nothing remains, it calls settle and posts 3000.
 */
package com.calnozo.wirelessusg;

import java.util.TimerTask;

final class ScrollTask
extends TimerTask {
    final LoopView loopView;

    ScrollTask(LoopView loopView, int n) {
        this.loopView = loopView;
        this.totalDistance = n;
        // Integer.MAX_VALUE marks that run has not yet started, so the first run loads
        // totalDistance.
        this.remaining = Integer.MAX_VALUE;
        this.step = 0;
    }

    @Override
    public final void run() {
        if (this.remaining == Integer.MAX_VALUE) {
            this.remaining = this.totalDistance;
        }
        // The cast truncates toward zero, so the step never overshoots: 25 remaining gives a step
        // of 2, while 5 gives 0, which becomes 1; -5 gives -1.
        this.step = (int)((float)this.remaining * 0.1f);
        if (this.step == 0) {
            this.step = this.remaining < 0 ? -1 : 1;
        }
        if (Math.abs(this.remaining) <= 0) {
            this.loopView.settle();
            this.loopView.handler.sendEmptyMessage(3000);
            return;
        }
        LoopView loopView = this.loopView;
        loopView.scrollOffset += this.step;
        this.loopView.handler.sendEmptyMessage(1000);
        this.remaining -= this.step;
    }

    int remaining;
    int step;
    int totalDistance;
}
