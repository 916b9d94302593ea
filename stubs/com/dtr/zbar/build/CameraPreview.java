// Stand-in for the zbar camera library's preview (com.dtr.zbar.build): shows the camera and decodes its frames.
// The native zbar decoder can't be had; the frames go to ZXing's decoder (com.google.zxing:core) instead, and
// the first code read goes to the callback's onDecodeResult.
package com.dtr.zbar.build;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final MyPreviewCallBack callback;
    private final Camera.AutoFocusCallback autoFocus;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean decoded;

    public CameraPreview(Context context, Camera camera, MyPreviewCallBack callback, Camera.AutoFocusCallback autoFocus) {
        super(context);
        this.camera = camera;
        this.callback = callback;
        this.autoFocus = autoFocus;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallback(this::onFrame);
        camera.startPreview();
        camera.autoFocus(autoFocus);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** A frame in the camera's NV21 format: its luminance plane is decoded. */
    private void onFrame(byte[] data, Camera cam) {
        if (decoded || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            decoded = true;
            callback.onDecodeResult(result.getText());
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }
}
