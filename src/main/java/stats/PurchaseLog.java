/*
 * Stores one JSON entry per purchase token in the purchase_log SharedPreferences file. New
 * purchases are recorded as unfulfilled, markFulfilled flips an entry, and resume reports every
 * entry that is still unfulfilled to EventTracker. Custom game events go to the same tracker,
 * tagged with the controller's store name. start must run before any other method, because
 * preferences stays null until then.
 */
package stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralverex.FriendsApplication;

import controller.PurchaseControllerApi;
import logging.Logger;
import tracking.EventTracker;
import util.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * Keeps each handled purchase, by its token, in SharedPreferences, and sends the game's own
 * events. A purchase stays unfulfilled until markFulfilled; resume reports those.
 */
public class PurchaseLog {
    private final Logger logger = Logger.getLogger("PurchaseLog");
    private final PurchaseControllerApi controller;
    private SharedPreferences preferences;

    public PurchaseLog(PurchaseControllerApi controller) {
        this.controller = controller;
    }

    public void start() {
        preferences = FriendsApplication.getContext().getSharedPreferences("purchase_log", Context.MODE_PRIVATE);
    }

    /**
     * Recording the same token again overwrites its entry and resets it to unfulfilled. For
     * example, token-1, ceunlock and Date(1000) store
     * {"productId":"com.ralverex.ceunlock","date":1000,"fulfilled":false}.
     */
    public void recordPurchase(String token, String productId, Date date) {
        Map<String, Object> entry = Helpers.mapBuilder().put("productId", productId)
                .put("date", date.getTime()).put("fulfilled", false).build();
        preferences.edit().putString(token, new JSONObject(entry).toString()).apply();
    }

    public void markFulfilled(String token) {
        try {
            // An unknown token reads as {}, so it gains an entry holding only fulfilled=true,
            // which resume then skips.
            JSONObject entry = new JSONObject(preferences.getString(token, "{}")).put("fulfilled", true);
            preferences.edit().putString(token, entry.toString()).apply();
        } catch (JSONException e) {
            logger.error("markFulfilled", e);
        }
    }

    /** Reports each purchase that is not yet fulfilled. */
    public void resume() {
        // Every key in the file is visited. A value that does not parse as JSON is logged, and the
        // loop goes on with the next one.
        for (Map.Entry<String, ?> stored : preferences.getAll().entrySet()) {
            try {
                JSONObject entry = new JSONObject((String) stored.getValue());
                // optBoolean gives false when the key is missing, so an entry without the flag
                // counts as unfulfilled.
                if (!entry.optBoolean("fulfilled")) {
                    EventTracker.getInstance().trackEvent("PURCHASE_NOT_FULFILLED", Helpers.mapBuilder()
                            .put("productId", entry.optString("productId")).put("date", entry.optLong("date"))
                            .put("token", stored.getKey()).put("store", controller.getStoreName()).build(), false);
                }
            } catch (JSONException e) {
                logger.error("resume", e);
            }
        }
    }

    public void reportCustomEvent(String event, String param) {
        // The map keeps insertion order, so (LEVEL_DONE, level_3) logs {param=level_3,
        // store=GooglePlay}.
        EventTracker.getInstance().trackEvent(event, Helpers.mapBuilder().put("param", param)
                .put("store", controller.getStoreName()).build(), false);
    }
}
