/*
 * Inflates group_call and finds each of its views once, keeping them as fields; the root is typed
 * as a ConstraintLayout rather than a plain View.
 */
package com.lorvavio.call.calling.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorvavio.call.calling.R
import org.webrtc.SurfaceViewRenderer

/**
 * The views of the group_call layout, found once after inflating it.
 */
class GroupCallBinding private constructor(val root: ConstraintLayout) {
    /**
     * The lookups run as the object is constructed, so an id the layout lacks fails here with
     * NullPointerException, not later at first use.
     */
    val topBar: View = root.findViewById(R.id.topBar)
    val tvGroupName: TextView = root.findViewById(R.id.tvGroupName)
    val tvCount: TextView = root.findViewById(R.id.tvCount)
    val tvWaiting: View = root.findViewById(R.id.tvWaiting)
    val scrollGrid: ScrollView = root.findViewById(R.id.scrollGrid)
    val gridParticipants: GridLayout = root.findViewById(R.id.gridParticipants)
    val clFeatured: View = root.findViewById(R.id.clFeatured)
    val featuredSurfaceView: SurfaceViewRenderer = root.findViewById(R.id.featuredSurfaceView)
    val tvFeaturedName: TextView = root.findViewById(R.id.tvFeaturedName)
    val btnPinClose: View = root.findViewById(R.id.btnPinClose)
    val controlBar: View = root.findViewById(R.id.controlBar)
    val btnEndCall: View = root.findViewById(R.id.btnEndCall)
    val ivMute: ImageView = root.findViewById(R.id.ivMute)
    val ivCamera: ImageView = root.findViewById(R.id.ivCamera)
    val ivFlip: View = root.findViewById(R.id.ivFlip)
    val ivSpeaker: ImageView = root.findViewById(R.id.ivSpeaker)

    companion object {
        // The cast requires group_call's root element to be a ConstraintLayout, else
        // ClassCastException; with no parent and attachToRoot false the view comes back unattached
        // for the caller to place.
        fun inflate(inflater: LayoutInflater): GroupCallBinding =
            GroupCallBinding(inflater.inflate(R.layout.group_call, null, false) as ConstraintLayout)
    }
}
