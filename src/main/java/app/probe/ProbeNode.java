/*
 * Base state for a probe parameter node: readiness, activity and suppression flags, a type string,
 * and a list of DeviceRegistry children. Each child is registered with this node's type when added
 * and is reset by updateAll.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public abstract class ProbeNode extends ProbeConstants {
    public boolean ready;
    public boolean active;
    public boolean suppressed;
    public int level;

    public String type;

    public List children;
    public ResultListener owner;

    public boolean flagB;

    public boolean flagH;
    public int order;

    public boolean isActive() {
        return active;
    }

    public void updateAll() {
        // children is public and can be set to null, so a null list is skipped.
        if (children == null) return;

        for (DeviceRegistry c : (List<DeviceRegistry>) children)
            c.reset();
    }

    public ProbeNode() {
        children = new ArrayList<DeviceRegistry>();
    }

    public String getType() {
        return type;
    }

    public void deactivate() {
        active = false;
    }

    public void addChild(DeviceRegistry child) {
        // Duplicates are ignored, so a child is registered with this node's type at most once.
        if (children.contains(child) == false) {
            children.add(child);
            // update property type
            child.putComponent(this, getType());
        }
    }

    public void setOwner(ResultListener handler) {
        owner = handler;
    }

    public void activate() {
        active = true;
    }

    public void setSuppressed(boolean val) {
        suppressed = val;
    }

    public ProbeConstants getTarget() {
        // Returns null while suppressed or not ready, so callers must null-check the result.
        if (suppressed || ready == false)
            return null;

        return this;
    }
}
