/*
 * Runs card payments from one shared instance: auth signs in and keeps the account, setReaderType
 * creates one reader handler or the TTK terminal client, enable starts it, and startPayment asks
 * for a card once the reader reports it is initialised. The reader answers through the
 * ReaderListener methods; card data goes to the server's payment path as JSON over HTTP POST, and
 * the result goes back to the reader or ends the payment. The fields payment, transaction,
 * pinBlock, cardInput and paymentInProgress belong to the one payment running. Every outcome
 * reaches the listener through tell, as onFinished, onError or a reader event.
 */
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APITryGetPaymentStatusResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.bbpos.EMVSwipeBtHandler;
import ibox.pro.sdk.external.hardware.reader.bbpos.WisePad2PlusReaderHandler;
import ibox.pro.sdk.external.hardware.reader.bbpos.WisePad2ReaderHandler;
import ibox.pro.sdk.external.hardware.reader.bbpos.WisePadReaderHandler;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSHandler;
import ibox.pro.sdk.external.hardware.reader.smartpeak.SmartPeakHandler;
import ibox.pro.sdk.external.hardware.reader.sunmi.SunmiHandler;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;
import ibox.pro.sdk.external.hardware.reader.ttk.Settings;
import ibox.pro.sdk.external.hardware.reader.ttk.TtkClient;
import ibox.pro.sdk.external.hardware.reader.urovo.UrovoHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card payments: signs in to the processing server, drives the reader chosen by ReaderType, sends
 * the card data it reads to the server and reports every step to the PaymentControllerListener.
 * The server's address is the setting PREF_SERVER_URL in the shared preferences PREFERENCES.
 */
public class PaymentController implements ReaderListener {
	/**
	 * When true, reader events and failed requests are written to the debug log.
	 */
	public static boolean DEBUG = false;

	public static final String PREFERENCES = "ibox.pro.sdk.external";
	public static final String PREF_SERVER_URL = "server_url";
	/**
	 * Used when PREF_SERVER_URL is unset; request appends the path with no separator, so any
	 * stored URL needs its trailing '/'.
	 */
	private static final String DEFAULT_SERVER_URL = "https://processing.example/api/";
	private static final String TAG = "PaymentController";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public enum Currency {
		RUB("0643", 2),
		USD("0840", 2),
		EUR("0978", 2);

		private final String code;
		private final int e;

		Currency(String code, int e) {
			this.code = code;
			this.e = e;
		}

		/** ISO 4217 numeric code as the four digits of EMV tag 5F2A. */
		public String getCode() {
			return code;
		}

		/** Digits after the decimal point. */
		public int getE() {
			return e;
		}
	}

	public enum PaymentMethod {
		CARD,
		CASH,
		CREDIT,
		LINKED_CARD;

		/**
		 * Swipe, chip and tap all count as a card payment, the only method startPayment accepts;
		 * the other inputs map one to one.
		 */
		private static PaymentMethod FromInputType(PaymentInputType inputType) {
			switch (inputType) {
				case SWIPE:
				case CHIP:
				case NFC:
					return CARD;
				case CASH:
					return CASH;
				case CREDIT:
					return CREDIT;
				case LINKED_CARD:
					return LINKED_CARD;
				default:
					return null;
			}
		}
	}

	public enum PaymentInputType {
		SWIPE(1),
		CHIP(2),
		NFC(3),
		CASH(4),
		CREDIT(5),
		LINKED_CARD(6);

		/**
		 * Sent to the server as InputType in the payment request.
		 */
		private final int value;

		PaymentInputType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** Null for a code that no input type has. */
		public static PaymentInputType fromValue(int value) {
			for (PaymentInputType type : values()) {
				if (type.value == value) return type;
			}
			return null;
		}
	}

	public enum ReverseAction {
		CANCEL,
		RETURN
	}

	/** One constant a reader handler. */
	public enum ReaderType {
		UROVO,
		SUNMI,
		TTK,
		QPOS,
		WISEPAD,
		EMV_SWIPE_BT,
		WISEPAD_2,
		WISEPAD_2_PLUS,
		SMARTPEAK
	}

	public enum ReaderEvent {
		CONNECTED,
		DISCONNECTED,
		START_INIT,
		INIT_SUCCESSFULLY,
		INIT_FAILED,
		WAITING_FOR_CARD,
		CARD_SWIPED,
		CARD_INSERTED,
		CARD_TAPPED,
		BAD_SWIPE,
		LOW_BATTERY,
		CARD_TIMEOUT,
		EJECT_CARD,
		PAYMENT_CANCELED
	}

	public enum PaymentError {
		CONNECTION_ERROR,
		SERVER_ERROR,
		TRANSACTION_DECLINED,
		READER_ERROR,
		EMV_ERROR
	}

	public enum PrintResult {
		SUCCESS,
		TIMEOUT,
		PRINTER_ERROR,
		OVERHEAT,
		NO_PAPER
	}

	/**
	 * One listener callback, which tell runs against the listener it read.
	 */
	private interface Call {
		void on(PaymentControllerListener listener);
	}

	private static final PaymentController instance = new PaymentController();

	/**
	 * Volatile because it can be set from any thread; tell copies it into a local so a change
	 * during a call can't leave it null.
	 */
	private volatile PaymentControllerListener listener;
	private Context context;
	private String login, password;
	private Account account;
	private ReaderType readerType;
	private IReaderHandler reader;
	private ITtkReaderHandler terminal;
	private String terminalAddress;
	/**
	 * Reference counter for terminal operations whose caller passes none; see nextErn.
	 */
	private int ern;
	/**
	 * Set only by onStopInit, cleared by a disconnect or disable; startPayment refuses while it is
	 * false.
	 */
	private volatile boolean readerReady;
	private Hashtable<String, Object> customReaderParams;
	private boolean singleStepEMV, repeatOnError;
	private String clientProductCode;

	/**
	 * True from startPayment until finish, fail or endWith; card callbacks that arrive while it is
	 * false are dropped.
	 */
	private volatile boolean paymentInProgress;
	private PaymentContext payment;
	/**
	 * Set when a chip or tap is detected, so onProcessOnline tells the server which input the TLV
	 * came from.
	 */
	private PaymentInputType cardInput;
	/**
	 * Cleared at each payment start, set by onPinEntered, and sent with the payment request.
	 */
	private String pinBlock;
	/**
	 * The server's answer for the running payment; null until authorize succeeds, and later
	 * compared with the card's result.
	 */
	private TransactionItem transaction;

	public static PaymentController getInstance() {
		return instance;
	}

	private PaymentController() {
	}

	public void setPaymentControllerListener(PaymentControllerListener listener) {
		this.listener = listener;
	}

	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * Signs in with the credentials set. Null when the server can't be reached; otherwise the
	 * server's answer, valid or not.
	 */
	public APIAuthResult auth(Context context) {
		// Kept because request reads the server URL from this context's preferences, so it must be
		// set before the first request.
		this.context = context.getApplicationContext();
		// The body is empty; the credentials travel in the Authorization header that request
		// builds.
		JSONObject answer = request("auth", new JSONObject());
		if (answer == null) return null;
		try {
			APIAuthResult result = new APIAuthResult(answer);
			// A rejected sign-in leaves account null, and startPayment and reversePayment then
			// refuse with "Not authorized".
			account = result.isValid() ? result.getAccount() : null;
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	/** The devices paired with this one, none when Bluetooth is off or missing. */
	public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
		ArrayList<BluetoothDevice> devices = new ArrayList<>();
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// getSystemService gives null where the service is absent, which yields the empty list.
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter != null && adapter.isEnabled()) {
			devices.addAll(adapter.getBondedDevices());
		}
		return devices;
	}

	/**
	 * Stops the reader in use and creates the handler of the type. The address names a paired
	 * reader, or the TTK terminal's service as host:port (empty for its default); the WisePad 2
	 * with no address is on USB.
	 */
	public void setReaderType(Context context, ReaderType readerType, String address) {
		// Stops the old handler and drops any payment in progress before its reference is
		// replaced.
		disable();
		this.readerType = readerType;
		reader = null;
		terminal = null;
		switch (readerType) {
			case UROVO:
				reader = UrovoHandler.getInstance(context, this);
				break;
			case SUNMI:
				reader = SunmiHandler.getInstance(context, this);
				break;
			case TTK:
				terminal = TtkClient.getInstance(context, this);
				terminalAddress = address;
				// The terminal is no IReaderHandler, so it returns before setListener below;
				// enable then takes the terminal path.
				return;
			case QPOS:
				reader = new QPOSHandler(context, address, this);
				break;
			case WISEPAD:
				reader = new WisePadReaderHandler(context, address, this);
				break;
			case EMV_SWIPE_BT:
				reader = new EMVSwipeBtHandler(context, address, this);
				break;
			case WISEPAD_2: // on USB when no address is given
				// The last argument selects USB, true for a null or empty address.
				reader = new WisePad2ReaderHandler(context, address, this, address == null || address.isEmpty());
				break;
			case WISEPAD_2_PLUS:
				reader = new WisePad2PlusReaderHandler(context, address, this);
				break;
			case SMARTPEAK:
				reader = SmartPeakHandler.getInstance(context, this);
				break;
		}
		// Registers this controller now; enable registers it again before start.
		reader.setListener(this);
	}

	public void setCustomReaderParams(Hashtable<String, Object> params) {
		customReaderParams = params;
		// Kept so enable can hand them also to a handler that setReaderType creates later.
		if (reader != null) reader.setCustomReaderParams(params);
	}

	public void setSingleStepEMV(boolean singleStepEMV) {
		this.singleStepEMV = singleStepEMV;
	}

	/** Whether a request that fails to reach the server is sent once more. */
	public void setRepeatOnError(boolean repeatOnError) {
		this.repeatOnError = repeatOnError;
	}

	/** Sent to the server with every request. */
	public void setClientProductCode(String clientProductCode) {
		this.clientProductCode = clientProductCode;
	}

	/**
	 * Starts the reader; its connection and initialisation come to the listener as reader events.
	 * The TTK terminal is connected and signed in before this returns.
	 */
	public void enable() {
		// setReaderType clears both fields and sets one, so at most one of terminal and reader is
		// set after it.
		if (terminal != null) {
			enableTerminal();
			return;
		}
		if (reader == null) {
			// The missing reader is reported to the listener, not thrown.
			tell(l -> l.onError(PaymentError.READER_ERROR, "No reader type is set"));
			return;
		}
		reader.setListener(this);
		if (customReaderParams != null) reader.setCustomReaderParams(customReaderParams);
		// Starting only begins the connection; readerReady turns true when the handler later
		// reports onStopInit(true).
		reader.start();
	}

	public void disable() {
		// Cleared first so card callbacks still sent by the stopped reader are dropped and fail
		// stays silent.
		paymentInProgress = false;
		readerReady = false;
		if (reader != null) reader.stop();
		if (terminal != null) terminal.stop();
	}

	/**
	 * The terminal signs in with the credentials, as the account's terminal; when it already has
	 * these settings it only connects again.
	 */
	private void enableTerminal() {
		// The POS id is the account's terminal name, null before a successful auth.
		Settings settings = new Settings().setPosID(account == null ? null : account.getTerminalName())
				.setEmail(login).setPassword(password);
		// Split at the last ':', so "host:8080" gives host and 8080; a port that isn't a number
		// throws NumberFormatException.
		if (terminalAddress != null && terminalAddress.contains(":")) {
			settings.setHost(terminalAddress.substring(0, terminalAddress.lastIndexOf(':')))
					.setPort(Integer.parseInt(terminalAddress.substring(terminalAddress.lastIndexOf(':') + 1)));
		}
		terminal.setListener(this);
		// With the same settings the terminal only reconnects, and its own callbacks report the
		// connection.
		if (settings.equals(terminal.getSettings())) {
			terminal.start();
			return;
		}
		// Signs in with the new settings and reports whether that worked.
		boolean signedIn = terminal.setSettings(settings);
		terminal.setListener(this);
		// The connection and init events are raised by hand, so the listener sees the same
		// sequence as from a reader and readerReady follows the sign-in result.
		onConnectionChanged(terminal.isConnected());
		if (terminal.isConnected()) {
			onStartInit();
			onStopInit(signedIn);
		}
	}

	public boolean isPaymentInProgress() {
		return paymentInProgress;
	}

	/**
	 * Asks the reader for a card; what follows comes to the listener, which gets onFinished with
	 * the server's transaction, or onError.
	 */
	public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
		// Each check throws before any field changes, so a refused call leaves a running payment
		// as it was.
		if (account == null) throw new PaymentException("Not authorized");
		if (paymentInProgress) throw new PaymentException("A payment is in progress");
		if (paymentContext.getCurrency() == null || paymentContext.getAmount() <= 0) throw new PaymentException("Invalid amount");
		if (paymentContext.getMethod() != PaymentMethod.CARD) throw new PaymentException("Unsupported payment method " + paymentContext.getMethod());
		if ((reader == null && terminal == null) || !readerReady) throw new PaymentException("The reader is not ready");
		this.context = context.getApplicationContext();
		payment = paymentContext;
		// Cleared so the last payment's transaction or PIN can't reach this one.
		transaction = null;
		pinBlock = null;
		// Set before the reader is asked, so card callbacks are accepted from here on.
		paymentInProgress = true;
		Currency currency = paymentContext.getCurrency();
		if (terminal != null) {
			// The terminal's sale blocks until it ends, so it runs on its own thread and the
			// listener is called from that thread.
			new Thread(() -> {
				// An empty description is sent as "" rather than null.
				terminal.setTransactionData(posID(), nextErn(paymentContext.getErn()), null, amount(paymentContext.getAmount(), currency),
						currency.getCode(), paymentContext.getDescription() == null ? "" : paymentContext.getDescription());
				ITtkReaderHandler.PaymentOperationResult result = terminal.sale();
				if (!result.isSuccess()) {
					fail(PaymentError.TRANSACTION_DECLINED, result.getErrorMsg() == null ? "Declined" : result.getErrorMsg());
					return;
				}
				// The field pairs stand in for what the server would send; terminalTransaction
				// adds id, RRN, date and terminal name.
				transaction = terminalTransaction(result, "State", 100, "Substate", 411, "DisplayMode", 1,
						"Operation", "Payment", "Amount", paymentContext.getAmount(), "CurrencyID", currency.name(),
						"Description", paymentContext.getDescription(), "ExtID", paymentContext.getExtID());
				tell(l -> l.onTransactionStarted(transaction.getID()));
				finish();
			}).start();
			return;
		}
		// A true getNFC turns swipe and chip off; contactless follows only what the reader
		// supports.
		boolean nfcOnly = paymentContext.getNFC();
		reader.setCurrencyName(currency.name());
		reader.setAcceptSwipe(!nfcOnly);
		reader.setAcceptEMV(!nfcOnly && reader.isEMVSupported());
		reader.setAcceptNFC(reader.isNFCSupported());
		// The amount goes with the currency code and its decimals, e.g. RUB gives "0643" and 2.
		reader.setAmount(IReaderHandler.ChipTransactionType.SALE, paymentContext.getAmount(), currency.getCode(), currency.getE());
		// Returns at once; the card arrives later as onCardSwiped, onEMVInserted or onNFCDetected.
		reader.requestInsertCard();
	}

	/** Cancels or returns a payment on the server, with no card; the answer comes to the listener. */
	public void reversePayment(Context context, ReversePaymentContext reverseContext) throws PaymentException {
		if (account == null) throw new PaymentException("Not authorized");
		if (paymentInProgress) throw new PaymentException("A payment is in progress");
		// Unlike startPayment, reader readiness matters only for the terminal, since a server
		// reversal needs no card.
		if (reverseContext.getTransactionID() == null || reverseContext.getAction() == null) throw new PaymentException("No transaction to reverse");
		if (reverseContext.getReturnAmount() == null || reverseContext.getReturnAmount() <= 0 || reverseContext.getCurrency() == null) throw new PaymentException("Invalid amount");
		this.context = context.getApplicationContext();
		if (terminal != null) {
			if (!readerReady) throw new PaymentException("The reader is not ready");
			// Void and refund block on the terminal, so they run on a thread of their own.
			new Thread(() -> reverseOnTerminal(reverseContext)).start();
			return;
		}
		// paymentInProgress isn't set for a reversal, so it doesn't block a payment started
		// meanwhile.
		new Thread(() -> {
			try {
				JSONObject request = json(
						"TransactionID", reverseContext.getTransactionID(),
						"Action", reverseContext.getAction().name(),
						"Amount", reverseContext.getReturnAmount(),
						"CurrencyID", reverseContext.getCurrency().name(),
						"ExtID", reverseContext.getExtID(),
						"ReceiptEmail", reverseContext.getReceiptEmail(),
						"ReceiptPhone", reverseContext.getReceiptPhone(),
						"AuxData", reverseContext.getAuxData());
				// send throws a Failure for no answer or an invalid one, and its error type goes
				// to onError.
				PaymentResultContext result = resultOf(send("reverse", request));
				tell(l -> l.onFinished(result));
			} catch (Failure failure) {
				tell(l -> l.onError(failure.error, failure.getMessage()));
			}
		}).start();
	}

	/** The terminal voids (cancel) or refunds (return) the payment that its reference names. */
	private void reverseOnTerminal(ReversePaymentContext reverseContext) {
		boolean cancel = reverseContext.getAction() == ReverseAction.CANCEL;
		terminal.setTransactionData(posID(), nextErn(reverseContext.getErn()), reverseContext.getTransactionID(),
				amount(reverseContext.getReturnAmount(), reverseContext.getCurrency()), reverseContext.getCurrency().getCode(), "");
		// CANCEL voids on the terminal, RETURN refunds.
		ITtkReaderHandler.PaymentOperationResult result = cancel ? terminal.void_() : terminal.refund();
		if (!result.isSuccess()) {
			tell(l -> l.onError(PaymentError.TRANSACTION_DECLINED, result.getErrorMsg() == null ? "Declined" : result.getErrorMsg()));
			return;
		}
		// resultOf reads the account, which reversePayment checked before starting this thread.
		PaymentResultContext resultContext = resultOf(terminalTransaction(result, "State", 500, "DisplayMode", 2,
				"Operation", cancel ? "Cancel" : "Return", "Amount", reverseContext.getReturnAmount(),
				"CurrencyID", reverseContext.getCurrency().name(), "ParentID", reverseContext.getTransactionID(),
				"ExtID", reverseContext.getExtID()));
		tell(l -> l.onFinished(resultContext));
	}

	private String posID() {
		// The POS id the terminal was configured with, sent with each of its operations.
		return ((Settings) terminal.getSettings()).getPosID();
	}

	private int nextErn(int given) {
		// A caller's non-zero ern is used as is; with 0 the counter counts up, giving 1, then 2,
		// and so on.
		return given != 0 ? given : ++ern;
	}

	/** The terminal takes the amount in minor units of the currency. */
	private static BigDecimal amount(double amount, Currency currency) {
		// Truncated, not rounded, to the currency's decimals: 10.129 with two decimals becomes
		// 10.12.
		return BigDecimal.valueOf(amount).setScale(currency.getE(), RoundingMode.DOWN);
	}

	/** The terminal's approval as a transaction: its reference is the id, the fields tell the rest. */
	private TransactionItem terminalTransaction(ITtkReaderHandler.PaymentOperationResult result, Object... fields) {
		try {
			JSONObject transaction = json(fields);
			// The terminal's RRN serves as both ID and RRN; the date is the device's local time
			// with no zone.
			return new TransactionItem(transaction.put("ID", result.getRrn()).put("RRN", result.getRrn())
					.put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()))
					.put("StateDisplay", "Approved").put("TerminalName", posID()));
		} catch (Failure | JSONException e) {
			// A JSON failure here is turned into an unchecked exception on the calling thread,
			// which escapes the thread of startPayment or reverseOnTerminal.
			throw new IllegalStateException(e);
		}
	}

	/** Why a payment or a reversal got no transaction from the server. */
	private static class Failure extends Exception {
		final PaymentError error;

		Failure(PaymentError error, String message) {
			super(message);
			this.error = error;
		}
	}

	/** Sends a payment or a reversal and gives the server's transaction. */
	private TransactionItem send(String path, JSONObject request) throws Failure {
		JSONObject answer = request(path, request);
		// Null means request gave up, after one repeat when repeatOnError is set.
		if (answer == null) throw new Failure(PaymentError.CONNECTION_ERROR, "Connection lost");
		try {
			APITryGetPaymentStatusResult result = new APITryGetPaymentStatusResult(answer);
			// A valid answer without a transaction is a server error too.
			if (!result.isValid() || result.getTransaction() == null) {
				throw new Failure(PaymentError.SERVER_ERROR, result.getErrorMessage());
			}
			return result.getTransaction();
		} catch (JSONException e) {
			throw new Failure(PaymentError.SERVER_ERROR, e.getMessage());
		}
	}

	private static JSONObject json(Object... pairs) throws Failure {
		try {
			JSONObject json = new JSONObject();
			// Arguments alternate key and value, keys as Strings; an odd count throws
			// ArrayIndexOutOfBoundsException, and with org.json a null value leaves its key out of
			// the request.
			for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
			return json;
		} catch (JSONException e) {
			throw new Failure(PaymentError.SERVER_ERROR, e.getMessage());
		}
	}

	/** The card data goes to the server; the payment ends here when the server can't decide. */
	private TransactionItem authorize(PaymentInputType inputType, String cardData) {
		try {
			// The field is assigned only when send succeeds; on a Failure it keeps the null set at
			// payment start.
			transaction = send("payment", json(
					"Amount", payment.getAmount(),
					"CurrencyID", payment.getCurrency().name(),
					"Description", payment.getDescription(),
					"ExtID", payment.getExtID(),
					"InputType", inputType.getValue(),
					"ReaderType", readerType.name(),
					"CardData", cardData,
					"PinBlock", pinBlock,
					"SingleStepEMV", singleStepEMV,
					"ReceiptEmail", payment.getReceiptEmail(),
					"ReceiptPhone", payment.getReceiptPhone(),
					"AuxData", payment.getAuxData()));
			// The listener learns the server's id before the card has finished.
			tell(l -> l.onTransactionStarted(transaction.getID()));
			return transaction;
		} catch (Failure failure) {
			// The payment ends here; the caller sees null and stops its own step.
			fail(failure.error, failure.getMessage());
			return null;
		}
	}

	private static boolean approved(TransactionItem transaction) {
		// Only display mode SUCCESS counts; null is not approved.
		return transaction != null && transaction.getDisplayMode() == TransactionItem.DisplayMode.SUCCESS;
	}

	private PaymentResultContext resultOf(TransactionItem transaction) {
		PaymentResultContext result = new PaymentResultContext();
		result.setTransactionItem(transaction);
		result.setRequiresSignature(transaction.getSignatureRequired());
		// Needs a signed-in account, which both entry points check.
		result.setTerminalName(account.getTerminalName());
		result.setEmvData(transaction.getEMVData());
		return result;
	}

	private void finish() {
		// Cleared before the listener is called, so onFinished may start the next payment.
		paymentInProgress = false;
		PaymentResultContext result = resultOf(transaction);
		tell(l -> l.onFinished(result));
	}

	private void fail(PaymentError error, String message) {
		// The guard makes this fire at most once per payment; later errors stay silent.
		if (!paymentInProgress) return;
		paymentInProgress = false;
		tell(l -> l.onError(error, message));
	}

	/** Ends the payment with a declined transaction, or with the error when the server approved none. */
	private void declineOr(PaymentError error, String message) {
		// A server decline wins over the reader's error, so the listener gets the server's state
		// text as TRANSACTION_DECLINED.
		if (transaction != null && !approved(transaction)) {
			fail(PaymentError.TRANSACTION_DECLINED, transaction.getStateDisplay());
		} else {
			fail(error, message);
		}
	}

	/** A payment that the server approved and the card did not complete is cancelled on the server. */
	private void cancelApproved() {
		// Only an approved transaction is reversed; the answer is not used, and a failure is only
		// logged.
		if (!approved(transaction)) return;
		try {
			// Runs on the thread that delivered the reader callback and blocks it for the whole
			// request.
			send("reverse", json("TransactionID", transaction.getID(), "Action", ReverseAction.CANCEL.name(),
					"Amount", transaction.getAmount()));
		} catch (Failure failure) {
			Log.e(TAG, "cancel " + transaction.getID() + ": " + failure.getMessage());
		}
	}

	private void event(ReaderEvent event) {
		if (DEBUG) Log.d(TAG, "reader event " + event);
		tell(l -> l.onReaderEvent(event));
	}

	/** Events that end the payment reach the listener while it is still in progress. */
	private void endWith(ReaderEvent event) {
		// Ignored once the payment is over; the server reversal comes before the event, and the
		// flag is cleared only after the listener has it.
		if (!paymentInProgress) return;
		cancelApproved();
		event(event);
		paymentInProgress = false;
	}

	private void tell(Call call) {
		PaymentControllerListener l = listener;
		if (l != null) call.on(l);
	}

	private String serverUrl() {
		// Read on each request, so a changed preference applies from the next one; needs the
		// context set by auth or startPayment.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
	}

	/** POSTs the JSON, signed in with the credentials; null when no answer comes. */
	private JSONObject request(String path, JSONObject body) {
		// One attempt, or two when repeatOnError is set: attempt 0 fails and retries, attempt 1
		// failing returns null.
		for (int attempt = 0; ; attempt++) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// Basic authentication: login and password joined by ':' and Base64-encoded
				// without line breaks.
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString((login + ":" + password).getBytes(UTF8), Base64.NO_WRAP));
				if (clientProductCode != null) connection.setRequestProperty("X-Product-Code", clientProductCode);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(UTF8));
				}
				// HttpURLConnection throws IOException here for an error status, so such an answer
				// counts as no answer.
				try (InputStream in = connection.getInputStream()) {
					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
					return new JSONObject(new String(answer.toByteArray(), UTF8));
				}
			} catch (IOException | JSONException e) {
				if (DEBUG) Log.d(TAG, path + ": " + e);
				if (!repeatOnError || attempt > 0) return null;
			} finally {
				// Each attempt's connection is closed, the one before a repeat too.
				if (connection != null) connection.disconnect();
			}
		}
	}

	// ReaderListener: what the reader reports

	@Override
	public void onConnectionChanged(boolean isConnected) {
		// A disconnect during a payment ends it with READER_ERROR before the DISCONNECTED event is
		// sent.
		if (!isConnected) {
			readerReady = false;
			fail(PaymentError.READER_ERROR, "The reader is disconnected");
		}
		event(isConnected ? ReaderEvent.CONNECTED : ReaderEvent.DISCONNECTED);
	}

	@Override
	public void onStartInit() {
		event(ReaderEvent.START_INIT);
	}

	@Override
	public void onStopInit(boolean isReaderInitialized) {
		readerReady = isReaderInitialized;
		event(isReaderInitialized ? ReaderEvent.INIT_SUCCESSFULLY : ReaderEvent.INIT_FAILED);
	}

	@Override
	public void onWaitingForCard() {
		event(ReaderEvent.WAITING_FOR_CARD);
	}

	@Override
	public void onWaitingForCardCanceled() {
		endWith(ReaderEvent.CARD_TIMEOUT);
	}

	@Override
	public void onEvent(ReaderListener.ReaderEvent readerEvent) {
		// Reader events other than these three are dropped.
		switch (readerEvent) {
			case CARD_TIMEOUT:
				endWith(ReaderEvent.CARD_TIMEOUT);
				break;
			case BAD_SWIPE:
				event(ReaderEvent.BAD_SWIPE);
				break;
			case LOW_BATTERY:
				event(ReaderEvent.LOW_BATTERY);
				break;
		}
	}

	@Override
	public void onCardSwiped(String rawCardData) {
		if (!paymentInProgress) return;
		// A swipe has no online step with the reader, so it is finalized first and the server's
		// answer alone decides the outcome.
		reader.finalizeTransaction();
		event(ReaderEvent.CARD_SWIPED);
		if (authorize(PaymentInputType.SWIPE, rawCardData) == null) return;
		// authorize returned a transaction, so declineOr takes its declined branch and reports the
		// server's state text.
		if (approved(transaction)) finish();
		else declineOr(PaymentError.TRANSACTION_DECLINED, transaction.getStateDisplay());
	}

	@Override
	public void onEMVInserted() {
		if (!paymentInProgress) return;
		// Recorded so onProcessOnline sends CHIP as the input type with the card's TLV.
		cardInput = PaymentInputType.CHIP;
		event(ReaderEvent.CARD_INSERTED);
		Currency currency = payment.getCurrency();
		reader.startEMVTransaction(IReaderHandler.ChipTransactionType.SALE, payment.getAmount(), currency.getCode(), currency.getE());
	}

	@Override
	public void onNFCDetected() {
		if (!paymentInProgress) return;
		cardInput = PaymentInputType.NFC;
		event(ReaderEvent.CARD_TAPPED);
		Currency currency = payment.getCurrency();
		reader.startNFCTransaction(IReaderHandler.ChipTransactionType.SALE, payment.getAmount(), currency.getCode(), currency.getE());
	}

	@Override
	public void onPinRequest() {
		tell(PaymentControllerListener::onPinRequest);
	}

	@Override
	public void onPinEntered(String pin) {
		// Kept as given for the next authorize of this payment; only a new startPayment clears it.
		pinBlock = pin;
		tell(PaymentControllerListener::onPinEntered);
	}

	@Override
	public void onPinTimeout() {
		// Silent when no payment is running, because fail checks paymentInProgress.
		fail(PaymentError.READER_ERROR, "PIN entry timed out");
	}

	@Override
	public void onPinPadPressed(PinPadKeyCode keyCode) {
		if (keyCode == PinPadKeyCode.KEY_CANCEL) endWith(ReaderEvent.PAYMENT_CANCELED);
	}

	@Override
	public int onSelectApplication(List<String> applicationNames) {
		// The index of the chosen application; 0 when no listener is set.
		PaymentControllerListener l = listener;
		return l == null ? 0 : l.onSelectApplication(applicationNames);
	}

	/** Sends the card's data to the server and hands the reader its answer: 8A, the response code. */
	@Override
	public String onProcessOnline(String tlv) {
		// Null goes back to the reader when no payment runs or the server gave no decision; in the
		// second case fail has already ended the payment.
		if (!paymentInProgress || authorize(cardInput, tlv) == null) return null;
		// Approved gives "00"; a decline without a ResponseCode field gives "05".
		String responseCode = approved(transaction) ? "00" : transaction.getJSON().optString("ResponseCode", "05");
		// The code is wrapped as tag 8A and turned into hex text for the reader.
		return Utils.byteArrayToHexString(new BerTLVTag(0x8A).putString(responseCode).value());
	}

	@Override
	public void onEMVFinished(TransactionResult result, String emvCardData) {
		if (!paymentInProgress) return;
		reader.finalizeTransaction();
		// Both the card and the server must approve; a card approval without the server's falls to
		// the last branch.
		if (result == TransactionResult.APPROVED && approved(transaction)) {
			finish();
		} else if (result == TransactionResult.CANCEL) {
			endWith(ReaderEvent.PAYMENT_CANCELED);
		} else if (result == TransactionResult.ICC_CARD_REMOVED) {
			endWith(ReaderEvent.EJECT_CARD);
		} else {
			// When the card declines after the server approved, the server's approval is cancelled
			// before the error is reported.
			cancelApproved();
			declineOr(PaymentError.EMV_ERROR, String.valueOf(result));
		}
	}

	@Override
	public void onError() {
		// During a payment the error ends it; otherwise it goes straight to the listener.
		if (paymentInProgress) {
			cancelApproved();
			fail(PaymentError.READER_ERROR, "Reader error");
		} else {
			tell(l -> l.onError(PaymentError.READER_ERROR, "Reader error"));
		}
	}

	@Override
	public void onBatteryStatus(int val) {
		tell(l -> l.onBatteryState(val));
	}

	@Override
	public void onScanned(String name) {
		tell(l -> l.onBarcodeScanned(name));
	}

	@Override
	public void onAutoConfigProgress(double progress) {
		tell(l -> l.onAutoConfigUpdate(progress));
	}

	@Override
	public void onAutoConfigFinished(String encryptedConfigIBOX, boolean deviceDidConfiguredSuccessfully) {
		// The listener takes the success flag first and the configuration second.
		tell(l -> l.onAutoConfigFinished(deviceDidConfiguredSuccessfully, encryptedConfigIBOX, false));
	}

	@Override
	public void onAutoConfigError() {
		tell(l -> l.onAutoConfigFinished(false, null, false));
	}

	@Override
	public void onEmvConfigFinished(boolean isComplete) {
		tell(l -> l.onEmvConfigFinished(isComplete));
	}

	@Override
	public void onCapkConfigFinished(boolean isComplete) {
		tell(l -> l.onCapkConfigFinished(isComplete));
	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess) {
		tell(l -> l.onInjectFinished(isSuccess));
	}

	/**
	 * The RSA key result is not passed on to the listener.
	 */
	@Override
	public void onReturnGetRsaPkResult(boolean isSuccess, String publicKey) {
	}

	@Override
	public void onTransferMifareData(String data) {
		tell(l -> l.onTransferMifareData(data));
	}

	@Override
	public void onFinishMifareCardResult(boolean isSuccess) {
		tell(l -> l.onFinishMifareCard(isSuccess));
	}

	@Override
	public void onWriteMifareCardResult(boolean isSuccess) {
		tell(l -> l.onWriteMifareCard(isSuccess));
	}

	@Override
	public void onVerifyMifareCardResult(boolean isSuccess) {
		tell(l -> l.onVerifyMifareCard(isSuccess));
	}

	@Override
	public void onSearchMifareCardResult(Hashtable<String, String> decodeData) {
		tell(l -> l.onSearchMifareCard(decodeData));
	}

	@Override
	public void onOperateMifareCardResult(Hashtable<String, String> decodeData) {
		tell(l -> l.onOperateMifareCard(decodeData));
	}

	@Override
	public void onReadMifareCardResult(Hashtable<String, String> decodeData) {
		tell(l -> l.onReadMifareCard(decodeData));
	}

	@Override
	public void onReturnPowerOnNFCResult(boolean isSuccess) {
		tell(l -> l.onReturnPowerOnNFCResult(isSuccess));
	}

	@Override
	public void onReturnPowerOffNFCResult(boolean isSuccess) {
		tell(l -> l.onReturnPowerOffNFCResult(isSuccess));
	}

	@Override
	public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLength) {
		tell(l -> l.onReturnNFCApduResult(isSuccess, apdu, apduLength));
	}
}
