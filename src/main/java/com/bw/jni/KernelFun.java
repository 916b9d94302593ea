/*
 * Implements the app side of the native contactless kernel: it starts a transaction through
 * BwKernel and answers the kernel's callbacks. CallbackProcessKernel turns each callback's text
 * into TLV bytes, picks a handler by the low byte of the callback type, and returns a TLV string
 * or null as the reply. Card APDUs go to the PICC reader and random numbers come from SpFunctions.
 * The final transaction report becomes an OutputQPBOCResult posted through PbocCallbackHandler.
 * Restart, detection and kernel-type flags live in the static mKernelCommand, shared by every
 * instance; TransmitApduKernel raises the restart flag that KernelStart checks after the native
 * call returns.
 */
package com.bw.jni;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.bw.jni.entity.KernelType;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;
import com.bw.jni.message.OutcomeParameterSet;
import com.bw.jni.message.UserInterfaceRequestData;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Date;

public class KernelFun implements IKernelFun {

    private static final String TAG = "KernelFun";

    //Kernel种类状态代码
    public static volatile KernelCommand mKernelCommand = new KernelCommand();

    /**
     * Has no body, so this class keeps neither the transaction passed here nor the view passed to
     * setKernelView.
     */
    @Override
    public void setKernelTrans(StartKernel mTransaction) {
    }

    @Override
    public void setKernelView(IKernelView mKernelView) {
    }

    @Override
    public void KernelStart(byte[] senddata, byte[] outData) {
        // Cleared before each start so that a restart request left over from an earlier run cannot
        // carry into this one.
        mKernelCommand.setRestartTransact(false);
        // senddata is the built StartKernel request, and outData receives the kernel's output
        // bytes.
        int KernelRest = BwKernel.StartKernel(senddata.length, senddata, outData);

        if (KernelRest == 0x6C) {
            //Kernel asks for the transaction to be restarted
            UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
            mInterfaceRequestData.MessageIdentifier = (byte) 0x20;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mInterfaceRequestData.MessageIdentifier = (byte) 0x1e;
            mKernelCommand.setRestartTransact(true);

        }

        // kernelRestart is raised by TransmitApduKernel when an APDU exchange fails. It is read
        // once here, after the kernel returns, cleared, and turned into a restart request after a
        // 100 ms pause.
        if (mKernelCommand.isKernelRestart()) {
            mKernelCommand.setKernelRestart(false);
            UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
            mInterfaceRequestData.MessageIdentifier = (byte) 0x1C;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mKernelCommand.setRestartTransact(true);
        }
        // Both paths end with card detection marked as stopped.
        mKernelCommand.setDetectRun(false);

    }

    @Override
    public void KernelClear() {
        // Drops only the detect and restart-transaction flags; kernelRestart and the kernel type
        // keep their values.
        mKernelCommand.setDetectRun(false);
        mKernelCommand.setRestartTransact(false);
    }

    public void ShowView(byte MessageIdentifier) {
        UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
        mInterfaceRequestData.MessageIdentifier = MessageIdentifier;
    }

    /**
     * Marks a second tap as pending, waits 1.5 s, then polls the clock until the time runs out or
     * the exit flag is set. It always returns null.
     */
    public String SecondTapCard() {
        mKernelCommand.setSecondTAP(true);
        ShowView((byte) 0x21);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Date beginTime = new Date();
        boolean mResult = true;
        // Wait up to 10 seconds or until the user exits
        while (mResult) {
            Date endTime = new Date();
            // Whole seconds by integer division: 10999 ms gives 10 and keeps waiting, while 11000
            // ms gives 11 and ends the loop.
            long time = (endTime.getTime() - beginTime.getTime()) / 1000;
            if (time > 10 || mKernelCommand.isOnClickExit()) {
                mResult = false;
            }
        }
        return null;
    }

    @SuppressLint("UseValueOf")
    @Override
    public String CallbackProcessKernel(int type, byte[] badata, int datalen) {
        byte[] senddata;//callback Process data to kernel
        BerTlvParser mParser = new BerTlvParser();

        // byteValue keeps only the low 8 bits, so 214 (0xD6) becomes -42 and matches (byte) 0xD6;
        // a type of 0x1D6 would match the same case.
        Integer typeInt = new Integer(type);
        switch (typeInt.byteValue()) {

            case (byte) 0xD6:
                //TransactionAuthRequest
                Log.e(TAG, "CMD_TRANSACTION_FINACIAL_REQUEST " + badata.length);
                // The payload is converted but not inspected; the reply is the fixed DF0B string
                // from TransactionAuthRequset.
                return TransactionAuthRequset(BCDHelper.StrToBCD(new String(badata)));
            case (byte) 0xD4:
                //Display Transaction Report
                Log.e(TAG, "CMD_DISPLAY_TRANS_REPORT" + badata.length);
                byte[] AllData = BCDHelper.StrToBCD(new String(badata));
                // The result goes out through PbocCallbackHandler, not as the reply, so this case
                // returns null.
                DisplayTransReport(AllData);
                break;
            case (byte) 0xD8:
                //CVMOnlineRquest
                BerTlvs mOnlinePin = mParser.parse(BCDHelper.StrToBCD(new String(badata)));
                // DF09 is read as text and handed to CvmOnlinePin, whose reply is a DF0A TLV with
                // an 8-byte value.
                String DF09 = mOnlinePin.find(new BerTag("DF09")).getTextValue();
                return CvmOnlinePin(DF09);
            case (byte) 0xE2:
                //Transmit Apdu 发送APDU
                senddata = BCDHelper.StrToBCD(new String(badata));
                BerTlvs mTransmitAPDU = mParser.parse(senddata);
                // DF01 holds the command APDU; the reply wraps the card's response data and status
                // word.
                byte[] DF01 = mTransmitAPDU.find(new BerTag("DF01")).getBytesValue();
                return TransmitApduKernel(DF01);
            case (byte) 0xE3:
                //Kernel type selection
                byte[] cpuRequest = BCDHelper.StrToBCD(new String(badata));
                BerTlvs mCpuRequestData = mParser.parse(cpuRequest);
                BerTlv RequestDF0A = mCpuRequestData.find(new BerTag("DF0F"));
                // DF0F, held in RequestDF0A, selects the kernel: values 1 to 5 map to the five
                // types below, and any other value keeps QuicsKernel.
                int mCPUINdex = RequestDF0A.getIntValue();
                KernelType mType = KernelType.QuicsKernel;
                switch (mCPUINdex) {
                    case 1:
                        mType = KernelType.QuicsKernel;
                        break;
                    case 2:
                        mType = KernelType.QvsdcKernel;
                        break;
                    case 3:
                        mType = KernelType.MastrtKernel;
                        break;
                    case 4:
                        mType = KernelType.DiscoveKernel;
                        break;
                    case 5:
                        mType = KernelType.AmexKernel;
                        break;
                    default:
                        break;
                }
                // The choice is only stored in mKernelCommand, and the kernel gets null back.
                mKernelCommand.setKernelType(mType);
                break;
            case (byte) 0xD1:
                //RequestUnpredicatableNumber
                Log.e(TAG, new String(badata));
                byte[] mRequestUnpredicatable = BCDHelper.StrToBCD(new String(badata));
                BerTlvs mRequestData = mParser.parse(mRequestUnpredicatable);
                BerTlv DF03 = mRequestData.find(new BerTag("DF03"));
                // DF03 gives how many random bytes the kernel wants; for example, a value of 4
                // asks SpFunctions.getRandom for 4 bytes.
                int Length = DF03.getIntValue();
                return RequestUnpredicatableNumber(Length);

            case (byte) 0xD2:
                //UI
                BerTlvBuilder builder2 = new BerTlvBuilder();
                //Tag
                BerTag mCPUTag = new BerTag("DF04");
                //Values: error code
                byte[] testbyte = HexUtil.parseHex("82");
                // Encodes tag DF04, length 01, value 82, that is the bytes DF 04 01 82, which are
                // returned as a string from BCDHelper.bcdToString.
                builder2.addBytes(mCPUTag, testbyte);
                byte[] stream = builder2.buildArray();
                String binString = BCDHelper.bcdToString(stream, 0, stream.length);
                return binString;
            default:
                break;

        }
        // Null is the reply for 0xD4, 0xE3 and every unlisted type.
        return null;
    }

    public void DisplayTransReport(byte[] dispBuf) {

        Log.d(TAG, "DisplayTransReport>>>>1");
        // A pending kernel restart skips parsing entirely and reports 516 with an empty Intent.
        if (mKernelCommand.isKernelRestart()) {
            PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
        } else {
            BerTlvParser mParser = new BerTlvParser();
            BerTlvs mDisplayTransRep = mParser.parse(dispBuf);
            //Create recore for transaciton data
            KernelDataRecord mDataRecord = new KernelDataRecord();

            //Outcome parameter set
            BerTag mTag = new BerTag("9F72");//outcome param set
            // 9F72 carries the outcome parameter set, whose Status and CVM steer the branches and
            // fill the result below.
            OutcomeParameterSet mOutcomeParameterSet = new OutcomeParameterSet(mDisplayTransRep.find(mTag).getBytesValue());
            mDataRecord.setOutcomeParamRecord(mOutcomeParameterSet);

            UserInterfaceRequestData mInterfaceRequestData = null;
            BerTag tag = new BerTag("9F73");
            BerTlv tlv = mDisplayTransRep.find(tag);

            // Without a 9F73 user-interface request there is no message identifier to branch on,
            // so 516 is reported.
            if (null != tlv) {
                mInterfaceRequestData = new UserInterfaceRequestData(tlv.getBytesValue());
            } else {
                PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
                return;
            }

            Log.d(TAG, "mInterfaceRequestData.MessageIdentifier : " + mInterfaceRequestData.MessageIdentifier);
            Log.d(TAG, "mInterfaceRequestData.Status : " + mInterfaceRequestData.Status);

            // Message 0x03 goes to the offline report (513), 0x04 to the other report (64257),
            // 0x1A and 0x1B choose between the two by outcome Status, and any other message
            // reports 516. Each report path first needs a 9F71 card-data TLV and reports 516
            // without one.
            switch (mInterfaceRequestData.MessageIdentifier) {
                case 0x03:
                    Log.d(TAG, "DisplayTransReport>>>>8");
                    mTag = new BerTag("9F71");
                    tlv = mDisplayTransRep.find(mTag);
                    if (tlv == null) {
                        PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
                        return;
                    }
                    //Record transaciton date in record
                    mDataRecord.setPiccDataRecord(tlv.getBytesValue(), dispBuf);
                    Log.d(TAG, "DisplayTransReport>>>>9");
                    OutcomeParameterFunOffline(mOutcomeParameterSet, tlv.getBytesValue());
                    break;
                case 0x04:
                    Log.d(TAG, "DisplayTransReport>>>>2");
                    //9F71 Transaction from card
                    mTag = new BerTag("9F71");
                    tlv = mDisplayTransRep.find(mTag);
                    if (tlv == null) {
                        PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
                        return;
                    }
                    mDataRecord.setPiccDataRecord(tlv.getBytesValue(), dispBuf);
                    Log.d(TAG, "DisplayTransReport>>>>3");
                    OutcomeParameterFun(mOutcomeParameterSet, tlv.getBytesValue());
                    break;
                case 0x1A:
                case 0x1B:
                    // Example: message 0x1A with Status 0x30 is reported as 0x04 would be, while
                    // Status 0x31 is reported as 0x03 would be.
                    if (mOutcomeParameterSet.Status == 0x30) {
                        //9F71 Transction from card
                        Log.d(TAG, "DisplayTransReport>>>>4");
                        mTag = new BerTag("9F71");
                        tlv = mDisplayTransRep.find(mTag);
                        if (tlv == null) {
                            PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
                            return;
                        }
                        //Record Trans data in record
                        mDataRecord.setPiccDataRecord(tlv.getBytesValue(), dispBuf);
                        Log.d(TAG, "DisplayTransReport>>>>5");
                        int OutcomeParameterFun = OutcomeParameterFun(mOutcomeParameterSet, tlv.getBytesValue());
                        if (OutcomeParameterFun == -1) {
                            return;
                        }
                    } else {
                         /*
		    			 * Other results
		    			 */
                        Log.d(TAG, "DisplayTransReport>>>>6");
                        mTag = new BerTag("9F71");
                        tlv = mDisplayTransRep.find(mTag);
                        if (tlv == null) {
                            PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
                            return;
                        }
                        mDataRecord.setPiccDataRecord(tlv.getBytesValue(), dispBuf);
                        Log.d(TAG, "DisplayTransReport>>>>7");
                        OutcomeParameterFunOffline(mOutcomeParameterSet, tlv.getBytesValue());
                    }
                    break;
                default:
                    PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
                    break;
            }

        }
    }

    /**
     * Builds a new KernelDataRecord from the card data alone and stores it in KernelApp. It then
     * fills an OutputQPBOCResult from tags 57 and 5F34, the raw data and the CVM, and posts it
     * with code 64257. Always returns 0.
     */
    private int OutcomeParameterFun(OutcomeParameterSet mOutcomeParameterSet, byte[] piccdata) {
        LogUtil.e(getClass(), "非接数据长度:" + piccdata.length);
        //Record Piccc Data in Kernal data record
        KernelDataRecord mDataRecord = new KernelDataRecord();
        OutputQPBOCResult result = new OutputQPBOCResult(new Intent());
        mDataRecord.setPiccDataRecord(piccdata, null);
        KernelApp.getKernelApp().setPiccData(mDataRecord);
        // Tag 57 holds track 2 equivalent data, and the PAN is the text before the D separator:
        // for example, 1234567890123456D2512... gives 1234567890123456.
        String track2 = AppUtil.removeTailF(mDataRecord.getDataTlv("57"));
        if (track2 != null) {
            int index = track2.indexOf("D");
            String pan = track2.substring(0, index);
            result.setPAN(pan);
            result.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
            result.setTrack(track2);
            result.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2.getBytes()));
        }
        String cardSeq = mDataRecord.getDataTlv("5F34");
        result.setCardSeqNum(cardSeq);
        result.setKernelData(piccdata);
        Log.d(TAG, "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
        result.setCvmCode(mOutcomeParameterSet.CVM);
        PbocCallbackHandler.getInstence().notifyResult(8, 64257, result.getIntent());
        Log.d(TAG, "Status>>>>" + mOutcomeParameterSet.Status);
        return 0;
    }

    /**
     * Same steps as OutcomeParameterFun, but it also logs the card serial and posts with code 513.
     */
    private int OutcomeParameterFunOffline(OutcomeParameterSet mOutcomeParameterSet, byte[] piccdata) {
        LogUtil.e(getClass(), "非接数据长度:" + piccdata.length);
        //Record Piccc Data in Kernal data record
        KernelDataRecord mDataRecord = new KernelDataRecord();
        OutputQPBOCResult result = new OutputQPBOCResult(new Intent());
        mDataRecord.setPiccDataRecord(piccdata, null);
        KernelApp.getKernelApp().setPiccData(mDataRecord);
        String track2 = AppUtil.removeTailF(mDataRecord.getDataTlv("57"));
        if (track2 != null) {
            int index = track2.indexOf("D");
            String pan = track2.substring(0, index);
            result.setPAN(pan);
            result.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
            result.setTrack(track2);
            result.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2.getBytes()));
        }
        String cardSeq = mDataRecord.getDataTlv("5F34");
        result.setCardSeqNum(cardSeq);
        LogUtil.e(getClass(), "卡片SN:" + result.getCardSN());
        result.setKernelData(piccdata);
        Log.d(TAG, "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
        result.setCvmCode(mOutcomeParameterSet.CVM);
        PbocCallbackHandler.getInstence().notifyResult(8, 513, result.getIntent());
        Log.d(TAG, "Status>>>>" + mOutcomeParameterSet.Status);
        return 0;
    }

    public String RequestUnpredicatableNumber(int Number) {
        SpFunctions mSpFunction = new SpFunctions();
        //Generate Unprediction Number
        PosByteArray temp = mSpFunction.getRandom(Number);
        // Only the first len bytes of the random buffer are converted into the reply string.
        String UnNumber = BCDHelper.bcdToString(temp.buffer, 0, temp.len);
        return UnNumber;
    }

    /**
     * Encodes tag DF0A with the 8-byte check8Bytes array, that is 11 bytes (DF 0A 08 and the
     * block), and returns them as a string.
     */
    public String CvmOnlinePin(String Number) {
        String temp = Number.substring(0, Number.length() - 1);
        byte[] check8Bytes = new byte[8];

        BerTlvBuilder tlvBuilder = new BerTlvBuilder();

        //Pin Block
        tlvBuilder.addBytes(new BerTag("DF0A"), check8Bytes);
        byte[] building = tlvBuilder.buildArray();
        String convertBCD = BCDHelper.bcdToString(building, 0, building.length);

        return convertBCD;
    }

    public String TransmitApduKernel(byte[] DF01) {

        PosByteArray mRep_Apdu = new PosByteArray();
        PosByteArray mSw = new PosByteArray();
        BerTlvBuilder tlvBuilder = new BerTlvBuilder();

        // The reader fills mRep_Apdu with the card's response data and mSw with the status word.
        int transmitApdu = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader()
                .transmitApdu(DF01, mRep_Apdu, mSw);

        // -1 and 0xF443 count as a failed exchange: kernelRestart is raised for KernelStart to act
        // on after the kernel returns, and the kernel is told DF05 = 01.
        if (transmitApdu == -1 || transmitApdu == 0xF443) {
            //Transmit APDU Error
            mKernelCommand.setKernelRestart(true);
            //tag
            BerTag mCPUTag = new BerTag("DF05");

            tlvBuilder.addHex(mCPUTag, "01");
            byte[] stream = tlvBuilder.buildArray();
            return BCDHelper.bcdToString(stream, 0, stream.length);
        } else {
            //APDU transmitted

            if (transmitApdu >= 0 && mRep_Apdu.len > 0) {
                // Response data is added only for a non-negative result with bytes present, so a
                // reply that holds only a status word yields just DF07.
                tlvBuilder.addBytes(new BerTag("DF06"), mRep_Apdu.buffer);
            }
            if (mSw.len > 0) {
                tlvBuilder.addBytes(new BerTag("DF07"), mSw.buffer);
            }
            byte[] building = tlvBuilder.buildArray();
            String string = BCDHelper.bcdToString(building, 0, building.length);
            return string;
        }

    }

    /**
     * Does nothing when 9F73 is absent.
     */
    public void DisplayUirdMsg(BerTlvs mTransRequest) {
        BerTlv mUirequsetData = mTransRequest.find(new BerTag("9F73"));
        if (mUirequsetData != null) {
            new UserInterfaceRequestData(mUirequsetData.getBytesValue());
        }
    }

    /**
     * Data is not read, so every authorisation callback gets the same reply.
     */
    public String TransactionAuthRequset(byte[] Data) {
        //Response Code : Data 0x30 0x30 = "00"
        return "DF0B023030";
    }

}
