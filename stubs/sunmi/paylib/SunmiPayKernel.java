// Stand-in for the Sunmi pay SDK's entry point: initPaySDK connects to the terminal's pay service (here the
// in-process PayService stand-in) and hands out its card reader, EMV kernel, PIN pad and key store.
package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

public class SunmiPayKernel {
    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    private static final SunmiPayKernel instance = new SunmiPayKernel();

    public ReadCardOptV2 mReadCardOptV2;
    public SecurityOptV2 mSecurityOptV2;
    public EMVOptV2 mEMVOptV2;
    public PinPadOptV2 mPinPadOptV2;

    public static SunmiPayKernel getInstance() {
        return instance;
    }

    /** Binds the pay service; the callback comes from the binding, on a thread of its own. */
    public void initPaySDK(Context context, ConnectCallback callback) {
        new Thread(() -> {
            PayService service = PayService.get();
            mReadCardOptV2 = service;
            mSecurityOptV2 = service;
            mEMVOptV2 = service;
            mPinPadOptV2 = service;
            callback.onConnectPaySDK();
        }).start();
    }

    public void destroyPaySDK() {
        mReadCardOptV2 = null;
        mSecurityOptV2 = null;
        mEMVOptV2 = null;
        mPinPadOptV2 = null;
    }
}
