/*
 * Converts bytes to and from standard Base64 text with '=' padding. The static block builds a
 * 64-character encoding table once, plus a 128-entry reverse table in which -1 marks characters
 * outside the alphabet. encode packs each group of three bytes into four characters. decode strips
 * trailing padding and reverses that packing. It rejects input whose length is not a multiple of
 * four and any character the reverse table does not map.
 */
package unnamed;

public final class Base64Codec {

    /**
     * The index is the 6-bit value: A-Z give 0 to 25, a-z 26 to 51, digits 52 to 61, '+' 62 and
     * '/' 63, filled in that order below.
     */
    private static char[] ENCODE_TABLE = new char[64];
    private static byte[] DECODE_TABLE;


    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            ENCODE_TABLE[i++] = c;
        }

        for (char c = 'a'; c <= 'z'; c++) {
            ENCODE_TABLE[i++] = c;
        }

        for (char c = '0'; c <= '9'; c++) {
            ENCODE_TABLE[i++] = c;
        }

        ENCODE_TABLE[i++] = '+';
        ENCODE_TABLE[i] = '/';

        // Entries left at -1 are the characters decode rejects through its negative check.
        DECODE_TABLE = new byte[128];
        for (int j = 0; j < DECODE_TABLE.length; j++) {
            DECODE_TABLE[j] = (byte) -1;
        }

        for (int j = 0; j < 64; j++) {
            DECODE_TABLE[ENCODE_TABLE[j]] = (byte) j;
        }
    }


    public static char[] encode(final byte[] data, final int length) {
        // Counts only the characters that carry data. For example, 4 bytes give (16 + 2) / 3 = 6,
        // while the array holds (4 + 2) / 3 * 4 = 8, so the last two positions become '='.
        final int outputLength = (length * 4 + 2) / 3;
        final char[] out = new char[(length + 2) / 3 * 4];

        int ip = 0;
        int op = 0;

        while (ip < length) {
            int i0 = data[ip++] & 0xff;
            // Bytes missing from the final group read as zero, so the leftover bits of o1 and o2
            // are filled with zeros.
            int i1 = ip < length ? data[ip++] & 0xff : 0;
            int i2 = ip < length ? data[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 0x3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;

            out[op++] = ENCODE_TABLE[o0];
            out[op++] = ENCODE_TABLE[o1];
            // Comparing the position with outputLength lets padding appear only in the final
            // group.
            out[op] = op < outputLength ? ENCODE_TABLE[o2] : '=';
            op++;
            out[op] = op < outputLength ? ENCODE_TABLE[o3] : '=';
            op++;
        }
        return out;
    }

    public static byte[] decode(final String data) {

        final char[] payload = data.toCharArray();

        int length;

        if ((length = payload.length) % 4 != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Padding is stripped before the output is sized. For "QQ==" the length drops to 2, giving
        // 2 * 3 / 4 = 1 output byte.
        while (length > 0 && payload[length - 1] == '=')
            length--;

        final byte[] out = new byte[(length * 3) / 4];

        int ip = 0;
        int op = 0;

        while (ip < length) {
            char i0 = payload[ip++];
            char i1 = payload[ip++];
            // Characters past the stripped length act as 'A', value 0; the bytes they would
            // produce are dropped by the bounds checks below.
            char i2 = ip < length ? payload[ip++] : 'A';
            char i3 = ip < length ? payload[ip++] : 'A';

            // This check must come before indexing, because the reverse table has only 128 entries
            // and a larger char would overflow it.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3> 127) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }
            byte b0 = DECODE_TABLE[i0];
            byte b1 = DECODE_TABLE[i1];
            byte b2 = DECODE_TABLE[i2];
            byte b3 = DECODE_TABLE[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");
            }

            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte) o0;

            // The final group may yield only one or two bytes; these checks stop at the size
            // computed from the stripped length.
            if (op < out.length) {
                out[op++] = (byte) o1;
            }

            if (op < out.length) {
                out[op++] = (byte) o2;
            }
        }
        return out;
    }

    private Base64Codec() {
    }
}
