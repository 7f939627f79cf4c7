// Stand-in for the Flutter embedding's ActivityAware (io.flutter is not served by any registry here).
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that is told when the Flutter activity attaches, is recreated and detaches. */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
