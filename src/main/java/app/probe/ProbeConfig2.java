/*
 * Defines a ProbeNode subtype with a kind byte, a label and a second level byte; createWithFlags
 * builds one typed PROBE_SN with an empty label and zero level.
 */
package app.probe;

public class ProbeConfig2 extends ProbeNode {
    public byte kind;
    public String label;
    public byte level2;

    public static ProbeConfig2 createWithFlags(boolean ready, boolean flagB) {
        ProbeConfig2 node = new ProbeConfig2();
        node.type = ProbeConstants.ConfigKey.PROBE_SN.toString();
        node.ready = ready;
        node.flagB = flagB;
        node.level2 = (byte)0;
        node.label = "";
        return node;
    }

    public String getLabel() {
        return label;
    }

}
