/*
 * Adapts EncoderSettings to PacketTransform: each frame's raw data is encoded from the state's
 * output buffer, and the result is stored as the state's input buffer.
 */
package app.probe;

import app.dsc.BModeData;
import app.dsc.RenderState;

public class ProcessorWrapper implements PacketTransform {
   EncoderSettings settings;

   public static ProcessorWrapper wrap(EncoderSettings settings) {
      ProcessorWrapper wrapper = new ProcessorWrapper();
      wrapper.settings = settings;
      return wrapper;
   }

   @Override
   public RenderState transform(RenderState state, BModeData frame, int mode) {
      // The same RenderState is changed in place and returned.
      state.inputBuffer = this.settings.encode(state.outputBuffer, frame.rawData, state.inputWidth, state.inputHeight, state.outputWidth, state.outputHeight, mode);
      return state;
   }
}
