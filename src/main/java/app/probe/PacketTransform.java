/*
 * Maps a render state, B-mode data and an index to a new render state.
 */
package app.probe;

import app.dsc.BModeData;
import app.dsc.RenderState;

interface PacketTransform {
    RenderState transform(RenderState state, BModeData data, int index);
}
