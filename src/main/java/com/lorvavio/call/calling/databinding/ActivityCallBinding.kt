/*
 * Inflates activity_call without a parent and looks up each view it exposes once, in the
 * constructor, so callers read fields instead of calling findViewById.
 */
package com.lorvavio.call.calling.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.lorvavio.call.calling.R
import org.webrtc.SurfaceViewRenderer

/**
 * The views of the activity_call layout, found once after inflating it.
 */
class ActivityCallBinding private constructor(val root: View) {
    /**
     * Each property is non-null and typed, so an id missing from the layout throws
     * NullPointerException, and a view of another class throws ClassCastException, while the
     * binding is built.
     */
    val remoteSurfaceView: SurfaceViewRenderer = root.findViewById(R.id.remoteSurfaceView)
    val localSurfaceView: SurfaceViewRenderer = root.findViewById(R.id.localSurfaceView)
    val localPipView: SurfaceViewRenderer = root.findViewById(R.id.localPipView)
    val pipSurfaceContainer: FrameLayout = root.findViewById(R.id.pipSurfaceContainer)
    val controlsOverlay: View = root.findViewById(R.id.controlsOverlay)
    val infoOverlay: View = root.findViewById(R.id.infoOverlay)
    val rlControlTop: View = root.findViewById(R.id.rlControlTop)
    val llControls: View = root.findViewById(R.id.llControls)
    val ivOpponentImage: ImageView = root.findViewById(R.id.ivOpponentImage)
    val tvCallerName: TextView = root.findViewById(R.id.tvCallerName)
    val tvCallStatus: TextView = root.findViewById(R.id.tvCallStatus)
    val tvTimer: TextView = root.findViewById(R.id.tvTimer)
    val btnEndCall: View = root.findViewById(R.id.btnEndCall)
    val btnMute: ImageButton = root.findViewById(R.id.btnMute)
    val btnCamera: ImageButton = root.findViewById(R.id.btnCamera)
    val btnFlip: View = root.findViewById(R.id.btnFlip)
    val btnSpeaker: ImageButton = root.findViewById(R.id.btnSpeaker)

    companion object {
        // A null parent with attachToRoot false returns the layout's own root, unattached; the
        // caller must attach root itself, for example as the activity's content view.
        fun inflate(inflater: LayoutInflater): ActivityCallBinding =
            ActivityCallBinding(inflater.inflate(R.layout.activity_call, null, false))
    }
}
