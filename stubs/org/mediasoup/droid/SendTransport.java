// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpParameters;

public class SendTransport extends Transport {
    public interface Listener extends Transport.Listener {
        /** Tells the server about a new producer and returns the id the server gave it. */
        String onProduce(Transport transport, String kind, String rtpParameters, String appData);

        String onProduceData(Transport transport, String sctpStreamParameters, String label, String protocol, String appData);
    }

    private final Listener listener;

    SendTransport(Listener listener, String id) {
        super(listener, id);
        this.listener = listener;
    }

    /** Connects on the first call, then asks the listener for the server's producer id. */
    public Producer produce(Producer.Listener producerListener, MediaStreamTrack track, List<RtpParameters.Encoding> encodings,
            String codecOptions, String codec) {
        connectOnce();
        String id = listener.onProduce(this, track.kind(), rtpParameters(track, encodings), "{}");
        if (id == null || id.isEmpty()) throw new IllegalStateException("The server gave no producer id");
        return new Producer(id);
    }

    private static String rtpParameters(MediaStreamTrack track, List<RtpParameters.Encoding> encodings) {
        try {
            boolean audio = track.kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            JSONArray list = new JSONArray();
            if (encodings == null) list.put(new JSONObject());
            else for (RtpParameters.Encoding e : encodings) list.put(new JSONObject().put("rid", e.rid).put("maxBitrate", e.maxBitrateBps));
            // The real client derives these parameters from the negotiated session and honours
            // codec. This stub ignores codecOptions and codec and fixes opus (payload 111, 48000
            // Hz) for audio and VP8 (payload 96, 90000 Hz) for any other kind.
            return new JSONObject()
                    .put("mid", track.id())
                    .put("codecs", new JSONArray().put(new JSONObject().put("mimeType", audio ? "audio/opus" : "video/VP8")
                            .put("payloadType", audio ? 111 : 96).put("clockRate", audio ? 48000 : 90000)))
                    .put("encodings", list)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
