// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

/** An EGL context holder; nothing is drawn here, so it only hands out its context. */
public class EglBase {
    /** The context renderers and codecs share. */
    public static class Context {}

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {}
}
