/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: a plain Activity that
 * remembers the running one.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only records itself; the engine's onCreate also builds its GL view.
        super.onCreate(savedInstanceState);
        current = this;
    }

    /** The running activity. */
    public static Cocos2dxActivity V() {
        return current;
    }
}
