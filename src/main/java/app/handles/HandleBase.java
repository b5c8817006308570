package app.handles;

/**
 * Int codes and small value objects for handles. HandleFactory is the public face of these methods.
 */
class HandleBase {

    HandleBase() {
    }

    /** Order-dependent hash of two ints, as List.hashCode would give for [a, b]. */
    static int pairHash(final int a, final int b) {
        // pairHash(1, 2) = 31 * 32 + 2 = 994.
        return 31 * (31 + a) + b;
    }

    /** Packs a into the high and b into the low 16 bits. */
    static int pairCode(final int a, final int b) {
        // Only the low 16 bits of a survive the shift; pairCode(1, 2) = 65538.
        return (a << 16) | (b & 0xFFFF);
    }

    /** Packs a into the high 12 and b and c into the next two 10-bit fields. */
    static int tripleCode(final int a, final int b, final int c) {
        // tripleCode(1, 2, 3) = 1048576 + 2048 + 3 = 1050627; b and c are cut to 10 bits.
        return (a << 20) | ((b & 0x3FF) << 10) | (c & 0x3FF);
    }

    static HandleRef newHandle(final int summary, final int offset) {
        return new HandleRef(summary, offset, 0);
    }

    static HandleRef withIndex(final HandleRef base, final int idx) {
        return new HandleRef(base.summary, base.offset, idx);
    }

    static HandleToken newToken(final int pivot, final int summary) {
        return new HandleToken(pivot, summary);
    }
}
