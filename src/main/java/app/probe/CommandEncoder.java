/*
 * Builds the byte commands sent to the probe from a session's parameter map. buildPacket calls
 * buildFrames, which first picks the map and tag with selectSettings and then asks each builder in
 * a fixed order for a packet, joining the results with concat. Each builder reads its settings
 * from settingsMap and returns null when none of them is pending. Otherwise it copies the values
 * into a FrameEncoder state object, clears the pending flags and lays out an int array that
 * appendChecksum closes. Every packet starts with the byte values 90, 165, 255, 0, holds its total
 * length in slot 5 and its checksum in slot 6.
 */
package app.probe;

import java.util.Map;
import java.util.Objects;

public class CommandEncoder extends BytesUtil {
  /**
   * When true, the color-power and power-wave builders mirror row positions against imageHeight as
   * imageHeight - 1 - row; with imageHeight 192, a row of 20 is sent as 171.
   */
  boolean flipped;
  /**
   * Keeps values between calls, including the countdowns liveCount and modeValue that make
   * liveCommand and modeCommand repeat their packets.
   */
  FrameEncoder.BModeState frameState = new FrameEncoder.BModeState();
  FrameEncoder.ImagingState imageState = new FrameEncoder.ImagingState();
  FrameEncoder.RawBuffer colorState = new FrameEncoder.RawBuffer();
  FrameEncoder.ColorPowerState colorPowerState = new FrameEncoder.ColorPowerState();
  /**
   * initialSettings and activeSettings keep the maps last loaded for tag 0 and tag 1, while
   * settingsMap is the one every builder reads in the current pass.
   */
  Map initialSettings;
  int imageHeight;
  Map activeSettings;
  FrameEncoder.PwState pwState = new FrameEncoder.PwState();
  Map settingsMap;

  @Override
  public byte[] buildPacket(ProbeSession session, String kind) {
    boolean isImage = Objects.equals(kind, Config.CommandKind.HEART_BEAT.toString());
    return buildFrames(session, isImage);
  }

  // Writes the two's-complement checksum of the first len entries at checksumIndex.
  byte[] appendChecksum(int[] packet, int len, int checksumIndex) {
    // The sum also runs over slot 6, which every caller still holds at 0 here. Byte addition wraps
    // modulo 256, and storing the negated sum makes all len bytes add up to 0 modulo 256. For the
    // handshake, 90, -91, -1, 0, 0, 8, 0, -1 sum to 5, so slot 6 becomes 251.
    byte sum = 0;
    for (int i = 0; i < len; i++) {
      sum += packet[i];
    }
    packet[checksumIndex] = (0 - sum) & 0xFF;
    return Sx4SubProbeA.toBytes(packet);
  }

  /**
   * The cast to ProbeSession2 throws ClassCastException for any other session type. The returned
   * byte is 1 only for tag 1 and 0 otherwise, and it is written into slot 8 of most packets.
   */
  byte selectSettings(ProbeSession session) {
    Map settings;
    ProbeSession2 sess2 = (ProbeSession2) session;
    int tag = sess2.resolveTag();
    if (tag == 0) {
      settings = session.getParamsFor(0);
      this.initialSettings = settings;
    }
    else if (tag == 1) {
      this.settingsMap = this.activeSettings = session.getParamsFor(1);
      return 1;
    }
    else {
      // Any tag other than 0 or 1 leaves settingsMap null, and every builder after the handshake
      // reads it.
      settings = null;
    }

    this.settingsMap = settings;
    return 0;
  }

  byte[] colorPowerCommand(byte tag) {
    RangeSetting bcGain = (RangeSetting) settingsMap.get(ProbeConstants.ColorKey.COLOR_POWER_GAIN.toString());
    GridItem bcFocus = (GridItem) settingsMap.get(ProbeConstants.ColorKey.COLOR_POWER_FOCUS.toString());
    LineItem bcPrf = (LineItem) settingsMap.get(ProbeConstants.ColorKey.COLOR_POWER_PRF.toString());
    WindowItem bcWf = (WindowItem) settingsMap.get(ProbeConstants.ColorKey.COLOR_POWER_WF.toString());
    ZoneItem quadrangle = (ZoneItem) settingsMap.get(ProbeConstants.ColorKey.COLOR_POWER_QUADRANGLE.toString());
    // A change to any one of the five settings re-sends the whole group. All five keys must be
    // present in settingsMap, and each pending flag is cleared only after its value has been
    // copied.
    boolean dirty =
        bcGain.isPending()
            || bcFocus.isPending()
            || bcPrf.isPending()
            || bcWf.isPending()
            || quadrangle.isPending();
    if (!dirty) {
      return null;
    }
    // The mapping from settings to state fields is crossed: width takes the gain setting's third
    // value and prf takes the focus value. The packet then writes prf to slot 9 and width to slot
    // 10.
    colorPowerState.width = bcGain.getValue3();
    if (bcGain.isPending()) {
      bcGain.clearPending();
    }
    colorPowerState.prf = bcFocus.getValue();
    if (bcFocus.isPending()) {
      bcFocus.clearPending();
    }
    colorPowerState.gainIndex = bcPrf.getValue();
    if (bcPrf.isPending()) {
      bcPrf.clearPending();
    }
    colorPowerState.priority = bcWf.getValue();
    if (bcWf.isPending()) {
      bcWf.clearPending();
    }
    colorPowerState.colorMode = quadrangle.getColorMode();
    colorPowerState.lineCount = quadrangle.getLineCount();
    colorPowerState.volume = quadrangle.getFirst();
    // steer is the inclusive span of the quadrangle; first 10 and last 49 give 40.
    colorPowerState.steer = quadrangle.getLast() - quadrangle.getFirst() + 1;
    colorPowerState.dynamicRange = quadrangle.getMode();
    if (quadrangle.isPending()) {
      quadrangle.clearPending();
    }
    LabelItem scanMode = (LabelItem) settingsMap.get(ProbeConstants.SystemKey.MODE.toString());
    String modeText = scanMode.getLabel();
    // Only the BC and BP modes set focusMode; in any other mode, the value left by an earlier call
    // is sent again.
    if (Objects.equals(modeText, ProbeConstants.ScanMode.MODE_BC.toString())) {
      colorPowerState.focusMode = 0;
    }
    else if (Objects.equals(modeText, ProbeConstants.ScanMode.MODE_BP.toString())) {
      colorPowerState.focusMode = 1;
    }

    // Slots 9 to 14 are single bytes and slot 15 is 0. Slots 16 to 23 hold four big-endian 16-bit
    // values, so 300 becomes 1 then 44.
    int[] pkt = new int[24];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 24;
    pkt[6] = 0;
    pkt[7] = 48;
    pkt[8] = tag;
    FrameEncoder.ColorPowerState s = colorPowerState;
    // The byte casts store values above 127 as negative ints, such as -56 for 200; the wrapping
    // byte sum in appendChecksum treats both forms alike.
    pkt[9] = (byte) s.prf;
    pkt[10] = (byte) s.width;
    pkt[11] = (byte) s.focusMode;
    pkt[12] = (byte) s.gainIndex;
    pkt[13] = (byte) s.dynamicRange;
    pkt[14] = (byte) s.priority;
    pkt[15] = 0;
    // Flipping both mirrors and swaps the two row values. With imageHeight 192, colorMode 100 and
    // lineCount 20, slots 16 to 19 carry 171 then 91 instead of 100 then 20.
    if (flipped) {
      int h = imageHeight;
      pkt[16] = (byte) (((h - 1 - s.lineCount) & 0xFF00) >> 8);
      pkt[17] = (byte) ((h - 1 - s.lineCount) & 0xFF);
      pkt[18] = (byte) (((h - 1 - s.colorMode) & 0xFF00) >> 8);
      pkt[19] = (byte) ((h - 1 - s.colorMode) & 0xFF);
    }
    else {
      pkt[16] = (byte) ((s.colorMode & 0xFF00) >> 8);
      pkt[17] = (byte) (s.colorMode & 0xFF);
      pkt[18] = (byte) ((s.lineCount & 0xFF00) >> 8);
      pkt[19] = (byte) (s.lineCount & 0xFF);
    }
    pkt[20] = (byte) ((s.volume & 0xFF00) >> 8);
    pkt[21] = (byte) (s.volume & 0xFF);
    pkt[22] = (byte) ((s.steer & 0xFF00) >> 8);
    pkt[23] = (byte) (s.steer & 0xFF);
    return appendChecksum(pkt, 24, 6);
  }

  byte[] powerWaveCommand(byte tag) {
    Channel pwDtv = (Channel) settingsMap.get(ProbeConstants.PowerKey.PW_VOLUME.toString());
    SteeringSetting pwTbm = (SteeringSetting) settingsMap.get(ProbeConstants.PowerKey.PW_STEER.toString());
    GainControl2 pwGain = (GainControl2) settingsMap.get(ProbeConstants.PowerKey.PW_GAIN.toString());
    SampleItem pwPrf = (SampleItem) settingsMap.get(ProbeConstants.PowerKey.PW_PRF.toString());
    PwDynamicRange pwDr = (PwDynamicRange) settingsMap.get(ProbeConstants.PowerKey.PW_DYNAMIC_RANGE.toString());
    PwFocusRule pwFocus = (PwFocusRule) settingsMap.get(ProbeConstants.PowerKey.PW_FOCUS.toString());

    // As with color power, any one of the six pending settings causes the whole power-wave packet
    // to be rebuilt and all six flags to be cleared.
    boolean dirty =
        pwDtv.isPending()
            || pwTbm.isPending()
            || pwGain.isPending()
            || pwPrf.isPending()
            || pwDr.isPending()
            || pwFocus.isPending();
    if (!dirty) {
      return null;
    }
    // pwState.index keeps only the low 8 bits of the possibly mirrored position, whereas slots 14
    // and 15 below recompute the full 16-bit value from the level.
    if (flipped) {
      pwState.index = (byte) (imageHeight - 1 - pwDtv.getLevel());
    }
    else {
      pwState.index = (byte) pwDtv.getLevel();
    }
    // dynamicValue is pwDtv.indexValue applied to the current volume, narrowed to a byte before it
    // is stored.
    pwState.dynamicValue = (byte) pwDtv.indexValue(pwDtv.getVolume());
    pwState.widthValue = pwDtv.getPw();
    if (pwDtv.isPending()) {
      pwDtv.clearPending();
    }
    pwState.steerValue = (byte) pwTbm.getActiveValue();
    if (pwTbm.isPending()) {
      pwTbm.clearPending();
    }
    // prfValue comes from the dynamic-range setting and volumeValue from the gain setting. Slots 9
    // to 13 send prfValue, gainBand, volumeValue, prfIndex and steerValue in that order.
    pwState.prfValue = (byte) pwDr.getValue4();
    if (pwDr.isPending()) {
      pwDr.clearPending();
    }
    pwState.volumeValue = (byte) pwGain.getGain();
    if (pwGain.isPending()) {
      pwGain.clearPending();
    }

    pwState.prfIndex = (byte) pwPrf.getValue();
    if (pwPrf.isPending()) {
      pwPrf.clearPending();
    }

    pwState.gainBand = (byte) pwFocus.getIndex();
    if (pwFocus.isPending()) {
      pwFocus.clearPending();
    }
    // Slots 14 to 19 carry three big-endian 16-bit values (position, widthValue, dynamicValue),
    // and slots 20 to 23 stay zero.
    int[] pkt = new int[24];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 24;
    pkt[6] = 0;
    pkt[7] = 64;
    pkt[8] = tag;
    FrameEncoder.PwState s = pwState;
    pkt[9] = (byte) s.prfValue;
    pkt[10] = (byte) s.gainBand;
    pkt[11] = (byte) s.volumeValue;
    pkt[12] = (byte) s.prfIndex;
    pkt[13] = (byte) s.steerValue;
    // The position is taken as a full int from the level. dynamicValue was stored as a byte, so
    // negative values sign-extend here. The high byte then comes out as 0xFF, not 0.
    int v = flipped ? imageHeight - 1 - pwDtv.getLevel() : pwDtv.getLevel();
    pkt[14] = (byte) ((v & 0xFF00) >> 8);
    pkt[15] = (byte) (v & 0xFF);
    v = s.widthValue;
    pkt[16] = (byte) ((v & 0xFF00) >> 8);
    pkt[17] = (byte) (v & 0xFF);
    v = s.dynamicValue;
    pkt[18] = (byte) ((v & 0xFF00) >> 8);
    pkt[19] = (byte) (v & 0xFF);
    pkt[20] = 0;
    pkt[21] = 0;
    pkt[22] = 0;
    pkt[23] = 0;
    return appendChecksum(pkt, 24, 6);
  }

  byte[] buildFrames(ProbeSession session, boolean firstFrame) {
    // selectSettings must run first because every builder after the handshake reads settingsMap,
    // and its result is the tag for the builders that take one.
    byte tag = selectSettings(session);
    // The handshake is the only packet added on every call. The others appear only when their
    // settings changed or, for live and mode, while their countdown runs.
    byte[] result = handshakeCommand();
    result = concat(result, liveCommand());
    result = concat(result, imageUnitCommands());
    result = concat(result, gainCommand(tag));
    result = concat(result, zoomCommand(tag));
    result = concat(result, modeCommand(tag));
    result = concat(result, imageParamsCommand(tag));
    result = concat(result, vGainCommand(tag));
    result = concat(result, colorPowerCommand(tag));
    result = concat(result, powerWaveCommand(tag));
    // The Wi-Fi channel and serial-number packets put their own value in slot 8 instead of the
    // tag.
    result = concat(result, wifiChannelCommand(session));
    result = concat(result, probeSnCommand(session));
    return result;
  }

  byte[] imageParamsCommand(byte tag) {
    ValueRange dynamicRange = (ValueRange) settingsMap.get(ProbeConstants.ImageFeature.DYNAMIC_RANGE.toString());
    HarmonicNode harmonic = (HarmonicNode) settingsMap.get(ProbeConstants.ImageFeature.HARMONIC.toString());
    FocusControl focus = (FocusControl) settingsMap.get(ProbeConstants.ImageFeature.FOCUS.toString());
    ApertureItem compound = (ApertureItem) settingsMap.get(ProbeConstants.ImageFeature.COMPOUND.toString());
    // Any one of the four pending settings re-sends all four.
    boolean dirty =
        dynamicRange.isPending()
            || harmonic.isPending()
            || focus.isPending()
            || compound.isPending();
    if (!dirty) {
      return null;
    }
    imageState.dynamicRange = dynamicRange.getDisplayValue();
    if (dynamicRange.isPending()) {
      dynamicRange.clearPending();
    }
    imageState.harmonicOn = harmonic.isSticky();
    if (harmonic.isPending()) {
      harmonic.clearPending();
    }
    imageState.focus = focus.getActivePosition();
    if (focus.isPending()) {
      focus.clearPending();
    }
    imageState.compoundOn = compound.getValue();
    if (compound.isPending()) {
      compound.clearPending();
    }
    // This 16-byte packet puts the compound flag, dynamic range, focus position and harmonic flag
    // in slots 9 to 12, with booleans sent as 1 or 0.
    int[] pkt = new int[16];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 16;
    pkt[6] = 0;
    pkt[7] = 40;
    pkt[8] = tag;
    FrameEncoder.ImagingState s = imageState;
    pkt[9] = (byte) (s.compoundOn ? 1 : 0);
    pkt[10] = (byte) s.dynamicRange;
    pkt[11] = (byte) s.focus;
    pkt[12] = (byte) (s.harmonicOn ? 1 : 0);
    pkt[13] = 0;
    pkt[14] = 0;
    pkt[15] = 0;
    return appendChecksum(pkt, 16, 6);
  }

  byte[] gainCommand(byte tag) {
    ClampedValue gain = (ClampedValue) settingsMap.get(ProbeConstants.SystemKey.GAIN.toString());
    if (!gain.isPending()) {
      return null;
    }
    // The base value is narrowed to one byte for slot 9, so only its low 8 bits are sent.
    frameState.gainValue = gain.getBaseValue();
    gain.clearPending();
    int[] pkt = new int[10];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 10;
    pkt[6] = 0;
    pkt[7] = 33;
    pkt[8] = tag;
    pkt[9] = (byte) frameState.gainValue;
    return appendChecksum(pkt, 10, 6);
  }

  byte[] handshakeCommand() {
    // Built only from fixed values, so it does not depend on settingsMap. Here -91 and -1 are the
    // byte forms of 165 and 255 used in the other headers.
    int[] pkt = new int[8];
    pkt[0] = 90;
    pkt[1] = -91;
    pkt[2] = -1;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 8;
    pkt[6] = 0;
    pkt[7] = -1;
    return appendChecksum(pkt, 8, 6);
  }

  byte[] imageUnitCommands() {
    CommandParam unitChecker =
        (CommandParam) settingsMap.get(ProbeConstants.SystemKey.IMAGEUNITCHECKER.toString());
    if (!unitChecker.isPending()) {
      return null;
    }
    unitChecker.clearPending();
    byte[] result = null;
    // The pending flag is cleared before the loop. Each listed index gets its own 10-byte packet,
    // with the index itself in slot 8 instead of the tag and its enabled state as 1 or 0 in slot
    // 9. An empty index list returns null.
    for (int k = 0; k < unitChecker.getIndices().size(); k++) {
      int idx = (Integer) unitChecker.getIndices().get(k);
      int[] pkt = new int[10];
      pkt[0] = 90;
      pkt[1] = 165;
      pkt[2] = 255;
      pkt[3] = 0;
      pkt[4] = 0;
      pkt[5] = 10;
      pkt[6] = 0;
      pkt[7] = 17;
      pkt[8] = (byte) idx;
      pkt[9] = (byte) (unitChecker.isEnabledAt(idx) ? 1 : 0);
      byte[] packet = appendChecksum(pkt, 10, 6);
      if (packet != null) {
        result = result == null ? packet : concat(result, packet);
      }
    }
    return result;
  }

  byte[] liveCommand() {
    AutoControl liveBtn = (AutoControl) settingsMap.get(ProbeConstants.SystemKey.LIVE.toString());
    // The live flag is read on every call, so repeated packets carry its current value.
    frameState.liveFlag = liveBtn.getValue();
    if (liveBtn.isPending()) {
      liveBtn.clearPending();
      // A change arms a countdown of 8 that is decremented before the check. The packet therefore
      // goes out on 7 calls in a row: counts 7 through 1 send, and 0 stops.
      frameState.liveCount = 8;
    }
    if (frameState.liveCount > 0) {
      frameState.liveCount--;
    }
    if (frameState.liveCount > 0) {
      int[] pkt = new int[10];
      pkt[0] = 90;
      pkt[1] = 165;
      pkt[2] = 255;
      pkt[3] = 0;
      pkt[4] = 0;
      pkt[5] = 10;
      pkt[6] = 0;
      pkt[7] = 16;
      pkt[8] = (byte) (frameState.liveFlag ? 1 : 0);
      pkt[9] = 0;
      return appendChecksum(pkt, 10, 6);
    }
    return null;
  }

  byte[] modeCommand(byte tag) {
    LabelItem scanMode = (LabelItem) settingsMap.get(ProbeConstants.SystemKey.MODE.toString());
    if (scanMode.isPending()) {
      scanMode.clearPending();
      // This uses the same countdown as liveCommand, kept in frameState.modeValue, so a mode
      // change sends the mode packet on 7 calls starting with this one.
      frameState.modeValue = 8;
    }
    if (frameState.modeValue > 0) {
      frameState.modeValue--;
    }
    if (frameState.modeValue > 0) {
      String modeText = scanMode.getText();
      // The texts B, BC, BP and BD map to codes 0 to 3; any other text keeps the previous code.
      if (Objects.equals(modeText, ProbeConstants.ScanMode.MODE_B.toString())) {
        frameState.modeCode = 0;
      }
      else if (Objects.equals(modeText, ProbeConstants.ScanMode.MODE_BC.toString())) {
        frameState.modeCode = 1;
      }
      else if (Objects.equals(modeText, ProbeConstants.ScanMode.MODE_BP.toString())) {
        frameState.modeCode = 2;
      }
      else if (Objects.equals(modeText, ProbeConstants.ScanMode.MODE_BD.toString())) {
        frameState.modeCode = 3;
      }
      int[] pkt = new int[10];
      pkt[0] = 90;
      pkt[1] = 165;
      pkt[2] = 255;
      pkt[3] = 0;
      pkt[4] = 0;
      pkt[5] = 10;
      pkt[6] = 0;
      pkt[7] = 18;
      pkt[8] = tag;
      pkt[9] = (byte) frameState.modeCode;
      return appendChecksum(pkt, 10, 6);
    }
    return null;
  }

  byte[] probeSnCommand(ProbeSession session) {
    ProbeConfig2 snSetting = (ProbeConfig2) settingsMap.get(ProbeConstants.ConfigKey.PROBE_SN.toString());
    if (!snSetting.isPending()) {
      return null;
    }
    // The tag comes from the setting's kind, not from selectSettings.
    byte tag = snSetting.kind;
    String sn = snSetting.getLabel();
    // The pending flag is cleared before the empty check, so a null or empty serial consumes the
    // change without sending anything.
    snSetting.clearPending();
    if (sn == null || sn.isEmpty()) {
      return null;
    }
    int[] pkt = new int[42];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 42;
    pkt[6] = 0;
    pkt[7] = 97;
    pkt[8] = tag;
    pkt[9] = 0;
    // Characters are placed from slot 10 onward, each keeping its low 8 bits, so 'A' is 65. After
    // trimming, the serial must fit in the 32 slots 10 to 41, and unused slots stay 0.
    char[] digits = sn.trim().toUpperCase().toCharArray();
    for (int i = 0; i < digits.length; i++) {
      pkt[10 + i] = (byte) (digits[i] & 0xFF);
    }
    return appendChecksum(pkt, 42, 6);
  }

  byte[] vGainCommand(byte tag) {
    GainControl vGain = (GainControl) settingsMap.get(ProbeConstants.ImageFeature.VGAIN.toString());
    if (!vGain.isPending()) {
      return null;
    }
    vGain.clearPending();
    // The first eight gains fill slots 9 to 16 without a byte cast, so getGains must return at
    // least eight entries. The checksum's byte sum reduces each value modulo 256.
    int[] values = vGain.getGains();
    int[] pkt = new int[24];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 24;
    pkt[6] = 0;
    pkt[7] = 41;
    pkt[8] = tag;
    pkt[9] = values[0];
    pkt[10] = values[1];
    pkt[11] = values[2];
    pkt[12] = values[3];
    pkt[13] = values[4];
    pkt[14] = values[5];
    pkt[15] = values[6];
    pkt[16] = values[7];
    pkt[17] = 0;
    pkt[18] = 0;
    pkt[19] = 0;
    pkt[20] = 0;
    pkt[21] = 0;
    pkt[22] = 0;
    pkt[23] = 0;
    return appendChecksum(pkt, 24, 6);
  }

  byte[] wifiChannelCommand(ProbeSession session) {
    WifiChannelConfig chSetting = (WifiChannelConfig) settingsMap.get(ProbeConstants.ConfigKey.WIFI_CHANNEL.toString());
    if (!chSetting.isPending()) {
      return null;
    }
    // The channel number goes into slot 8, where other packets put the tag.
    int ch = chSetting.getChannel();
    chSetting.clearPending();
    int[] pkt = new int[10];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 10;
    pkt[6] = 0;
    pkt[7] = 96;
    pkt[8] = (byte) ch;
    pkt[9] = 0;
    return appendChecksum(pkt, 10, 6);
  }

  byte[] zoomCommand(byte tag) {
    ZoomControl zoomBtn = (ZoomControl) settingsMap.get(ProbeConstants.SystemKey.ZOOM.toString());
    if (!zoomBtn.isPending()) {
      return null;
    }
    // The target zoom is narrowed to one byte for slot 9.
    frameState.zoomValue = zoomBtn.getTargetZoom();
    zoomBtn.clearPending();
    int[] pkt = new int[10];
    pkt[0] = 90;
    pkt[1] = 165;
    pkt[2] = 255;
    pkt[3] = 0;
    pkt[4] = 0;
    pkt[5] = 10;
    pkt[6] = 0;
    pkt[7] = 34;
    pkt[8] = tag;
    pkt[9] = (byte) frameState.zoomValue;
    return appendChecksum(pkt, 10, 6);
  }
}
