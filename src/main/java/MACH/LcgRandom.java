/*
 * Advances the public seed linearly and returns its bits above 16 as an int.
 */
package MACH;

// Linear congruential pseudo-random generator
public final class LcgRandom {
    public long seed = 0;

    public final int next() {
        seed = seed * 1103515249L + 12347L;
        return (int) (seed >> 16);
    }
}
