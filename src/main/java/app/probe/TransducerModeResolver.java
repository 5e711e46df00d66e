/*
 * Maps the code of a coded transducer node to a link kind and returns the graph linked under that
 * kind. It returns null when the node isn't a CodedTransducer or the code is unknown.
 */
package app.probe;

public class TransducerModeResolver extends LinkTable {

	// Picks the linked graph that matches the code reported by the transducer.
	@Override
	public ParamGraph selectPipeline() {
		OptionListParam node = (OptionListParam) findNode(ProbeConstants.SystemKey.TRANSDUCER.toString());
		node.getCurrentIndex();
		if (node instanceof CodedTransducer) {
			CodedTransducer t = (CodedTransducer) node;
			byte code = t.getCode();
			LinkKind kind = null;
			// Code 15 tries TRANS_A first and falls back to TRANS_DEFAULT only when no graph is
			// linked under TRANS_A. Other codes have no fallback, and their result may be null.
			if (code == 15) {
				kind = LinkKind.TRANS_A;
				ParamGraph g = findGraph(kind.toString());
				if (g != null) return g;
				else kind = LinkKind.TRANS_DEFAULT;
			} else if (code == 7) {
				kind = LinkKind.TRANS_B;
			} else if (code == 11) {
				kind = LinkKind.TRANS_C;
			} else if (code == 3) {
				kind = LinkKind.TRANS_D;
			} else if (code == 13) {
				kind = LinkKind.TRANS_E;
			} else if (code == 5) {
				kind = LinkKind.TRANS_F;
			} else if (code == 9) {
				kind = LinkKind.TRANS_G;
			} else if (code == 1) {
				kind = LinkKind.TRANS_H;
			} else {
				return null;
			}
			return findGraph(kind.toString());
		}
		return null;
	}
}
