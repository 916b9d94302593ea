package ibox.pro.sdk.external;

/**
 * Thrown when PaymentController refuses to start a payment or a reversal.
 */
public class PaymentException extends Exception {
	private static final long serialVersionUID = -2437019434858720195L;

	public PaymentException(String message) {
		super(message);
	}
}
