/*
 * Static helpers for building ordered maps, used by the event logs, and for checking and tidying
 * price text for the game's display.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Helpers {
    private Helpers() {
    }

    public static Map<String, Object> mapOf(String key, Object value) {
        return mapBuilder().put(key, value).build();
    }

    public static MapBuilder mapBuilder() {
        return new MapBuilder();
    }

    public static class MapBuilder {
        /**
         * LinkedHashMap keeps insertion order. build returns this same map, not a copy, so any
         * later put on the builder also shows in it.
         */
        private final Map<String, Object> map = new LinkedHashMap<>();

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when the game's font can show the price: printable ASCII only, with a digit.
     */
    public static boolean isValidPrice(String price) {
        return price.matches("[ -~]*[0-9][ -~]*");
    }

    /** Trims the price and keeps single spaces between its parts. */
    public static String formatPrice(String price) {
        // For example, " $4.99" becomes "$4.99" and "US  $ 4.99" becomes "US $ 4.99". Only plain
        // spaces collapse; tabs are kept.
        return price.trim().replaceAll(" +", " ");
    }
}
