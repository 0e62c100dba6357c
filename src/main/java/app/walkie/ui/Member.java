package app.walkie.ui;

/** A team as the admin screen edits it: id (empty until saved), name and colour "#RRGGBB". */
public final class Member {
    public String id;
    public String name;
    public String color;
}
