// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

/** A transport to the server; it asks its listener to connect before the first media goes through it. */
public abstract class Transport {
    public interface Listener {
        void onConnect(Transport transport, String dtlsParameters);

        void onConnectionStateChange(Transport transport, String connectionState);
    }

    private final Listener listener;
    private final String id;
    private boolean connected;

    Transport(Listener listener, String id) {
        this.listener = listener;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void close() {}

    /** Connects once, with this device's DTLS parameters. */
    void connectOnce() {
        if (connected) return;
        connected = true;
        listener.onConnect(this, "{\"role\":\"client\",\"fingerprints\":[{\"algorithm\":\"sha-256\",\"value\":\"" + id + "\"}]}");
        listener.onConnectionStateChange(this, "connected");
    }
}
