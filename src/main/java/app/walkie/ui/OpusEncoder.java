/*
 * Encodes 16 kHz mono 16-bit PCM frames into Opus packets through an Android MediaCodec encoder
 * started in the constructor. Each encode call queues one frame and drains, without waiting,
 * whatever packets are ready, so the returned list of byte arrays can be empty or hold packets
 * from earlier frames.
 */
package app.walkie.ui;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Opus encoder, fed 16-bit PCM at 16kHz and handing back packets.
 * Wraps Android's MediaCodec.
 */
public final class OpusEncoder {
    public final MediaCodec codec;
    public final MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    public long nextPts;

    public OpusEncoder() throws IOException {
        MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS,
                16000, 1);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
        // 2560 bytes is 1280 samples, 80 ms at 16 kHz, so a 20 ms frame of 320 samples (640 bytes)
        // fits.
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2560);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /** Feed one 20ms frame and collect any packets that came out. */
    public final ArrayList encode(short[] pcm) {
        int idx = codec.dequeueInputBuffer(20000);
        if (idx >= 0) {
            ByteBuffer buf = codec.getInputBuffer(idx);
            buf.clear();
            // The short view writes from the buffer start without moving its position, hence the
            // explicit size below: 320 samples give 640 bytes.
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
            codec.queueInputBuffer(idx, 0, pcm.length * 2, nextPts, 0);
            nextPts += 20000;
        }
        ArrayList packets = new ArrayList();
        for (;;) {
            int outIdx = codec.dequeueOutputBuffer(outInfo, 0);
            if (outIdx < 0 && outIdx != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) break;
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
            // Codec config buffers and empty buffers are skipped, but every dequeued buffer is
            // still released so the codec can reuse it.
            if ((outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && outInfo.size > 0) {
                ByteBuffer ob = codec.getOutputBuffer(outIdx);
                byte[] pkt = new byte[outInfo.size];
                ob.position(outInfo.offset);
                ob.get(pkt);
                packets.add(pkt);
            }
            codec.releaseOutputBuffer(outIdx, false);
        }
        return packets;
    }

}
