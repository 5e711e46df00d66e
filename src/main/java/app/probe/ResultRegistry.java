/*
 * Keeps a map of ProbeNode objects collected from a ParamGraph, guarded by the instance lock.
 * lookup and lookupAll replace that map with the nodes for a given engine index before reading.
 * refresh recollects all nodes and copies the old values into the new ones by type, leaving
 * COMPOUND nodes out.
 */
package app.probe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultRegistry {
    
    Map results;
    
    ParamGraph graph;
    
    List<String> skipTypes = new ArrayList<>();

    public ResultRegistry() {
        skipTypes.add(ProbeConstants.ImageFeature.COMPOUND.toString());
    }

    
    public static ResultRegistry fromPipeline(ParamGraph graph) {
        ResultRegistry pg = new ResultRegistry();
        pg.graph = graph;
        // Must exist before collectNodes, which fills this map.
        pg.results = new HashMap<String, ProbeNode>();
        pg.graph.collectNodes(pg.results);
        return pg;
    }
    
    ProbeNode peek(String key) {
        synchronized (this ) {
            return (ProbeNode) results.get(key);
        }
    }
    
    /**
     * Returns null when the rebuilt map lacks the key; each call discards the map built by any
     * earlier call.
     */
    public ProbeNode lookup(String key, int engineIndex) {
        synchronized (this) {
            rebuild(engineIndex);
            if (!results.containsKey(key)){
                return null;
            }
            return (ProbeNode) results.get(key);
        }
    }
    
    /**
     * Keys that are missing or map to null are left out, so the returned map can be smaller than
     * keys.
     */
    public Map lookupAll(String[] keys, int engineIndex) {
        Map selected = new HashMap();
        synchronized (this) {
            rebuild(engineIndex);
            for (String key : keys) {
                if (results.containsKey(key)) {
                    ProbeNode seCtr = (ProbeNode) results.get(key);
                    if (seCtr != null) {
                        selected.put(key, seCtr);
                    }
                }
            }
        }
        return selected;
    }
    
    void dispatch(ResultListener listener) {
        synchronized (this) {
            graph.attachListener(listener);
        }
    }

    /**
     * Reads only the given map and takes no lock; the local map shadows the field.
     */
    public Map collectValues(String[] targetVals, Map root) {
        Map results = new HashMap();
        for (String val : targetVals) {
            ProbeConstants targetVal = (ProbeConstants) root.get(val);
            if ( targetVal != null ) {
                results.put(val, targetVal.getValue());
            }
        }
        return results;
    }
    
    /**
     * Collects the nodes again and carries the previous values over to the new ones,
     * except for the skipped types.
     */
    void refresh() {
        synchronized (this) {
            Map newRoot = new HashMap();
            graph.collectNodes(newRoot);
            // The new map is looked up by the old node's type, so a node carries over only into a
            // new node of the same type.
            for (ProbeNode old : (Collection<ProbeNode>) results.values()) {
                ProbeConstants root = (ProbeNode) newRoot.get(old.getType());
                if (root != null 
                        && root != old
                        && !skipTypes.contains(old.type)) {
                    root.bindTo(old);
                }
            }
            results = newRoot;
        }
    }
    
    void rebuild(int index) {
        synchronized (this) {
            HashMap newRoot = new HashMap();
            graph.collectByLevel(newRoot, index);
            results = newRoot;
        }
    }
    
}
