// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

public class RendererCommon {
    /** Told about a renderer's first frame and size changes; frames are not rendered here. */
    public interface RendererEvents {}

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
