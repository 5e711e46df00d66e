/*
 * Keeps one channel's gain settings in two parallel sets: volume, pw and level3, and their Alt
 * copies. flagB picks which set getVolume, getPw and getLevel read. The setters write only the
 * first set, only when ready, and tell owner only when flagB is false. bindTo copies from a peer
 * Channel whichever sets both sides have enabled, within this channel's ranges. Gain is the wc
 * entry at the current volume, divided by scale, plus the current pw.
 */
package app.probe;

public class Channel extends ProbeNode {

    /**
     * Read at an index only when it lies in minIndex..maxIndex, so each array needs at least
     * maxIndex + 1 elements.
     */
    public int[] tbl;
    public float[] wc;

    /**
     * lowT..downSw is the range bindTo accepts for a peer's pw values; getMaxTarget returns
     * downSw.
     */
    public int lowT;
    public int downSw;
    public int lowLimit;

    public int highLimit;
    public int minIndex;
    public int maxIndex;
    public int levelAlt;

    public int volume;
    public int volumeAlt;
    public int pw;
    public int pwAlt;

    public int level3;
    public float scale;


    /**
     * minIndex and maxIndex are the lowest and the highest valid table index, as getMinIndex and
     * getMaxIndex return them.
     */
    public Channel(int[] tbl, float[] wc, int minIndex, int maxIndex, int lowT, int downSw, int lowLimit, int highLimit, boolean ready, boolean dual, float scale, int curVal, int nextVal, int levelVal){

        // The primary and Alt copies start from the same curVal, nextVal and levelVal, so the
        // getters agree until one set changes; active is set only for a ready channel.
        this.type = ProbeConstants.PowerKey.PW_VOLUME.toString();

        this.tbl = tbl;
        this.wc = wc;

        this.downSw = downSw;
        this.lowT = lowT;

        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
        this.maxIndex = maxIndex;
        this.minIndex = minIndex;

        this.ready = ready;
        this.flagB = dual;

        this.volumeAlt = curVal;
        this.volume = curVal;
        this.pwAlt = nextVal;
        this.pw = nextVal;
        this.levelAlt = levelVal;
        this.level3 = levelVal;
        this.scale = scale;

        if(ready){
            this.active = true;
        }

    }

    /**
     * Stores only volume, so when flagB is true getVolume keeps returning volumeAlt and owner is
     * not told.
     */
    public void setVolume(int val){
        if(ready) {
            volume = val;
            activate();
        }
        if(ready && !flagB){
            if(owner != null) owner.onResult(this);
        }
    }

    public int getPw(){
        return this.flagB ? this.pwAlt : this.pw;
    }

    public float getScaledPw(){
        return getPw() * scale;
    }

    public float gainAt(int index){
        // Indexes outside minIndex..maxIndex give 0 and are never used to read the array.
        return (index >= minIndex && index <= maxIndex)? this.wc[index] : 0f;
    }

    /**
     * Divides by scale: wc[2] = 6.0 with scale 2.0 gives 3.0; by float rules a scale of 0 gives
     * Infinity, or NaN for a zero gain.
     */
    public float normalizedGain(int index){
        return gainAt(index) / scale;
    }

    public int getVolume(){
        return this.flagB ? this.volumeAlt : this.volume;
    }

    public int indexValue(int index){
        return (index >= minIndex && index <= maxIndex) ? this.tbl[index] : 0;
    }

    @Override
    public void bindTo(ProbeConstants node){

        if(node == null || node == this){
            return;
        }

        // A peer that is not a Channel throws ClassCastException here.
        Channel peer = (Channel) node;
        if(this.ready && peer.ready){
            // Peer values are copied only when they lie in this channel's own ranges: volume in
            // minIndex..maxIndex and pw in lowT..downSw. Any other peer value leaves the current one
            // in place.
            if(peer.volume >= minIndex && peer.volume <= maxIndex){
                volume = peer.volume;
            }
            if(peer.pw >= this.lowT && peer.pw <= this.downSw){
                this.pw = peer.pw;
            }
            // level3 is copied without any range check.
            this.level3 = peer.level3;
        }
        // The Alt set follows the same range rules, but only when both channels are dual.
        if(this.flagB && peer.flagB){
            if(peer.volumeAlt >= minIndex && peer.volumeAlt <= maxIndex){
                volumeAlt = peer.volumeAlt;
            }
            if(peer.pwAlt >= this.lowT && peer.pwAlt <= this.downSw){
                this.pwAlt = peer.pwAlt;
            }
            this.levelAlt = peer.levelAlt;
        }
        // activate and updateAll run even when neither set was copied.
        activate();
        updateAll();
    }

    public float getGain(){
        // Worked: volume 2, wc[2] = 6.0, scale 2.0 and pw 5 give 6.0 / 2.0 + 5 = 8.0, and
        // getScaledGain returns 16.0; a volume outside minIndex..maxIndex leaves just pw.
        return normalizedGain(getVolume()) + getPw();
    }

    public float getScaledGain(){
        return getGain() * scale;
    }

    public int getLevel(){
        return this.flagB ? this.levelAlt : this.level3;
    }

    public int getHighLimit(){
        return highLimit;
    }

    public int getMaxTarget(){
        return downSw;
    }

    public int getMaxIndex(){
        return maxIndex;
    }

    public int getMinIndex(){
        return minIndex;
    }


    public void setLevel(int val){
        if(ready) {
            this.level3 = val;
            activate();
        }
        if(ready && !flagB){
            if(owner != null) owner.onResult(this);
        }


    }

    /**
     * Acts only on a changed value and, unlike the other setters, ignores ready and flagB, so
     * owner is told whenever scale changes.
     */
    public void setScale(float val){
        if(scale != val) {
            scale = val;
            updateAll();
            if(owner != null) owner.onResult(this);
        }
    }

    /**
     * Unlike setVolume and setLevel, a non-dual ready update also calls updateAll before owner is
     * told.
     */
    public void setPw(int val){
        if(ready) {
            pw = val;
            activate();
        }
        if(ready && !flagB){
            updateAll();
            if(owner != null) owner.onResult(this);
        }
    }

}
