package app.network;

/** The app's network client. */
public interface NetworkClient {
}
