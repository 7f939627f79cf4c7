// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** True when a mandatory constraint sets the key to "true". */
    boolean isTrue(String key) {
        return mandatory.stream().anyMatch(p -> p.key.equals(key) && p.value.equals("true"));
    }
}
