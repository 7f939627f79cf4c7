// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

import org.webrtc.MediaStreamTrack;

/** A remote producer's media received through a receive transport. */
public class Consumer {
    public interface Listener {
        void onTransportClose(Consumer consumer);
    }

    private final Listener listener;
    private final String id;
    private final String kind;
    private final MediaStreamTrack track;
    private boolean closed;

    Consumer(Listener listener, String id, String producerId, String kind, MediaStreamTrack track) {
        this.listener = listener;
        this.id = id;
        this.kind = kind;
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        track.dispose();
    }

    void transportClosed() {
        close();
        listener.onTransportClose(this);
    }
}
