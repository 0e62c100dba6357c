/*
 * Binder that carries the WalkieService instance, so a bound client can read it from the field.
 */
package app.walkie.ui;

import android.os.Binder;

import com.renmetro.walkie.WalkieService;

public final class WalkieBinder extends Binder {

    public final WalkieService walkieService;

    public WalkieBinder(WalkieService walkieService) {
        this.walkieService = walkieService;
    }
}
