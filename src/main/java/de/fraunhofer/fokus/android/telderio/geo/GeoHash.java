/*
 * Turns a latitude and longitude into a geohash string by repeatedly halving the coordinate
 * ranges, and turns a geohash back into the centre of the cell it names. Both methods walk the
 * same bit order, longitude bit first and the most significant bit of each character first, so
 * decode(encode(lat, lng, n)) lands within half a cell of the input.
 */
package de.fraunhofer.fokus.android.telderio.geo;

/**
 * Encodes a position as a geohash and decodes one to the centre of its cell.
 */
public final class GeoHash {

    /**
     * A character's index here is its five-bit value; decode looks characters up case-sensitively,
     * so an upper-case hash is rejected.
     */
    public static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /**
     * Halves the longitude and latitude ranges in turn, longitude first, one bit per halving,
     * five bits per character.
     */
    public static String encode(double latitude, double longitude, int precision) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder(precision);
        boolean even = true;
        int bits = 0;
        int digit = 0;
        // A precision of 0 or less gives an empty string.
        while (hash.length() < precision) {
            double[] range = even ? lng : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            digit <<= 1;
            // A value exactly on the midpoint goes to the upper half: encode(0, 0, 1) takes bits
            // 1, 1, 0, 0, 0, digit 24, which is 's'.
            if (value >= mid) {
                digit |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(digit));
                bits = 0;
                digit = 0;
            }
        }
        return hash.toString();
    }

    /**
     * Decodes a geohash to the centre of its cell: {latitude, longitude}.
     */
    public static float[] decode(final String hash) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        boolean even = true;
        for (int i = 0; i < hash.length(); i++) {
            final int digit = BASE32.indexOf(hash.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("invalid geohash " + hash);
            }
            for (int mask = 16; mask != 0; mask >>= 1) {
                final double[] range = even ? lng : lat;
                final double mid = (range[0] + range[1]) / 2;
                if ((digit & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        // An empty hash gives (0, 0); the centre is narrowed to float on return.
        return new float[] {(float) ((lat[0] + lat[1]) / 2), (float) ((lng[0] + lng[1]) / 2)};
    }
}
