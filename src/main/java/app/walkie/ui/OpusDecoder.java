/*
 * Turns incoming Opus voice packets into 16 kHz 16-bit mono PCM with an Android MediaCodec
 * decoder. The constructor configures and starts the codec with a hand-built Opus header; each
 * decode call then feeds one packet, drains whatever PCM is ready and resamples it. The codec,
 * output info, timestamp clock and detected sample rate persist across calls, so one instance
 * serves one stream and calls must not overlap.
 */
package app.walkie.ui;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** One decoder per incoming voice stream. */
public final class OpusDecoder {
    public final MediaCodec codec;
    public final MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    public long nextPts;
    public int sampleRate = 48000; /* updated from the codec's output format */

    public OpusDecoder() throws IOException {
        MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 1);
        /* OpusHead: version 1, one channel, no pre-skip, 16 kHz input rate,
         * no output gain, mapping family 0. */
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII))
                .put((byte) 1).put((byte) 1).putShort((short) 0)
                .putInt(16000).putShort((short) 0).put((byte) 0);
        head.flip();
        fmt.setByteBuffer("csd-0", head);
        // MediaCodec takes the Opus codec delay and seek pre-roll in csd-1 and csd-2 as 64-bit
        // nanosecond values: zero delay and 80 ms pre-roll here.
        ByteBuffer delay = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        delay.putLong(0).flip();
        fmt.setByteBuffer("csd-1", delay);
        ByteBuffer preRoll = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        preRoll.putLong(80000000).flip();
        fmt.setByteBuffer("csd-2", preRoll);
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        codec.configure(fmt, null, null, 0);
        codec.start();
    }

    /** Decode one packet; its payload starts after the first byte. */
    public final short[] decode(byte[] packet, int len) {
        // Waits up to 20 ms for an input buffer; if none frees up, the packet is dropped but the
        // loop below still drains output from earlier packets.
        int idx = codec.dequeueInputBuffer(20000);
        if (idx >= 0) {
            ByteBuffer buf = codec.getInputBuffer(idx);
            buf.clear();
            /* Skip the packet's first byte */
            buf.put(packet, 1, len);
            // Because put copies len bytes starting at index 1, packet must hold at least len + 1
            // bytes; timestamps advance 20 ms, in microseconds, per packet.
            codec.queueInputBuffer(idx, 0, len, nextPts, 0);
            nextPts += 20000;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(1920);
        /* Only the first poll waits for output */
        long timeout = 10000;
        for (;;) {
            int outIdx = codec.dequeueOutputBuffer(outInfo, timeout);
            timeout = 0;
            // Negative codes such as try-again-later end the drain; only the format-change code is
            // handled and then polling continues.
            if (outIdx < 0 && outIdx != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) break;
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = codec.getOutputFormat();
                if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                continue;
            }
            ByteBuffer pcm = codec.getOutputBuffer(outIdx);
            byte[] chunk = new byte[outInfo.size];
            pcm.position(outInfo.offset);
            pcm.get(chunk);
            out.write(chunk, 0, chunk.length);
            codec.releaseOutputBuffer(outIdx, false);
        }
        byte[] all = out.toByteArray();
        // An odd trailing byte, if any, is dropped by the halving.
        int n = all.length / 2;
        short[] result = new short[n];
        ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
        /* Average down to 16 kHz */
        if (sampleRate != 16000 && n > 0) {
            // Each output sample averages the inputs in its window: at 48000 Hz the step is 3.0,
            // so 960 samples become 320 and output i averages inputs 3i to 3i+2. Below 16 kHz the
            // step is under 1 and inputs repeat instead, so 8000 Hz doubles each sample.
            double step = sampleRate / 16000.0;
            int outN = (int) (n / step);
            short[] res = new short[outN];
            for (int i = 0; i < outN; i++) {
                int from = (int) (i * step), to = Math.max(from + 1, (int) ((i + 1) * step));
                long sum = 0;
                for (int j = from; j < to && j < n; j++) sum += result[j];
                res[i] = (short) (sum / Math.max(1, Math.min(to, n) - from));
            }
            result = res;
        }
        return result;
    }

}
