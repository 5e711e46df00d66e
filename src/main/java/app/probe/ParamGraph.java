/*
 * Graph of probe nodes keyed by type string, where each node owns child registries that lead to
 * nested graphs. Every method walks this tree recursively through the registries, to clear visit
 * marks, set a level, gather nodes into a caller's map, or attach a result listener. LinkTable and
 * ProfileFactory children are entered only through the network named for the chosen level, while
 * other registries are entered through listNetworks or createRoot. collectByLevel calls setLevel
 * first, and setLevel also resets the marks on the nodes it walks.
 */
package app.probe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parameter graph top-level container.
 */
public class ParamGraph {
    /** node map keyed by type string. */
    public Map nodes = new HashMap();

    /**
     * Create with initial nodes.
     */
    public static ParamGraph of(final ProbeNode... nodeArray) {
        final ParamGraph paramGraph = new ParamGraph();
        for (ProbeNode node : nodeArray) {
            paramGraph.addNode(node);
        }
        return paramGraph;
    }

    /**
     * Add node if absent.
     */
    boolean addNode(final ProbeNode node) {
        // A different node with an equal type is not caught here. It replaces the stored node at
        // the put below, so of() keeps only the last node given for each type.
        if (nodes.containsValue(node)) {
            return false;
        }
        if (node != null) {
            nodes.put(node.getType(), node);
            return true;
        }
        return false;
    }

    /**
     * Reset visit flag recursively.
     */
    void clearMarks() {
        for (Iterator it = nodes.values().iterator(); it.hasNext();) {
            final ProbeNode node = (ProbeNode) it.next();
            node.flagH = false;
            // Recurses into every network that each child registry lists, so marks are cleared in
            // all nested graphs, not just one path.
            for (DeviceRegistry registry : (List<DeviceRegistry>) node.children) {
                for (ParamGraph nextNode : (List<ParamGraph>) registry.listNetworks()) {
                    nextNode.clearMarks();
                }
            }
        }

    }

    /**
     * Set effective level for this node and nested graphs.
     */
    public void setLevel(final int currentLevel) {
        for (ProbeNode current : (Collection<ProbeNode>) this.nodes.values()) {
            current.flagH = false;
            for (final DeviceRegistry child : (List<DeviceRegistry>) current.children) {
                if (child instanceof LinkTable || child instanceof ProfileFactory) {
                    // Under link and profile children, only the network named for this level
                    // receives the level; their other networks are left as they were. This step
                    // requires getNetwork to return a graph for that name.
                    child.getNetwork(ProfileFactory.transModeName(currentLevel)).setLevel(currentLevel);
                }
                else {
                    for (final ParamGraph nested : (List<ParamGraph>) child.listNetworks()) {
                        nested.setLevel(currentLevel);
                    }
                }
            }
        }
    }

    /**
     * Collect all reachable nodes recursively.
     */
    void collectNodes(final Map map) {
        // Clearing runs again inside each nested call for that nested graph. flagH is set but
        // never checked, so a node reached twice is simply put again under its type.
        clearMarks();
        for (final Object oval : this.nodes.values()) {
            final ProbeNode node = (ProbeNode) oval;
            node.flagH = true;
            // Keys are type strings, so two nodes of the same type in different graphs collide,
            // and the one visited last stays in the map.
            map.put(node.getType(), node);
            for (final Object child : node.children) {
                final DeviceRegistry reg = (DeviceRegistry) child;
                // Only the single graph from createRoot is followed here, not every network from
                // listNetworks. A null root is skipped.
                final ParamGraph next = reg.createRoot();
                if (next != null) {
                    next.collectNodes(map);
                }
            }
        }
    }

    /**
     * Collect nodes for specific level selection.
     */
    public void collectByLevel(final Map map, final int targetLevel) {
        this.setLevel(targetLevel);
        for (final ProbeNode root : (Collection<ProbeNode>) this.nodes.values()) {
            root.flagH = true;
            map.put(root.type, root);
            for (final DeviceRegistry child : (List<DeviceRegistry>) root.children) {
                ParamGraph nextNode;
                if (child instanceof LinkTable || child instanceof ProfileFactory) {
                    // Unlike the createRoot branch, this branch has no null check, so every level
                    // name must resolve to a network.
                    nextNode = child.getNetwork(ProfileFactory.transModeName(targetLevel));
                }
                else {
                    nextNode = child.createRoot();
                    if (nextNode == null) {
                        continue;
                    }
                }
                nextNode.collectByLevel(map, targetLevel);
            }
        }
    }

    /**
     * Attach result owner to this node and branches.
     */
    void attachListener(final ResultListener owner) {
        for (final Object oval : this.nodes.values()) {
            final ProbeNode node = (ProbeNode) oval;
            // Every node in this graph and in each listed nested network gets the same owner.
            node.setOwner(owner);
            for (final Object child : node.children) {
                for (final ParamGraph nextNode : (List<ParamGraph>) ((DeviceRegistry) child).listNetworks()) {
                    nextNode.attachListener(owner);
                }
            }
        }
    }
}
