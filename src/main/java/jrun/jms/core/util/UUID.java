/*
 * Builds random decimal identifiers, as text with or without a prefix, or as a long.
 */
package jrun.jms.core.util;

import java.util.Random;

/**
 * UUID
 */
public class UUID {

    /**
     * All three methods draw from this one shared generator.
     */
    private static Random _seed = new Random();
        
    public static String next(String prefix) {
        return prefix + Long.toString(Math.abs(_seed.nextLong()));
    }
        
    public static String next() {
        return Long.toString(Math.abs(_seed.nextLong()));
    }

    public static long nextAsLong() {
        return Math.abs(_seed.nextLong());
    }

}
