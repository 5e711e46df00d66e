/*
 * Drives a USB imaging device over bulk transfers: one-byte commands, 512-byte config blocks, and
 * a status word decoded into the probe codes held by two slots. start2 starts a queue thread and
 * then a PollThread. While not ready the poll loop scans slots and switches mode to match; once
 * ready it sends config at a throttled rate and passes read blocks to the queue thread. setMode
 * changes tableIndex and restarts streaming, while applyConfig and updateMode derive buffer size
 * and throttle from the mode tables and computeLevel. slots, tableIndex, mode, ready and response
 * are shared between callers and the poll thread.
 */
package app.probe;

import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UsbImageDevice extends UsbDeviceBase {

    private PollThread pollThread = null;
    /**
     * Raw list of SlotEntry; indexes 0 and 1 are the two slots that readScan rewrites, and these
     * positions are what notifyStatus reports.
     */
    List slots = new ArrayList();

    public UsbImageDevice() {
    }

    /**
     * Result of readScan: ok is true on every path, hasMode is true only when a nonzero probe code
     * was decoded, and mode is then that code, otherwise -1.
     */
    public static class ScanResult {
        boolean ok;
        boolean hasMode;
        byte mode;

        public ScanResult(boolean ok, boolean hasMode, byte mode) {
            this.ok = ok;
            this.hasMode = hasMode;
            this.mode = mode;
        }
    }

    /**
     * A code of -1 with an empty label marks an empty slot; otherwise label is modeName(code),
     * which can itself be empty for unnamed codes.
     */
    public static class SlotEntry {
        public byte code;
        public String label;

        public SlotEntry(byte code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /**
     * Builds a 512-byte packet whose only nonzero byte is the command at offset 24. For example
     * code 3 gives (3 << 1) | 1 = 7, and code 15 gives 31, or 63 once bit 5 is added while ready.
     * The encoding fits the 4-bit codes readScan decodes, since a code of 16 or more already
     * reaches bit 5.
     */
    @Override
    protected int sendCommand(byte code) {
        byte[] packet = new byte[512];
        // code in the upper bits, low bit always set, bit 5 marks code 15 while ready
        byte cmd = (byte) ((code << 1) | 1);
        if (ready && code == 15) {
            cmd |= 32;
        }
        onData(new byte[]{cmd});
        packet[24] = cmd;

        UsbEndpoint endpoint = outEndpoint;
        // Without an out endpoint nothing is transferred and the full packet length is reported as
        // sent; with one, bulkTransfer waits at most 10 ms and returns its byte count, or a
        // negative value on failure.
        int sent = endpoint != null ? connection.bulkTransfer(endpoint, packet, packet.length, 10) : packet.length;
        return sent;
    }

    /**
     * Reads settings out of fixed offsets of a config block, patches two bytes, recomputes buffer
     * size and throttle, and sends the block. A null block sends nothing and returns 0, which the
     * poll loop counts as success. The working buffer must hold at least 74 bytes, since offset 73
     * is read.
     */
    @Override
    public int applyConfig(byte[] config) {
        if (config == null) {
            return 0;
        } else {
            // A block that fits is copied over the start of the existing buffer, keeping any tail
            // bytes from earlier blocks; a longer block replaces the buffer, which is then the
            // caller's own array and gets patched in place.
            if (config.length <= this.configBytes.length) {
                System.arraycopy(config, 0, this.configBytes, 0, config.length);
            } else {
                this.configBytes = config;
            }

            byte[] buf = this.configBytes;
            int bufferSize = buf[2];
            this.channelCount = buf[3];
            this.dualChannel = buf[16] == 1;
            byte modeVal = this.configBytes[60];
            // Offset 60 maps to mode: 0 stays 0, 2 becomes 4, and every other value, 1 for
            // instance, becomes 2.
            if (modeVal == 0) {
                this.mode = 0;
            } else if (modeVal == 2) {
                this.mode = 4;
            } else {
                this.mode = 2;
            }

            this.status = this.configBytes[73];
            byte zoomMode = this.configBytes[37];
            // Only for table index 5 is a value of 2 at offset 37 rewritten to 3 before sending.
            if (tableIndex == 5 && zoomMode == 2) {
                this.configBytes[37] = 3;
            }

            // Offset 6 is cleared on every config send, whereas the command readScan sends sets
            // the same byte to 1.
            this.configBytes[6] = 0;
            // Must follow the reads above, because computeLevel uses the fresh mode, dualChannel,
            // status and channelCount.
            updateMode();
            return sendBulk(this.configBytes);
        }
    }

    final int commandC1 = 193;
    final int commandC2 = 194;
    final int commandC3 = 195;
    final int commandC5 = 197;
    final int commandC6 = 198;
    final int commandC7 = 199;
    final int blockSize = 512;
    /**
     * readScan sends its opening command only while this is below 1, so just once per instance;
     * later scans start by reading.
     */
    int initCount = 0;

    /**
     * Does nothing without a connection. Each thread is created only when its field is null, so
     * repeated calls start nothing new. The queue thread comes first so the poll thread has a
     * consumer for its blocks, and the device is reset and streaming switched on before polling
     * starts.
     */
    @Override
    public void start2() {
        if (connection == null) {
            return;
        }
        if (this.writeThread == null) {
            this.writeThread = new QueueThread();
            this.writeThread.start();
        }

        if (pollThread == null) {
            resetDevice();
            sendStreamControl(true);
            pollThread = new UsbImageDevice.PollThread();
            pollThread.start();
        }
    }

    /**
     * Looks up the mode table named by the current table index. An unnamed or unlisted index
     * returns early, leaving both buffer size and throttle as they were.
     */
    @Override
    public void updateMode() {
        String key = modeName((byte) tableIndex);
        if (!getTables().containsKey(key)) {
            return;
        }

        // properties is filled by the getTables call just above, so this reads the same map.
        ModeTable table = (ModeTable) properties.get(key);
        Map levels = table.levels;
        if (levels != null) {
            // The entry for the current mode sets the buffer size to offset plus length; a null
            // levels map or a mode without an entry leaves it unchanged.
            ModeTable.ModeEntry entry = (ModeTable.ModeEntry) levels.get(this.mode);
            if (entry != null) {
                setBufferSize(entry.offset + entry.length);
            }
        }

        // Throttle is recomputed even when no level entry matched.
        int level = computeLevel(this.mode, this.dualChannel);
        setThrottleMs(level);

    }


    /**
     * Last packet read by readScan, kept so the poll loop can hand the raw bytes to onPacket; it
     * may be null.
     */
    byte[] response;

    /**
     * Polls the device for its slot status word, retrying up to 10 times with 100 ms pauses, then
     * decodes the word into slots and a ScanResult.
     */
    public UsbImageDevice.ScanResult readScan(byte[] config) {
        byte[] command = new byte[512];
        command[6] = 1;
        if (initCount < 1) {
            sendBulk(command);
            ++initCount;
        }

        response = readPacket();

        // Retries while replies keep coming: -86,85 or -1,-1 in the first two bytes is treated as
        // not yet valid and the command is resent; any other reply is accepted once bytes 0 and 1
        // repeat in bytes 2 and 3. After 10 passes, or a null read, the last response is decoded
        // whatever it holds.
        for (int i = 0; i < 10 && response != null &&
                (command[6] == 1); ++i) {
            if (response[0] == -86 && response[1] == 85 ||
                    response[0] == -1 && response[1] == -1) {
                sendBulk(command);

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                response = readPacket();
            } else {
                if (response[0] == response[2] && response[1] == response[3]) {
                    break;
                }

                sendBulk(command);

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                response = readPacket();
            }
        }

        byte probeCode;
        byte lowByte;
        int bits;
        if (response != null && (command[6] == 1)) {

            lowByte = response[0];
            // Replies without a usable status, namely those two marker pairs or an all-zero word,
            // give a result without a mode and leave slots unchanged; the -86,85 pair also resends
            // the command.
            if (lowByte == -86 && response[1] == 85) {
                sendBulk(command);
                return new UsbImageDevice.ScanResult(true, false, (byte) -1);
            } else if (lowByte == -1 && response[1] == -1) {
                return new UsbImageDevice.ScanResult(true, false, (byte) -1);
            } else if (lowByte == 0 && response[1] == 0) {
                return new UsbImageDevice.ScanResult(true, false, (byte) -1);
            } else {
                // Little-endian 16-bit word with byte 0 as the low half. Its low 4 bits are the
                // probe code in use, 0 meaning none.
                bits = (lowByte & 255) | (response[1] & 255) << 8 ;
                try {
                    Integer.toBinaryString(bits);
                } catch (Exception ignored) {
                }
                if (bits == 0) {
                    return new UsbImageDevice.ScanResult(true, false, (byte) -1);
                } else {
                    probeCode = (byte) (bits & 15);
                    if (probeCode == 0) {
                        return new UsbImageDevice.ScanResult(true, false, (byte) -1);
                    } else {
                        // the status word above bit 6 carries the codes of both slots
                        bits >>= 6;
                        // Example: bytes -121,11 give 0x0B87, so the probe code is 7; shifted, the
                        // word is 46 (binary 101110). Bit 0 is clear, so slot 0 gets (46 >> 1) &
                        // 15 = 7; bit 5 is set, so slot 1 is marked empty. A set flag bit means
                        // the slot is empty.
                        if ((bits & 1) == 0) {
                            byte firstCode = (byte) (bits >> 1 & 15);
                            String firstName = this.modeName(firstCode);
                            // Removing then inserting at index 0 replaces the first entry, or
                            // creates it on an empty list, so after a decoded scan both index 0
                            // and index 1 are always set.
                            if (this.slots.size() > 0) {
                                this.slots.remove(0);
                            }

                            this.slots.add(0, new UsbImageDevice.SlotEntry(firstCode, firstName));
                        } else {
                            if (this.slots.size() > 0) {
                                this.slots.remove(0);
                            }

                            this.slots.add(0, new UsbImageDevice.SlotEntry((byte) -1, ""));
                        }

                        if ((bits & 32) == 0) {
                            // Slot 1's code comes from the top four bits of the original word,
                            // bits 12 to 15, and its flag is original bit 11.
                            byte secondCode = (byte) (bits >> 6 & 15);
                            String secondName = this.modeName(secondCode);
                            if (this.slots.size() > 1) {
                                this.slots.remove(1);
                            }

                            this.slots.add(1, new UsbImageDevice.SlotEntry(secondCode, secondName));
                        } else {
                            if (this.slots.size() > 1) {
                                this.slots.remove(1);
                            }

                            this.slots.add(1, new UsbImageDevice.SlotEntry((byte) -1, ""));
                        }

                        return new UsbImageDevice.ScanResult(true, true, probeCode);
                    }
                }
            }
        } else {
            return new UsbImageDevice.ScanResult(true, false, (byte) -1);
        }
    }

    /**
     * Maps a 4-bit probe code to the label used as the mode-table key. Codes 0, 2, 4, 8, 12 and
     * anything outside 1 to 15 give an empty string, which matches no table, so updateMode then
     * changes nothing.
     */
    protected String modeName(byte mode) {
        String name;

          switch(mode) {
              case 1:
                  name = "MC8-4";
                  break;
              case 2:
              case 4:
              case 8:
              case 12:
              default:
                  name = "";
                  break;
              case 3:
                  name = "EV9-4";
                  break;
              case 5:
                  name = "EL8-4";
                  break;
              case 6:
                  name = "P7-3";
                  break;
              case 7:
                  name = "L10-5";
                  break;
              case 9:
                  name = "MC5-2";
                  break;
              case 10:
                  name = "CV5-2";
                  break;
              case 11:
                  name = "L14-6";
                  break;
              case 13:
                  name = "P4-2";
                  break;
              case 14:
                  name = "L20-10";
                  break;
              case 15:
                  name = "C5-2";
          }

        return name;
    }

    /**
     * Switches to slot 0's probe only if that slot exists and is occupied.
     */
    void switchToFirstSlot() {
        byte code = this.slots.size() > 0 ? ((UsbImageDevice.SlotEntry) this.slots.get(0)).code : -1;
        if (code != -1) {
            this.setMode(code);
        }
    }

    /**
     * Mode 0 is ignored. Otherwise the table index and pending command change first, the mode
     * command is sent, the device is reset, and after a fixed 2 s pause streaming is switched back
     * on. The pause blocks the calling thread, so polling halts for that time when the poll loop
     * calls this. Buffer size and throttle are not recomputed here; they follow on the next
     * applyConfig.
     */
    public void setMode(int mode) {
        if (mode != 0) {
            this.tableIndex = mode;
            byte code = (byte) mode;
            pendingCommand = code;
            sendCommand(code);
            resetDevice();

            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            sendStreamControl(true);
        }
    }

    /**
     * Resets and restarts streaming, then takes five scans 400 ms apart and keeps only the last
     * scan's mode. After switching to slot 0's probe it reports, through notifyStatus, the index
     * of each slot whose code equals that mode, which can be both. Any exception, interruption
     * included, ends the sequence silently.
     */
    @Override
    public void restart() {
        try {
            resetDevice();
            sendStreamControl(true);
            byte scannedMode = -1;

            for (int i = 0; i < 5; ++i) {
                UsbImageDevice.ScanResult scan = this.readScan(new byte[10]);
                scannedMode = scan.mode;
                Thread.sleep(400L);
            }

            this.switchToFirstSlot();
            onCycle();
            if (this.slots.size() > 0 && scannedMode != -1) {
                int index = 0;

                for (Object o : this.slots) {
                    UsbImageDevice.SlotEntry slotEntry = (UsbImageDevice.SlotEntry) o;
                    if (slotEntry.code == scannedMode) {
                        this.notifyStatus(index);
                    }

                    ++index;
                }
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * cancel only sets the flag the poll loop checks, so that thread may finish its current pass;
     * on leaving its loop it also asks the queue thread to stop and calls onIdle.
     */
    @Override
    public void stop() {
        try {
            // The stream-stop is sent and the threads are stopped before the connection and
            // endpoints are cleared.
            closed = true;
            if (this.pollThread != null) {
                pollThread.cancel();
                this.pollThread = null;
                // Stream-off is sent only when a poll thread was running.
                sendStreamControl(false);
            }

            if (this.writeThread != null) {
                this.writeThread.requestStop();
                this.writeThread = null;
            }
            connection = null;
            inEndpoint = null;
            outEndpoint = null;

        } catch (Exception ignored) {

        }

    }


    /**
     * Time of the last status scan in the poll loop; with refreshIntervalMs, scans run at most
     * every 500 ms while not ready, unless forceRefresh is set, which the loop clears when it
     * scans.
     */
    long lastPollTime;
    long lastRefreshTime;
    int refreshIntervalMs = 500;
    int errorCount = 0;
    boolean forceRefresh = false;
    boolean pollStarted = true;
    byte lowCode = 0;
    byte highCode = 0;

    /**
     * Builds the mode tables once and caches them in properties; any later call, or a map already
     * stored there, gets that map back as is. Keys are the labels modeName produces plus one extra
     * key. Some probes get per-mode entries for modes 0, 2, 3 and 4, where mode 0 differs from the
     * rest; the others use a single three-argument table.
     */
    @Override
    public Map getTables() {
          if (this.properties != null) {
              return this.properties;
          }

          final HashMap tables = new HashMap();
          tables.put("C5-2", new ModeTable(512, 128, 32));

        ModeTable L10_5 = new ModeTable();
        L10_5.addEntry(0, 512, 256, 0);
        L10_5.addEntry(2, 512, 128, 32);
        L10_5.addEntry(3, 512, 128, 32);
        L10_5.addEntry(4, 512, 128, 32);
        tables.put("L10-5", L10_5);

        ModeTable L14_6 = new ModeTable();
        L14_6.addEntry(0, 512, 256, 0);
        L14_6.addEntry(2, 512, 128, 32);
        L14_6.addEntry(3, 512, 128, 32);
        L14_6.addEntry(4, 512, 128, 32);
        tables.put("L14-6", L14_6);

        ModeTable EV9_4 = new ModeTable();
        EV9_4.addEntry(0, 512, 256, 0);
        EV9_4.addEntry(2, 512, 128, 32);
        EV9_4.addEntry(3, 512, 128, 32);
        EV9_4.addEntry(4, 512, 128, 32);
        tables.put("EV9-4", EV9_4);

        ModeTable P4_2 = new ModeTable();
        P4_2.addEntry(0, 512, 128, 0);
        P4_2.addEntry(2, 512, 128, 32);
        P4_2.addEntry(3, 512, 128, 32);
        P4_2.addEntry(4, 512, 128, 32);
        tables.put("P4-2", P4_2);

        ModeTable EL8_4 = new ModeTable();
        EL8_4.addEntry(0, 512, 256, 0);
        EL8_4.addEntry(2, 512, 128, 32);
        EL8_4.addEntry(3, 512, 128, 32);
        EL8_4.addEntry(4, 512, 128, 32);
        tables.put("EL8-4", EL8_4);

          tables.put("MC5-2", new ModeTable(512, 128, 32));
          tables.put("MC8-4", new ModeTable(512, 128, 32));
          tables.put("L20-10", new ModeTable(512, 128, 32));
          tables.put("P7-3", new ModeTable(512, 128, 32));
          tables.put("PA", new ModeTable(512, 128, 32));
          this.properties = tables;
          return this.properties;
    }

    /**
     * Picks the value passed to setThrottleMs from the current table index, the mode and, for some
     * probes, dualChannel, status and channelCount. Modes 0 and 1 are handled alike everywhere.
     * Indexes 3, 4, 5, 6, 8, 10, 12, 14 and any without a case give 100.
     */
    @Override
    protected int computeLevel(int modeValue, boolean isDual) {
        int level;
        switch(this.tableIndex) {
            // Cases 1, 7 and 11 share their logic and differ only in the single-channel value for
            // modes 0 and 1: 43, 52 and 50. For example, mode 4 with status 6 gives 138 in each of
            // them.
            case 1:
                if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 4) {
                        if (this.status == 7) {
                            level = 106;
                        } else if (this.status == 6) {
                            level = 138;
                        } else {
                            level = 142;
                        }
                    } else {
                        level = 142;
                    }
                } else if (isDual) {
                    level = 83;
                } else {
                    level = 43;
                }
                break;
            case 2:
                if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 2) {
                        level = 125;
                    } else {
                        level = 132;
                    }
                } else {
                    level = 55;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            default:
                level = 100;
                break;
            case 7:
                if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 4) {
                        if (this.status == 7) {
                            level = 106;
                        } else if (this.status == 6) {
                            level = 138;
                        } else {
                            level = 142;
                        }
                    } else {
                        level = 142;
                    }
                } else if (isDual) {
                    level = 83;
                } else {
                    level = 52;
                }
                break;
            // Dual mode 2 steps with channelCount: 0 gives 140, 1 gives 151, 2 gives 161 and any
            // other count 172; these return directly, so the break is not reached.
            case 9:
                if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 2 && isDual) {
                        switch(this.channelCount) {
                            case 0:
                                level = 140;
                                return level;
                            case 1:
                                level = 151;
                                return level;
                            case 2:
                                level = 161;
                                return level;
                            default:
                                level = 172;
                                return level;
                        }
                    } else {
                        level = 132;
                    }
                } else {
                    level = 89;
                }
                break;
            case 11:
                if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 4) {
                        if (this.status == 7) {
                            level = 106;
                        } else if (this.status == 6) {
                            level = 138;
                        } else {
                            level = 142;
                        }
                    } else {
                        level = 142;
                    }
                } else if (isDual) {
                    level = 83;
                } else {
                    level = 50;
                }
                break;
            case 13:
                // Modes 2 and 4 return computeIntervalMs with a factor; for mode 4 the factor
                // follows status, for example status 1 gives 5.2. Any other mode above 1 gives
                // 132.
                double factor;
                if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 2) {
                        factor = 9.0D;
                        return this.computeIntervalMs(factor);
                    }

                    if (modeValue == 4) {
                        if (this.status == 0) {
                            factor = 8.0D;
                        } else if (this.status == 1) {
                            factor = 5.2D;
                        } else if (this.status == 2) {
                            factor = 6.5D;
                        } else {
                            factor = 6.0D;
                        }

                        return this.computeIntervalMs(factor);
                    }

                    level = 132;
                } else if (isDual) {
                    level = 66;
                } else {
                    level = 55;
                }
                break;
            case 15:
                // Same as index 9, except that while ready, single-channel mode 2 gives 110
                // instead of 132.
                if (this.ready) {
                    if (modeValue != 0 && modeValue != 1) {
                        if (modeValue == 2) {
                            if (isDual) {
                                switch(this.channelCount) {
                                    case 0:
                                        level = 140;
                                        return level;
                                    case 1:
                                        level = 151;
                                        return level;
                                    case 2:
                                        level = 161;
                                        return level;
                                    default:
                                        level = 172;
                                        return level;
                                }
                            }

                            level = 110;
                        } else {
                            level = 132;
                        }
                    } else {
                        level = 89;
                    }
                } else if (modeValue != 0 && modeValue != 1) {
                    if (modeValue == 2 && isDual) {
                        switch(this.channelCount) {
                            case 0:
                                level = 140;
                                return level;
                            case 1:
                                level = 151;
                                return level;
                            case 2:
                                level = 161;
                                return level;
                            default:
                                level = 172;
                                return level;
                        }
                    } else {
                        level = 132;
                    }
                } else {
                    level = 89;
                }
                break;
        }

        return level;
    }


    /**
     * Background loop of the device. While not ready it scans slots and aligns the mode with them;
     * once ready it fetches and sends config no more often than throttleMs and queues the blocks
     * it reads. It runs until cancel is called or 10 resends have failed.
     */
    private class PollThread extends Thread {
        private boolean stopped = false;

        public void cancel() {
            stopped = true;
        }

        @Override
        public void run() {
            super.run();
            // Starts at 1, so the first ready pass is far past the throttle and fetches at once.
            long lastFetchTime = 1L;
            lastPollTime = System.currentTimeMillis();

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            prevReady = false;
            lastRefreshTime = System.currentTimeMillis();
            pollStarted = true;
            int failureCount = 0;

            boolean connected;
            while (!stopped) {
                updateReady();

                // The packet count serves as the index of the slot whose probe should be active;
                // an index out of range gives -1.
                int packetIndex = getPacketCount();
                byte slotCode;
                if (packetIndex >= 0 && slots.size() > packetIndex) {
                    slotCode = ((UsbImageDevice.SlotEntry) slots.get(packetIndex)).code;
                } else {
                    slotCode = -1;
                }

                connected = isConnected();
                // ready is updated before setMode because sendCommand reads it to set bit 5 for
                // code 15. A change is acted on only when the chosen slot is occupied.
                if (connected != ready && slotCode != -1) {
                    ready = connected;
                    setMode(slotCode);
                }

                if (!isReady()) {
                    // Scans at most once per refreshIntervalMs, or at once when forceRefresh is
                    // set; onPacket gets the raw reply bytes, possibly null.
                    if (System.currentTimeMillis() - lastPollTime > (long)refreshIntervalMs || forceRefresh) {
                        lastPollTime = System.currentTimeMillis();
                        forceRefresh = false;

                        ScanResult scan = readScan(new byte[10]);
                        onPacket(response);

                        // A scan without a mode reports -1, which never matches because empty
                        // slots are skipped, so it also leads to switching to the first occupied
                        // slot.
                        boolean noSlotMatches = true;

                        for (Object o : slots) {
                            SlotEntry entry = (SlotEntry) o;
                            if (entry.code != -1 && entry.code == scan.mode) {
                                noSlotMatches = false;
                            }
                        }

                        if (noSlotMatches) {
                            int slotIndex = 0;

                            for (Object o : slots) {
                                SlotEntry entry = (SlotEntry) o;
                                if (entry.code != -1 && entry.label != null) {
                                    notifyStatus(slotIndex);
                                    setMode(entry.code);
                                    // Only the first occupied slot is reported and switched to.
                                    break;
                                }

                                ++slotIndex;
                            }
                        }

                        // Empty slots are passed to updateSlots as 0.
                        byte firstCode = slots.size() > 0 && ((SlotEntry)slots.get(0)).code != -1 ? ((SlotEntry)slots.get(0)).code : 0;
                        byte secondCode = slots.size() > 1 && ((SlotEntry)slots.get(1)).code != -1 ? ((SlotEntry)slots.get(1)).code : 0;
                        updateSlots(firstCode, secondCode);
                    }

                    // A slot whose probe differs from the table index is switched to, followed by
                    // onReset.
                    if (slotCode != -1 && slotCode != tableIndex) {
                        setMode(slotCode);
                        onReset();
                    }

                    // The not-ready path loops with only a 1 ms pause; an interrupt is printed and
                    // the loop goes on.
                    try {
                        Thread.sleep(1L);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // Once ready, an empty or missing slot keeps the current table index, so no switch
                // happens.
                if (slotCode == -1) {
                    slotCode = (byte)tableIndex;
                }

                if (tableIndex != slotCode) {
                    setMode(slotCode);
                }

                long now = System.currentTimeMillis();
                // Until throttleMs has passed since the last fetch, the loop restarts straight
                // away without sleeping.
                if (now - lastFetchTime < (long)throttleMs) {
                    continue;
                }

                lastFetchTime = now;
                final byte[] configOut = fetchData();
                final int bytesWritten = applyConfig(configOut);
                // A negative count means the send failed, so after 5 ms the same block is sent
                // once more. A failed retry adds to failureCount and skips reading, and 10 of them
                // end the loop. A successful retry leaves the count as it is, so only a first-try
                // success resets it.
                if (bytesWritten < 0) {
                    try {
                        Thread.sleep(5L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final int retry = applyConfig(configOut);
                    if (retry < 0) {
                        ++failureCount;
                        if (failureCount >= 10) {
                            break;
                        }
                        continue;
                    }
                } else {
                    failureCount = 0;
                }

                // A null from readBlocks skips queuing for this pass.
                byte[] blocks = readBlocks();
                if (blocks == null) {
                    continue;
                }

                // The field is read into a local because stop may set it to null from another
                // thread.
                QueueThread queueThread = writeThread;
                if (queueThread != null) {
                    queueThread.enqueue(blocks);
                }
            }

            // Leaving the loop, by cancel or by failures, stops the queue thread and calls onIdle.
            QueueThread queueThread = writeThread;
            if (queueThread != null) {
                queueThread.requestStop();
            }

            onIdle();
        }
    }

}
