package meter;

import app.walkie.ui.FloatSupplier;

/** The level a button shows before one is set: always 0. */
public final class DefaultFloatSupplier implements FloatSupplier {
    public final int kind;

    public DefaultFloatSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public float get() {
        // Returns 0 whatever kind was given; this method never reads the field.
        return 0f;
    }
}
