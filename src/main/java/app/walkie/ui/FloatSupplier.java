package app.walkie.ui;

/** Supplies a level from 0 to 1. */
public interface FloatSupplier {
    float get();
}
