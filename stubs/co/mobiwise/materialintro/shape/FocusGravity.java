package co.mobiwise.materialintro.shape;

import android.view.Gravity;

/** Small working replacement for co.mobiwise.materialintro: where on the target the hint stands. */
public enum FocusGravity {
    LEFT(Gravity.LEFT), CENTER(Gravity.CENTER_HORIZONTAL), RIGHT(Gravity.RIGHT);

    final int gravity;

    FocusGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }
}
