/*
 * Adapts an EncoderSettings object to Transformer: apply hands the output's raw data and zone
 * bounds, the input's raw data and the frame type to encode, and stores the result in auxData.
 */
package app.probe;

import app.dsc.BModeData;
import app.dsc.ColorData;

public class ParamTransform implements Transformer {
    EncoderSettings params;

    public ParamTransform() {
        super();
    }

    public static ParamTransform wrap(EncoderSettings settings) {
        ParamTransform transform = new ParamTransform();
        // Use wrap rather than the bare constructor, which leaves params null for apply.
        transform.params = settings;
        return transform;
    }

    @Override
    public ColorData apply(ColorData output, BModeData input, int frameType) {
        output.auxData = this.params.encode(output.rawData, input.rawData, output.zoneTop, output.zoneBottom, output.zoneLeft, output.zoneRight, frameType);
        return output;
    }
}
