// Stand-in for the zbar camera library's camera holder (com.dtr.zbar.build): opens the back camera, hands it
// out, and releases it.
package com.dtr.zbar.build;

import android.content.Context;
import android.hardware.Camera;

import java.io.IOException;

public class CameraManager {
    private Camera camera;

    public CameraManager(Context context) {
    }

    public synchronized void openDriver() throws IOException {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("camera can't be opened", e);
        }
        if (camera == null) {
            throw new IOException("no camera");
        }
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
