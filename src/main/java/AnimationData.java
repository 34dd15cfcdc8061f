/*
 * Parses a binary animation resource into flat short and byte tables held in public fields. load
 * reads a header, then each section in a fixed order, calling readValue with a width code taken
 * from that header. Every section's size and element width therefore depend on values read
 * earlier, so the stream must be consumed strictly in sequence. Any exception leaves the caller
 * with null instead of a half-filled object.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationData {
    public String[] strings;
    /**
     * Module i occupies indices 5*i through 5*i+4.
     */
    public short[] modules;
    public short[][] frameData;
    /**
     * Per action, pairs of shorts: entry 2n is an actionType-wide value and entry 2n+1 a signed
     * byte.
     */
    public short[][] actionData;
    /**
     * Four values per frame, left as zeros when the flag's high nibble is empty; offsetsB works
     * the same way with the low nibble.
     */
    public short[][] offsetsA;
    public short[][] offsetsB;
    public byte[] actionCounts;
    /**
     * Four bytes per action laid out flat, with action m starting at 4*m; they stay zero when that
     * action's flag byte is zero.
     */
    public byte[] extraData;

    /**
     * Reads, in order: a nine-value header, strings, modules, frames, then actions. The header
     * holds byte counts and type codes, plus three unsigned-short counts.
     */
    public static AnimationData load(final String name) {
        System.out.println("read " + name);
        AnimationData ad = null;
        DataInputStream is = null;
        try {
            ad = new AnimationData();
            // The leading slash makes the resource path absolute.
            is = new DataInputStream(AnimationData.class.getResourceAsStream(name));
            final int stringCount = readValue(is, 0, true);
            final int moduleType = readValue(is, 0, true);
            final int moduleCount = readValue(is, 1, true);
            final int offsetType = readValue(is, 0, true);
            final int frameCount = readValue(is, 1, true);
            final int frameType = readValue(is, 0, true);
            final int actionType = readValue(is, 0, true);
            final int actionCount = readValue(is, 1, true);
            final int actionItemType = readValue(is, 0, true);
            ad.strings = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                ad.strings[i] = is.readUTF();
            }
            // Five values are read per module, sized by moduleType.
            ad.modules = new short[moduleCount * 5];
            for (int j = 0; j < moduleCount * 5; ++j) {
                // A type code of 2 or more reads an int, and the cast keeps only its low 16 bits.
                ad.modules[j] = (short) readValue(is, moduleType, true);
            }
            ad.frameData = new short[frameCount][];
            ad.offsetsA = new short[frameCount][];
            ad.offsetsB = new short[frameCount][];
            for (int k = 0; k < frameCount; ++k) {
                // high nibble flags offsetsA, low nibble flags offsetsB
                final int flag = readValue(is, 0, false);
                ad.offsetsA[k] = new short[4];
                ad.offsetsB[k] = new short[4];
                // flag is a signed byte, so 0xF0 arrives as -16; shifting gives -1 and the mask
                // turns that into 255, which still counts as set.
                final int highNibble = flag >> 4 & 0xFF;
                if (highNibble > 0) {
                    for (int l = 0; l < 4; ++l) {
                        ad.offsetsA[k][l] = (short) readValue(is, offsetType, false);
                    }
                }
                final int lowNibble = flag & 0xF;
                if (lowNibble > 0) {
                    for (int l = 0; l < 4; ++l) {
                        ad.offsetsB[k][l] = (short) readValue(is, offsetType, false);
                    }
                }
                // Example: partCount 2 gives eight shorts, with unsigned bytes at indices 0 and 4
                // and frameType-wide signed values at the other six.
                final int partCount = readValue(is, 1, true);
                ad.frameData[k] = new short[partCount * 4];
                for (int p = 0; p < partCount * 4; ++p) {
                    if (p % 4 == 0) {
                        ad.frameData[k][p] = (short) readValue(is, 0, true);
                    } else {
                        ad.frameData[k][p] = (short) readValue(is, frameType, false);
                    }
                }
            }
            ad.actionData = new short[actionCount][];
            ad.actionCounts = new byte[actionCount];
            ad.extraData = new byte[actionCount * 4];
            for (int m = 0; m < actionCount; ++m) {
                // The length is a signed short; a negative one makes the allocation below throw,
                // and the catch then returns null.
                final int len = readValue(is, 1, false);
                ad.actionCounts[m] = (byte) len;
                ad.actionData[m] = new short[len * 2];
                for (int n = 0; n < len; ++n) {
                    ad.actionData[m][n * 2] = (short) readValue(is, actionType, false);
                    ad.actionData[m][n * 2 + 1] = (short) readValue(is, 0, false);
                }
                final int flag2 = readValue(is, 0, false);
                if (flag2 != 0) {
                    for (int b = 0; b < 4; ++b) {
                        ad.extraData[m * 4 + b] = (byte) readValue(is, actionItemType, false);
                    }
                }
            }
            System.gc();
        } catch (Exception e) {
            // getResourceAsStream gives null for a missing resource, so the first read throws and
            // also lands here.
            System.out.println("IOException " + name);
            // A partly read file gives no object.
            ad = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return ad;
    }

    /**
     * Code 0 reads one byte, code 1 two bytes and any other code four; the unsigned flag has no
     * effect on the four-byte read.
     */
    private static int readValue(final DataInputStream is, final int type, final boolean unsigned) throws IOException {
        if (type == 0) {
            if (unsigned) {
                return is.readUnsignedByte();
            }
            return is.readByte();
        } else if (type == 1) {
            if (unsigned) {
                return is.readUnsignedShort();
            }
            return is.readShort();
        } else {
            return is.readInt();
        }
    }
}
