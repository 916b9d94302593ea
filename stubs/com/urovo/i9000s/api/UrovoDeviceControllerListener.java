// Stand-in for the Urovo i9000S SDK's listener: what the built-in reader, PIN pad and printer report.
package com.urovo.i9000s.api;

import java.util.Hashtable;

public interface UrovoDeviceControllerListener {
    void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> paramMap);

    void onReturnGetRsaPkResult(boolean isSuccess, Hashtable<String, String> returnInfoMap);

    void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> returnInfoMap);

    void onReturnPrintResult(UrovoDeviceController.PrintResult printResult);

    void onReturnBarcode(boolean isSuccess, Hashtable<String, String> returnInfoMap);

    void onReturnPinEntryResult(UrovoDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> pinData);

    void onFindMagCard(Hashtable<String, Object> data);

    void onSwipeCardFail();

    void onFindICCard();

    void onFindRFCard();

    void onTimeout();

    void onCanceled();

    void requestTipsConfirm(Hashtable<String, Object> checkCardInfoMap);

    void requestAidSelect(Hashtable<String, Object> requestAidSelectMap);

    void onConfirmCardInfo(Hashtable<String, Object> checkCardInfoMap);

    void requestImportPin(Hashtable<String, Object> checkCardInfoMap);

    void requestUserAuth(Hashtable<String, Object> checkCardInfoMap);

    void onRequestOnline(Hashtable<String, Object> data);

    void onTransResult(Hashtable<String, Object> tlvInfoMap);

    void onError(Hashtable<String, Object> errorInfoMap);
}
