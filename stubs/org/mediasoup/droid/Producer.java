// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

/** A local track sent to the server; pausing stops sending. */
public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final String id;
    private boolean paused;
    private boolean closed;

    Producer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isClosed() {
        return closed;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void close() {
        closed = true;
    }
}
