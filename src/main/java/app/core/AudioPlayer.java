/*
 * Plays packets of 16-bit little-endian PCM through a streaming AudioTrack. playPacket takes the
 * FilterSettings stored under the "pw_data" tag and rebuilds the track whenever its prf changes.
 * It then hands outputData to an AsyncTask, which runs processPcm off the caller's thread.
 * processPcm doubles and clamps each sample and, for low rates, inserts interpolated frames.
 * writeSamples collects a short lead-in before streaming. The one shared instance keeps
 * sampleRate, channels and the previous frame across calls, and createTrack sets channels, which
 * processPcm then reads.
 */
package app.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import app.dsc.FilterSettings;
import app.dsc.ImageMetadata;

public class AudioPlayer {

    /**
     * Created eagerly, so every caller of getInstance shares this one player with its track,
     * buffer and interpolation state.
     */
    protected static AudioPlayer instance = new AudioPlayer();

    protected int sampleRate;
    protected int bufferSize;
    protected boolean enabled = false;
    protected AudioTrack track;
    /**
     * Lead-in store that writeSamples fills until it holds more than 4000 samples, then writes to
     * the track in a single call.
     */
    protected short[] buffer = new short[16384];
    protected int bufferPos = 0;
    protected boolean bufferFull = false;

    /**
     * Upsampling factor chosen by createTrack, not an output channel count. When it is 2 or 4,
     * processPcm emits that many frames per input stereo frame.
     */
    protected int channels = 1;
    
    /**
     * Left and right samples of the last frame, kept across calls so interpolation carries on
     * smoothly from one packet to the next.
     */
    private int prevLeft = 0;
    private int prevRight = 0;

    /**
     * True for about one second after a new track is made; writeSamples drops data while it is
     * set.
     */
    private boolean paused = false;

    /**
     * setData must be called before execute, since writeData reads the data field on the
     * background thread.
     */
    private class WriteTask extends AsyncTask<Integer, Integer, Integer> {

        private byte[] data = null;

        protected Integer writeData(Integer ... params) {
            processPcm(data);
            return 0;
        }

        public void setData (byte[] data) {
            this.data = data;
        }

        @Override
        protected Integer doInBackground(Integer ... params) {
            return writeData(params);
        }
    }

    protected AudioPlayer() {

    }

    public static AudioPlayer getInstance() {
        return instance;
    }

    /**
     * release only acts while enabled is still true, so it has to run before the flag is cleared;
     * turning off stops and frees the track.
     */
    public void setEnabled (boolean enable)  {
        if (!enable)  {
            release();
        }
        enabled = enable;
    }

    protected synchronized void processPcm (byte[] data) {
        int size = data.length / 2;
        short[] sampleData = new short[size];
        for (int i = 0; i < size; i++) {
            // Joins two bytes little-endian into a signed 16-bit value, which is then doubled and
            // clamped. For example, bytes 0x00,0x50 give 20480, which doubles to 40960 and clamps
            // to 32767; bytes 0x00,0xC0 give -16384, which doubles to -32768 and clamps to -32767.
            int b = (short)(((data[i *2] & 0xFF) + ((data[i * 2 + 1] & 0xFF) << 8)) & 0xffff);
            int sample = b * 2;
            if (sample > 32767) {
                sample = 32767;
            } else if (sample < -32767) {
                sample = -32767;
            }
            sampleData[i] = (short)sample;     
        }
        if (channels <= 1) {
            writeSamples(sampleData);
            return;
        }
        // Low rates are upsampled by interpolating between consecutive frames
        int realDataSize = size / 2 * 2;
        // realDataSize drops an odd trailing sample so that only whole left/right frames are
        // expanded, each into channels output frames.
        short[] outData = new short[realDataSize * channels];
        if (channels == 2) {
            for (int i = 0; i < realDataSize / 2; i++) {
                int left = sampleData[i * 2];
                int right = sampleData[i * 2 + 1];
                // The first output frame is the midpoint with the previous frame and the second is
                // the frame itself. For example, prevLeft 0 and left 100 give 50, then 100.
                outData[i * 2 * channels] = (short)((left + prevLeft) >> 1);
                outData[i * 2 * channels + 1] = (short)((right + prevRight) >> 1);
                outData[i * 2 * channels + 2] = (short)left;
                outData[i * 2 * channels + 3] = (short)right;
                prevLeft = left;
                prevRight = right;
            }
        } else if (channels == 4) {
            for (int i = 0; i < realDataSize / 2; i++) {
                int left = sampleData[i * 2];
                int right = sampleData[i * 2 + 1];
                // The halfway values are averaged again to get quarter steps, so prevLeft 0 and
                // left 100 produce 25, 50, 75, 100.
                int middleLeft = (left + prevLeft) >> 1;
                int middleRight = (right + prevRight) >> 1;

                outData[i * 2 * channels] = (short)((middleLeft + prevLeft) >> 1);
                outData[i * 2 * channels + 1] = (short)((middleRight + prevRight) >> 1);
                outData[i * 2 * channels + 2] = (short)middleLeft;
                outData[i * 2 * channels + 3] = (short)middleRight;

                outData[i * 2 * channels + 4] = (short)((middleLeft + left) >> 1);
                outData[i * 2 * channels + 5] = (short)((middleRight + right) >> 1);
                outData[i * 2 * channels + 6] = (short)left;
                outData[i * 2 * channels + 7] = (short)right;

                prevLeft = left;
                prevRight = right;
            }
        }
        writeSamples(outData);
    }

    protected void writeSamples(short[] data) {
        if (paused) {
            return;
        }
        if (track != null) {
            // Collect some samples first before streaming directly
            if (!bufferFull) {
                System.arraycopy(data, 0, buffer, bufferPos, data.length);
                bufferPos += data.length;
                // Once more than 4000 samples are held, the whole lead-in goes out at once and
                // later data is written straight through. bufferFull is reset only by release.
                if (bufferPos > 4000) {
                    bufferFull = true;
                    track.write(buffer, 0, bufferPos);
                }
            } else {
                track.write(data, 0, data.length);
            }
        }
    }

    public void playPacket (ImageMetadata mapData) {
        FilterSettings filterSettings = null;

        // Packets without a FilterSettings under this tag are ignored, as are all packets while
        // the player is disabled.
        if (mapData.tags.containsKey("pw_data")) {
            filterSettings = ((FilterSettings) mapData.tags.get("pw_data"));
        }

        if (filterSettings == null) {
            return;
        }

        if (!enabled) {
            return;
        }
        int rate = filterSettings.prf;

        // release must come first, because createTrack only builds a track when track is null.
        if (rate != sampleRate || track == null) {
            release();
            // Mutes output for about a second after the rebuild; data arriving in that time,
            // lead-in included, is discarded.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    paused = true;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    paused = false;
                }
            }.start();
            createTrack(rate);
        }

        AudioPlayer.WriteTask task = new AudioPlayer.WriteTask();
        task.setData(filterSettings.outputData);
        task.execute(0);
    }

    /**
     * Clearing bufferPos and bufferFull gives the next track a fresh lead-in.
     */
    public synchronized void release () {
        if (enabled) {
            bufferFull = false;
            bufferPos = 0;
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
        }
    }

    protected synchronized void createTrack(int rate) {
        // A rate of zero or less, or an existing track, leaves everything unchanged.
        if (rate > 0 && track == null) {

            sampleRate = rate;
            channels = 1;

            if (sampleRate < 4000) {
                // Doubles the factor until the product reaches 4000. For example, prf 1500 goes
                // from 1 to 2 to 4, giving 6000.
                while(sampleRate * channels < 4000){
                    channels *= 2;
                }
                bufferSize = sampleRate * channels;
            } else if (sampleRate > 192000) {
                bufferSize = 192000;
            } else {
                bufferSize = sampleRate;
            }

            // bufferSize is passed both as the sample rate and as the buffer size in bytes. Low
            // rates therefore play at the upsampled rate, rates above 192000 play at 192000, and
            // all others play at their own rate.
            track = new AudioTrack (
                    AudioManager.STREAM_MUSIC,
                    bufferSize,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM
            );
            track.play();
        }
    }
}
