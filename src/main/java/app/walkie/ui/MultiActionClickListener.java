/*
 * Click handler cast per kind. Kind 0 moves an admin team's color to the next palette entry and
 * repaints its swatch. Kind 1 sends a quick reply to a message through MainActivity's service. Any
 * other kind passes a quick message and the typed detail to a SendMessageConsumer.
 */
package app.walkie.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.MainActivity;

public final class MultiActionClickListener implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public final Object subject;

    public final Object extra;

    public MultiActionClickListener(Object target, Object subject, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.subject = subject;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        int i = 0;
        int next = 0;
        switch (this.kind) {
            case 0:
                AdminActivity adminActivity = (AdminActivity) this.target;
                Member team = (Member) this.subject;
                String[] palette = Ui.PALETTE;
                // Cycle to the palette color after the team's current one.
                while (true) {
                    if (i >= 8) {
                        break;
                    }
                    if (palette[i].equalsIgnoreCase(team.color)) {
                        next = i + 1;
                    }
                    i++;
                }
                // If the color matches PALETTE[2], next is 3. The last entry gives 8 % 8 = 0 and
                // wraps to the first. A color not in the palette leaves next at 0.
                String color = Ui.PALETTE[next % 8];
                team.color = color;
                // This default is used when parseColor throws on a malformed color string.
                int argb = -14782628;
                try {
                    argb = Color.parseColor(color);
                } catch (RuntimeException ignored) {
                }
                ((GradientDrawable) this.extra).setColor(argb);
                // Marking dirty lets the admin save send the new color.
                adminActivity.markDirty();
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                // Without a service the reply is not sent, and only a toast is shown.
                if (mainActivity.walkieService == null) {
                    Toast.makeText(mainActivity, "Not connected yet. Wait a moment or tap Reconnect.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // extra is the reply text, echoed back in the confirmation toast.
                mainActivity.walkieService.sendReply(((Message) this.subject).id, (String) this.extra);
                Toast.makeText(mainActivity, "Replied \"" + this.extra + "\"", Toast.LENGTH_SHORT).show();
                break;
            default:
                // The detail is read at tap time, so it reflects whatever was typed by then.
                String detail = ((EditText) this.extra).getText().toString();
                ((SendMessageConsumer) this.target).accept((String) this.subject, detail);
                break;
        }
    }
}
