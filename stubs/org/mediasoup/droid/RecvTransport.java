// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

import java.util.ArrayList;
import java.util.List;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class RecvTransport extends Transport {
    public interface Listener extends Transport.Listener {}

    private final List<Consumer> consumers = new ArrayList<>();

    RecvTransport(Listener listener, String id) {
        super(listener, id);
    }

    /** Connects on the first call; the consumer's track is a remote track of the given kind. */
    public Consumer consume(Consumer.Listener consumerListener, String id, String producerId, String kind,
            String rtpParameters, String appData) {
        connectOnce();
        MediaStreamTrack track = kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND) ? new VideoTrack(id) : new AudioTrack(id);
        Consumer consumer = new Consumer(consumerListener, id, producerId, kind, track);
        consumers.add(consumer);
        return consumer;
    }

    /** Consumers still open learn that their transport closed. */
    @Override
    public void close() {
        for (Consumer consumer : new ArrayList<>(consumers)) {
            if (!consumer.isClosed()) consumer.transportClosed();
        }
        consumers.clear();
    }
}
