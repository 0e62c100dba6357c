/*
 * Holds one executor, session factory, network client and event store session in public final
 * fields so they can be passed around together.
 */
package app.core;

import app.eventstore.EventStoreSession;
import app.network.NetworkClient;

import java.util.concurrent.Executor;

/**
 * Dependencies handed around together.
 */
public final class AppDeps {
    public final Executor executor;
    public final SessionFactory sessions;
    public final NetworkClient client;
    public final EventStoreSession store;

    /**
     * Arguments come as executor, store, factory, client, which differs from the field order, so
     * check positions when calling.
     */
    public AppDeps(
        Executor executor,
        EventStoreSession store,
        SessionFactory factory,
        NetworkClient client
    ) {
        this.executor = executor;
        this.store = store;
        this.sessions = factory;
        this.client = client;
    }
}
