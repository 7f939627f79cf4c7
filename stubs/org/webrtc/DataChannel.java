// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

/** A data channel; no call opens one, so it is a type only. */
public class DataChannel {}
