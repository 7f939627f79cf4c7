// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A peer connection of the in-process engine. Its offer or answer describes its local tracks (one
 * m-line each, with the track's msid); applying the remote description hands over, under Unified Plan
 * semantics, a track for each msid the remote side describes, one onAddTrack each with its stream. Once both descriptions are set and a remote ICE
 * candidate has been added it reports connected. Candidates are local host lines; no STUN or TURN
 * server is contacted. Observers are called on one signaling thread, as the real engine does.
 */
public class PeerConnection {

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    /** Options of a device's peer connections (mediasoup's Device.load). */
    public static class Options {}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling");
        thread.setDaemon(true);
        return thread;
    });

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<String> localStreamIds = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        localStreamIds.add(streamIds.isEmpty() ? "stream" : streamIds.get(0));
        return true;
    }

    /** Offers the local tracks, and a receive-only line for each kind the constraints ask to receive. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            List<String> kinds = new ArrayList<>();
            localTracks.forEach(t -> kinds.add(t.kind()));
            if (constraints.isTrue("OfferToReceiveAudio") && !kinds.contains("audio")) kinds.add("audio");
            if (constraints.isTrue("OfferToReceiveVideo") && !kinds.contains("video")) kinds.add("video");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(kinds)));
        });
    }

    /** Answers each m-line of the remote offer, sending a local track of its kind when there is one. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (remoteDescription == null) {
                sdpObserver.onCreateFailure("No remote offer");
                return;
            }
            List<String> kinds = new ArrayList<>();
            for (String line : remoteDescription.description.split("\r\n")) {
                if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(kinds)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            int index = 0;
            for (String line : sdp.description.split("\r\n")) {
                if (!line.startsWith("m=")) continue;
                int port = 40000 + (int) (Math.random() * 20000);
                observer.onIceCandidate(new IceCandidate(String.valueOf(index), index,
                        "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
                index++;
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectIfReady();
        });
    }

    /** Takes the remote description and hands over each track it describes (no onAddStream under Unified Plan). */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            remoteDescription = sdp;
            MediaStream stream = null;
            String kind = "";
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
                if (!line.startsWith("a=msid:")) continue;
                String[] ids = line.substring(7).split(" ");
                if (stream == null) stream = new MediaStream(ids[0]);
                MediaStreamTrack track;
                if (kind.equals("video")) {
                    VideoTrack video = new VideoTrack(ids[1]);
                    stream.addTrack(video);
                    track = video;
                } else {
                    AudioTrack audio = new AudioTrack(ids[1]);
                    stream.addTrack(audio);
                    track = audio;
                }
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream});
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /** A candidate before the remote description is refused, as the real engine does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        SIGNALING.execute(() -> {
            remoteCandidates++;
            connectIfReady();
        });
        return true;
    }

    public void restartIce() {}

    public void close() {
        state = PeerConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }

    private void connectIfReady() {
        if (state != PeerConnectionState.NEW || localDescription == null || remoteDescription == null || remoteCandidates == 0) {
            return;
        }
        state = PeerConnectionState.CONNECTING;
        observer.onSignalingChange(SignalingState.STABLE);
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        state = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** An SDP with one m-line per kind, each carrying the msid of the local track it sends, if any. */
    private String describe(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<MediaStreamTrack> unsent = new ArrayList<>(localTracks);
        for (int mid = 0; mid < kinds.size(); mid++) {
            String kind = kinds.get(mid);
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("audio") ? 111 : 96).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n");
            MediaStreamTrack track = unsent.stream().filter(t -> t.kind().equals(kind)).findFirst().orElse(null);
            if (track == null) {
                sdp.append("a=recvonly\r\n");
            } else {
                unsent.remove(track);
                sdp.append("a=sendrecv\r\na=msid:").append(localStreamIds.get(localTracks.indexOf(track)))
                        .append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
