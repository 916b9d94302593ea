/*
 * Polls the terminal's magnetic, contact, contactless and Mifare readers for a card on a
 * background thread. The constructors pick which reader kinds are enabled and fetch all four
 * reader handles using the context held in GlobalTransData. detect opens the enabled readers,
 * starts polling and reports to an EMV-core EventListener. stopDetect or remove end the polling
 * through a shared volatile flag. Once a card is found, callers exchange APDUs with contact or
 * contactless cards, read GET DATA values or read magnetic track data.
 */
package com.tormerix.services;

import com.tormerix.define.ApduResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

public class CardReader {

	/**
	 * When all four flags are false at detect time, detect enables magnetic, contact and
	 * contactless but not M1.
	 */
	private boolean ifMagCard = false;
	private boolean ifIccCard = false;
	private boolean ifPiccCard = false;
	private boolean ifM1Card = false;
	private long beginTime = 0;
	/**
	 * In seconds; the poll loop multiplies by 1000, and 0 means no timeout (see isTimeout).
	 */
	private int timeout = 60;

	private PosMagCardReader magCardReader = null;
	private PosIccCardReader iccCardReader = null;
	private PosPiccCardReader piccCardReader = null;
	private PosMifareCardReader mifareCardReader = null;
	/**
	 * Replaced on each detect call; the poll thread reports through whichever listener is current.
	 */
	private PosEmvCoreManager.EventListener listener = null;

	/**
	 * Volatile because the poll thread reads it while stopDetect or remove set it from another
	 * thread; without this the loop might not see the stop.
	 */
	private volatile boolean ifStop = false;

	public CardReader() {
		ifMagCard = false;
		ifIccCard = false;
		ifPiccCard = false;
		ifM1Card = false;
		ifStop = false;
		magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
		iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
		piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
		mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext)
				.getMifareCardReader();
	}

	public CardReader(boolean mag, boolean icc, boolean picc, boolean M1) {
		ifMagCard = mag;
		ifIccCard = icc;
		ifPiccCard = picc;
		ifM1Card = M1;
		ifStop = false;
		magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
		iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
		piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
		mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext)
				.getMifareCardReader();
	}

	public CardReader(boolean mag, boolean icc, boolean picc, boolean M1, int timeout) {
		ifMagCard = mag;
		ifIccCard = icc;
		ifPiccCard = picc;
		ifM1Card = M1;
		this.timeout = timeout;
		ifStop = false;
		magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
		iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
		piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
		mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext)
				.getMifareCardReader();
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Only clears the flags and does not close any reader; the next detect then falls back to its
	 * default set.
	 */
	public void resetCards() {
		ifIccCard = false;
		ifM1Card = false;
		ifMagCard = false;
		ifPiccCard = false;
	}

	public void setMag(boolean mag) {
        LogUtil.si(this.getClass(),"设置支持磁条卡");
        LogUtil.si(this.getClass(),"Set up the support magnetic stripe card");
		ifMagCard = mag;

	}

	public void setIcc(boolean icc) {
        LogUtil.si(this.getClass(),"设置支持IC卡");
        LogUtil.si(this.getClass(),"Set up the support IC card");
		ifIccCard = icc;

	}

	public void setPicc(boolean picc) {
        LogUtil.si(this.getClass(),"设置支持PICC卡");
        LogUtil.si(this.getClass(),"Set up support for PICC card");
		ifPiccCard = picc;
	}

	public void setM1(boolean M1) {
        LogUtil.si(this.getClass(),"设置支持M1卡");
        LogUtil.si(this.getClass(),"Set up the M1 card");
		ifM1Card = M1;
	}

	/**
	 * Returns 0 at once; the outcome arrives later on the poll thread, as onCardDetected with type
	 * 4 for magnetic, 1 for contact, 2 for contactless or 8 for M1, or as onError(null, 1, 1) on
	 * timeout. Within each pass the readers are tried in the order magnetic, contact, contactless,
	 * M1, so the first of these to report 0 wins.
	 */
	public int detect(PosEmvCoreManager.EventListener listen) {
		this.listener = listen;
		if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card) {
            LogUtil.si(this.getClass(), "没有需要寻的卡，使用默认选项");
            LogUtil.si(this.getClass(), "There is no need to find the card，using default options");
			ifMagCard = true;
			ifIccCard = true;
			ifPiccCard = true;
		}
		ifStop = false;
		// The clock starts before the readers are opened, so opening time counts against the
		// timeout.
		beginTime = System.currentTimeMillis();
		if (ifMagCard) {
            LogUtil.si(this.getClass(), "打开mag");
            LogUtil.si(this.getClass(), "Open the mag");
			magCardReader.open();
		}
		if (ifIccCard) {
            LogUtil.si(this.getClass(), "打开icc");
            LogUtil.si(this.getClass(), "Open the ICC");
			iccCardReader.open();
		}
		if (ifPiccCard) {
            LogUtil.si(this.getClass(), "打开picc");
            LogUtil.si(this.getClass(), "Open the picc");
			piccCardReader.open();
		}
		if (ifM1Card) {
            LogUtil.si(this.getClass(), "打开m1");
            LogUtil.si(this.getClass(), "Open the m1");
			mifareCardReader.open();
		}
		// Poll the enabled readers until a card is found, detection is stopped or the timeout expires
		new Thread(new Runnable() {

			@Override
			public void run() {
				int ret;
				// With the default 60 the limit is 60000 ms, and the loop exits once more than
				// 60000 ms have passed since beginTime.
				while (!isTimeout(beginTime, timeout * 1000)) {
					// Checked once per pass, so a stop request waits for that pass's reader calls;
					// a stopped detection ends with no listener callback.
					if (ifStop) {
						return;
					}
					if (ifMagCard) {
                        LogUtil.si(this.getClass(), "寻Mag");
						ret = magCardReader.detect();
						if (ret == 0) {
                            LogUtil.si(this.getClass(), "检测到磁条卡");
                            LogUtil.si(this.getClass(), "Detect the magnetic stripe card");
							// The first argument is always null; 4 is the type code this class
							// uses for a magnetic card.
							listener.onCardDetected(null, 4);
							return;
						}
					}
					if (ifIccCard) {
                        LogUtil.si(this.getClass(), "寻icc");
						ret = iccCardReader.detect();
						if (ret == 0) {
                            LogUtil.si(this.getClass(), "检测到ICC卡");
                            LogUtil.si(this.getClass(), "Detect the ICC card");
							listener.onCardDetected(null, 1);
							return;
						}
					}
					if (ifPiccCard) {
                        LogUtil.si(this.getClass(), "寻picc");
						ret = piccCardReader.detect();
						if (ret == 0) {
                            LogUtil.si(this.getClass(), "检测到PICC卡");
                            LogUtil.si(this.getClass(), "The PICC card is detected");
							listener.onCardDetected(null, 2);
							return;
						}
					}
					if (ifM1Card) {
                        LogUtil.si(this.getClass(), "寻m1");
						ret = mifareCardReader.detect();
						if (ret == 0) {
                            LogUtil.si(this.getClass(), "检测到M1卡");
                            LogUtil.si(this.getClass(), "The M1 card is detected");
							listener.onCardDetected(null, 8);
							return;
						}
					}
				}
				// Reached only when the time runs out, since a detection or a stop returns from
				// run first.
				listener.onError(null, 1, 1);
			}
		}).start();
		return 0;
	}

	/**
	 * Closes the readers chosen by the current flags, which match those opened by detect only if
	 * the flags are unchanged since then.
	 */
	public void stopDetect() {
		// Set before closing so the poll thread leaves at its next check rather than polling
		// closed readers.
		ifStop = true;
		if (ifMagCard) {
            LogUtil.si(this.getClass(), "关闭mag");
            LogUtil.si(this.getClass(), "Close the mag");
			magCardReader.close();
		}
		if (ifIccCard) {
            LogUtil.si(this.getClass(), "关闭icc");
            LogUtil.si(this.getClass(), "Close the icc");
			iccCardReader.close();
		}
		if (ifPiccCard) {
            LogUtil.si(this.getClass(), "关闭picc");
            LogUtil.si(this.getClass(), "Close the picc");
			// The contactless reader gets removeCard before close; the other readers are only
			// closed.
			piccCardReader.removeCard();
			piccCardReader.close();
		}
		if (ifM1Card) {
            LogUtil.si(this.getClass(), "关闭m1");
            LogUtil.si(this.getClass(), "Close the m1");
			mifareCardReader.close();
		}
	}

	/**
	 * Builds a GET DATA command of 80 CA followed by the tag's high and low bytes, so tag 0x9F36
	 * gives 80 CA 9F 36 and tag 0x5A gives 80 CA 00 5A. It returns null when the transfer fails or
	 * the response cannot be parsed, otherwise the value bytes from extractDataValue.
	 */
	public byte[] EmvGetDataIcc(int tag) {
		byte[] cmdbuf = { (byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag };
		byte[] value = null;
		LogUtil.se(this.getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
		ApduResult apduResult = transmitApduToIcc(cmdbuf);
		if (apduResult != null) {
			LogUtil.se(this.getClass(), "[EmvGetData]:apduResult " + BCDHelper
					.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
			value = extractDataValue(apduResult.getRep());
		}
		return value;
	}

	/**
	 * Same as EmvGetDataIcc, but the command goes to the contactless card.
	 */
	public byte[] EmvGetDataPicc(int tag) {
		byte[] cmdbuf = { (byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag };
		byte[] value = null;
		LogUtil.se(this.getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
		ApduResult apduResult = transmitApduToPicc(cmdbuf);
		if (apduResult != null) {
			LogUtil.se(this.getClass(), "[EmvGetData]:apduResult " + BCDHelper
					.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
			value = extractDataValue(apduResult.getRep());
		}
		return value;
	}

	/**
	 * Reads the response as two tag bytes, one length byte, then the value. For 9F 36 02 00 1A the
	 * length is 2 and the result is 00 1A. It returns null for a null response, fewer than three
	 * bytes, or a length that runs past the data. The status word comes back separately and is not
	 * checked here.
	 */
	private byte[] extractDataValue(PosByteArray rep) {
		if (rep == null || rep.buffer == null) {
			return null;
		}
		// The smaller of len and the buffer size keeps the copy within both the reported data and
		// the array.
		int available = Math.min(rep.len, rep.buffer.length);
		if (available < 3) {
			return null;
		}
		// Masking keeps lengths from 0x80 up positive, so 0x81 reads as 129 rather than -127.
		int length = rep.buffer[2] & 0xFF;
		if (length > available - 3) {
			return null;
		}
		byte[] value = new byte[length];
		System.arraycopy(rep.buffer, 3, value, 0, length);
		return value;
	}

	/* EMV标准发送命令给IC卡并得到数据 */
	public ApduResult transmitApduToIcc(byte[] cmd) {
		// Null is returned for any nonzero reader status; on 0 the response and status word are
		// wrapped together.
		PosByteArray rep = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		ApduResult result = null;
		int ret = iccCardReader.transmitApdu(cmd, rep, sw);
		LogUtil.i(this.getClass(), "transmitApduToCard = " + ret);
		if (ret == 0) {
			result = new ApduResult(rep, sw);
		}
		return result;
	}

	/* EMV标准发送命令给PICC并得到数据 */
	public ApduResult transmitApduToPicc(byte[] cmd) {
		// Same as transmitApduToIcc, but the contactless reader is used.
		PosByteArray rep = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		ApduResult result = null;
		int ret = piccCardReader.transmitApdu(cmd, rep, sw);
		LogUtil.i(this.getClass(), "transmitApduToCard = " + ret);
		if (ret == 0) {
			result = new ApduResult(rep, sw);
		}
		return result;
	}

	public byte[] getMagData(int track) {
		// The track number goes to the reader unchanged; nothing here checks that the magnetic
		// reader was opened.
		return magCardReader.getTraceData(track);
	}

	public void remove() {
		// Unlike stopDetect, this only ends the polling and leaves every reader open.
		ifStop = true;
	}

	/**
	 * Strictly greater than, so exactly totalTime ms elapsed is not yet a timeout; totalTime 0
	 * never times out.
	 */
	private boolean isTimeout(long beginTime, int totalTime) {
		return totalTime != 0 && (System.currentTimeMillis() - beginTime) > totalTime;
	}
}
