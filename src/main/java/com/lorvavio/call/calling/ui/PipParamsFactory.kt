package com.lorvavio.call.calling.ui

import android.app.PictureInPictureParams
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Builders of the parameters an activity enters picture-in-picture with.
 */
@RequiresApi(Build.VERSION_CODES.O)
object PipParamsFactory {
    fun newBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()
}
