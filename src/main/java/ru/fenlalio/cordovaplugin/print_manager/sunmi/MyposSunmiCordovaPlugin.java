/*
 * Bridges Cordova JavaScript actions to a fiscal core service. For each action, execute opens a
 * new FiscalCoreServiceConnection and waits up to about ten seconds for the iFiscalCore field to
 * be set and report ready. It then hands a lambda for the action to wrapper, which runs it on the
 * Cordova thread pool and unbinds the connection afterwards. Most receipt-producing actions first
 * void any open document through annulateRec, then open, fill and close a receipt with IFiscalCore
 * calls. Results go back through the CallbackContext passed to execute, and failures go to the
 * context captured when the task was scheduled.
 */
package ru.fenlalio.cordovaplugin.print_manager.sunmi;

import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.multisoft.drivers.fiscalcore.IFiscalCore;

import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that serves each JavaScript action by binding a fiscal core service and issuing
 * IFiscalCore calls. The callback context is stored in a field, and each background task keeps the
 * one that was current when it was scheduled.
 */
public class MyposSunmiCordovaPlugin extends CordovaPlugin {
    /**
     * Log tag used by log(), built from the class's simple name.
     */
    public static String TAG = MyposSunmiCordovaPlugin.class.getSimpleName();

    /**
     * Overwritten on every execute call, so it always refers to the latest action. Background
     * tasks must not read it later; wrapper copies it first.
     */
    private CallbackContext callbackContext;

    /**
     * Null until SetCore assigns it. The wait loop in execute polls it, and every action lambda
     * calls through it.
     */
    private IFiscalCore iFiscalCore;

    /**
     * Shows the text as a short toast over the Cordova activity.
     */
    public void makeText(String text) {
        Toast toast = Toast.makeText(cordova.getActivity(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Writes a debug log line under TAG and returns the value from Log.d.
     */
    public int log(String msg) {
        return Log.d(TAG, msg);
    }

    /**
     * Runs func on the Cordova thread pool and unbinds the service after func finishes. If func
     * throws, the error goes to the callback context that was current when the task was scheduled.
     */
    private void wrapper(Callable<Void> func, FiscalCoreServiceConnection fiscalCoreServiceConnection) {
        // The snapshot is needed because a later execute call replaces the field before this task
        // runs. Without it, an error could be reported to a different action's callback.
        final CallbackContext taskCallbackContext = this.callbackContext;
        // Running on the pool lets execute return true at once while the device calls continue in
        // the background.
        cordova.getThreadPool().execute(() -> {
            try {
                try {
                    func.call();
                } finally {
                    // The finally clause unbinds the connection whether func succeeds or throws.
                    // It sits inside the outer try, so an exception from Uninitialize is also
                    // reported through the error callback.
                    fiscalCoreServiceConnection.Uninitialize();
                }
            } catch (Exception e) {
                // Only the exception message is sent to JavaScript, not the stack trace.
                taskCallbackContext.error(e.getMessage());
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        log("action: " + action + "; get args: " + args.toString());

        // Stored so that the wait loop's error paths and wrapper's snapshot both use this action's
        // context.
        this.callbackContext = callbackContext;

        // One ExceptionCallback is created per action and passed to every IFiscalCore call that
        // action makes.
        ExceptionCallback _callbk = new ExceptionCallback(this.callbackContext);

        // A fresh connection is created for each action, given the locale "Ru-ru" and this plugin.
        // SetCore is the shown method that fills iFiscalCore.
        FiscalCoreServiceConnection _connection = new FiscalCoreServiceConnection(cordova.getContext());
        _connection.Initialize("Ru-ru", "", this);
        // Counts 50 ms sleeps. With the limit of 200, the wait lasts at most about 200 × 50 ms =
        // 10 seconds.
        int connectionTimeoutCount = 0;
        boolean connectionFailed = false;

        // Wait (up to 200 * 50 ms) for the fiscal core service to be bound and ready
        while (connectionTimeoutCount < 200) {
            try{
                // The null check skips IsReady until SetCore has stored a core. The loop then
                // exits early as soon as IsReady returns true.
                if (this.iFiscalCore != null) {
                    if(this.iFiscalCore.IsReady()) break;
                }
            } catch (RemoteException e) {
                // A RemoteException here reports an error and ends the action.
                this.callbackContext.error(e.getMessage());
                connectionFailed = true;
                break;
            }
            // The sleep blocks the thread that called execute for the whole wait.
            try {
                Thread.sleep(50);
                connectionTimeoutCount++;
            } catch (InterruptedException e) {
                // An interrupt is treated like a connection failure: it reports the error and ends
                // the action.
                this.callbackContext.error(e.getMessage());
                connectionFailed = true;
                break;
            }
        }

        // The error has already been reported, so returning true tells Cordova the action was
        // handled. Exceptions from Uninitialize are swallowed so that this return still happens.
        // If the 200 polls simply run out, connectionFailed stays false and the action is still
        // dispatched.
        if (connectionFailed) {
            try {
                _connection.Uninitialize();
            } catch (Exception ignored) {
            }
            return true;
        }

        // Each known action schedules one wrapper task and returns true immediately. An unknown
        // action falls through to default and returns false.
        switch (action) {
            // Returns a JSON object with regNum, serial, shiftNum and lastDocNum, each read by its
            // own IFiscalCore call in that order.
            case "getStatus":
               wrapper(() -> {
                    JSONObject status = new JSONObject();
                    status.put("regNum", this.iFiscalCore.GetRegNum(_callbk));
                    status.put("serial", this.iFiscalCore.GetSerial(_callbk));
                    status.put("shiftNum", this.iFiscalCore.GetDayNumber(_callbk));
                    status.put("lastDocNum", this.iFiscalCore.FNGetLastFDNumber(_callbk));
                    // The lambda captures the execute parameter, which is the same object wrapper
                    // snapshotted when the task was scheduled.
                    callbackContext.success(status);
                    return null;
                }, _connection);
                return true;

            case "ffdVersion":
                wrapper(() -> {
                    callbackContext.success(this.iFiscalCore.GetFiscalModuleVersion(_callbk));
                    return null;
                }, _connection);
               return true;

            // Returns serial, lastDocNum and fsNumber as a JSON object.
            case "checkFnStatus":
                wrapper(() -> {
                    JSONObject fnStatus = new JSONObject();
                    fnStatus.put("serial", this.iFiscalCore.GetSerial(_callbk));
                    fnStatus.put("lastDocNum", this.iFiscalCore.FNGetLastFDNumber(_callbk));
                    fnStatus.put("fsNumber", this.iFiscalCore.FNGetNumber(_callbk));
                    callbackContext.success(fnStatus);
                    return null;
                }, _connection);
                return true;

            case "checkDeviceStatus":
                wrapper(() -> {
                    // The IsReady result is sent as the string "true" or "false", not as a JSON
                    // boolean.
                    callbackContext.success(Boolean.toString(this.iFiscalCore.IsReady()));
                    return null;
                }, _connection);
                return true;

            // Voids any open document first. OpenDay runs only when GetDayState returns 0; for any
            // other state the action still reports success without changing anything.
            case "openShift":
                wrapper(() -> {
                    annulateRec(args, _callbk);

                    if (this.iFiscalCore.GetDayState(_callbk) == 0) {
                        this.iFiscalCore.OpenDay(args.getJSONObject(0).getString("userName"), _callbk);
                    }

                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // Mirrors openShift: CloseDay runs only when GetDayState returns 1, and every other
            // state just succeeds.
            case "closeShift":
                wrapper(() -> {
                    annulateRec(args, _callbk);

                    if (this.iFiscalCore.GetDayState(_callbk) == 1) {
                        this.iFiscalCore.CloseDay(args.getJSONObject(0).getString("userName"), _callbk);
                    }

                    callbackContext.success();

                    return null;
                }, _connection);
                return true;

            // The call order is user name, taxation system, OpenRec with orderType, show taxes,
            // items, optional client address, total, payments and CloseRec. Everything except the
            // optional pps fields is read from args[0] and is required; a missing key throws
            // JSONException, which wrapper reports.
            case "sale":
                wrapper(() -> {
                    annulateRec(args, _callbk);

                    this.iFiscalCore.SetUserName(args.getJSONObject(0).getString("userName"), _callbk);
                    this.iFiscalCore.SetTaxationUsing(args.getJSONObject(0).getInt("taxSystem"), _callbk);
                    this.iFiscalCore.OpenRec(args.getJSONObject(0).getInt("orderType"), _callbk);
                    this.iFiscalCore.SetShowTaxes(true, _callbk);

                    JSONArray ops = args.getJSONObject(0).getJSONArray("ops");

                    // For each op, the item tax and tag attributes 1212 and 1214 are set
                    // immediately before that op's PrintRecItem call. Quantity, roundedPrice and
                    // name are passed as strings.
                    for (int i = 0; i < ops.length(); i++) {
                        JSONObject op = ops.getJSONObject(i);
                        this.iFiscalCore.SetItemTaxes(op.getInt("tax"), _callbk);
                        this.iFiscalCore.SetTagAttribute(1212, op.getString("type"), _callbk);
                        this.iFiscalCore.SetTagAttribute(1214, op.getString("method"), _callbk);
                        this.iFiscalCore.PrintRecItem(op.getString("quantity"), op.getString("roundedPrice"), op.getString("name"), "", _callbk);
                    }

                    // A phone number takes precedence over an email address. If neither key is
                    // present, no client address is sent.
                    if (args.getJSONObject(0).has("phone")) {
                        this.iFiscalCore.SendClientAddress(args.getJSONObject(0).getString("phone"), _callbk);
                    } else if (args.getJSONObject(0).has("email")) {
                        this.iFiscalCore.SendClientAddress(args.getJSONObject(0).getString("email"), _callbk);
                    }

                    this.iFiscalCore.PrintRecTotal(_callbk);

                    // pps itself is required, but each payment key is optional. A payment line is
                    // printed only when its value is present and greater than zero, in the fixed
                    // order cash, ecash, prepayment, credit, exchange. For example,
                    // {"cash":100,"ecash":0} prints only the cash line. Each line uses its own
                    // label text, and the first argument is always 0.
                    JSONObject pps = args.getJSONObject(0).getJSONObject("pps");

                    if (pps.has("cash") && pps.getDouble("cash") > 0) this.iFiscalCore.PrintRecItemPay(0, pps.getString("cash"), "НАЛИЧНЫМИ:", _callbk);
                    if (pps.has("ecash") && pps.getDouble("ecash") > 0) this.iFiscalCore.PrintRecItemPay(0, pps.getString("ecash"), "ЭЛЕКТРОННЫМИ:", _callbk);
                    if (pps.has("prepayment") && pps.getDouble("prepayment") > 0) this.iFiscalCore.PrintRecItemPay(0, pps.getString("prepayment"), "АВАНС:", _callbk);
                    if (pps.has("credit") && pps.getDouble("credit") > 0) this.iFiscalCore.PrintRecItemPay(0, pps.getString("credit"), "В КРЕДИТ:", _callbk);
                    if (pps.has("exchange") && pps.getDouble("exchange") > 0) this.iFiscalCore.PrintRecItemPay(0, pps.getString("exchange"), "ОБМЕН:", _callbk);

                    this.iFiscalCore.CloseRec(_callbk);
                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // The amount is read as a double and rendered with Double.toString, so a value of 150
            // is sent as "150.0". The same string is used for both the item and the cash payment.
            // OpenRec receives 7 here.
            case "income":
                wrapper(() -> {
                    annulateRec(args, _callbk);

                    this.iFiscalCore.SetUserName(args.getJSONObject(0).getString("userName"), _callbk);
                    this.iFiscalCore.OpenRec(7, _callbk);
                    double valueIncome = args.getJSONObject(0).getDouble("value");
                    this.iFiscalCore.PrintRecItem("1", Double.toString(valueIncome), "ВНЕСЕНИЕ НАЛИЧНЫХ:", "", _callbk);
                    this.iFiscalCore.PrintRecTotal(_callbk);
                    this.iFiscalCore.PrintRecItemPay(0, Double.toString(valueIncome), "НАЛИЧНЫМИ:", _callbk);
                    this.iFiscalCore.CloseRec(_callbk);
                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // Identical to income apart from OpenRec(8) and the item label.
            case "outcome":
                wrapper(() -> {
                    annulateRec(args, _callbk);

                    this.iFiscalCore.SetUserName(args.getJSONObject(0).getString("userName"), _callbk);
                    this.iFiscalCore.OpenRec(8, _callbk);
                    double valueOutcome = args.getJSONObject(0).getDouble("value");
                    this.iFiscalCore.PrintRecItem("1", Double.toString(valueOutcome), "ИЗЪЯТИЕ НАЛИЧНЫХ:", "", _callbk);
                    this.iFiscalCore.PrintRecTotal(_callbk);
                    this.iFiscalCore.PrintRecItemPay(0, Double.toString(valueOutcome), "НАЛИЧНЫМИ:", _callbk);
                    this.iFiscalCore.CloseRec(_callbk);
                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // When GetRecState returns 2, the lines are wrapped in OpenRec(9)/CloseRec.
            // annulateRec reads the state again and voids only below 2. For any other state, the
            // lines are printed without opening or closing a document.
            case "textPrint":
                wrapper(() -> {
                    if (this.iFiscalCore.GetRecState(_callbk) == 2) {
                        annulateRec(args, _callbk);

                        this.iFiscalCore.OpenRec(9, _callbk);

                        printLines(args, _callbk);

                        this.iFiscalCore.CloseRec(_callbk);
                    } else {
                        printLines(args, _callbk);
                    }

                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // Does not call annulateRec. It only sets the user name from args[0] before
            // PrintXReport.
            case "xReport":
                wrapper(() -> {
                    this.iFiscalCore.SetUserName(args.getJSONObject(0).getString("userName"), _callbk);
                    this.iFiscalCore.PrintXReport(_callbk);
                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            case "serialNumber":
                wrapper(() -> {
                    callbackContext.success(this.iFiscalCore.GetSerial(_callbk));
                    return null;
                }, _connection);
                return true;

            case "ofdExchangeStatus":
                wrapper(() -> {
                    JSONObject ofdExchangeStatus = new JSONObject();
                    ofdExchangeStatus.put("unsignedDocs", this.iFiscalCore.OFDGetQueuedMessagesCount(_callbk));
                    ofdExchangeStatus.put("unsignedDocsFirstNum", this.iFiscalCore.OFDGetFirstQueuedDocNumber(_callbk));
                    ofdExchangeStatus.put("unsignedDocsFirstDateTime", this.iFiscalCore.OFDGetLastNotSentDocTime(_callbk));
                    callbackContext.success(ofdExchangeStatus);
                    return null;
                }, _connection);
                return true;

            // The count from FNGetRegistrationsMade is passed as the number to
            // FNGetRegTaxSystemByNum. The result is sent as returned.
            case "availsno":
                wrapper(() -> {
                    callbackContext.success(this.iFiscalCore.FNGetRegTaxSystemByNum(this.iFiscalCore.FNGetRegistrationsMade(_callbk), _callbk));
                    return null;
                }, _connection);
                return true;

            case "getFlags":
                wrapper(() -> {
                    // Uses the registration count as the number to look up, then queries that
                    // fiscal document.
                    final int lastRegFdNum = this.iFiscalCore.FNGetRegFDByNum(this.iFiscalCore.FNGetRegistrationsMade(_callbk), _callbk);
                    this.iFiscalCore.QueryFiscalDocInfo(lastRegFdNum, _callbk);
                    // FDI_GetDocJSON takes no document number or callback, so it is called right
                    // after QueryFiscalDocInfo for lastRegFdNum.
                    final String result = this.iFiscalCore.FDI_GetDocJSON();

                    callbackContext.success(result);
                    return null;
                }, _connection);
                return true;

            // Reprints the archived document whose number is given by args[0].documentNumber.
            case "printFromFN":
                wrapper(() -> {
                    this.iFiscalCore.FNPrintDocFromArchive(args.getJSONObject(0).getInt("documentNumber"), _callbk);
                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // Both branches print the same output: qrCode as a QR code, the same qrCode as a text
            // line, then egaisSign. Only state 2 wraps them in OpenRec(9)/CloseRec.
            case "printSLIP":
                wrapper(() -> {
                    if (this.iFiscalCore.GetRecState(_callbk) == 2) {
                        this.iFiscalCore.OpenRec(9, _callbk);
                        this.iFiscalCore.PrintQRCode(args.getJSONObject(0).getString("qrCode"), 1, _callbk);
                        this.iFiscalCore.PrintLine(0, args.getJSONObject(0).getString("qrCode"), _callbk);
                        this.iFiscalCore.PrintLine(0, args.getJSONObject(0).getString("egaisSign"), _callbk);
                        this.iFiscalCore.CloseRec(_callbk);
                    } else {
                        this.iFiscalCore.PrintQRCode(args.getJSONObject(0).getString("qrCode"), 1, _callbk);
                        this.iFiscalCore.PrintLine(0, args.getJSONObject(0).getString("qrCode"), _callbk);
                        this.iFiscalCore.PrintLine(0, args.getJSONObject(0).getString("egaisSign"), _callbk);
                    }

                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            // Unlike sale, all five pps keys are required here and are passed as strings. A
            // missing key throws JSONException before FNMakeCorrectionRec is reached.
            case "printCorrection":
                wrapper(() -> {
                    annulateRec(args, _callbk);

                    this.iFiscalCore.SetUserName(args.getJSONObject(0).getString("userName"), _callbk);
                    this.iFiscalCore.OpenRec(19, _callbk);

                    JSONObject ppsCorrection = args.getJSONObject(0).getJSONObject("pps");

                    // The arguments are positional: order type, five payment amounts, tax,
                    // correction type, then the description, date and number of the document.
                    this.iFiscalCore.FNMakeCorrectionRec(
                            args.getJSONObject(0).getInt("orderType"),
                            ppsCorrection.getString("cash"),
                            ppsCorrection.getString("ecash"),
                            ppsCorrection.getString("prepayment"),
                            ppsCorrection.getString("credit"),
                            ppsCorrection.getString("exchange"),
                            args.getJSONObject(0).getInt("tax"),
                            args.getJSONObject(0).getInt("correctionType"),
                            args.getJSONObject(0).getString("documentDescription"),
                            args.getJSONObject(0).getString("documentDate"),
                            args.getJSONObject(0).getString("documentNumber"),
                            _callbk
                    );

                    this.iFiscalCore.CloseRec(_callbk);

                    callbackContext.success();
                    return null;
                }, _connection);
                return true;

            default:
                return false;
        }
    }

    /**
     * Voids the current document only when GetRecState returns a value below 2; states 2 and above
     * are left untouched. The args parameter is not read.
     */
    private void annulateRec(JSONArray args, ExceptionCallback _callbk) throws RemoteException, JSONException {
        if (this.iFiscalCore.GetRecState(_callbk) < 2) {
            log("есть открытый документ. Пробуем аннулировать");
            this.iFiscalCore.RecVoid(_callbk);
        }
    }

    /**
     * Prints each element of args[0].textArr as one PrintLine with first argument 0, logging it
     * first. An empty array prints nothing.
     */
    private void printLines(JSONArray args, ExceptionCallback _callbk) throws JSONException, RemoteException {
        JSONArray linesObjects = args.getJSONObject(0).getJSONArray("textArr");
        for(int i = 0; i < linesObjects.length(); i++) {
            log("line: "+linesObjects.getString(i));
            this.iFiscalCore.PrintLine(0, linesObjects.getString(i), _callbk);
        }
    }

    /**
     * Stores the core that the wait loop in execute polls, then logs it. Calling toString means a
     * null core would throw here.
     */
    void SetCore(IFiscalCore core) {
        this.iFiscalCore = core;
        log("iFiscalCore init: "+this.iFiscalCore.toString());
    }
}
