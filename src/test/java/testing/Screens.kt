package testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Plays the system for app instances on one device: activities started since the last look become
 * screens of the app named (an open single-top screen of the same class gets the intent instead), and
 * finishing screens are destroyed. Intents for other apps' screens are left to the caller. The device has a front and a back camera.
 */
class Screens(private val app: Application) {
    private val screens = linkedMapOf<String, MutableList<ActivityController<out Activity>>>()

    init {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
    }

    val apps: Set<String> get() = screens.keys

    fun top(appName: String): Activity? = screens[appName]?.lastOrNull()?.get()

    /** A configuration change the top screen does not handle itself (night mode), so the system recreates it. */
    fun changeConfiguration(appName: String) {
        val night = Configuration(app.resources.configuration).apply { uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES }
        screens.getValue(appName).last().configurationChange(night)
        launch(appName)
    }

    fun launch(appName: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = screens.getOrPut(appName) { mutableListOf() }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Screens of other apps (the system's contact screens) are played by the host itself.
            val component = intent.component ?: continue
            val type = Class.forName(component.className).asSubclass(Activity::class.java)
            val top = list.lastOrNull()
            if (top != null && top.get().javaClass == type && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) top.newIntent(intent)
            else list += Robolectric.buildActivity(type, intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
        }
        screens.values.forEach { it.removeAll { s -> s.get().isFinishing.also { finishing -> if (finishing) s.pause().stop().destroy() } } }
    }
}
