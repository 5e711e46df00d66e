/*
 * Holds an on/off setting in two copies, activeA and activeB, and flagB chooses which one
 * isActive2 returns. It also forwards stereo and enable settings to the processing chain of one
 * entry in a shared list. setActive writes only activeA and, when not dual, reports to owner;
 * bindTo copies a peer group's copy for each mode both groups have enabled. setStereo and
 * setOutputFlag act on the first entry whose name ends with the BUILD_IN_PA kind string, then
 * stop.
 */
package app.probe;

import java.util.Iterator;
import java.util.List;

public class ChannelGroup extends ProbeNode {

    /**
     * Expected to hold ProbeConfig3 items; each is cast as it is iterated, so any other element
     * type throws ClassCastException.
     */
    private List entries;
    private boolean activeA;
    private boolean activeB;

    public ChannelGroup(boolean ready, boolean dual, List list, boolean active){
        this.type = ProbeConstants.SystemKey.BUILD_IN_PA.toString();
        this.entries = list;
        this.ready = ready;
        this.flagB = dual;
        // Both copies start from the same value.
        this.activeA = active;
        this.activeB = active;
    }

    @Override
    public void bindTo(ProbeConstants other) {
        if(other == null || other == this){
            return;
        }
        // A peer that is not a ChannelGroup throws ClassCastException.
        ChannelGroup peer = (ChannelGroup) other;
        if(this.ready && peer.ready){
            this.activeA = peer.activeA;
        }
        if(this.flagB && peer.flagB){
            this.activeB = peer.activeB;
        }
        activate();
    }

    public boolean isActive2(){
        return flagB ? activeB : activeA;
    }

    /**
     * When flagB is true, isActive2 still returns activeB after this call.
     */
    public void setActive(boolean value){
        if(ready) {
            this.activeA = value;
            activate();
        }
        if(ready && !flagB){
            if(owner != null) owner.onResult(this);
        }
    }

    public boolean getActiveA(){
        return this.activeA;
    }

    public void setStereo(boolean front, int param){
        Iterator iterator = entries.iterator();

        while (iterator.hasNext()){
            ProbeConfig3 config = (ProbeConfig3) iterator.next();
            if(!config.name.endsWith((ProbeConfig3.ConfigKind.BUILD_IN_PA).toString())){
                continue;
            }
            // The matching entry's engine must be a FrameProcessor whose compoundSource and
            // frameWriter are a ParamTransform and a ProcessorWrapper; both parts get the same
            // front and param, so they stay in step.
            FrameProcessor flow = (FrameProcessor)config.engine;
            ParamTransform transform = (ParamTransform)flow.compoundSource;
            ProcessorWrapper frameFilter = (ProcessorWrapper)flow.frameWriter;
            transform.params.configure(front, param);
            frameFilter.settings.configure(front, param);
            // Returns after the first match, so later matching entries are left unchanged; with no
            // match nothing happens.
            return;
        }
    }

    public void setOutputFlag(boolean enabled){
        Iterator iterator = entries.iterator();

        while (iterator.hasNext()){
            ProbeConfig3 config = (ProbeConfig3) iterator.next();
            if(!config.name.endsWith((ProbeConfig3.ConfigKind.BUILD_IN_PA).toString())){
                continue;
            }
            FrameProcessor flow = (FrameProcessor)config.engine;
            ParamTransform transform = (ParamTransform)flow.compoundSource;
            ProcessorWrapper frameFilter = (ProcessorWrapper)flow.frameWriter;
            // The same flag goes to both parts, as in setStereo.
            transform.params.enabled = enabled;
            frameFilter.settings.enabled = enabled;
            return;
        }
    }

}
