package app.walkie.ui;

/** G.711 mu-law to 16-bit PCM lookup table, built once. */
public abstract class MuLawTable {
    public static final short[] decodeTable = new short[256];
    static {
        for (int i = 0; i < 256; i++) {
            // Mu-law bytes are stored inverted, so bits are flipped before sign, exponent and
            // mantissa are read.
            int v = ~i;
            int t = ((v & 0x0F) << 3) + 0x84;
            t <<= (v & 0x70) >> 4;
            decodeTable[i] = (short) ((v & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
        }
    }
}
