/*
 * Bridges JavaScript actions to the iBox SDK's singleton PaymentController: execute dispatches on
 * the action name and reads each action's parameters from the first JSON object in args. Login
 * goes through setCredentialsAndAuth, which stores the returned account details in the public
 * fields; getAccount later reads the Account field from them. The enable, payment and reversal
 * actions install a listener that holds the callback before calling the controller, so their
 * results arrive later through that listener rather than from execute. The controller holds one
 * listener at a time, so each such action replaces the listener set by the previous one.
 */
package ru.fenlalio.cordovaplugin.print_manager.ibox;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.widget.Toast;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentException;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.LinkedCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MyposIboxCordovaPlugin extends CordovaPlugin {

    /**
     * Shows a short toast on the host activity; setCredentialsAndAuth uses it to show auth
     * failures to the user as well as sending them to the JavaScript callback.
     */
    public void makeText (String text){
        Toast.makeText(cordova.getActivity(), text, Toast.LENGTH_SHORT).show();
    }


    /**
     * Returns Log.d's own result, the number of bytes written, so callers can ignore it.
     */
    public int log (String text){
        return Log.d(TAG, text);
    }
    /*
    *Информация об аккаунте после успешной авторизации
    */
    public String BankName;
    public String ClientName;
    public String ClientPhone;
    public String ClientWeb;
    public String ClientLegalName;
    /**
     * Null until the first successful auth, and replaced as a whole by the account's map on each
     * later one.
     */
    public HashMap<PaymentController.PaymentMethod, Map<String, String>> AcquirersByMethods;
    /**
     * The same list instance is kept for the plugin's whole life and refilled in place, so any
     * code holding a reference to it sees the current cards.
     */
    public List<LinkedCard> LinkedCards = new ArrayList<>();

    /**
     * Null until a successful auth. A later failed auth does not clear it, so getAccount keeps
     * returning the last good account.
     */
    public Account Account;
    private static final String TAG = "MyposIboxCordovaPlugin";

    /**
     * Reads login and password from args[0] and throws JSONException before touching the
     * controller if either is missing. On a null or invalid result it has already sent the error
     * callback, so callers must check the returned result and must not send a second reply. On a
     * valid result it copies the account details into the fields.
     */
    private APIAuthResult setCredentialsAndAuth (JSONArray args, CallbackContext callbackContext) throws JSONException {
        String login = args.getJSONObject(0).getString("login");
        String password = args.getJSONObject(0).getString("password");
        PaymentController paymentController = PaymentController.getInstance();
        // The credentials are stored on the shared singleton, so they stay in effect for later
        // controller calls.
        paymentController.setCredentials(login, password);
        APIAuthResult authResult = paymentController.auth(cordova.getActivity());

        if (authResult == null) {
            makeText("Connection lost");
            callbackContext.error("Connection lost");
        } else if (!authResult.isValid()) {
            makeText("Invalid credentials");
            callbackContext.error("Invalid credentials");
        } else {
            // The fields are written only here, so a failed auth leaves the values from the last
            // successful one.
            this.Account = authResult.getAccount();
            this.BankName = authResult.getAccount().getBankName();
            this.ClientName = authResult.getAccount().getClientName();
            this.ClientLegalName = authResult.getAccount().getClientLegalName();
            this.ClientPhone = authResult.getAccount().getClientPhone();
            this.ClientWeb = authResult.getAccount().getClientWeb();
            this.AcquirersByMethods = authResult.getAccount().getAcquirersByMethods();
            // LinkedCards is reset on each successful auth so it holds only the current cards.
            this.LinkedCards.clear();
            if (authResult.getAccount().getLinkedCards() != null) {
                this.LinkedCards.addAll(authResult.getAccount().getLinkedCards());
            }
        }
        return authResult;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        log("action: "+action);

        if (action.equals("getBluetoothDevices")) {
            // The reply is the list's toString form, not a JSON array, and each BluetoothDevice
            // prints as its hardware address.
            ArrayList<BluetoothDevice> devices = PaymentController.getInstance().getBluetoothDevices(cordova.getContext());
            callbackContext.success(devices.toString());
            return true;

        } else if(action.equals("enable")){

            // The listener is installed before auth and enable so that any events raised during
            // those steps reach this callback. This branch sends no success of its own; any
            // further reply comes from this listener.
            PaymentController.getInstance().setPaymentControllerListener(new EnablePaymentListener(callbackContext));

            log("start auth");
            // Auth failure stops the sequence: setReaderType and enable run only after a
            // successful auth.
            try {
                APIAuthResult authResult = setCredentialsAndAuth(args, callbackContext);
                if (authResult == null || !authResult.isValid()) {
                    return true;
                }
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return true;
            }
            log("start setReaderType");
            // readerType must exactly match the name of a ReaderType constant, because valueOf
            // throws IllegalArgumentException for any other string.
            PaymentController.getInstance().setReaderType(cordova.getActivity(), PaymentController.ReaderType.valueOf(args.getJSONObject(0).getString("readerType")), args.getJSONObject(0).getString("deviceAddress"));
            // This configuration is the same as in the setCustomReaderParams action, so a change
            // here should be made there too.
            Hashtable<String, Object> bbposParams = new Hashtable<>();
            bbposParams.put("NOTUP", true);
            PaymentController.getInstance().setCustomReaderParams(bbposParams);
            PaymentController.getInstance().setSingleStepEMV(true);
            PaymentController.getInstance().setRepeatOnError(false);
            PaymentController.getInstance().setClientProductCode("myposoid-windows");

            log("start enable");
            // The result of enabling is reported through the listener installed above, not here.
            PaymentController.getInstance().enable();

            return true;

        } else if(action.equals("getAccount")){
            // Account is set only by a successful auth.
            if (Account == null) {
                callbackContext.error("Not authorized");
            } else {
                callbackContext.success(Account.getJSON());
            }
            return true;

        } else if(action.equals("disable")) {
            PaymentController.getInstance().disable();
            callbackContext.success();
            return true;

        } else if(action.equals("setReaderType")){

            Log.d(TAG,"setReaderType");
            // Unlike enable, this sets the reader without authenticating and replies success
            // straight away.
            PaymentController.getInstance().setReaderType(cordova.getActivity(), PaymentController.ReaderType.valueOf(args.getJSONObject(0).getString("readerType")), args.getJSONObject(0).getString("deviceAddress"));
             callbackContext.success();
            return true;

        } else if(action.equals("setCustomReaderParams")){

            Log.d(TAG,"setCustomReaderParams");
            // These are the same fixed settings that enable applies; nothing here is read from
            // args.
            Hashtable<String, Object> bbposParams = new Hashtable<>();
            bbposParams.put("NOTUP", true);
            PaymentController.getInstance().setCustomReaderParams(bbposParams);
            PaymentController.getInstance().setSingleStepEMV(true);
            PaymentController.getInstance().setRepeatOnError(false);
            PaymentController.getInstance().setClientProductCode("myposoid-windows");
            callbackContext.success();
            return true;

        } else if(action.equals("setCredentials")){
            // On a failed auth the error has already been sent, so the account is read only for a
            // valid result.
            APIAuthResult authResult = setCredentialsAndAuth(args, callbackContext);
            if (authResult != null && authResult.isValid()) {
                callbackContext.success(authResult.getAccount().getJSON());
            }
            return true;

        } else if(action.equals("startPayment")){

            log("устанавливаем paymentContext");
            // amount, extID and description are required keys. Currency is always RUB and the
            // method always CARD.
            PaymentContext paymentContext = new PaymentContext();
            paymentContext.setAmount(args.getJSONObject(0).getDouble("amount"));
            paymentContext.setCurrency(PaymentController.Currency.RUB);
            paymentContext.setExtID(args.getJSONObject(0).getString("extID"));
            paymentContext.setMethod(PaymentController.PaymentMethod.CARD);
            paymentContext.setDescription(args.getJSONObject(0).getString("description"));
            // The nfc value is read here, so nfc set to false leaves NFC off, as in the reverse
            // actions.
            if(args.getJSONObject(0).has("nfc")) {
                // optBoolean falls back to true for a value that is not a boolean; for example
                // "nfc":"yes" turns NFC on, while the reversal actions' getBoolean would throw
                // JSONException for it.
                paymentContext.setNFC(args.getJSONObject(0).optBoolean("nfc", true));
            }
            // Receipt contacts are set only when their keys are present; otherwise the
            // PaymentContext defaults apply.
            if(args.getJSONObject(0).has("phone")) {
                paymentContext.setReceiptPhone(args.getJSONObject(0).getString("phone"));
            }
            if(args.getJSONObject(0).has("email")) {
                paymentContext.setReceiptEmail(args.getJSONObject(0).getString("email"));
            }

            // The listener must be installed before startPayment so that events raised from the
            // start are delivered; PaymentListener replies on finish, card timeout, cancel, or
            // eject during a payment.
            PaymentController.getInstance().setPaymentControllerListener(new PaymentListener(callbackContext));
            log("start payment");

            try {
                PaymentController.getInstance().startPayment(cordova.getContext(), paymentContext);
            } catch (PaymentException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                callbackContext.error(e.getMessage());
            }

            return true;

        } else if(action.equals("cancelPayment")){

            log("устанавливаем paymentContext");
            // Cancel and return build the same context from the same keys; only the ReverseAction
            // differs, CANCEL here and RETURN in returnPayment.
            ReversePaymentContext paymentContext = new ReversePaymentContext();
            paymentContext.setTransactionID(args.getJSONObject(0).getString("transactionID"));
            paymentContext.setAction(PaymentController.ReverseAction.CANCEL);
            // The amount is sent as the return amount, read as a double like the payment amount.
            paymentContext.setReturnAmount(args.getJSONObject(0).getDouble("amount"));
            paymentContext.setCurrency(PaymentController.Currency.RUB);
            paymentContext.setExtID(args.getJSONObject(0).getString("extID"));
            if(args.getJSONObject(0).has("nfc")) {
                paymentContext.setNFC(args.getJSONObject(0).getBoolean("nfc"));
            }
            if(args.getJSONObject(0).has("phone")) {
                paymentContext.setReceiptPhone(args.getJSONObject(0).getString("phone"));
            }
            if(args.getJSONObject(0).has("email")) {
                paymentContext.setReceiptEmail(args.getJSONObject(0).getString("email"));
            }

            PaymentController.getInstance().setPaymentControllerListener(new PaymentListener(callbackContext));
            log("start cancel payment");

            try {
                // Both reversal actions use reversePayment, with the outcome delivered through the
                // PaymentListener set above.
                PaymentController.getInstance().reversePayment(cordova.getContext(), paymentContext);
            } catch (PaymentException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                callbackContext.error(e.getMessage());
            }

            return true;

        } else if(action.equals("returnPayment")){

            log("устанавливаем paymentContext");
            // This is the same as cancelPayment except for ReverseAction.RETURN.
            ReversePaymentContext paymentContext = new ReversePaymentContext();
            paymentContext.setTransactionID(args.getJSONObject(0).getString("transactionID"));
            paymentContext.setAction(PaymentController.ReverseAction.RETURN);
            paymentContext.setReturnAmount(args.getJSONObject(0).getDouble("amount"));
            paymentContext.setCurrency(PaymentController.Currency.RUB);
            paymentContext.setExtID(args.getJSONObject(0).getString("extID"));
            if(args.getJSONObject(0).has("nfc")) {
                paymentContext.setNFC(args.getJSONObject(0).getBoolean("nfc"));
            }
            if(args.getJSONObject(0).has("phone")) {
                paymentContext.setReceiptPhone(args.getJSONObject(0).getString("phone"));
            }
            if(args.getJSONObject(0).has("email")) {
                paymentContext.setReceiptEmail(args.getJSONObject(0).getString("email"));
            }

            PaymentController.getInstance().setPaymentControllerListener(new PaymentListener(callbackContext));
            log("start reverse payment");

            try {
                PaymentController.getInstance().reversePayment(cordova.getContext(), paymentContext);
            } catch (PaymentException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                callbackContext.error(e.getMessage());
            }

            return true;

        } else return false;
    }
}
