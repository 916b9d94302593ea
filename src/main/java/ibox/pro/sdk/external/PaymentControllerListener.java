/*
 * Declares the callbacks the payment controller uses to report reader events, ask the app for
 * choices and return results. These cover PIN entry, schedules, reader configuration, errors, the
 * final result, battery, NFC APDU exchanges and Mifare card operations.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface PaymentControllerListener {

	void onReaderEvent(PaymentController.ReaderEvent readerEvent);

	void onBarcodeScanned(String query);

	/**
	 * The implementer picks one of the offered input types and returns it.
	 */
	PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> inputTypes);

	int onSelectApplication(List<String> apps);

	void onPinRequest();

	void onPinEntered();

	/**
	 * Each entry pairs a date with an amount, and totalAmount is passed alongside the entries. The
	 * returned boolean is the implementer's answer to the proposed schedule.
	 */
	boolean onConfirmSchedule(List<Map.Entry<Date, Double>> items, double totalAmount);

	boolean onScheduleCreationFailed(PaymentController.PaymentError error, String answer);

	boolean onCancellationTimeout();

	void onAutoConfigFinished(boolean success, String version, boolean isDukpt);

	void onEmvConfigFinished(boolean success);

	void onCapkConfigFinished(boolean success);

	void onInjectFinished(boolean success);

	void onAutoConfigUpdate(double progress);

	void onError(PaymentController.PaymentError error, String message);

	void onTransactionStarted(String transactionId);

	void onSwitchedToCNP();

	/**
	 * Receives the PaymentResultContext carrying the transaction or schedule outcome.
	 */
	void onFinished(PaymentResultContext result);

	void onBatteryState(double charge);

	/**
	 * sw1sw2 holds the status word as an int next to the response text.
	 */
	void onReturnNFCApduResult(boolean success, String apduResult, int sw1sw2);

	void onReturnPowerOffNFCResult(boolean success);

	void onReturnPowerOnNFCResult(boolean success);

	void onVerifyMifareCard(boolean success);

	void onTransferMifareData(String data);

	void onReadMifareCard(Hashtable<String, String> blocks);

	void onWriteMifareCard(boolean success);

    void onSearchMifareCard(Hashtable<String, String> data);

    void onOperateMifareCard(Hashtable<String, String> data);

    void onFinishMifareCard(boolean success);
}
