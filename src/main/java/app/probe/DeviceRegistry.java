/*
 * Keeps two name-keyed maps, one of ProbeNode components and one of ParamGraph networks, and
 * leaves subclasses to supply the root graph through createRoot. Putting under an existing name
 * replaces the earlier entry, and looking up an unknown name returns null.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class DeviceRegistry {

    Map components = new HashMap();
    Map networks = new HashMap();

    public abstract ParamGraph createRoot();

    public DeviceRegistry() {
        super();
    }

    /**
     * Builds a new list on each call, ordered by HashMap iteration, so callers get no fixed order
     * of networks.
     */
    public List listNetworks() {
        List<ParamGraph> list = new ArrayList<ParamGraph>();
        Set ks = this.networks.keySet();
        for (Object key : ks) {
            list.add((ParamGraph) this.networks.get(key));
        }
        return list;
    }

    public void reset() {
    }

    public ProbeNode getComponent(String key) {
        return (ProbeNode) this.components.get(key);
    }

    public ParamGraph getNetwork(String key) {
        return (ParamGraph) this.networks.get(key);
    }

    public void putComponent(ProbeNode e, String name) {
        this.components.put(name, e);
    }

    public void putNetwork(ParamGraph g, String name) {
        Map m = new HashMap();
        g.collectNodes(m);
        this.networks.put(name, g);
    }
}
