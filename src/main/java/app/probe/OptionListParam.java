/*
 * Keeps a list of option entries and a selected index that starts at the default. While the node
 * is selectable, accept moves the index and notifies the owner only when the index actually
 * changes. When it is not selectable, reads report the default index and asSelectable offers no
 * callback.
 */
package app.probe;

import java.util.List;

public class OptionListParam extends ProbeNode implements IntCallback {
    public List options;
    public int defaultIndex;
    public int currentIndex;

    public OptionListParam(boolean ready, boolean selectable, List optionList, int defaultIndex) {
        this.type = ProbeConstants.SystemKey.TRANSDUCER.toString();
        this.ready = ready;
        this.flagB = selectable;
        this.options = optionList;
        this.defaultIndex = defaultIndex;
        this.currentIndex = defaultIndex;
    }

    @Override
    public void accept(int selectedIndex) {
        if (this.flagB) {
            if (this.currentIndex != selectedIndex) {
                this.currentIndex = selectedIndex;
                if (this.owner != null)
                    this.owner.onResult(this);
            }
        }
    }


    /**
     * An empty list gives -1, so getOptionName rejects every index.
     */
    public int getMaxIndex() {
        return options.size() - 1;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public IntCallback asSelectable() {
        return flagB ? this : null;
    }

    public int getCurrentIndex() {
        // A non-selectable node always reports its default, whatever currentIndex holds.
        return flagB ? currentIndex : defaultIndex;
    }


    public String getOptionName(int i) {
        // Out-of-range indexes, negative ones included, yield an empty label instead of an
        // exception.
        if ((i >= 0) && (i <= getMaxIndex()))
            return ((ProbeEntry) options.get(i)).getLabel();
        return "";
    }


}
