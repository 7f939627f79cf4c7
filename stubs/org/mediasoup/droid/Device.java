// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/** Loads the router's RTP capabilities and makes the transports to send and receive media. */
public class Device {
    private String rtpCapabilities;

    /** Throws on capabilities that are not a JSON object. */
    public void load(String routerRtpCapabilities, PeerConnection.Options options) {
        try {
            new JSONObject(routerRtpCapabilities);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid RTP capabilities: " + e.getMessage());
        }
        rtpCapabilities = routerRtpCapabilities;
    }

    public boolean isLoaded() {
        return rtpCapabilities != null;
    }

    /** What this device can receive: the router's capabilities it was loaded with. */
    public String getRtpCapabilities() {
        return rtpCapabilities;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters) {
        checkLoaded();
        return new SendTransport(listener, id);
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters) {
        checkLoaded();
        return new RecvTransport(listener, id);
    }

    private void checkLoaded() {
        if (!isLoaded()) throw new IllegalStateException("Device not loaded");
    }
}
