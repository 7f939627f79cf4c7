// Stand-in for the Flutter embedding's PluginRegistry (io.flutter is not served by any registry here).
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    /** Gets the results of activities started for a result; true means the result was consumed. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
