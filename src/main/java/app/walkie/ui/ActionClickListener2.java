package app.walkie.ui;

import android.content.DialogInterface;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.WalkieService;

/** kind 0 removes the staff member whose id is item; kind 1 removes the team item from the screen. */
public final class ActionClickListener2 implements DialogInterface.OnClickListener {

    public final AdminActivity activity;

    public final Object item;

    public final int kind;

    public ActionClickListener2(AdminActivity activity, Object item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.kind == 0) {
            if (this.activity.service != null) {
                this.activity.service.sendJson(WalkieService.jsonOf("t", "admin_remove", "id", (String) this.item));
            }
            return;
        }
        this.activity.teams.remove(this.item);
        this.activity.markDirty();
        this.activity.rebuildContent();
    }
}
