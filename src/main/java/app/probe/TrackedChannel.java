/*
 * A Channel whose setters write the value to both the primary and the Alt copy, so getVolume,
 * getPw and getLevel return the new value whether or not flagB is set.
 */
package app.probe;

public class TrackedChannel extends Channel {

    public TrackedChannel(int[] tbl, float[] gainArr, int minIdx, int maxIdx, int minVal, int maxVal, int lowLimit, int highLimit, boolean ready, boolean dual, float gain, int curVal, int nextVal, int levelVal) {
        // minVal and maxVal become lowT and downSw, the range bindTo accepts for a peer's pw, and
        // gain becomes scale.
        super(tbl, gainArr, minIdx, maxIdx, minVal, maxVal, lowLimit, highLimit, ready, dual,
                gain, curVal, nextVal, levelVal);
    }

    @Override
    public void setVolume(int value) {
        if(ready) {
            volume = value;
            volumeAlt = value;
            activate();
        }
        if(ready && !flagB){
            // Unlike the inherited setVolume, a non-dual ready update also runs updateAll before
            // owner is told.
            updateAll();
            if(owner != null) owner.onResult(this);
        }
    }

    @Override
    public void setLevel(int value) {
        if(ready) {
            level3 = value;
            levelAlt = value;
            activate();
        }
        if(ready && !flagB){
            if(owner != null) owner.onResult(this);
        }

    }

    @Override
    public void setPw(int value) {
        if(ready) {
            pw = value;
            pwAlt = value;
            activate();
        }
        if(ready && !flagB){
            updateAll();
            if(owner != null) owner.onResult(this);
        }
    }

}
