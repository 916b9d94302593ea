/*
 * Console demo that runs a card trade through PosTradeManager. main calls open, which creates the
 * manager, registers a DemoCallback as its trade listener and checks the serial port. Only if that
 * check succeeds does startGoodsTrade set the transaction and run it with a timeout of 20. Results
 * arrive through the callback, which prints swiped-card data to standard output and ignores the
 * other events.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

public class DemoApp {
    private boolean opened;
    private PosTradeManager posApi;
    /**
     * One callback object is created with the app, so every call to open registers the same
     * listener.
     */
    private DemoCallback listener = new DemoCallback();

    /**
     * Prints fail and exits when the port check fails; the trade is never started without a
     * successful open.
     */
    public static void main(String[]args){
        System.out.println("main");
        DemoApp app = new DemoApp();
        if (app.open()) {
            app.startGoodsTrade();
        }else{
            System.out.println("fail");
        }
    }
    /**
     * Reuses an existing manager. The listener is set on every call, before the port is checked,
     * and the result of the check is returned as is.
     */
    public boolean open() {
        if (posApi == null) {
            posApi = new PosTradeManager();
        }
        posApi.setTradeListener(listener);
        System.out.println("open");
        // The reader's serial port: COM4, unless the system property "port" names another.
        return posApi.sendCommandAndCheck(System.getProperty("port", "COM4"));
    }

    /**
     * Prints success or fail from the boolean that getPinBlock returns. Any exception is printed
     * and swallowed, and the method returns nothing either way.
     */
    public void getPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int timeout) {
        System.out.println("getpin");
        if (posApi == null) {
            posApi = new PosTradeManager();
        }
        try {
            System.out.println("begin get");
            boolean res = posApi.getPinBlock(encryptType, keyIndex, maxLen, typeFace, cardNo, data, timeout);
            if (res)
                System.out.println("success");
            else
                System.out.println("fail");
        } catch (Exception e) {
            System.out.println("begin fail");
            e.printStackTrace();

        }
    }

    /**
     * Needs open to have run first, since posApi is only created there or in getPin; while it is
     * still null, the first call throws NullPointerException. The three strings go to
     * setTransactionInfo unchanged, together with the goods mode.
     */
    public void startGoodsTrade(){
       PosTradeManager.TransactionType mode = PosTradeManager.TransactionType.GOODS;
       posApi.setTransactionInfo("100","","156",mode);
       // Prints the boolean returned by doTradeWithTimeout. Any card data arrives separately,
       // through the callback.
       boolean res = posApi.doTradeWithTimeout(20);
        System.out.println(res);
    }
    /**
     * Only onRequestWaitingUser and onDoTradeResult act; the other callbacks have empty bodies.
     */
    public class DemoCallback implements PosTradeManager.TradeListener {

        @Override
        public void onRequestWaitingUser() {
            System.out.println("please insert/swipe/tap card");
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> data) {

            // Results other than MCR are ignored, and nothing is printed for them.
            if (result == QPOSService.DoTradeResult.MCR) {
                String cardInfo = "swipe card result\n";
                String formatId = (String) data.get("formatID");
                // A formatID of 31, 40, 37, 17, 11 or 10 reads the track-block, PIN-block and
                // MAC-block keys. Any other value, including a missing one, takes the else branch,
                // which reads the encrypted-track keys.
                if (formatId != null && !"".equals(formatId) && (formatId.equals("31") || formatId.equals("40") || formatId.equals("37") || formatId.equals("17") || formatId.equals("11") || formatId.equals("10"))) {
                    String maskedPAN = (String) data.get("maskedPAN");
                    String expiryDate = (String) data.get("expiryDate");
                    String cardHolderName = (String) data.get("cardholderName");
                    String serviceCode = (String) data.get("serviceCode");
                    String trackblock = (String) data.get("trackblock");
                    String psamId = (String) data.get("psamId");
                    String posId = (String) data.get("posId");
                    String pinblock = (String) data.get("pinblock");
                    String macblock = (String) data.get("macblock");
                    String activateCode = (String) data.get("activateCode");
                    String trackRandomNumber = (String) data.get("trackRandomNumber");

                    // Keys that are absent from data come back null and are printed as the text
                    // null.
                    cardInfo += "formatID: " + formatId + "\n";
                    cardInfo += "maskedPAN: " + maskedPAN + "\n";
                    cardInfo += "expiryDate: " + expiryDate + "\n";
                    cardInfo += "cardHolderName: " + cardHolderName + "\n";
                    cardInfo += "serviceCode " + serviceCode + "\n";
                    cardInfo += "trackblock: " + trackblock + "\n";
                    cardInfo += "psamId: " + psamId + "\n";
                    cardInfo += "posId: " + posId + "\n";
                    cardInfo += "pinblock " + pinblock + "\n";
                    cardInfo += "macblock: " + macblock + "\n";
                    cardInfo += "activateCode: " + activateCode + "\n";
                    cardInfo += "trackRandomNumber: " + trackRandomNumber + "\n";

                } else {
                    String orderID = (String) data.get("orderId");
                    String maskedPAN = (String) data.get("maskedPAN");
                    String expiryDate = (String) data.get("expiryDate");
                    String cardHolderName = (String) data.get("cardholderName");
                    String serviceCode = (String) data.get("serviceCode");
                    String track1Length = (String) data.get("track1Length");
                    String track2Length = (String) data.get("track2Length");
                    String track3Length = (String) data.get("track3Length");
                    String encTracks = (String) data.get("encTracks");
                    String encTrack1 = (String) data.get("encTrack1");
                    String encTrack2 = (String) data.get("encTrack2");
                    // A trailing F or f is replaced with 0; a missing track 2 stays missing.
                    if (encTrack2 != null && encTrack2.toUpperCase().endsWith("F")) {
                        encTrack2 = encTrack2.substring(0, encTrack2.length() - 1) + "0";
                    }
                    String encTrack3 = (String) data.get("encTrack3");
                    // "".endsWith(encTrack3) is true only for an empty string, so this branch runs
                    // for any non-empty track 3. Example: 1234ABCF becomes 1234ABC0.
                    if (encTrack3 != null && !"".endsWith(encTrack3)) {
                        if (encTrack3.toUpperCase().endsWith("F")) {
                            encTrack3 = encTrack3.substring(0, encTrack3.length() - 1) + "0";
                        }
                    }
                    String partialTrack = (String) data.get("partialTrack");
                    String pinKsn = (String) data.get("pinKsn");
                    String trackksn = (String) data.get("trackksn");
                    String pinBlock = (String) data.get("pinBlock");
                    String encPAN = (String) data.get("encPAN");
                    String trackRandomNumber = (String) data.get("trackRandomNumber");
                    String pinRandomNumber = (String) data.get("pinRandomNumber");
                    String newPinBlock = (String) data.get("newPin");

                    // The order id line is added only when the key is present and non-empty; every
                    // other field is printed even when null.
                    if (orderID != null && !"".equals(orderID)) {
                        cardInfo += "orderID:" + orderID + "\n";
                    }
                    // formatID is printed in this branch too, and is null when the key was
                    // missing.
                    cardInfo += "formatID: " + formatId + "\n";
                    cardInfo += "maskedPAN: " + maskedPAN + "\n";
                    cardInfo += "expiryDate: " + expiryDate + "\n";
                    cardInfo += "cardHolderName: " + cardHolderName + "\n";

                    cardInfo += "pinKsn: " + pinKsn + "\n";
                    cardInfo += "trackksn: " + trackksn + "\n";
                    cardInfo += "serviceCode: " + serviceCode + "\n";
                    cardInfo += "track1Length: " + track1Length + "\n";
                    cardInfo += "track2Length: " + track2Length + "\n";
                    cardInfo += "track3Length: " + track3Length + "\n";
                    cardInfo += "encTracks: " + encTracks + "\n";
                    cardInfo += "encTrack1: " + encTrack1 + "\n";
                    cardInfo += "encTrack2: " + encTrack2 + "\n";
                    cardInfo += "encTrack3: " + encTrack3 + "\n";
                    cardInfo += "partialTrack: " + partialTrack + "\n";
                    cardInfo += "pinBlock: " + pinBlock + "\n";
                    cardInfo += "newPinBlock : " + newPinBlock + "\n";
                    cardInfo += "encPAN: " + encPAN + "\n";
                    cardInfo += "trackRandomNumber: " + trackRandomNumber + "\n";
                    cardInfo += "pinRandomNumber: " + pinRandomNumber + "\n";
                }
                System.out.println(cardInfo);
            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onPromptState(PosTradeManager.PosPromptType type) {

        }
    }
}
