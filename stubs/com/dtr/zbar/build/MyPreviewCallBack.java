// Stand-in for the zbar camera library's callback (com.dtr.zbar.build): what the scan screen gives the preview,
// and where a decoded code goes.
package com.dtr.zbar.build;

import android.view.View;

public interface MyPreviewCallBack {
    View getCropView();

    int getScreenHeight();

    int getScreenWidth();

    CameraManager getCameraManager();

    void onDecodeResult(String result);

    int getStatusBarHeight();
}
