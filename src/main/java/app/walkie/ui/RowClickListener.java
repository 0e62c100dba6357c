/*
 * Handles clicks on rows and the compose dialog, cast per kind. Kind 0 confirms removing an admin
 * team, 1 builds a dialog to message a peer, 2 switches the service channel, 3 sends the typed
 * text, and other kinds start a manual update check. Kind 1 creates one SendMessageConsumer shared
 * by every button in its dialog. Each quick-message button uses MultiActionClickListener kind 2,
 * and the send button uses this class with kind 3, so all of them feed text into that consumer.
 * owner is typed as KeyEvent.Callback so it can hold either an activity or the EditText.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.MainActivity;
import com.renmetro.walkie.WalkieService;

import java.util.Iterator;

import util.TextAppender;

public final class RowClickListener implements View.OnClickListener {

    public final int kind;

    public final KeyEvent.Callback owner;

    public final Object item;

    public RowClickListener(KeyEvent.Callback owner, Object item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AdminActivity adminActivity = (AdminActivity) this.owner;
                // The last remaining team can't be removed, so this dialog never empties the list.
                if (adminActivity.teams.size() == 1) {
                    Toast.makeText(adminActivity, "Keep at least one team", Toast.LENGTH_SHORT).show();
                } else {
                    // An unnamed team is called "this team" in the title. Confirming runs
                    // ActionClickListener2 with mode 1.
                    new AlertDialog.Builder(adminActivity, 2131361793).setTitle("Remove " + (((Member) this.item).name.isEmpty() ? "this team" : ((Member) this.item).name) + "?").setMessage("Its people move to the first team when you save.").setPositiveButton("Remove", new ActionClickListener2(adminActivity, this.item, 1)).setNegativeButton("Cancel", null).show();
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.owner;
                Peer peer = (Peer) this.item;
                // With no bound service, tapping a peer does nothing.
                if (mainActivity.walkieService != null) {
                    LinearLayout linearLayout = new LinearLayout(mainActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    int padding = Ui.dp(mainActivity, 20.0f);
                    linearLayout.setPadding(padding, Ui.dp(mainActivity, 4.0f), padding, Ui.dp(mainActivity, 8.0f));
                    // Offline peers get a note, but messaging them is still offered.
                    if (!peer.online) {
                        TextView offlineNote = Ui.label(mainActivity, TextAppender.concat(new StringBuilder(), peer.name, " is offline. They'll get it when they're back."), 14.0f, 2130837530, false);
                        offlineNote.setPadding(0, 0, 0, Ui.dp(mainActivity, 10.0f));
                        linearLayout.addView(offlineNote);
                    }
                    EditText editText = new EditText(mainActivity);
                    editText.setSingleLine();
                    editText.setHint("Detail (optional): Aarav, 3 pm");
                    editText.setTextColor(mainActivity.getColor(2130837522));
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // The optional detail is capped at 80 characters.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                    Ui.styleInput(editText);
                    linearLayout.addView(editText);
                    TextView prompt = Ui.label(mainActivity, "Then tap a message to send it:", 13.0f, 2130837530, false);
                    prompt.setPadding(0, Ui.dp(mainActivity, 12.0f), 0, Ui.dp(mainActivity, 4.0f));
                    linearLayout.addView(prompt);
                    // Holds the dialog so the consumer can dismiss it once it is shown.
                    AlertDialog[] dialogHolder = new AlertDialog[1];
                    // The consumer gets the peer and the holder. The holder is filled once the
                    // dialog is shown.
                    SendMessageConsumer sendMessageConsumer = new SendMessageConsumer(mainActivity, peer, dialogHolder);
                    // One button is added per service quick message, in list order. With no quick
                    // messages, only the typed-text button remains.
                    Iterator it = mainActivity.walkieService.quickMessages.iterator();
                    while (it.hasNext()) {
                        String quickMessage = (String) it.next();
                        TextView option = Ui.button(mainActivity, quickMessage, mainActivity.getColor(2130837508), mainActivity.getColor(2130837522));
                        option.setTextSize(16.0f);
                        option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        option.setPadding(Ui.dp(mainActivity, 16.0f), Ui.dp(mainActivity, 13.0f), Ui.dp(mainActivity, 16.0f), Ui.dp(mainActivity, 13.0f));
                        int color = mainActivity.getColor(2130837508);
                        int strokeColor = mainActivity.getColor(2130837523);
                        GradientDrawable background = Ui.roundedBackground(mainActivity, color, 14.0f);
                        background.setStroke(Ui.dp(mainActivity, 1.5f), strokeColor);
                        option.setBackground(background);
                        // Each option passes its own text and the EditText, so the detail is read
                        // when the option is tapped.
                        option.setOnClickListener(new MultiActionClickListener(sendMessageConsumer, quickMessage, editText, 2));
                        linearLayout.addView(option, Ui.marginParams(mainActivity, 6.0f, 0.0f));
                    }
                    TextView sendButton = Ui.button(mainActivity, "Send what I typed", mainActivity.getColor(2130837531), Color.WHITE);
                    sendButton.setPadding(0, Ui.dp(mainActivity, 12.0f), 0, Ui.dp(mainActivity, 12.0f));
                    // Here the EditText is the owner and the consumer the item, matching what kind
                    // 3 casts.
                    sendButton.setOnClickListener(new RowClickListener(editText, sendMessageConsumer, 3));
                    linearLayout.addView(sendButton, Ui.marginParams(mainActivity, 14.0f, 0.0f));
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.addView(linearLayout);
                    // The shown dialog goes into the holder the consumer was given.
                    dialogHolder[0] = new AlertDialog.Builder(mainActivity, 2131361793).setTitle("Message " + peer.name).setView(scrollView).setNegativeButton("Cancel", null).show();
                }
                return;
            case 2:
                WalkieService walkieService = ((MainActivity) this.owner).walkieService;
                if (walkieService != null) {
                    // The item's id is used as the channel. Without a service nothing happens.
                    walkieService.setChannel(((QueuedMessage) this.item).id);
                }
                return;
            case 3:
                // Text is trimmed, so whitespace alone counts as empty.
                String typed = ((EditText) this.owner).getText().toString().trim();
                if (typed.isEmpty()) {
                    ((EditText) this.owner).setError("Type a message first");
                } else {
                    ((SendMessageConsumer) this.item).accept(typed, "");
                }
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) this.owner;
                TextView textView = (TextView) this.item;
                // UpdateCallback's default branch puts the label back to "Check for updates" when
                // the check ends.
                textView.setText("Checking…");
                Updater.checkForUpdates(mainActivity2, true, new UpdateCallback(mainActivity2, textView, 2));
                return;
        }
    }
}
