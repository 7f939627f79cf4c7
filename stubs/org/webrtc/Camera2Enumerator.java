// Stand-in for WebRTC (org.webrtc; its native engine cannot load here). Called members only.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;
import java.util.List;

/** Lists the device's cameras through CameraManager and makes capturers for them. */
public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return new CameraVideoCapturer() {
            private String device = deviceName;

            // All capture calls do nothing in this stub, and the events handler is ignored, so the
            // observer never gets frames; WebRTC's capturer opens the camera and delivers its
            // frames to the observer.
            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}

            @Override
            public void startCapture(int width, int height, int framerate) {}

            @Override
            public void stopCapture() {}

            @Override
            public void dispose() {}

            @Override
            public void switchCamera(CameraSwitchHandler switchHandler) {
                List<String> names = Arrays.asList(getDeviceNames());
                if (names.size() < 2) {
                    if (switchHandler != null) switchHandler.onCameraSwitchError("No camera to switch to");
                    return;
                }
                device = names.get((names.indexOf(device) + 1) % names.size());
                if (switchHandler != null) switchHandler.onCameraSwitchDone(isFrontFacing(device));
            }
        };
    }
}
