/*
 * Keeps two independent floating overlay windows, a one-on-one video window and a group call card,
 * plus a helper for standard activity picture-in-picture. Each overlay has its own WindowManager
 * and view fields in this singleton, and a non-null view field marks that window as showing. A
 * show call inflates the layout, wires the close button, sizes the window with buildLayoutParams,
 * adds it to the WindowManager and then hands it to makeDraggable, which tells taps from drags.
 * The matching dismiss call tears the window down and clears its fields, so the next show call can
 * build it again.
 */
package com.lorvavio.call.calling.utils

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorvavio.call.calling.R

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Two modes:
 * 1. Standard Android PiP (enterPiP)  — shrinks the whole activity, any call type
 * 2. Overlay window (showFloatingWindow / showGroupFloatingWindow) — draws a tiny
 *    window on top of other apps so the user can switch apps while on a call.
 */
object PiPHelper {

    /**
     * These four fields belong to the one-on-one window; floatingView doubles as the showing flag
     * for showFloatingWindow's guard and isShowing.
     */
    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    /**
     * The renderer and the track it is attached to are both kept, so dismiss can detach the sink
     * from that same track before releasing the renderer.
     */
    private var floatRenderer: SurfaceViewRenderer? = null
    private var boundTrack: VideoTrack? = null

    // Group floating window
    private var groupWindowManager: WindowManager? = null
    /**
     * Non-null only while the group window is attached; used as the guard in
     * showGroupFloatingWindow and by isGroupShowing.
     */
    private var groupFloatingView: View? = null

    // ── Standard PiP ─────────────────────────────────────────────────────────

    fun enterPiP(activity: Activity): Boolean {
        // PictureInPictureParams needs API 26, so older devices always get false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
                // True only when the system accepts the request; a false result or any thrown
                // exception falls through to return false.
                if (activity.enterPictureInPictureMode(params)) return true
            } catch (_: Exception) {}
        }
        return false
    }

    // ── Overlay: 1-on-1 ──────────────────────────────────────────────────────

    /**
     * Shows a tiny floating window on top of other apps.
     * The close button invokes [onClose] and dismisses the window; tapping the
     * window invokes [onExpand].
     */
    fun showFloatingWindow(
        context: Context,
        remoteTrack: VideoTrack? = null,
        eglContext: EglBase.Context? = null,
        onClose: (() -> Unit)? = null,
        onExpand: (() -> Unit)? = null
    ) {
        // A second call while the window is up does nothing, so a new track or new callbacks
        // passed here are ignored.
        if (floatingView != null) return

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val inflater = LayoutInflater.from(context)
        // Inflating with a null root drops the layout's own root size; buildLayoutParams sets the
        // window size instead.
        floatingView = inflater.inflate(R.layout.floating_window, null)

        // Attach real WebRTC renderer to the video container
        if (remoteTrack != null && eglContext != null) {
            val container = floatingView?.findViewById<FrameLayout>(R.id.videoContainer)
            if (container != null) {
                floatRenderer = SurfaceViewRenderer(context).apply {
                    // The renderer must be initialised with the EGL context before it is attached
                    // to the track as a sink.
                    init(eglContext, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                    setMirror(false)
                    setZOrderMediaOverlay(true)
                    container.addView(this, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                }
                // The sink is added only after the renderer is set up; boundTrack records which
                // track to detach from later.
                remoteTrack.addSink(floatRenderer)
                boundTrack = remoteTrack
            }
        }

        // onClose runs before dismiss, so isShowing() is still true inside the callback.
        floatingView?.findViewById<ImageButton>(R.id.floatClose)?.setOnClickListener {
            onClose?.invoke()
            dismiss()
        }

        val layoutParams = buildLayoutParams(context, 160, 210)

        // The view must be attached before dragging starts, because makeDraggable moves it through
        // updateViewLayout on this same WindowManager.
        windowManager?.addView(floatingView, layoutParams)

        // The close button is excluded so its own click listener handles touches on it.
        makeDraggable(
            view = floatingView,
            params = layoutParams,
            wm = windowManager,
            onTap = { onExpand?.invoke() },
            excludeIds = listOf(R.id.floatClose)
        )
    }

    // ── Overlay: Group call ───────────────────────────────────────────────────

    /**
     * Shows a small floating window with the group image, name and participant count.
     * The user can keep using other apps. Tap to return to the call.
     */
    fun showGroupFloatingWindow(
        context: Context,
        groupName: String,
        imageUrl: String? = null,
        participantCount: Int = 1,
        onClose: (() -> Unit)? = null,
        onExpand: (() -> Unit)? = null
    ) {
        // As with the one-on-one window, a repeat call while the group window is showing is
        // ignored.
        if (groupFloatingView != null) return

        groupWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val inflater = LayoutInflater.from(context)
        groupFloatingView = inflater.inflate(R.layout.group_floating_window, null)

        // Set group name
        groupFloatingView?.findViewById<TextView>(R.id.groupName)?.text =
            groupName.ifEmpty { "Group Call" }

        // Set participant count
        groupFloatingView?.findViewById<TextView>(R.id.groupParticipants)?.text =
            participantCount.toString()

        // Load group image
        val imageView = groupFloatingView?.findViewById<ImageView>(R.id.groupImage)
        // Glide shows the placeholder while loading and again if the load fails; the catch covers
        // exceptions thrown by the call itself.
        if (!imageUrl.isNullOrEmpty() && imageView != null) {
            try {
                Glide.with(context)
                    .load(imageUrl)
                    .circleCrop()
                    .placeholder(R.drawable.group_placeholder)
                    .error(R.drawable.group_placeholder)
                    .into(imageView)
            } catch (_: Exception) {
                imageView.setImageResource(R.drawable.group_placeholder)
            }
        } else {
            // A null or empty URL goes straight to the placeholder.
            imageView?.setImageResource(R.drawable.group_placeholder)
        }

        groupFloatingView?.findViewById<ImageButton>(R.id.groupClose)?.setOnClickListener {
            onClose?.invoke()
            dismissGroup()
        }

        // The group card is square, 160 by 160 dp.
        val layoutParams = buildLayoutParams(context, 160, 160)

        groupWindowManager?.addView(groupFloatingView, layoutParams)

        makeDraggable(
            view = groupFloatingView,
            params = layoutParams,
            wm = groupWindowManager,
            onTap = { onExpand?.invoke() },
            excludeIds = listOf(R.id.groupClose)
        )
    }

    /**
     * Does nothing if the group window is not showing.
     */
    fun updateGroupParticipantCount(count: Int) {
        groupFloatingView?.findViewById<TextView>(R.id.groupParticipants)?.text = count.toString()
    }

    // ── Dismiss ────────────────────────────────────────────────────────────

    fun dismiss() {
        // The sink is removed before release so the track no longer delivers frames to a released
        // renderer.
        floatRenderer?.let { r ->
            try { boundTrack?.removeSink(r) } catch (_: Exception) {}
            try { r.release() } catch (_: Exception) {}
        }
        floatRenderer = null
        boundTrack = null
        // Errors from removeView are ignored and the fields are cleared anyway, so calling dismiss
        // twice is harmless.
        floatingView?.let { try { windowManager?.removeView(it) } catch (_: Exception) {} }
        floatingView = null
        windowManager = null
    }

    fun dismissGroup() {
        // Same teardown as dismiss, without a renderer to release.
        groupFloatingView?.let { try { groupWindowManager?.removeView(it) } catch (_: Exception) {} }
        groupFloatingView = null
        groupWindowManager = null
    }

    fun isShowing() = floatingView != null
    fun isGroupShowing() = groupFloatingView != null

    // ── Helpers ──────────────────────────────────────────────────────────────

    // Width and height are given in dp
    private fun buildLayoutParams(context: Context, w: Int, h: Int): WindowManager.LayoutParams {
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from API 26; TYPE_PHONE is used below
        // that.
        val windowType = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        // FLAG_NOT_FOCUSABLE keeps key focus with the app underneath; TRANSLUCENT allows a
        // transparent background.
        return WindowManager.LayoutParams(
            dpToPx(context, w), dpToPx(context, h), windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|END, x and y are pixel offsets from the top-right corner, here 16 px in and
            // 120 px down.
            gravity = Gravity.TOP or Gravity.END
            x = 16
            y = 120
        }
    }

    private fun makeDraggable(
        view: View?,
        params: WindowManager.LayoutParams,
        wm: WindowManager?,
        onTap: (() -> Unit)?,
        excludeIds: List<Int> = emptyList()
    ) {
        // This state lives in the listener's closure, so each window tracks its own drag.
        var initialX = 0; var initialY = 0
        var dragTouchX = 0f; var dragTouchY = 0f
        var isDragging = false

        view?.setOnTouchListener { v, event ->
            // Don't intercept touches on the close button
            val parent = v as? ViewGroup
            for (id in excludeIds) {
                val btn = parent?.findViewById<View>(id) ?: continue
                val loc = IntArray(2)
                btn.getLocationOnScreen(loc)
                // Bounds are inclusive and in screen coordinates; a touch inside an excluded view
                // returns false, so this listener does not consume it.
                if (event.rawX >= loc[0] && event.rawX <= loc[0] + btn.width &&
                    event.rawY >= loc[1] && event.rawY <= loc[1] + btn.height) {
                    return@setOnTouchListener false
                }
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    dragTouchX = event.rawX; dragTouchY = event.rawY
                    isDragging = false
                    // Returning true on DOWN is needed to receive the MOVE and UP events that
                    // follow.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Deltas are measured from the DOWN point, not the last MOVE, so they are
                    // applied to initialX and initialY. A move counts as a drag when the squared
                    // distance passes 25: (3,4) gives exactly 25 and stays a tap, while (4,4)
                    // gives 32 and drags. Once set, isDragging stays true until the next DOWN.
                    val dx = (event.rawX - dragTouchX).toInt()
                    val dy = (event.rawY - dragTouchY).toInt()
                    // Ignore small movements so taps still register
                    if (dx * dx + dy * dy > 25) {
                        isDragging = true
                        // With END gravity x is the offset from the right edge, so it grows as
                        // the finger moves left.
                        params.x = initialX - dx
                        // With TOP gravity, y grows downward just as rawY does, so dy is added.
                        params.y = initialY + dy
                        wm?.updateViewLayout(view, params)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // UP fires onTap only when no MOVE ever passed the threshold.
                    if (!isDragging) onTap?.invoke()
                    true
                }
                else -> true
            }
        }
    }

    /**
     * The result is truncated; for example, at density 2.75 a height of 210 dp gives 577.5, which
     * becomes 577 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).toInt()
}
