/*
 * Drives a TCP payment terminal that exchanges BER-TLV messages framed by a two-byte length, and
 * exposes connect, settings, sale, void, refund and settlement through one shared instance. start
 * launches a ConnectThread that opens the socket and hands it to a CommunicationThread, which
 * reads bytes, frames them with Message and publishes each parsed response. Each operation builds
 * a BerTLVRequest, passes it through submit to CommunicationThread.write, and blocks until a
 * response arrives or the wait times out. It then checks that the terminal echoed the operation
 * code, POS id and ERN before reading the approval tag. setTransactionData must be called before
 * sale, void_ or refund, and IOMonitor pairs each written request with the next framed response.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import android.content.Context;
import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVRequest;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.ArrayUtils;

public class TtkClient implements ITtkReaderHandler {
    public final static String LogTag = "Ttk.Client";
    /**
     * Formats the local time as 14 digits, year first down to seconds; every request sends this
     * value under tag 0x1E through putHex.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed client
     * to other threads.
     */
    private static volatile TtkClient instance;
    private ReaderListener readerListener;
    /**
     * connectMonitor lets waitForOpen wait for ConnectThread and CommunicationThread to finish
     * setup. IOMonitor guards request and response, which pass between write and the reader loop.
     */
    private final Object connectMonitor = new Object(), IOMonitor = new Object();
    /**
     * While false, the connect and communication threads skip onConnectionChanged(true),
     * onStartInit and onStopInit. setSettings clears it around its own reconnect and restores it
     * in its finally block.
     */
    private volatile boolean notifyStopInit = true;

    private Settings settings;
    private Context context;

    private ConnectThread connectThread;

    /**
     * Stored by setTransactionData and read, never cleared, by sale, void_ and refund. ern is also
     * compared with the ERN the terminal echoes in its reply.
     */
    private String posID, transactionID, currencyCode, description;
    private int ern;
    private BigDecimal amount;

    /**
     * Only the first call's context and listener are kept. Later calls return the existing
     * instance and ignore their arguments, so the listener can then be changed only through
     * setListener.
     */
    public static TtkClient getInstance(Context context, ReaderListener readerListener) {

        if (instance == null)
            synchronized (TtkClient.class) {
                if (instance == null) {
                    instance = new TtkClient(context, readerListener);
                }
            }

        return instance;
    }

    private TtkClient(Context context, ReaderListener readerListener) {
        this.context = context;
        this.readerListener = readerListener;
        settings = new Settings();
    }

    private void log(String log) {
        if (PaymentController.DEBUG) Log.d(LogTag, log);
    }

    /**
     * Does nothing when already connected. Otherwise it tears down any pending attempt before
     * creating a new ConnectThread, so only one connect thread is referenced. It returns at once
     * and the socket opens asynchronously, so callers must poll isConnected or use waitForOpen.
     */
    private void start(String host, int port) {
        if (!isConnected()) {
            log("start " + host + ":" + port);
            stopConnection();
            connectThread = new ConnectThread(host, port);
            connectThread.start();
        }
    }

    @Override
    public synchronized void start() {
        start(settings.getHost(), settings.getPort());
    }

    @Override
    public synchronized void stop() {
        // When a connection exists the listener is dropped first, so the disconnect that the
        // closing threads report reaches no listener.
        if (connectThread != null) readerListener = null;
        stopConnection();
    }

    /**
     * Closing the socket aborts a pending connect or read. Interrupting the communication thread
     * breaks its IOMonitor wait or its sleep, which sends it through its exception path.
     * connectThread is null afterwards, so isConnected turns false at once.
     */
    private synchronized void stopConnection() {
        if (connectThread != null) {
            log("stop");
            connectThread.stopClient();

            if (connectThread.communicationThread != null)
                connectThread.communicationThread.interrupt();

            connectThread = null;
        }
    }


    @Override
    public boolean isConnected() {
        // The communication thread is created only after the socket connected and its streams were
        // obtained, so requiring it ensures submit has a thread to write through.
        return connectThread != null &&
                connectThread.communicationThread != null &&
                connectThread.clientSocket != null &&
                connectThread.clientSocket.isConnected();
    }

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    @Override
    public boolean setSettings(ISettings isettings) {
        // result stays false unless the terminal approves the service request below.
        boolean result = false;

        try {
            // Only this package's Settings type is accepted; null and any other ISettings
            // implementation are rejected.
            if (isettings == null || !(isettings instanceof Settings)) {
                log("invalid settings");
                return false;
            }

            log("apply settings");

            Settings newSettings = (Settings) isettings;

            // An equal configuration returns true without contacting the terminal; the finally
            // block still resets notifyStopInit.
            if (settings.equals(newSettings)) return true;

            // False only when already connected to the same port and host. For example, a
            // disconnected client with unchanged host and port still counts as changed and
            // reconnects. String.valueOf lets a null host compare as the text "null" instead of
            // throwing.
            boolean endpointChanged = !(isConnected() && settings.getPort() == newSettings.getPort() && String.valueOf(settings.getHost()).equals(String.valueOf(newSettings.getHost())));

            if (endpointChanged) {
                stopConnection();
                // Silences listener callbacks for this internal reconnect; the finally block turns
                // them back on.
                notifyStopInit = false;
                start(newSettings.getHost(), newSettings.getPort());
            }

            // After a reconnect, waitForOpen gives the new socket up to 3 seconds before the login
            // exchange is skipped and false is returned.
            if (isConnected() || waitForOpen()) {
                // A fixed ERN for this service exchange; the reply must echo it back as "999".
                int ERN = 999;
                BerTLVParseResult response = submit(new BerTLVRequest()
                        .putTag(new BerTLVTag(0x01).putString(Operation.SERVICE.getCode()))
                        .putTag(new BerTLVTag(0x1A).putBCD(45L))
                        .putTag(new BerTLVTag(0x5F00).putString(newSettings.getEmail() + ":" + newSettings.getPassword()))
                        .putTag(new BerTLVTag(0x02).putString(newSettings.getPosID()))
                        .putTag(new BerTLVTag(0x03).putString(String.valueOf(ERN)))
                        .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, (byte) 0x00}))
                        .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
                );

                // A null response means a 60-second timeout or a lost connection; false is
                // returned without closing anything.
                if (response == null) return false;

                BerTLVTag operation = response.find(0x81);
                BerTLVTag poid = response.find(0x82);
                BerTLVTag ern = response.find(0x83);
                BerTLVTag approved = response.find(0xA1);

                // A reply that lacks any of the four echo tags drops the connection as well as
                // failing.
                if (operation == null || poid == null || ern == null || approved == null) {
                    stopConnection();
                    return false;
                }

                // All four must hold, compared case-insensitively: operation "SRV", the new POS
                // id, ERN "999" and approval "Y".
                result = Operation.SERVICE.getCode().equalsIgnoreCase(operation.getString()) &&
                        newSettings.getPosID().equalsIgnoreCase(poid.getString()) &&
                        String.valueOf(ERN).equalsIgnoreCase(ern.getString()) &&
                        approved.getString().equalsIgnoreCase("Y");

                if (result) {
                    // Settings are replaced only on approval. On rejection the previous object
                    // stays even if the socket was just reopened to the new endpoint.
                    settings = newSettings;
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a tag accessor failing on a malformed reply, makes the call
            // return false.
            ex.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early returns above, so callbacks are never left
            // disabled.
            notifyStopInit = true;
        }

        return result;
    }

    @Override
    public ISettings getSettings() {
        return settings;
    }

    @Override
    public void setTransactionData(String posID, int ern, String tranRRN, BigDecimal amount, String currencyCode, String description) {
        // tranRRN becomes transactionID, which void_ and refund send under tag 0x18 to identify
        // the original transaction.
        log("setTransactionData " + posID + ", " + ern + ", " + tranRRN + ", " + amount + ", " + currencyCode + ", " + description);
        this.posID = posID;
        this.ern = ern;
        this.transactionID = tranRRN;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.description = description;
    }

    @Override
    public PaymentOperationResult sale() {
        // Sends a purchase built from the stored transaction fields. It returns success with the
        // RRN only when the reply echoes "PUR", the same POS id and ERN, and carries approval "Y".
        try {
            if (isConnected()) {
                log("sale " + amount);

                BerTLVParseResult response = submit(new BerTLVRequest()
                        .putTag(new BerTLVTag(0x01).putString(Operation.TR_PURCHASE.getCode()))
                        .putTag(new BerTLVTag(0x02).putString(String.valueOf(posID)))
                        .putTag(new BerTLVTag(0x03).putString(String.valueOf(ern)))
                        .putTag(new BerTLVTag(0x04).putAmount(amount))
                        .putTag(new BerTLVTag(0x1B).putString(currencyCode))
                        .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, (byte) 0x00}))
                        .putTag(new BerTLVTag(0x0D).putString(description))
                        .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
                );

                if (response != null) {
                    BerTLVTag operation = response.find(0x81);
                    BerTLVTag poid = response.find(0x82);
                    BerTLVTag ern = response.find(0x83);
                    BerTLVTag approved = response.find(0xA1);
                    // An echo that is missing or mismatched ends in the plain failure at the
                    // bottom, which carries no error message.
                    if (operation != null && poid != null && ern != null &&
                            Operation.TR_PURCHASE.getCode().equalsIgnoreCase(operation.getString()) &&
                            posID.equalsIgnoreCase(poid.getString()) &&
                            String.valueOf(this.ern).equalsIgnoreCase(ern.getString())) {

                        // A matching echo without approval "Y" becomes a failure that carries
                        // getErrorMessage's text. On approval the RRN comes from getRrn and is
                        // null when the reply lacks tag 0x98.
                        return approved != null && approved.getString().equalsIgnoreCase("Y") ? (PaymentOperationResult) new PaymentOperationResult()
                                .setRrn(getRrn(response))
                                .setSuccess(true)
                                : (PaymentOperationResult) new PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(getErrorMessage(response));
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when not connected, when there is no response, when the echo does not match, or
        // after an exception.
        return (PaymentOperationResult) new PaymentOperationResult()
                .setSuccess(false);
    }

    @Override
    public PaymentOperationResult void_() {
        try {
            if (isConnected()) {
                log("void " + transactionID + "; " + amount);

                BerTLVParseResult response = submit(new BerTLVRequest()
                        .putTag(new BerTLVTag(0x01).putString(Operation.TR_VOID.getCode()))
                        .putTag(new BerTLVTag(0x02).putString(String.valueOf(posID)))
                        .putTag(new BerTLVTag(0x03).putString(String.valueOf(ern)))
                        .putTag(new BerTLVTag(0x18).putString(transactionID))
                        .putTag(new BerTLVTag(0x04).putAmount(amount))
                        .putTag(new BerTLVTag(0x1B).putString(currencyCode))
                        .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, (byte) 0x00}))
                        .putTag(new BerTLVTag(0x0D).putString(description))
                        .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
                );

                if (response != null) {
                    BerTLVTag operation = response.find(0x81);
                    BerTLVTag poid = response.find(0x82);
                    BerTLVTag ern = response.find(0x83);
                    BerTLVTag approved = response.find(0xA1);
                    if (operation != null && poid != null && ern != null &&
                            Operation.TR_VOID.getCode().equalsIgnoreCase(operation.getString()) &&
                            posID.equalsIgnoreCase(poid.getString()) &&
                            String.valueOf(this.ern).equalsIgnoreCase(ern.getString())) {
                        return approved != null && approved.getString().equalsIgnoreCase("Y") ? (PaymentOperationResult) new PaymentOperationResult()
                                .setRrn(getRrn(response))
                                .setSuccess(true)
                                : (PaymentOperationResult) new PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(getErrorMessage(response));
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (PaymentOperationResult) new PaymentOperationResult()
                .setSuccess(false);
    }

    @Override
    public PaymentOperationResult refund() {
        try {
            if (isConnected()) {
                log("refund " + transactionID + "; " + amount);

                BerTLVParseResult response = submit(new BerTLVRequest()
                        .putTag(new BerTLVTag(0x01).putString(Operation.TR_REFUND.getCode()))
                        .putTag(new BerTLVTag(0x02).putString(String.valueOf(posID)))
                        .putTag(new BerTLVTag(0x03).putString(String.valueOf(ern)))
                        .putTag(new BerTLVTag(0x18).putString(transactionID))
                        .putTag(new BerTLVTag(0x04).putAmount(amount))
                        .putTag(new BerTLVTag(0x1B).putString(currencyCode))
                        .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, (byte) 0x00}))
                        .putTag(new BerTLVTag(0x0D).putString(description))
                        .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
                );

                if (response != null) {
                    BerTLVTag operation = response.find(0x81);
                    BerTLVTag poid = response.find(0x82);
                    BerTLVTag ern = response.find(0x83);
                    BerTLVTag approved = response.find(0xA1);
                    if (operation != null && poid != null && ern != null &&
                            Operation.TR_REFUND.getCode().equalsIgnoreCase(operation.getString()) &&
                            posID.equalsIgnoreCase(poid.getString()) &&
                            String.valueOf(this.ern).equalsIgnoreCase(ern.getString())) {
                        return approved != null && approved.getString().equalsIgnoreCase("Y") ? (PaymentOperationResult) new PaymentOperationResult()
                                .setRrn(getRrn(response))
                                .setSuccess(true)
                                : (PaymentOperationResult) new PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(getErrorMessage(response));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (PaymentOperationResult) new PaymentOperationResult()
                .setSuccess(false);
    }

    @Override
    public Result settlement(String posID) {
        Result result;

        try {
            if (isConnected()) {
                log("settlement");

                int ERN = 998;

                BerTLVParseResult response = submit(new BerTLVRequest()
                        .putTag(new BerTLVTag(0x01).putString(Operation.SERVICE.getCode()))
                        .putTag(new BerTLVTag(0x1A).putBCD(32L))
                        .putTag(new BerTLVTag(0x03).putString(String.valueOf(ERN)))
                        .putTag(new BerTLVTag(0x02).putString(posID))
                        .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, (byte) 0x00}))
                        .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime())))
                );

                if (response != null) {
                    BerTLVTag operation = response.find(0x81);
                    BerTLVTag poid = response.find(0x82);
                    BerTLVTag ern = response.find(0x83);
                    BerTLVTag approved = response.find(0xA1);

                    // Unlike sale, a missing approval tag here also yields a failure carrying the
                    // terminal's error text.
                    if (operation == null || poid == null || ern == null || approved == null) {
                        return new Result().setSuccess(false).setErrorMsg(getErrorMessage(response));
                    }

                    boolean r = Operation.SERVICE.getCode().equalsIgnoreCase(operation.getString()) &&
                            posID.equalsIgnoreCase(poid.getString()) &&
                            String.valueOf(ERN).equalsIgnoreCase(ern.getString()) &&
                            approved.getString().equalsIgnoreCase("Y");

                    result = new Result().setSuccess(r);
                    if (!r) return result.setErrorMsg(getErrorMessage(response));

                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Result().setSuccess(false);
    }

    private boolean waitForOpen() {
        // ConnectThread holds connectMonitor for its whole connect, so this block cannot start
        // while the socket is opening. If it starts first, wait releases the monitor and
        // CommunicationThread's notifyAll, or the 3-second limit, wakes it. With no connect thread
        // it just reports the current state.
        synchronized (connectMonitor) {
            if (connectThread != null && !isConnected()) {
                try {
                    connectMonitor.wait(3000);
                } catch (Exception e) {
                    e.printStackTrace(); //suppress interrupt exception
                }
            }

            return isConnected();
        }
    }

    private BerTLVParseResult submit(BerTLVRequest req) {
        // Returns null at once when not connected. Otherwise it blocks for up to 60 seconds in
        // write.
        log("submit " + req);

        return isConnected() ? connectThread.communicationThread.write(req) : null;
    }

    private String getErrorMessage(BerTLVParseResult response) {

        String errCode = null, errMessage = null;

        if (response.find(0x9B) != null) {
            errCode = response.find(0x9B).getString();
        }

        if (response.find(0xA0) != null) {
            byte[] sErrMessage = response.find(0xA0).getArray();
            if (sErrMessage != null && sErrMessage.length > 0) {
                try {
                    // The message bytes are decoded as Windows-1251. If decoding fails only the
                    // code, if any, is returned.
                    errMessage = Charset.forName("cp1251").decode(ByteBuffer.wrap(sErrMessage)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (errCode != null) {
            if (errMessage == null) errMessage = errCode;
            else errMessage = errCode + " " + errMessage;
        }

        return errMessage;
    }

    private String getRrn(BerTLVParseResult response) {
        // Returns null when the reply has no tag 0x98.
        String rrn = null;

        BerTLVTag t = response.find(0x98);
        if (t != null) rrn = t.getString();

        return rrn;
    }

    /**
     * Opens the socket on its own thread so start returns at once, then starts the
     * CommunicationThread that owns the streams.
     */
    private class ConnectThread extends Thread {

        private final String host;
        private final int port;

        private Socket clientSocket;

        private CommunicationThread communicationThread;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            // Holding connectMonitor for the whole connect keeps waitForOpen from checking the
            // state halfway; the 3-second connect timeout bounds how long it holds it.
            synchronized (connectMonitor) {
                try {
                    log("open socket " + host + ":" + port);

                    clientSocket = new Socket();
                    // Reads time out after 3 seconds, and the connect attempt is also limited to 3
                    // seconds.
                    clientSocket.setSoTimeout(3000);
                    clientSocket.connect(new InetSocketAddress(host, port), 3000);

                    // stopClient may have interrupted this thread while it connected; the new
                    // socket is then closed and nothing is reported.
                    if (isInterrupted()) {
                        clientSocket.close();
                        return;
                    }

                    log("socket ok");

                    if (readerListener != null && notifyStopInit) {
                        readerListener.onConnectionChanged(true);
                        readerListener.onStartInit();
                    }
                    // The constructor obtains both streams. An IOException from it is handled by
                    // the catch below like a failed connect.
                    communicationThread = new CommunicationThread(clientSocket);
                    communicationThread.start();

                } catch (IOException ex) {
                    ex.printStackTrace();

                    // A stale thread replaced by a newer start must not report or tear down the
                    // newer connection, so only the current connect thread does.
                    if (TtkClient.this.connectThread == this) {
                        if (readerListener != null) readerListener.onConnectionChanged(false);
                        TtkClient.this.stopConnection();
                    }
                }
            }
        }

        public void stopClient() {
            try {
                interrupt();
                // Closing the socket is what actually aborts a blocking connect; interrupt alone
                // does not.
                if (clientSocket != null) clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owns the socket streams. It reads incoming bytes, splits them into length-framed messages
     * and hands each parsed message to the thread blocked in write.
     */
    private class CommunicationThread extends Thread {
        private InputStream input;
        private OutputStream output;

        private Socket clientSocket;

        private BerTLVRequest request;
        private BerTLVParseResult response;

        public CommunicationThread(Socket clientSocket) throws IOException {
            this.clientSocket = clientSocket;
            this.input = clientSocket.getInputStream();
            this.output = clientSocket.getOutputStream();
        }

        @Override
        public void run() {
            log("communication started");
            // Wakes waitForOpen. communicationThread was assigned before start, so isConnected is
            // already true at this point.
            synchronized (connectMonitor) {
                connectMonitor.notifyAll();
            }

            // Completes the onStartInit and onStopInit pair announced by ConnectThread, unless
            // setSettings suppressed it.
            if (readerListener != null && notifyStopInit) readerListener.onStopInit(true);

            // incomeMessage is the frame being assembled; lastReceivedPortion holds bytes that
            // arrived past the end of an earlier frame.
            Message incomeMessage = null;
            byte[] lastReceivedPortion = null;
            byte[] readBuffer = new byte[1024];

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (IOMonitor) {
                        // No bytes are read until write has set a request; request is reset to
                        // null only in the exception path below.
                        while (request == null) {
                            IOMonitor.wait();
                        }
                    }

                    // Polling available every 50 ms keeps read from blocking. An interrupt during
                    // sleep throws and ends the loop through the catch block.
                    while (input.available() == 0) {
                        Thread.sleep(50);
                    }

                    int readLength = input.read(readBuffer);

                    if (readLength > 0) {
                        byte[] income = ArrayUtils.subarray(readBuffer, 0, readLength);

                        log("<< " + new String(income) + " [" + Utils.byteArrayToHexString(income).trim() + "]");

                        // A new frame is fed any leftover bytes first. Whatever exceeds that frame
                        // remains as the leftover.
                        if (incomeMessage == null) {
                            incomeMessage = new Message();
                            if (lastReceivedPortion != null) {
                                lastReceivedPortion = incomeMessage.put(lastReceivedPortion);
                            }
                        }
                        // If the leftover alone already completed the frame, the whole new chunk
                        // is kept as leftover instead of being appended.
                        byte[] outbound = incomeMessage.isFinished() ? income : incomeMessage.put(income);

                        // keep bytes beyond the current message for the next one
                        if (outbound != null && outbound.length > 0) {
                            if (lastReceivedPortion == null) lastReceivedPortion = outbound;
                            else lastReceivedPortion = ArrayUtils.addAll(lastReceivedPortion, outbound);
                        }

                        // A complete frame is parsed, published as the response and discarded
                        // under IOMonitor, so write's wait ends with that result.
                        if (incomeMessage.isFinished()) {
                            BerTLVParseResult message = BerTLVTag.Parse(incomeMessage.getContent());
                            synchronized (IOMonitor) {
                                response = message;
                                IOMonitor.notifyAll();
                                incomeMessage = null;
                            }
                        } else {
                            Thread.sleep(50);
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including an interrupt, reports the disconnect and clears the
                    // pending exchange. notifyAll makes a waiting write return null at once, and
                    // stopConnection then tears everything down.
                    synchronized (IOMonitor) {
                        e.printStackTrace();

                        if (readerListener != null) readerListener.onConnectionChanged(false);

                        request = null;
                        response = null;

                        IOMonitor.notifyAll();

                        TtkClient.this.stopConnection();
                    }
                    break;
                }
            }
        }

        //blocking, no multiply concurrent send
        public BerTLVParseResult write(BerTLVRequest request) {
            // Holds IOMonitor for the whole exchange so only one request is pending at a time;
            // IOMonitor.wait releases it so the reader loop can store the response.
            BerTLVParseResult result = null;

            synchronized (IOMonitor) {
                try {
                    this.request = request;
                    this.response = null;

                    byte[] sendRequest = buildRequest(request);

                    log(">> " + new String(sendRequest) + " [" + Utils.byteArrayToHexString(sendRequest).trim() + "]");

                    output.write(sendRequest);

                    // Wakes the reader loop if it is still waiting for its first request.
                    IOMonitor.notifyAll();

                    // wait while receive data or force stop thread
                    if (response == null) IOMonitor.wait(60000);

                    // Null when 60 seconds pass with no response or after the reader loop cleared
                    // it on failure.
                    result = response;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }
        }

        private byte[] buildRequest(BerTLVRequest request) {
            // Prefixes the encoded value with its length as a big-endian short; a 300-byte value,
            // for example, gets header bytes 0x01 0x2C.
            byte[] value = request.value();

            return ByteBuffer.allocate(value.length + 2)
                    .order(ByteOrder.BIG_ENDIAN)
                    .putShort((short) value.length)
                    .put(value)
                    .array();
        }
    }

    /**
     * Accumulates one frame: a two-byte big-endian length followed by that many payload bytes.
     */
    private class Message {

        /**
         * Stays -1 until at least two bytes have arrived.
         */
        int length = -1;

        byte[] content;

        // return part of portion computed as outbound (if buffer is bigger then message)
        byte[] put(byte[] portion) {
            // Appends the portion and reads the length once two bytes are present. For example,
            // header 0x00 0x05 sets length 5; if 10 bytes are in hand, content is cut to 7 and the
            // last 3 are returned as the start of the next frame.
            if (!isFinished()) {
                content = ArrayUtils.addAll(content, portion);

                if (length == -1) {
                    if (content != null && content.length > 1) {
                        String head = Utils.byteArrayToHexString(ArrayUtils.subarray(content, 0, 2));
                        // first received 2 bytes - received packet size for b-TLV protocol
                        length = decodeLength(head);
                    }
                }

                if (length >= 0) {
                    if (content.length > length + 2) {
                        byte[] outbound = ArrayUtils.subarray(content, length + 2, content.length);
                        content = ArrayUtils.subarray(content, 0, length + 2);
                        return outbound;
                    }
                }
            }

            return null;
        }

        int decodeLength(String data) {
            // The mask reads the header as unsigned, so 0xFF 0xFF gives 65535 rather than -1.
            return ByteBuffer.wrap(Utils.hexStringToByteArray(data)).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
        }

        boolean isFinished() {
            // True when content holds exactly the two header bytes plus length payload bytes.
            return content != null && (content.length - 2) == length;
        }

        byte[] getContent() {
            // Strips the two header bytes and returns only the payload, or null while the frame is
            // incomplete.
            return isFinished() ? ArrayUtils.subarray(content, 2, content.length) : null;
        }
    }

    /**
     * Three-letter operation codes sent under tag 0x01 and echoed back under tag 0x81.
     */
    private enum Operation {
        TR_PURCHASE("PUR", true), TR_REFUND("REF", true), TR_VOID("VOI", true),
        JOURNAL("JRN", true), RDN("RDN", true),

        SERVICE("SRV", false), INFORM("INF", false), DIALOG("DLG", false), ABORT("ABR", false);

        private String code;
        private boolean financial;

        public static Operation FromCode(String category) {
            // The match is exact and case-sensitive, and an unknown code returns null.
            Operation result = null;
            for (Operation cat : Operation.values()) {
                if (cat.getCode().equals(category)) {
                    result = cat;
                    break;
                }
            }

            return result;
        }

        Operation(String code, boolean financial) {
            this.code = code;
            this.financial = financial;
        }

        public String getCode() {
            return code;
        }

        public boolean isFinancial() {
            return financial;
        }
    }
}
