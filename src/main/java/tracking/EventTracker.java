/*
 * A single shared tracker whose two methods only write to the log under the EventTracker tag. The
 * tests assert on those lines.
 */
package tracking;

import logging.Logger;

import java.util.Locale;
import java.util.Map;

/**
 * The game's analytics. No analytics service is part of this project, so each event is written
 * with its values to the log.
 */
public final class EventTracker {
    private static final EventTracker instance = new EventTracker();
    private final Logger logger = Logger.getLogger("EventTracker");

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public void trackEvent(String name, Map params, boolean timed) {
        // params prints through the map's toString, so a map from Helpers.mapBuilder lists its
        // keys in the order they were put.
        logger.info("trackEvent " + name + " " + params + (timed ? " timed" : ""));
    }

    public void trackPurchase(String productId, String currency, double price) {
        // Locale.US fixes the decimal point, so 4.99 always prints as "4.99", which the tests
        // match.
        logger.info(String.format(Locale.US, "trackPurchase %s %s %.2f", productId, currency, price));
    }
}
