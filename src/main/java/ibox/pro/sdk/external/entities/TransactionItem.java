/*
 * Wraps one transaction record held as a JSON object and exposes its fields through typed getters
 * that read the wrapped object on each call. When a key is missing, JSON null or of the wrong
 * type, a getter returns a fixed default ("", 0, false or null) instead of throwing. Nested
 * sub-objects (card, display format, fiscal info, external payment) get their own wrapper classes.
 * Card, format, fiscal info, reverse input types and purchases are built lazily and kept in fields
 * once built; a failed build leaves the field null, so the next call tries again. Payment status
 * comes from DisplayMode, State and Substate, combined in getDisplayMode and isNotCanceled.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionItem extends AbstractEntity {

    private static final long serialVersionUID = 3124536366607300259L;

    /**
     * Codes are matched only by the switch in fromInt; the constructor argument is stored but
     * fromInt does not read it. A new constant therefore needs its own case there as well.
     */
    public enum DisplayMode {
        /**
         * declined
         */
        DECLINED(0),

        SUCCESS(1),

        /**
         * reverse
         */
        REVERSE(2),

        /**
         * reversed
         */
        REVERSED(3),

        /**
         * not financial
         */
        NONFINANCIAL(100);

        private int value;

        DisplayMode(int value) {
            this.value = value;
        }

        /**
         * Maps the numeric DisplayMode from the JSON. Any code other than 0, 1, 2, 3 or 100 yields
         * null; for example 4 gives null, which getDisplayMode passes straight on to its callers.
         */
        public static DisplayMode fromInt(int mode) {
            switch (mode) {
                case 0:
                    return DisplayMode.DECLINED;
                case 1:
                    return DisplayMode.SUCCESS;
                case 2:
                    return DisplayMode.REVERSE;
                case 3:
                    return DisplayMode.REVERSED;
                case 100:
                    return DisplayMode.NONFINANCIAL;
                default:
                    return null;
            }
        }
    }

    /**
     * Order matters: getTaxMode indexes values() with the TaxCalcMode number, so 0 is FOR_EACH and
     * 1 is FOR_TOTAL. Reordering or inserting constants changes that mapping.
     */
    public enum TaxMode {
        FOR_EACH,
        FOR_TOTAL
    }

    /**
     * Read-only view of the Card sub-object of a transaction. Every getter here returns "" when
     * its key is absent, JSON null or unreadable, and never returns null.
     */
    public static class Card extends AbstractEntity {

        private static final long serialVersionUID = 3437243076879208631L;

        /**
         * JSON key names read by the Card getters; changing a value changes which field is read.
         */
        private static final class Consts {

            private static final String IIN = "IIN";
            private static final String BIN = "BIN";
            private static final String PANMasked = "PANMasked";
            private static final String PANEnding = "PANEnding";
            private static final String BankName = "BankName";
            private static final String BankCountryID = "BankCountryID";
            private static final String EXP = "EXP";
        }

        public Card(JSONObject json) {
            super(json);
        }

        /**
         * Besides an issuer number, this field can hold a payment-kind word that isCash,
         * isPrepaid, isCredit and isOuter compare against.
         */
        public String getIin() {

            String iIin = "";

            try {
                // has and isNull are checked first, so a missing or JSON-null key gives "" without
                // the exception path; the catch covers any remaining failure of getString. The
                // other Card and Format string getters follow the same pattern.
                iIin = getJSON().has(Consts.IIN) && !getJSON().isNull(Consts.IIN) ? getJSON().getString(Consts.IIN) : "";
            } catch (Exception ignored) {
            }

            return iIin;
        }

        public String getBin() {

            String bin = "";

            try {
                bin = getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN) ? getJSON().getString(Consts.BIN) : "";
            } catch (Exception ignored) {
            }

            return bin;
        }

        /**
         * @return card expiration date
         */
        public String getExp() {

            String exp = "";

            try {
                exp = getJSON().has(Consts.EXP) && !getJSON().isNull(Consts.EXP) ? getJSON().getString(Consts.EXP) : "";
            } catch (Exception ignored) {
            }

            return exp;
        }

        public String getPanMasked() {

            String panMasked = "";

            try {
                panMasked = getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked) ? getJSON().getString(Consts.PANMasked) : "";
            } catch (Exception ignored) {
            }

            return panMasked;
        }

        public String getPanEnding() {

            String panEnding = "";

            try {
                panEnding = getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding) ? getJSON().getString(Consts.PANEnding) : "";
            } catch (Exception ignored) {
            }

            return panEnding;
        }

        public String getBankName() {

            String bankName = "";

            try {
                bankName = getJSON().has(Consts.BankName) && !getJSON().isNull(Consts.BankName) ? getJSON().getString(Consts.BankName) : "";
            } catch (Exception ignored) {
            }

            return bankName;
        }

        public String getBankCountryID() {

            String bankCountryID = "";

            try {
                bankCountryID = getJSON().has(Consts.BankCountryID) && !getJSON().isNull(Consts.BankCountryID) ? getJSON().getString(Consts.BankCountryID) : "";
            } catch (Exception ignored) {
            }

            return bankCountryID;
        }

        /**
         * The comparison ignores case, so "CASH" or "Cash" also match. An absent IIN reads as "",
         * so this check and the three below all give false. getAmountCashGot relies on this check
         * to choose its fallback.
         */
        public boolean isCash() {

            return "cash".equalsIgnoreCase(getIin());
        }

        public boolean isPrepaid() {

            return "prepaid".equalsIgnoreCase(getIin());
        }

        public boolean isCredit() {

            return "credit".equalsIgnoreCase(getIin());
        }

        public boolean isOuter() {
            return "outercard".equalsIgnoreCase(getIin());
        }
    }

    /**
     * Display settings for amounts of this transaction. The constructor is private, so instances
     * come only from TransactionItem.getFormat.
     */
    public static class Format extends AbstractEntity {

        /**
         * Fallback for getCurrencyE when CurrencyE is missing, null or not an int.
         */
        private static final int DEF_CURRENCY_E = 2;
        private static final long serialVersionUID = -1158004869414945735L;

        private static final class Consts {

            private static final String CurrencySign = "CurrencySign";
            private static final String CurrencySignSafe = "CurrencySignSafe";
            private static final String AmountFormat = "AmountFormat";
            private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
            private static final String CurrencyE = "CurrencyE";
        }

        private Format(JSONObject json) {
            super(json);
        }

        public String getCurrencySign() {

            String currenySign = "";

            try {
                currenySign = getJSON().has(Consts.CurrencySign) && !getJSON().isNull(Consts.CurrencySign) ? getJSON().getString(Consts.CurrencySign) : "";
            } catch (Exception ignored) {
            }

            return currenySign;
        }

        public String getCurrencySignSafe() {

            String currencySignSafe = "";

            try {
                currencySignSafe = getJSON().has(Consts.CurrencySignSafe) && !getJSON().isNull(Consts.CurrencySignSafe) ? getJSON().getString(Consts.CurrencySignSafe) : "";
            } catch (Exception ignored) {
            }

            return currencySignSafe;
        }

        public String getAmountFormat() {

            String amountFormat = "";

            try {
                amountFormat = getJSON().has(Consts.AmountFormat) && !getJSON().isNull(Consts.AmountFormat) ? getJSON().getString(Consts.AmountFormat) : "";
            } catch (Exception ignored) {
            }

            return amountFormat;
        }

        public String getAmountFormatWithoutCurrency() {

            String amountFormatWithoutCurrency = "";

            try {
                amountFormatWithoutCurrency = getJSON().has(Consts.AmountFormatWithoutCurrency) && !getJSON().isNull(Consts.AmountFormatWithoutCurrency) ? getJSON().getString(Consts.AmountFormatWithoutCurrency) : "";
            } catch (Exception ignored) {
            }

            return amountFormatWithoutCurrency;
        }


        /**
         * Defaults come from two places: the ternary covers a missing or null key, and the initial
         * value covers a getInt failure. For example, CurrencyE 0 gives 0, a missing key gives 2,
         * and "abc" makes getInt throw, which also leaves 2.
         */
        public int getCurrencyE() {

            int currencyE = DEF_CURRENCY_E;

            try {
                currencyE = getJSON().has(Consts.CurrencyE) && !getJSON().isNull(Consts.CurrencyE) ? getJSON().getInt(Consts.CurrencyE) : DEF_CURRENCY_E;
            } catch (Exception ignored) {
            }

            return currencyE;
        }
    }

    /**
     * Top-level JSON key names used by the TransactionItem getters.
     */
    private static final class Consts {

        private static final String Card = "Card";
        private static final String Format = "Format";
        private static final String ID = "ID";
        private static final String Date = "Date";
        private static final String Description = "Description";
        private static final String Invoice = "Invoice";
        private static final String ScheduleID = "ScheduleID";
        private static final String CurrencyID = "CurrencyID";
        private static final String Amount = "Amount";
        private static final String AmountEff = "AmountEff";
        private static final String AmountCashGot = "AmountCashGot";
        private static final String Balance = "Balance";
        private static final String Status = "Status";
        private static final String State = "State";
        private static final String InputType = "InputType";
        private static final String Substate = "Substate";
        private static final String DisplayMode = "DisplayMode";
        private static final String AcquirerTranID = "AcquirerTranID";
        private static final String AcquirerApprovalCode = "AcquirerApprovalCode";
        private static final String Operation = "Operation";
        private static final String Latitude = "Latitude";
        private static final String Longitude = "Longitude";
        private static final String HasPhoto = "HasPhoto";
        private static final String PhotoUrl = "PhotoUrl";
        private static final String SignatureRequired = "SignatureRequired";
        private static final String HasSignature = "HasSignature";
        private static final String SignatureUrl = "SignatureUrl";
        private static final String InvoiceUrl = "InvoiceUrl";
        private static final String EMVData = "EMVData";
        private static final String CanCancel = "CanCancel";
        private static final String CanReturn = "CanReturn";
        private static final String StateDisplay = "StateDisplay";
        private static final String CanCancelCNP = "CanCancelCNP";
        private static final String CanCancelCNPpartial = "CanCancelCNPpartial";
        private static final String CanCancelPartial = "CanCancelPartial";
        private static final String CanReturnPartial = "CanReturnPartial";
        private static final String Line1 = "Line1";
        private static final String Line2 = "Line2";
        private static final String ExternalPayment = "ExternalPayment";
        private static final String ReceiptEmail = "ReceiptEmail";
        private static final String ReceiptPhone = "ReceiptPhone";
        private static final String AuxData = "AuxData";
        private static final String Taxes = "Taxes";
        private static final String TaxContributions = "TaxContributions";
        private static final String TaxCalcMode = "TaxCalcMode";
        private static final String TaxSystemName = "TaxSystemName";
        private static final String ReverseCPInputTypes = "ReverseCPInputTypes";
        private static final String TerminalName = "TerminalName";
        private static final String RRN = "RRN";
        private static final String ScheduleStepID = "ScheduleStepID";
        private static final String CardholderName = "CardholderName";
        private static final String FiscalInfo = "FiscalInfo";
    }

    /**
     * The pattern has no zone field and no time zone is set, so getDate reads timestamps in the
     * JVM default zone; Locale.ENGLISH fixes the locale. One instance is shared by all
     * TransactionItem objects.
     */
    private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    /**
     * Substate value that getDisplayMode and isNotCanceled treat as a completed payment when
     * DisplayMode is absent.
     */
    private static final int PAYMENT_OK_STATE = 411;
    /**
     * Lazily built cache for getFormat; null means not built yet or the last attempt failed. The
     * fields card and fiscalInfo below work the same way.
     */
    private Format format;
    private Card card;
    private FiscalInfo fiscalInfo;
    /**
     * Cache for getCancelReturnTypes; stays null until a parse succeeds.
     */
    private List<PaymentController.PaymentInputType> mReverseInputTypes;
    /**
     * Cache for getPurchases, filled from the Purchases array inside AuxData.
     */
    private List<Purchase> purchases;

    public TransactionItem(JSONObject jObj) {
        super(jObj);
    }

    public String getID() {

        String iID = "";

        try {
            iID = getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID) ? getJSON().getString(Consts.ID) : "";
        } catch (Exception ignored) {
        }

        return iID;
    }

    public String getApprovalCode() {

        String iApprovalCode = "";

        try {
            iApprovalCode = getJSON().has(Consts.AcquirerApprovalCode) && !getJSON().isNull(Consts.AcquirerApprovalCode) ?
                    getJSON().getString(Consts.AcquirerApprovalCode) : "";
        } catch (Exception ignored) {
        }

        return iApprovalCode;
    }

    public String getAcquirerTranID() {

        String acquirerTranID = "";

        try {
            acquirerTranID = getJSON().has(Consts.AcquirerTranID) && !getJSON().isNull(Consts.AcquirerTranID) ?
                    getJSON().getString(Consts.AcquirerTranID) : "";
        } catch (Exception ignored) {
        }

        return acquirerTranID;
    }

    /**
     * Builds the Format wrapper once and keeps it. getJSONObject throws JSONException when Format
     * is absent or not an object. That leaves the field null, so null is returned and the next
     * call tries again.
     */
    public Format getFormat() {

        try {
            if (format == null) {
                format = new Format(getJSON().getJSONObject(Consts.Format));
            }
        } catch (JSONException e) {
            format = null;
        }

        return format;
    }

    /**
     * Returns null when Date is absent, null or does not match the pattern. parse(String) needs
     * only a matching prefix, so text after the seconds is ignored rather than rejected.
     */
    public Date getDate() {

        Date date = null;

        try {
            if (getJSON().has(Consts.Date) && !getJSON().isNull(Consts.Date)) {

                date = DateTimeFormat.parse(getJSON().getString(Consts.Date));
            }
        } catch (Exception ignored) {
        }

        return date;
    }

    public String getDescription() {

        String iDescription = "";
        try {
            iDescription = getJSON().has(Consts.Description) && !getJSON().isNull(Consts.Description) ?
                    getJSON().getString(Consts.Description) : "";
        } catch (Exception ignored) {
        }
        return iDescription;
    }

    public String getInvoice() {

        String iInvoice = "";

        try {
            iInvoice = getJSON().has(Consts.Invoice) && !getJSON().isNull(Consts.Invoice) ? getJSON().getString(Consts.Invoice) : "";
        } catch (Exception ignored) {
        }

        return iInvoice;
    }

    /**
     * There is no has/isNull check here: getInt throws for a missing or null key and the catch
     * leaves 0. A result of 0 therefore also means the field was missing.
     */
    public int getScheduleId() {

        int iScheduleId = 0;

        try {
            iScheduleId = getJSON().getInt(Consts.ScheduleID);
        } catch (Exception ignored) {
        }

        return iScheduleId;
    }

    public String getCurrencyId() {

        String iCurrencyId = "";

        try {
            iCurrencyId = getJSON().has(Consts.CurrencyID) && !getJSON().isNull(Consts.CurrencyID) ?
                    getJSON().getString(Consts.CurrencyID) : "";
        } catch (Exception ignored) {
        }

        return iCurrencyId;
    }

    /**
     * Returns 0 when Amount is missing or not numeric. getAmountEff and getAmountCashGot fall back
     * to this value.
     */
    public double getAmount() {

        double iAmount = 0;

        try {
            iAmount = getJSON().getDouble(Consts.Amount);
        } catch (Exception ignored) {
        }

        return iAmount;
    }

    /**
     * Falls back to Amount when AmountEff is missing or unreadable. For example, Amount 150.0
     * without AmountEff gives 150.0, and only when both are missing is the result 0.0. The return
     * type is boxed, but the result is never null.
     */
    public Double getAmountEff() {

        Double amountEff;

        try {
            amountEff = getJSON().getDouble(Consts.AmountEff);
        } catch (Exception ignored) {

            amountEff = getAmount();
        }

        return amountEff;
    }

    /**
     * Without AmountCashGot, the cash received is taken to equal the amount, but only for cash
     * cards. Amount 150.0 with Card IIN "cash" gives 150.0; another IIN, or no Card at all, gives
     * 0.0.
     */
    public Double getAmountCashGot() {

        Double amountCash;

        try {
            amountCash = getJSON().getDouble(Consts.AmountCashGot);
        } catch (Exception ignored) {
            // getCard runs twice here: after a success the second call returns the cached Card,
            // and after a failure both return null. The null test comes first, so isCash is never
            // called on null.
            amountCash = getCard() == null || !getCard().isCash() ? 0 : getAmount();
        }

        return amountCash;
    }

    public double getBalance() {

        double iBalance = 0;

        try {
            iBalance = getJSON().getDouble(Consts.Balance);
        } catch (Exception ignored) {
        }

        return iBalance;
    }

    public String getStatus() {

        String iStatus = "";

        try {
            iStatus = getJSON().has(Consts.Status) && !getJSON().isNull(Consts.Status) ? getJSON().getString(Consts.Status) : "";
        } catch (Exception ignored) {
        }

        return iStatus;
    }

    public String getOperation() {

        String iOperation = "";

        try {
            iOperation = getJSON().has(Consts.Operation) && !getJSON().isNull(Consts.Operation) ? getJSON().getString(Consts.Operation) : "";
        } catch (Exception ignored) {
        }

        return iOperation;
    }

    /**
     * Boxed so that a missing or unreadable coordinate comes back as null rather than 0.0, which
     * is a valid latitude; getLongitude does the same.
     */
    public Double getLatitude() {

        Double dLatitude = null;

        try {
            dLatitude = getJSON().getDouble(Consts.Latitude);
        } catch (Exception ignored) {
        }

        return dLatitude;
    }

    public Double getLongitude() {

        Double dLongitude = null;

        try {
            dLongitude = getJSON().getDouble(Consts.Longitude);
        } catch (Exception ignored) {
        }

        return dLongitude;
    }

    /**
     * getBoolean throws for a missing or non-boolean value, so an absent flag reads as false, as
     * in the other boolean getters of this class.
     */
    public boolean hasPhoto() {

        boolean bHasPhoto = false;

        try {
            bHasPhoto = getJSON().getBoolean(Consts.HasPhoto);
        } catch (Exception ignored) {
        }

        return bHasPhoto;
    }

    public String getPhotoUrl() {

        String iPhotoUrl = "";

        try {
            iPhotoUrl = getJSON().has(Consts.PhotoUrl) && !getJSON().isNull(Consts.PhotoUrl) ? getJSON().getString(Consts.PhotoUrl) : "";
        } catch (Exception ignored) {
        }

        return iPhotoUrl;
    }

    public boolean getSignatureRequired() {

        boolean bSignatureRequired = false;

        try {
            bSignatureRequired = getJSON().getBoolean(Consts.SignatureRequired);
        } catch (Exception ignored) {
        }

        return bSignatureRequired;
    }

    public boolean hasSignature() {

        boolean bHasSignature = false;

        try {
            bHasSignature = getJSON().getBoolean(Consts.HasSignature);
        } catch (Exception ignored) {
        }

        return bHasSignature;
    }

    public String getSignatureUrl() {

        String iSignatureUrl = "";

        try {
            iSignatureUrl = getJSON().has(Consts.SignatureUrl) && !getJSON().isNull(Consts.SignatureUrl) ? getJSON().getString(Consts.SignatureUrl) : "";
        } catch (Exception ignored) {
        }

        return iSignatureUrl;
    }

    /**
     * Detailed status description: Line2 if present, otherwise StateDisplay
     *
     * @return Detailed status description for transaction, empty if unknown
     */
    public String getStateDisplay() {

        // Line2 wins whenever it is present and non-null, even when it is an empty string. This
        // works because getLine2, unlike the other string getters, returns null when the key is
        // absent. getLine2 is evaluated twice.
        return getLine2() == null ? getStateDisplayFromJSON() : getLine2();
    }

    /**
     * Short status line of the transaction (Line1)
     *
     * @return status line, empty if unknown
     */
    public String getSubStateDisplay() {

        return getLine1();
    }
    
    /**
     * Get url of the invoice for transaction
     *
     * @return invoice url
     */
    public String getInvoiceUrl() {

        String iInvoiceUrl = "";
        try {
            iInvoiceUrl = getJSON().has(Consts.InvoiceUrl) && !getJSON().isNull(Consts.InvoiceUrl) ? getJSON().getString(Consts.InvoiceUrl) : "";
        } catch (Exception ignored) {
        }

        return iInvoiceUrl;
    }


    /**
     * Keeps the Card once it has been built. When Card is absent or not an object, returns null
     * without caching, so later calls read the JSON again; callers such as getAmountCashGot must
     * handle null.
     */
    public Card getCard() {

        if (card == null) {

            try {
                card = new Card(getJSON().getJSONObject(Consts.Card));
            } catch (Exception ignored) {
                return null;
            }
        }

        return card;
    }

    /**
     * Copies the EMVData tags into a new map, dropping entries whose key is empty or whose value
     * is JSON null or an empty string. Returns null, not an empty map, when EMVData is absent or
     * null. An empty map means the object was present but every entry was dropped.
     */
    public HashMap<String, String> getEMVData() {

        JSONObject jEMV = null;
        HashMap<String, String> emvMap = null;

        try {

            try {
                // The inner catch turns any lookup failure into the same null result as an absent
                // EMVData.
                jEMV = getJSON().has(Consts.EMVData) && !getJSON().isNull(Consts.EMVData) ? getJSON().getJSONObject(Consts.EMVData) : null;
            } catch (Exception ignored) {
            }

            if (jEMV == null) {
                return null;
            }

            emvMap = new HashMap<>();
            Iterator<String> keys = jEMV.keys();

            String key;
            while (keys.hasNext()) {
                key = keys.next();
                if (key != null && key.length() > 0 &&
                    !jEMV.isNull(key) && jEMV.getString(key).length() > 0) {

                    emvMap.put(key, jEMV.getString(key));
                }
            }
        } catch (Exception ignored) {

            // A failure partway through the loop discards the partly filled map, so callers never
            // get a partial result.
            emvMap = null;
        }

        return emvMap;
    }

    /**
     * These capability flags are returned as stored; nothing here checks them against State,
     * Substate or DisplayMode.
     */
    public boolean canCancel() {

        boolean bCanCancel = false;

        try {
            bCanCancel = getJSON().getBoolean(Consts.CanCancel);
        } catch (Exception ignored) {
        }

        return bCanCancel;
    }

    public boolean canReturn() {

        boolean bCanReturn = false;

        try {
            bCanReturn = getJSON().getBoolean(Consts.CanReturn);
        } catch (Exception ignored) {
        }

        return bCanReturn;
    }

    public boolean canCancelCNP() {

        boolean bCanCancelCNP = false;

        try {
            bCanCancelCNP = getJSON().getBoolean(Consts.CanCancelCNP);
        } catch (Exception ignored) {
        }

        return bCanCancelCNP;
    }

    public boolean canCancelCNPPartial() {

        boolean bCanCancelCNPPartial = false;

        try {
            bCanCancelCNPPartial = getJSON().getBoolean(Consts.CanCancelCNPpartial);
        } catch (Exception ignored) {
        }

        return bCanCancelCNPPartial;
    }

    public boolean canCancelPartial() {

        boolean bCanCancelPartial = false;

        try {
            bCanCancelPartial = getJSON().getBoolean(Consts.CanCancelPartial);
        } catch (Exception ignored) {
        }

        return bCanCancelPartial;
    }

    public boolean canReturnPartial() {

        boolean bCanReturnPartial = false;

        try {
            bCanReturnPartial = getJSON().getBoolean(Consts.CanReturnPartial);
        } catch (Exception ignored) {
        }

        return bCanReturnPartial;
    }

    /**
     * Returns 0 when ScheduleStepID is absent, null or not an int.
     */
    public int getScheduleStepID() {
        try {
            return getJSON().has(Consts.ScheduleStepID) && !getJSON().isNull(Consts.ScheduleStepID) ? getJSON().getInt(Consts.ScheduleStepID) : 0;
        } catch (Exception ignored) { }

        return 0;
    }

    public String getTerminalName() {

        String strVal = "";

        try {
            strVal = getJSON().has(Consts.TerminalName) && !getJSON().isNull(Consts.TerminalName) ? getJSON().getString(Consts.TerminalName) : "";
        } catch (Exception ignored) { }

        return strVal;
    }

    public String getCardholderName() {

        String strVal = "";

        try {
            strVal = getJSON().has(Consts.CardholderName) && !getJSON().isNull(Consts.CardholderName) ? getJSON().getString(Consts.CardholderName) : "";
        } catch (Exception ignored) { }

        return strVal;
    }

    /**
     * Returns null when InputType is absent or null, or when it cannot be read as an int.
     * Otherwise it returns whatever PaymentInputType.fromValue gives for that number. Absence is
     * tested before getInt, so the common missing case does not go through the exception.
     */
    public PaymentController.PaymentInputType getInputType() {

        int intVal;

        try {
            if(getJSON().has(Consts.InputType) && !getJSON().isNull(Consts.InputType)) {

                intVal = getJSON().getInt(Consts.InputType);
                return PaymentController.PaymentInputType.fromValue(intVal);
            } else {
                return null;
            }
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * An explicit DisplayMode wins, even an unknown code, which gives null. Without it, only
     * substate 411 is mapped, to SUCCESS.
     */
    public DisplayMode getDisplayMode() {

        try {
            if(getJSON().has(Consts.DisplayMode) && !getJSON().isNull(Consts.DisplayMode)) {
                return DisplayMode.fromInt(getJSON().getInt(Consts.DisplayMode));
            } else if(getSubState() == PAYMENT_OK_STATE) {
                // On this path DisplayMode is absent and the substate is 411, which isNotCanceled
                // counts as not canceled.
                return DisplayMode.SUCCESS;
            }
        } catch (Exception ignored) { }

        // Reached when DisplayMode is absent and the substate is not 411, or when reading
        // DisplayMode threw.
        return null;
    }

    /**
     * Returns null when AuxData is absent, null or not an object; getPurchases reads its Purchases
     * array from here.
     */
    public JSONObject getAuxData() {

        JSONObject aux = null;

        try {
            aux = getJSON().has(Consts.AuxData) && !getJSON().isNull(Consts.AuxData) ? getJSON().getJSONObject(Consts.AuxData) : null;
        } catch (Exception ignored) {}

        return aux;
    }

    /**
     * When the display mode is known, only REVERSED counts as canceled, so DECLINED, REVERSE and
     * NONFINANCIAL all give true. When getDisplayMode is null, the substate decides. That happens
     * with an unknown explicit code, or with no DisplayMode and a substate other than 411. For
     * example, DisplayMode 7 with Substate 411 gives true, and no DisplayMode with Substate 0
     * gives false.
     */
    public boolean isNotCanceled() {
        return getDisplayMode() == null ?
                getSubState() == PAYMENT_OK_STATE :
                !(getDisplayMode() == DisplayMode.REVERSED);
    }

    /**
     * Returns possible input types for canceling or returning payments
     * Null is returned if the transaction provides no such list
     *
     * @return List of PaymentInputType
     */
    public List<PaymentController.PaymentInputType> getCancelReturnTypes() {

        // A successfully parsed list is cached even when it is empty. A missing array or a non-int
        // element resets the field to null, so nothing is cached and later calls parse again.
        if (mReverseInputTypes == null) {
            try {
                JSONArray inputTypesArr = getJSON().getJSONArray(Consts.ReverseCPInputTypes);
                int arrLen = inputTypesArr.length();
                mReverseInputTypes = new ArrayList<>(arrLen);

                PaymentController.PaymentInputType inputType;

                int intVal;
                for (int i = 0; i < arrLen; i++) {

                    intVal = inputTypesArr.getInt(i);
                    inputType = PaymentController.PaymentInputType.fromValue(intVal);
                    // Codes for which fromValue gives null are skipped, so the list can be shorter
                    // than the array.
                    if (inputType != null) {
                        mReverseInputTypes.add(inputType);
                    }
                }
            } catch (Exception ignored) {
                mReverseInputTypes = null;
            }
        }

        return mReverseInputTypes;
    }

    /**
     * State 500 marks a reversal. getState returns 0 when State is missing, so a missing State
     * counts as not a reverse.
     */
    public boolean isReverse() {
        return getState() == 500;
    }

    public int getState() {

        int iState = 0;

        try {
            iState = getJSON().getInt(Consts.State);
        } catch (Exception ignored) {
        }

        return iState;
    }

    /**
     * Returns 0 when Substate is missing or unreadable; 0 never equals PAYMENT_OK_STATE.
     */
    private int getSubState() {

        int iSubstate = 0;

        try {
            iSubstate = getJSON().getInt(Consts.Substate);
        } catch (Exception ignored) {
        }

        return iSubstate;
    }

    private String getStateDisplayFromJSON() {

        String iStateDisplay = "";

        try {
            iStateDisplay = getJSON().has(Consts.StateDisplay) && !getJSON().isNull(Consts.StateDisplay) ? getJSON().getString(Consts.StateDisplay) : "";
        } catch (Exception ignored) {
        }

        return iStateDisplay;
    }

    private String getLine1() {

        String iLine1 = "";

        try {
            iLine1 = getJSON().has(Consts.Line1) && !getJSON().isNull(Consts.Line1) ? getJSON().getString(Consts.Line1) : "";
        } catch (Exception ignored) {
        }

        return iLine1;
    }

    /**
     * Unlike getLine1, defaults to null so that getStateDisplay can tell an absent Line2 from an
     * empty one.
     */
    private String getLine2() {

        String iLine2 = null;

        try {
            iLine2 = getJSON().has(Consts.Line2) && !getJSON().isNull(Consts.Line2) ? getJSON().getString(Consts.Line2) : null;
        } catch (Exception ignored) {
        }

        return iLine2;
    }

    /**
     * Built fresh on every call and never cached. Returns null when ExternalPayment is absent or
     * not an object.
     */
    public ExternalPayment getExternalPayment() {
        ExternalPayment externalPayment = null;
        try {
            externalPayment = new ExternalPayment(getJSON().getJSONObject(Consts.ExternalPayment));
        } catch (Exception ignored) { }

        return externalPayment;
    }

    public String getReceiptEmail() {
        String receiptEmail = "";
        try {
            // org.json isNull is true both for a missing key and for JSON null, so this single
            // check returns "" in both cases. A getString failure leaves "" too; getReceiptPhone
            // works the same way.
            receiptEmail = !getJSON().isNull(Consts.ReceiptEmail) ? getJSON().getString(Consts.ReceiptEmail) : "";
        } catch (JSONException e) { }

        return receiptEmail;
    }

    public String getReceiptPhone() {
        String receiptPhone = "";
        try {
            receiptPhone = !getJSON().isNull(Consts.ReceiptPhone) ? getJSON().getString(Consts.ReceiptPhone) : "";
        } catch (JSONException ignored) { }

        return receiptPhone;
    }

    /**
     * Retrieval Reference Number
     *
     * @return RRN
     */
    public String getRRN() {

        String rrn = "";
        try {
            rrn = getJSON().has(Consts.RRN) && !getJSON().isNull(Consts.RRN) ? getJSON().getString(Consts.RRN) : "";
        } catch (Exception ignored) { }

        return rrn;
    }

    /**
     * Caches the wrapper once it has been built. When FiscalInfo is absent or not an object, the
     * field stays null and the next call tries again.
     */
    public FiscalInfo getFiscalInfo() {

        if (fiscalInfo == null) {
            try {
                fiscalInfo = new FiscalInfo(getJSON().getJSONObject(Consts.FiscalInfo));
            } catch (Exception ignored) {
                fiscalInfo = null;
            }
        }

        return fiscalInfo;
    }

    public List<Tax> getTaxes() {
        return getEntityList(Consts.Taxes, Tax.class);
    }

    public List<TaxContribution> getTaxContributions() {
        return getEntityList(Consts.TaxContributions, TaxContribution.class);
    }

    public TaxMode getTaxMode() {

        // -1 is passed as the default, which lies outside the valid range. Only 0 and 1 map to a
        // mode: 1 gives FOR_TOTAL, while -1 (absent), 2 or any negative value gives null.
        int m = getInt(Consts.TaxCalcMode, -1);
        return m >= 0 && m < TaxMode.values().length ? TaxMode.values()[m] : null;
    }

    public String getTaxSystemName() {
        return getString(TransactionItem.Consts.TaxSystemName, "");
    }

    public List<Purchase> getPurchases() {
        // Parses the list only when AuxData exists and holds a non-null Purchases value; otherwise
        // returns null. The list keeps array order and is cached once built.
        if (this.purchases == null &&
                getAuxData() != null &&
                getAuxData().has(Purchase.Consts.Purchases) &&
                !getAuxData().isNull(Purchase.Consts.Purchases)) {

            try {
                JSONArray jArray = getAuxData().getJSONArray(Purchase.Consts.Purchases);
                if (jArray != null) {
                    this.purchases = new ArrayList<>(jArray.length());
                    for (int i = 0; i < jArray.length(); i++) {
                        this.purchases.add(new Purchase(jArray.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // A JSONException, for example from an element that is not an object, discards the
                // partial list. The method then returns null and the next call parses again.
                this.purchases = null;
            }
        }
        return this.purchases;
    }

    /**
     * Mutable, serializable Map.Entry that holds one QR title/data pair produced by getQR. equals
     * and hashCode follow the Map.Entry contract, so it compares equal to any entry with the same
     * key and value.
     */
    private static class SimpleEntry<K, V> implements Map.Entry<K, V>, Serializable {

        private static final long serialVersionUID = -8499721149061103585L;

        private K key;

        private V value;

        protected SimpleEntry() {
        }

        protected void setKeyValue(K theKey, V theValue) {
            this.key = theKey;
            this.value = theValue;
        }

        public SimpleEntry(K theKey, V theValue) {
            this.key = theKey;
            this.value = theValue;
        }

        /**
         * Copies the key and value references of another entry; the objects themselves are shared,
         * not duplicated.
         */
        public SimpleEntry(Map.Entry<? extends K, ? extends V> copyFrom) {
            this.key = copyFrom.getKey();
            this.value = copyFrom.getValue();
        }

        @Override
        public K getKey() {
            return this.key;
        }

        @Override
        public V getValue() {
            return this.value;
        }

        @Override
        public V setValue(V object) {
            // Returns the previous value, as Map.Entry.setValue requires; the key cannot be
            // changed through this interface.
            V result = this.value;
            this.value = object;
            return result;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof Map.Entry) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
                // Null-safe on both sides: two null keys are equal, and a null value equals only a
                // null value.
                return (this.key == null ? entry.getKey() == null : this.key
                        .equals(entry.getKey()))
                        && (this.value == null ? entry.getValue() == null
                        : this.value.equals(entry.getValue()));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XOR of the key and value hashes, with 0 standing for null. For example, the key "a"
            // with the value "a" hashes to 0, since h ^ h is 0.
            return (this.key == null ? 0 : this.key.hashCode())
                    ^ (this.value == null ? 0 : this.value.hashCode());
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Wraps the ExternalPayment sub-object: a type, a link and a list of titled QR data items. The
     * QR list is cached in QRDatas after its first successful parse.
     */
    public static class ExternalPayment extends AbstractEntity {

        /**
         * Cache for getQR; null until a parse succeeds.
         */
        private ArrayList<Map.Entry<String, String>> QRDatas;

        public ExternalPayment(JSONObject json) {
            super(json);
        }

        private static class Consts {

            private static final String Type = "Type";
            private static final String Link = "Link";
            /**
             * The JSON key is "QRDatas" even though the constant is named QRData.
             */
            private static final String QRData = "QRDatas";
            private static final String Title = "Title";
            private static final String Data = "Data";

        }

        public enum Type {
            LINK,
            QR
        }

        /**
         * 1 maps to LINK and 2 to QR. A missing Type, or a value of 0 or 3 and above, throws
         * inside the try and yields LINK, so the result is never null.
         */
        public Type getType() {
            Type type;
            try {
                // server values are 1-based
                type = ExternalPayment.Type.values()[getJSON().getInt(Consts.Type) - 1];
            } catch (Exception ignored) {
                type = ExternalPayment.Type.LINK;
            }

            return type;
        }

        public String getLink() {
            String link = "";
            try {
                // Returns null, not "", when Link is absent or JSON null; the initial "" is kept
                // only when the read throws JSONException.
                link = getJSON().has(Consts.Link) && !getJSON().isNull(Consts.Link) ? getJSON().getString(Consts.Link) : null;
            } catch (JSONException ignored) { }

            return link;
        }

        public ArrayList<Map.Entry<String, String>> getQR(){

            // Builds the list once and keeps array order; a missing Title or Data becomes "". A
            // missing QRDatas array or a non-object element gives null without caching, so later
            // calls try again.
            if (this.QRDatas == null) {

                try {
                    JSONArray jQRDataArray = getJSON().getJSONArray(Consts.QRData);
                    int length = jQRDataArray.length();
                    this.QRDatas = new ArrayList<>(length);

                    JSONObject jQRDataItem;
                    String title, data;
                    for (int i = 0; i < length; i++) {
                        jQRDataItem = jQRDataArray.getJSONObject(i);

                        title = jQRDataItem.has(Consts.Title) && !jQRDataItem.isNull(Consts.Title) ? jQRDataItem.getString(Consts.Title) : "";
                        data = jQRDataItem.has(Consts.Data) && !jQRDataItem.isNull(Consts.Data) ? jQRDataItem.getString(Consts.Data) : "";

                        this.QRDatas.add(new SimpleEntry<>(title, data));
                    }
                } catch (JSONException ignored) {
                    this.QRDatas = null;
                }
            }

            return this.QRDatas;
        }
    }

    /**
     * Wraps the fiscal receipt data of the transaction. The getters differ in their defaults: some
     * give null when the value is absent, some "" and some 0, as noted on each.
     */
    public static class FiscalInfo extends AbstractEntity {

        /**
         * Unlike the outer formatter, no locale is passed, so the JVM default locale applies; no
         * time zone is set either.
         */
        private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        public FiscalInfo(JSONObject json) {
            super(json);
        }

        private static final class Consts {

            private static final String FiscalDocumentNumber = "FiscalDocumentNumber";
            private static final String FiscalStorageNumber = "FiscalStorageNumber";
            private static final String FiscalMark = "FiscalDocumentMark";
            private static final String FiscalDeviceID = "PrinterSerialNumber";
            private static final String FiscalPrinterRegNumber = "PrinterRegNumber";
            private static final String FiscalCVC = "PrinterCryptographicVerificationCode";
            private static final String FiscalDocSN = "PrinterDocSerialNumber";
            private static final String FiscalPrinterShift = "PrinterShift";
            private static final String FiscalDatetime = "FiscalDatetime";
            private static final String FiscalStatus = "FiscalStatus";
        }

        /**
         * Returns null when the code is absent, JSON null or unreadable.
         */
        public String getCVC() {

            String cvc = null;

            try {
                cvc = getJSON().has(Consts.FiscalCVC) && !getJSON().isNull(Consts.FiscalCVC) ? getJSON().getString(Consts.FiscalCVC) : null;
            } catch (Exception ignored) { }

            return cvc;
        }

        public String getFiscalDocumentNumber() {

            String fiscalDocumentNumber = "";

            try {
                // Three outcomes: an absent key gives "", a key present with JSON null gives null,
                // and otherwise the string is returned. getFiscalStorageNumber behaves the same
                // way.
                fiscalDocumentNumber = getJSON().has(Consts.FiscalDocumentNumber) ? (getJSON().isNull(Consts.FiscalDocumentNumber) ? null : getJSON().getString(Consts.FiscalDocumentNumber)) : "";
            } catch (Exception ignored) { }

            return fiscalDocumentNumber;
        }

        public String getFiscalStorageNumber() {

            String fiscalStorageNumber = "";

            try {
                fiscalStorageNumber = getJSON().has(Consts.FiscalStorageNumber) ? (getJSON().isNull(Consts.FiscalStorageNumber) ? null : getJSON().getString(Consts.FiscalStorageNumber)) : "";
            } catch (Exception ignored) { }

            return fiscalStorageNumber;
        }

        public String getFiscalMark() {

            String fiscalMark = null;

            try {
                // Returns null, not "", when the mark is absent or JSON null.
                fiscalMark = getJSON().has(Consts.FiscalMark) && !getJSON().isNull(Consts.FiscalMark) ? getJSON().getString(Consts.FiscalMark) : null;
            } catch (Exception ignored) { }

            return fiscalMark;
        }

        public String getFiscalDeviceID() {
            String fiscalDeviceID = "";

            try {
                // Absent and JSON null both give "", unlike getFiscalDocumentNumber, which returns
                // null for JSON null; getFiscalDeviceRegNumber matches this one.
                fiscalDeviceID = getJSON().has(Consts.FiscalDeviceID) ? (getJSON().isNull(Consts.FiscalDeviceID) ? "" : getJSON().getString(Consts.FiscalDeviceID)) : "";
            } catch (Exception ignored) { }

            return fiscalDeviceID;
        }

        public String getFiscalDeviceRegNumber() {

            String fiscalDeviceID = "";

            try {
                fiscalDeviceID = getJSON().has(Consts.FiscalPrinterRegNumber) ? (getJSON().isNull(Consts.FiscalPrinterRegNumber) ? "" : getJSON().getString(Consts.FiscalPrinterRegNumber)) : "";
            } catch (Exception ignored) { }

            return fiscalDeviceID;
        }

        public int getFiscalDocSN() {

            int fiscalDocSN = 0;

            try {
                // Returns 0 when the value is absent, null or not an int; getFiscalPrinterShift
                // behaves the same way.
                fiscalDocSN = getJSON().has(Consts.FiscalDocSN) && !getJSON().isNull(Consts.FiscalDocSN) ? getJSON().getInt(Consts.FiscalDocSN) : 0;
            } catch (Exception ignored) { }

            return fiscalDocSN;
        }

        public int getFiscalPrinterShift() {

            int fiscalPrinterShift = 0;

            try {
                fiscalPrinterShift = getJSON().has(Consts.FiscalPrinterShift) && !getJSON().isNull(Consts.FiscalPrinterShift) ? getJSON().getInt(Consts.FiscalPrinterShift) : 0;
            } catch (Exception ignored) { }

            return fiscalPrinterShift;
        }

        public Date getFiscalDatetime() {

            Date date = null;

            try {
                // Returns null when FiscalDatetime is absent, null or does not match the pattern.
                if (getJSON().has(Consts.FiscalDatetime) && !getJSON().isNull(Consts.FiscalDatetime)) {

                    date = DateTimeFormat.parse(getJSON().getString(Consts.FiscalDatetime));
                }
            } catch (Exception ignored) { }

            return date;
        }

        public FiscalStatus getFiscalStatus() {

            // NONE is kept when FiscalStatus is missing or not an int; FromInt also gives NONE for
            // an int with no matching constant.
            FiscalStatus fiscalStatus = FiscalStatus.NONE;

            try {
                fiscalStatus = FiscalStatus.FromInt(getJSON().getInt(Consts.FiscalStatus));
            } catch (Exception ignored) { }

            return fiscalStatus;
        }

        /**
         * Codes are 0, 1, 2 and 4, and no constant has the code 3.
         */
        public enum FiscalStatus {

            NONE(0),
            CREATED(1),
            SUCCESS(2),
            FAILURE(4);

            int value;

            /**
             * Linear search over values() by stored code. An unmatched code, for example 3,
             * returns NONE rather than null, unlike DisplayMode.fromInt.
             */
            public static FiscalStatus FromInt(int value) {

                for (FiscalStatus fiscalStatus : FiscalStatus.values()) {
                    if (fiscalStatus.getValue() == value) {
                        return fiscalStatus;
                    }
                }

                return NONE;
            }

            FiscalStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
