/*
 * Chooses the root parameter graph for the registry. It looks up the network named for
 * transmission mode 0 and falls back to the TRANS_DEFAULT network when that lookup returns null. A
 * static helper turns a mode number into a link-kind name.
 */
package app.probe;

public class ProfileFactory extends DeviceRegistry {

    @Override
    public ParamGraph createRoot() {

        CommandParam cg = (CommandParam) getComponent(ProbeConstants.SystemKey.IMAGEUNITCHECKER.toString());

        String key = transModeName(0);
        ParamGraph localNode = getNetwork(key);
        if (localNode == null)
            localNode = getNetwork(LinkTable.LinkKind.TRANS_DEFAULT.toString());

        return localNode;
    }

    public static String transModeName(int transMode) {

        // Modes 0 to 5 map in order to TRANS_A through TRANS_F. Any other value, such as 6 or -1,
        // yields TRANS_DEFAULT.
        String topName = (transMode == 0) ? LinkTable.LinkKind.TRANS_A.toString() :
                (transMode == 1) ? LinkTable.LinkKind.TRANS_B.toString() :
                        (transMode == 2) ? LinkTable.LinkKind.TRANS_C.toString() :
                                (transMode == 3) ? LinkTable.LinkKind.TRANS_D.toString() :
                                        (transMode == 4) ? LinkTable.LinkKind.TRANS_E.toString() :
                                                (transMode == 5) ? LinkTable.LinkKind.TRANS_F.toString() : LinkTable.LinkKind.TRANS_DEFAULT.toString();
        return topName;
    }

}
