package app.walkie.ui;

/** Someone on the clinic's staff, as the server lists them. */
public final class Peer {
    public String id;
    public String name;
    public String group; /* their team */
    public boolean online;
}
