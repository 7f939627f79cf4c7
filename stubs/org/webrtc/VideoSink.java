// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

/** Where a video track's frames go; frames are not produced here, so a sink only stays attached. */
public interface VideoSink {}
