package co.mobiwise.materialintro.shape;

/** Small working replacement for co.mobiwise.materialintro: how much of the target the hint focuses. */
public enum Focus {
    MINIMUM
}
