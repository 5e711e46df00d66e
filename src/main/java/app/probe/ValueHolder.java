/*
 * Option-list parameter whose overrides pass straight to OptionListParam, plus two setters that
 * set the default and current index together and differ in whether they activate and notify.
 */
package app.probe;

import java.util.List;

public class ValueHolder extends OptionListParam {
    public ValueHolder(boolean ready, boolean flagB, List options, int defaultIndex) {
        super(ready, flagB, options, defaultIndex);
    }

    @Override
    public void accept(int index) {
        super.accept(index);
    }

    @Override
    public int getMaxIndex() {
        return super.getMaxIndex();
    }

    @Override
    public int getDefaultIndex() {
        return super.getDefaultIndex();
    }

    @Override
    public IntCallback asSelectable() {
        return super.asSelectable();
    }

    @Override
    public int getCurrentIndex() {
        return super.getCurrentIndex();
    }

    @Override
    public String getOptionName(int index) {
        return super.getOptionName(index);
    }

    /**
     * Sets both indices even on a node that is not ready, without activating it or notifying the
     * owner; no range check is made.
     */
    public void setValueSilently(int index) {
        this.defaultIndex = index;
        this.currentIndex = index;
    }

    public void setValue(int index) {
        if (this.ready) {
            this.defaultIndex = index;
            this.currentIndex = index;
            this.activate();
        }

        // The owner hears of the change only when the node is both ready and flagB.
        if (this.ready && this.flagB && this.owner != null) {
            this.owner.onResult(this);
        }
    }
}
