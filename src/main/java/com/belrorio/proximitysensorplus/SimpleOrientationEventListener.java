/*
 * Turns raw orientation angles into quarter-turn rotation indexes and calls the subclass's
 * onRotationChanged only when the index changes.
 */
package com.belrorio.proximitysensorplus;

import android.content.Context;
import android.view.OrientationEventListener;

public abstract class SimpleOrientationEventListener extends OrientationEventListener {

    /**
     * No index equals -1, so the first known reading is always reported.
     */
    private int lastRotation = -1;

    public SimpleOrientationEventListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown readings are dropped and leave lastRotation unchanged.
        if (orientation == ORIENTATION_UNKNOWN) return;

        // Surface.ROTATION_0, 90, 180 and 270 are 0 to 3: the nearest quarter turn, 360 back to 0.
        int rotation = ((orientation + 45) / 90) % 4;
        // For example, 350° gives (395/90)%4 = 0, 44° gives 0 and 45° gives 1.
        if (rotation != lastRotation) {
            lastRotation = rotation;
            onRotationChanged(rotation);
        }
    }

    public abstract void onRotationChanged(int rotation);

}
