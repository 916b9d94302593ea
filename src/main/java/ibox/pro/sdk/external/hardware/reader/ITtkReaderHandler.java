package ibox.pro.sdk.external.hardware.reader;

import java.math.BigDecimal;

/**
 * A payment terminal that reads the card and authorises the payment itself: the app sends it the
 * transaction and gets back the outcome.
 */
public interface ITtkReaderHandler {

    class Result {
        private boolean success;
        private String errorMsg;

        public Result setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public boolean isSuccess() {
            return success;
        }

        public Result setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    class PaymentOperationResult extends Result {
        private String rrn;

        public PaymentOperationResult setRrn(String rrn) {
            this.rrn = rrn;
            return this;
        }

        /** The terminal's reference of the operation. */
        public String getRrn() {
            return rrn;
        }
    }

    void start();

    void stop();

    boolean isConnected();

    void setListener(ReaderListener listener);

    boolean setSettings(ISettings settings);

    ISettings getSettings();

    void setTransactionData(String posID, int ern, String tranRRN, BigDecimal amount, String currencyCode, String description);

    PaymentOperationResult sale();

    PaymentOperationResult void_();

    PaymentOperationResult refund();

    Result settlement(String posID);
}
