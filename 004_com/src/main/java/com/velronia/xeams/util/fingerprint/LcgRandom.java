package com.velronia.xeams.util.fingerprint;

/**
 * Minimal deterministic RNG with explicit state (multiplier, increment, 3x16-bit words).
 *
 * The class uses an LCG-like update:
 *   nextState = oldState * A + C
 * with A = 0x5DEECE66D and C = 0xB.
 */
public class LcgRandom {

    private static final int MASK = 1023;
    private static final class LcgState {
        public final short[] words = new short[3];
        public final short[] spare = new short[3];
        public short increment = 0;
        public boolean initialized = false;
        public long multiplier = 0L;
      }
      private final LcgState state = new LcgState();
    /** Reseeds with a 32-bit seed. */
    public void seed(final int seed) {
        reseed(seed);
    }
    /**
     * Performs one LCG-like state update in-place on the 3 words.
     * The combination is (w2<<32 | w1<<16 | w0) (48 bits), multiplied by A,
     * plus C, then split into three 16-bit slices again.
     */
    private static void advance(short[] words, LcgState state) {
        final long mul = ((long) (words[2] & 0xFFFF) << 32)
                + ((long) (words[1] & 0xFFFF) << 16) + ((long) (words[0] & 0xFFFF));
        // Initialize multiplier & increment on first use
        if (!state.initialized) {
            state.multiplier  = 0x5DEECE66DL;
            state.increment = 0xB;
            state.initialized = true;
        }

        final long mulResult = (mul * state.multiplier + state.increment);

        words[0] = (short) (mulResult & 0xFFFF);
        words[1] = (short) ((mulResult >>> 16) & 0xFFFF);
        words[2] = (short) ((mulResult >>> 32) & 0xFFFF);
    }

    /**
     * Advances the state and converts it to a double in [0,1) by assembling
     * the exponent and mantissa of a value in [1,2).
     */
    private static double nextDouble(final short[] words, LcgState state) {
        final var o = new Object() {
            public int exponent = 0;
            public int low = 0;
            public int high = 0;
            public int sign = 0;

            private static double fraction(long bits) {
                double current = 1.0, denom = 2.0;
                long mask = 1L << 51;
                while (mask != 0) {
                    current += ((bits & mask) == mask ? 1.0 : 0.0) / denom;
                    mask >>>= 1;
                    denom *= 2.0;
                }
                return current;
            }
            public double value() {
                double d = 0.0d;
                final int bias = 1023;
                long fraction = (((long) high & 0xFFFFF) << 32) | (low & 0xFFFFFFFFL);
                int exponent = (this.exponent & 0x7FF) - bias;

                if ((fraction | this.exponent | sign) == 0)
                    return 0;
                d = fraction(fraction);
                d *= Math.pow(2, exponent);
                d = (sign == 0) ? d :  -d;
                return d;
            }
        };

        advance(words, state);
        o.sign = 0;
        o.exponent = 0x3FF;
        o.high = (words[2] & 0xFFFF);
        o.high <<= 4;
        o.high &= 0xFFFFF;
        o.high |= ((words[1] & 0xFFFF) >>> 12) & 0xFFFFF;
        o.low = (int) (((long)(words[1] & 0xFFF) << 20) & 0xFFFFFFFFL);
        o.low |= ((long)(words[0] & 0xFFFF) << 4) & 0xFFFFFFFF;
        return (o.value() - 1.0);
    }
    /** Resets the internal LCG state from the given seed. */
    private void reseed(int maskedSeed) {
        initState(maskedSeed, state);
    }

    /** Returns a double in [0,1). Advances the internal state. */
    private double nextUnit() {
        return nextDouble(state.words, state);
    }

    /** Loads the seed into the upper words; the low word is fixed at 13070. */
    private static void initState(final int seed, LcgState state) {
        state.words[2] = (short)((seed >>> 16) & 0xFFFF);
        state.words[1] = (short)(seed & 0xFFFF);
        state.words[0] = 13070;
        state.multiplier = 0x5DEECE66DL;
        state.increment = 0xB;
        state.initialized = true;
    }

    public LcgRandom(int seed) {
        this.seed(seed);
       
    }
    public LcgRandom() {
    	
    }

    /** Integer in [0, hexCode) using floating-point multiply. */
    public int nextInt(int hexCode) {
        return (int) (hexCode * nextUnit());
    }

    /** Double in [0, hexCode). */
    public double nextScaled(double hexCode) {
        return hexCode * nextUnit();
    }
}
