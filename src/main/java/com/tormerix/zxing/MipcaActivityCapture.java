package com.tormerix.zxing;

import com.tormerix.zbar.ZbarScanActivity;

/**
 * The scan screen that ScanBinder opens: the camera preview whose frames ZXing decodes, the first code read
 * broadcast as BarcodeResultAction, as ZbarScanActivity does.
 */
public class MipcaActivityCapture extends ZbarScanActivity {
}
