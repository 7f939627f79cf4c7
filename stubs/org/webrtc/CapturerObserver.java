// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

/** Receives a capturer's frames; none are produced here. */
public interface CapturerObserver {}
