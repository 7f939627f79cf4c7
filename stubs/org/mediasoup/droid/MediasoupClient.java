// Stand-in for the mediasoup Android client (org.mediasoup.droid; native and not served). Called members only.
package org.mediasoup.droid;

import android.content.Context;

public class MediasoupClient {
    /** The real client loads its native library here; the stand-in has none to load. */
    public static void initialize(Context appContext) {}
}
