// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

/** A local track sent to the server. */
public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final String id;

    Producer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** No media flows through the stand-in, so pausing, resuming and closing change nothing. */
    public void pause() {}

    public void resume() {}

    public void close() {}
}
