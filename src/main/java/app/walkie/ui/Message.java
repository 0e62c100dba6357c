package app.walkie.ui;

/** Something addressed to one particular person, with a note attached. */
public final class Message {
    public String id;
    public boolean outgoing; /* true = you sent it, false = someone sent it to you */
    public String fromId, sender; /* who wrote this message */
    public String toId, toName; /* who it goes to */
    public String text, note; /* the message text, plus an optional note */
    public long timestamp; /* unix seconds */
    public String status = ""; /* delivery status, e.g. "sending" */
    public String group; /* copied from the recipient */
    public boolean read;

    /**
     * Note is appended with a middle-dot separator only when present and non-empty; a null text
     * prints as null.
     */
    public final String displayText() {
        String out = text;
        if (note != null && !note.isEmpty()) out += "  \u00b7  " + note;
        return out;
    }

    /* "Hey mum" -> "Hey", "Margaret" -> "Margaret", "Mary-Anne" -> "Mary-Anne". */
    public final String firstWord() {
        String name = toName == null ? "" : toName.trim();
        int space = name.indexOf(' ');
        // A leading space is removed by trim, so space is never zero; a name with no space comes
        // back whole, empty if toName is null.
        return space > 0 ? name.substring(0, space) : name;
    }
}
