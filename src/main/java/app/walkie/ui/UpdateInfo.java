package app.walkie.ui;

/** A newer version of the app, as the server's version file describes it. */
public final class UpdateInfo {
    public int versionCode;
    public String versionName;
}
