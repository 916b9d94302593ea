package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * POS 公共机具sdk中散的读卡器接口功能类
 * @see #open()组件创建接口，初始化内部数据，使系统与识读卡设备建立通信。
 * @see #inventory(int,PosByteArray)防碰撞接口。用于刷卡操作时，获取卡片的UID号
 * @see #quiet(byte[])该函数用来使得存在碰撞的卡片进入quiet状态，避免产生冲突。
 * @see #readBlock(int,PosByteArray)读单个block数据接口。用于获取数据操作
 * @see #writeBlock(int,byte[])写单个block数据接口
 * @see #lockBlock(int)锁block操作。锁定的块数据不能改变
 * @see #readMultiBlock(int,int,boolean,PosByteArray)读多个block数据接口。用于获取数据操作
 * @see #writeMultiBlock(int,int,byte[])写多个block数据接口
 * @see #select(byte[]) 选中相应的卡片
 * @see #reset(byte[])复位卡片中指定的UID卡片。
 * @see #writeAFI(int)写AFI数据接口。
 * @see #lockAFI()锁AFI操作。锁定的AFI数据不能改变
 * @see #writeDSFID(int)写DSFID数据接口。
 * @see #lockDSFID()锁DSFID操作。锁定的DSFID数据不能改变
 * @see #getSystemInfo(PosByteArray)获取系统信息
 * @see #getMultiBlockSecurityStatus(int,int,PosByteArray)获取多个block加锁状态
 * @see #transmitRawCmd(byte[],PosByteArray)发送用户传入的原始命令到读卡器进行操作。
 * @see #close()释放设备。应用程序需要调用该接口，否则系统无法关闭数据链路
 */
public class PosViccCardReader {

	private static final String TAG = "PosViccCardReader";
	
	/**
	 * Binder proxy obtained in the constructor. Every public method throws NullPointerException
	 * when it is null, so a null IBinder surfaces on first use, not at construction.
	 */
	private IPosViccCardReaderImpl mCardReader = null;

	/**
	 * Mirrors the service-side open state as last reported by open() and close(). Every command
	 * except open() returns -1 without calling the service while this is false.
	 */
	private boolean mDeviceOpened;
	
	/**
	 * Combined mode/protocol value from the most recent inventory() call. It is the default for
	 * the overloads that take no mode, so a caller switching modes must call inventory again or
	 * pass mode explicitly.
	 */
	private int mMode;
	
	public static final int DEFAULT_PROTOCAL_TYPE = 5;
	
	/**
	 * Local token object handed to the service on open and close. The same instance must be passed
	 * to both, so it is created once per reader and never replaced.
	 */
	private IBinder mCb;
	
	/**
	 * Protected so that instances are created by the SDK from a service binder. The reader starts
	 * closed, and open() must succeed before any card command reaches the service.
	 */
	protected PosViccCardReader(IBinder obj) {
		mCardReader = IPosViccCardReaderImpl.Stub.asInterface(obj);
		mDeviceOpened = false;
		// A fresh Binder per reader gives each instance its own identity when the service receives
		// it in open() and close().
		mCb = new Binder();
	}
	
	/**
     * 组件创建接口
     * 初始化内部数据，使系统与识读卡设备建立通信。
     * @return <ul>
     * <li> 0  操作成功</li>
     * <li> -1 设备不存在</li>
     * <li> 3 设备已经被打开</li>
     * <li> 11 连接对象已经存在</li>
     * <li> 1000 调用接口失败</li>
     * </ul>
     */
	public int open() {
		// Fails loudly rather than returning an error code, because a missing proxy means the
		// reader was never bound.
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		// Stays -1 when the device is already open or the remote call throws. Callers cannot tell
		// those cases apart from the return value alone.
		int ret = -1;
		// A second open() on the same instance is not forwarded to the service. It only logs and
		// returns -1, not the 3 listed in the Javadoc.
		if (mDeviceOpened) {
			PosLog.e(TAG, "open:: device is already opened!");
		} else {
			try {
				ret = mCardReader.open(mCb);
				// Only a return of 0 counts as opened. Any other code leaves the reader closed so
				// later commands are refused locally.
				if(ret == 0)
					mDeviceOpened = true;
				else
					mDeviceOpened = false;
			} catch (RemoteException e) {
				// A RemoteException is swallowed here, so the state stays unchanged and -1 is
				// returned.
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 此函数为防碰撞接口。用于刷卡操作时，获取卡片的UID号
	 * @param rspBuf 成功返回 UID
	 * 			若刷卡动作里面有多张卡片，命令只返回第一张卡的uid。若要读取其余卡片的uid号，需要调用其余方法将已经返回uid的卡片存入quiet状态
	 *@return  <ul>
	 * <li> 0 操作成功，成功返回时rspBuf为长度而定Length8字节+UID8字节，UID为什么样子返回什么样<br>
	 *      <br>
	 *      例如返回 12FE00A61A64070F    ：   12FE00A61A64070F  <br>
	 *      <br>
	 *      	如下所示<br>
	 *      <br>
	 * <li> 20 Timeout的错误，需要刷卡再试一次</li>
	 * <li> 21 receive packet错误。设备返回的数据格式不正确，有通讯问题</li>
	 * <li> 50 接收到N卡的number(刷读区域内存在2张及以上的NFC卡)</li>
	 * <li>100 接收到P设备的错误信息</li>
	 * <li>其他  一些系统错误</li>
	 * </ul>
	 */
	public int inventory(PosByteArray rspBuf) {
		// The AFI argument here is 0xFFFFFFFF, which is -1 as an int. It goes to the service
		// unchanged and differs from the value a caller would pass for a single-byte AFI.
		return inventory(0, PosViccCardReader.DEFAULT_PROTOCAL_TYPE, 0xFFFFFFFF, rspBuf);
	}
	
	/**
	 * 按指定的AFI进行防碰撞，使用默认的protocalType
	 * @param afi
	 * @param rspBuf 成功返回 UID
	 * @return 参看inventory(PosByteArray)
	 */
	public int inventory(int afi, PosByteArray rspBuf) {
		return inventory(0, DEFAULT_PROTOCAL_TYPE, afi, rspBuf);
	}
	
	/**
	 * 按指定的protocalType和AFI进行防碰撞
	 * @param protocalType
	 * @param afi
	 * @param rspBuf 成功返回 UID
	 * @return 参看inventory(PosByteArray)
	 */
	public int inventory(int protocalType, int afi, PosByteArray rspBuf) {
		return inventory(0, protocalType, afi, rspBuf);
	}
	
	/**
	 * 按指定的mode、protocalType和AFI进行防碰撞，并记录本次的mode供其他接口使用
	 * @param mode
	 * @param protocalType
	 * @param afi
	 * @param rspBuf 成功返回 UID
	 * @return 参看inventory(PosByteArray)
	 */
	public int inventory(int mode, int protocalType, int afi, PosByteArray rspBuf) {
		// Returned unchanged if the device is not open or the remote call throws.
		int ret = -1;
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		// The mode is only recorded when the device is open, so inventory on a closed reader
		// leaves mMode untouched.
		if (!mDeviceOpened) {
			PosLog.e(TAG, "inventory:: device is not opened!");
		} else {
			try {
				// 高4位为mode，低4位为protocalType
				int tmp = (mode << 4) | protocalType;
				// mMode is stored before the remote call, so a failed or thrown inventory still
				// changes the mode that the short overloads of every other command reuse. Until
				// the first inventory while opened, mMode is 0.
				mMode = tmp;
				ret = mCardReader.inventory(tmp, afi, rspBuf);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 该函数用来使得存在碰撞的卡片进入quiet状态，避免产生冲突。<br>
	 * 此方法引用了上次调用的modle和protocalType
	 * @param uid
	 * @return <ul>
	 * <li>0 操作成功</li>
	 * <li>其他  一些系统错误</li>
	 * </ul>
	 */
	public int quiet(byte[] uid) {
		// Reuses the packed value from the last inventory, so the quiet command uses the same mode
		// and protocol as the scan that found the UID.
		return quiet(mMode, uid);
	}
	
	/**
	 * 该函数用来使得存在碰撞的卡片进入quiet状态，避免产生冲突。<br>
	 * @param mode
	 * @param uid
	 * @return <ul>
	 * <li>0 操作成功</li>
	 * <li>其他  一些系统错误</li>
	 * </ul>
	 */
	public int quiet(int mode, byte[] uid) {
		int ret = -1;
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		if (!mDeviceOpened) {
			PosLog.e(TAG, "quiet:: device is not opened!");
		} else {
			try {
				// mode is forwarded as given. Callers of this overload must pass the packed form
				// that inventory builds, not a raw mode.
				ret = mCardReader.quiet(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 此方法引用了上次调用的modle和protocalType
	 * @param blkNo 开始读取的block号
	 * @param rspBuf	<li>0  操作成功<br>
	 *  长度1字节+读到的数据<br>
	 *  0123456789。。。10<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  如果返回0A<br>
	 *          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * @return <ul>
	 * <li>0  操作成功<br>
	 *  长度1字节+读到的数据<br>
	 *  0123456789。。。10<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  如果返回0A<br>
	 *          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * </ul>
	 */
	public int readBlock(int blkNo, PosByteArray rspBuf) {
		// A null uid is passed through. What the service does with a null uid is decided there,
		// not here.
		return readBlock(mMode, null, blkNo, false, rspBuf);
	}
	
	/**
	 * 通过uid读卡block数据
	 * @param uid
	 * @param blkNo
	 * @param rspBuf	<li>0  操作成功<br>		
	 *  长度1字节+读到的数据<br>
	 *  0123456789。。。10<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  如果返回0A<br>
	 *                                         12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *                                       12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *                                          12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * @return <ul>
	 * <li>0  操作成功<br>
	 *  长度1字节+读到的数据<br>
	 *  0123456789。。。10<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  表示读到了0-9的数据，共0xA=10个数据<br>
	 *  如果返回0A<br>
	 *           12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *           12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 *           12345678<br>
	 *  表示读到了12345678共0xA个数据<br>
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * </ul>
	 */
	public int readBlock(byte[] uid, int blkNo, PosByteArray rspBuf) {
		return readBlock(mMode, uid, blkNo, false, rspBuf);
	}
	
	/**
	 * 此方法引用了上次调用的modle和protocalType
	 * @param blkNo
	 * @param secStatusFlag
	 * @param rspBuf	参看id6下的操作
	 * @return <ul>
	 * <li>第一位是 0 00 based secrity buf</li>
	 * <li>第一位是 1 00 based secrity buf</li>
	 * <li>0  操作成功<br>
	 *  长度1字节+[安全状态字节数据]+读到的数据<br>
	 *  0 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  1 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  01 12345678 0101010101010101<br>
	 *  表示读到0-9的10个数据，共1x6=6字节，安全状态两个部分：0-3是12345678,4-5是0101010101010101<br>
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readBlock(int blkNo, boolean secStatusFlag, PosByteArray rspBuf) {
		// secStatusFlag asks the service to include security status bytes before the block data in
		// rspBuf.
		return readBlock(mMode, null, blkNo, secStatusFlag, rspBuf);
	}
	
	/**
	 * 通过uid读卡block数据
	 * @param uid
	 * @param blkNo
	 * @param secStatusFlag
	 * @param rspBuf	<li>0  操作成功<br>
	 *  长度1字节+[安全状态字节数据]+读到的数据<br>
	 *  0 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  1 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  01 12345678  0101010101010101<br>
	 *  表示读到0-9的10个数据，共1x6=6字节，安全状态两个部分：0-3是12345678,4-5是0101010101010101<br>
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * @return <ul>
	 * <li>第一位是 0 00 based secrity buf</li>
	 * <li>第一位是 1 00 based secrity buf</li>
	 * <li>0  操作成功<br>
	 *  长度1字节+[安全状态字节数据]+读到的数据<br>
	 *  0 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  1 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  01 12345678  0101010101010101<br>
	 *  表示读到0-9的10个数据，共1x6=6字节，安全状态两个部分：0-3是12345678,4-5是
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readBlock(byte[] uid, int blkNo, boolean secStatusFlag, PosByteArray rspBuf) {
		return readBlock(mMode, uid, blkNo, secStatusFlag, rspBuf);
	}
	
	/**
	 * 依据model和protocalType 和 uid来进行读卡
	 * @param mode
	 * @param uid
	 * @param blkNo
	 * @param secStatusFlag
	 * @param rspBuf
	 * @return 
	 	<ul>
	 * <li>第一位是 0 00 based secrity buf</li>
	 * <li>第一位是 1 00 based secrity buf</li>
	 * <li>0  操作成功<br>
	 *  长度1字节+[安全状态字节数据]+读到的数据<br>
	 *  0 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  1 12345678  0123456789。。。10<br>
	 *  表示读到0-9的10个数据，安全字节是12345678<br>
	 *  01 12345678  0101010101010101<br>
	 *  表示读到0-9的10个数据，共1x6=6字节，安全状态两个部分：0-3是12345678,4-5是0101010101010101<br>
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readBlock(int mode, byte[] uid, int blkNo, boolean secStatusFlag, PosByteArray rspBuf) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "readBlock:: device is not opened!");
		} else {
			try {
				// The response length and layout in rspBuf are filled by the service. This method
				// only relays the status code.
				ret = mCardReader.readBlock(mode, uid, blkNo, secStatusFlag, rspBuf);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * 写卡接口，根据之前调用inventory的model来写卡，所以不需要把该接口参数
	 * @param blkNo
	 * @param blkData 为需要写入block的数据
	  * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * @return <ul>
	 * <li>0 操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeBlock(int blkNo, byte[] blkData) {
		// Same pattern as readBlock: the last inventory mode and a null uid.
		return writeBlock(mMode, null, blkNo , blkData);
	}
	
	/**
	 * 此方法用户通过uid来写卡
	 * @param uid
	 * @param blkNo
	 * @param blkData 为需要写入block的数据
	  * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * @return  <ul>
	 * <li>0 操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeBlock(byte[] uid, int blkNo, byte[] blkData) {
		return writeBlock(mMode, uid, blkNo, blkData);
	}
	
	/**
	 * 写卡接口
	 * @param mode
	 * @param uid
	 * @param blkNo
	 * @param blkData 为需要写入block的数据
	 * @return <ul>
	 * <li>0 操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeBlock(int mode, byte[] uid, int blkNo, byte[] blkData) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeBlock:: device is not opened!");
		} else {
			try {
				// blkData is forwarded without a length check against the card's block size.
				ret = mCardReader.writeBlock(mode, uid, blkNo, blkData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * 锁指定的block数据接口
	 * @param blkNo
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockBlock(int blkNo) {
		// Locking is issued with the last inventory mode. Per the class description, a locked
		// block cannot be changed afterwards.
		return lockBlock(mMode, null, blkNo);
	}
	
	/**
	 * 锁指定的block数据接口
	 * @param uid
	 * @param blkNo
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockBlock(byte[] uid, int blkNo) {
		return lockBlock(mMode, uid, blkNo);
	}
	
	/**
	 * 此方法通过uid来锁定卡的block数据
	 * @param mode
	 * @param uid
	 * @param blkNo
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockBlock(int mode, byte[] uid, int blkNo) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}

		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "lockBlock:: device is not opened!");
		} else {
			try {
				ret = mCardReader.lockBlock(mode, uid, blkNo);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * 读多个block数据接口
	 * @param startblkNo
	 * @param Num 需要读的block数据
	 * @param rspBuf 参看readBlock的rspBuf格式
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readMultiBlock(int startblkNo, int Num, PosByteArray rspBuf) {
		// Security status is not requested by this overload.
		return readMultiBlock(mMode, null, startblkNo, Num, false, rspBuf);
	}
	
	/**
	 * 读多个block数据接口
	 * @param Num 需要读的block数据
	 * @param startblkNo
	 * @param secStatusFlag
	 * @param rspBuf
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readMultiBlock(int startblkNo, int Num, boolean secStatusFlag, PosByteArray rspBuf) {
		return readMultiBlock(mMode, null, startblkNo, Num, secStatusFlag, rspBuf);
	}
	
	/**
	 * 通过uid读多个block数据接口
	 * @param uid
	 * @param startblkNo
	 * @param Num
	 * @param secStatusFlag
	 * @param rspBuf
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readMultiBlock(byte[] uid, int startblkNo, int Num, boolean secStatusFlag, PosByteArray rspBuf) {
		return readMultiBlock(mMode, uid, startblkNo, Num, secStatusFlag, rspBuf);
	}
	
	/**
	 * 通过model 和 protocalType 和 uid 读多个block数据接口
	 * @param mode
	 * @param uid
	 * @param startblkNo
	 * @param NumOfBlk
	 * @param secStatusFlag
	 * @param rspBuf
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int readMultiBlock(int mode, byte[] uid, int startblkNo, int NumOfBlk, boolean secStatusFlag, PosByteArray rspBuf) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "readMultiBlock:: device is not opened!");
		} else {
			try {
				// NumOfBlk and startblkNo are not range-checked here. Limits are enforced only by
				// the service or the card.
				ret = mCardReader.readMultiBlock(mode, uid, startblkNo, NumOfBlk, secStatusFlag, rspBuf);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 写多个block数据接口
	 * @param startBlkNo
	 * @param NumOfBlk 需要写入的block的个数
	 * @param blkData 写入的数据
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeMultiBlock(int startBlkNo, int NumOfBlk, byte[] blkData) {
		// The last inventory mode and a null uid are used.
		return writeMultiBlock(mMode, null, startBlkNo, NumOfBlk, blkData);
	}
	
	/**
	 * 写多个block数据接口
	 * @param uid
	 * @param startblkNo
	 * @param NumOfBlk 需要写入的block的个数
	 * @param blkData 需要写入的数据
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeMultiBlock(byte[] uid, int startblkNo, int NumOfBlk, byte[] blkData) {
		return writeMultiBlock(mMode, uid, startblkNo, NumOfBlk, blkData);
	}
	
	/**
	 * 写多个block数据接口
	 * @param mode
	 * @param uid
	 * @param startblkNo
	 * @param NumOfBlk 需要写入的block的个数
	 * @param data 需要写入的数据
	 * @return <ul>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeMultiBlock(int mode, byte[] uid, int startblkNo, int NumOfBlk, byte[] data) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeMultiBlock:: device is not opened!");
		} else {
			try {
				// The data length is expected to match NumOfBlk times the block size. Nothing here
				// checks it.
				ret = mCardReader.writeMultiBlock(mode, uid, startblkNo, NumOfBlk, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 选中相应的卡片
	 * @param uid
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int select(byte[] uid) {
		return select(mMode, uid);
	}
	
	/**
	 * 选中相应的卡片
	 * @param mode
	 * @param uid
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int select(int mode, byte[] uid) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "select:: device is not opened!");
		} else {
			try {
				// mode must be in the packed form produced by inventory.
				ret = mCardReader.select(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret; 
	}
	
	/**
	 * 复位卡片
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int reset() {
		// Resets with no uid, using the last inventory mode.
		return reset(mMode, null);
	}
	
	/**
	 * 复位卡片
	 * @param uid
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int reset(byte[] uid) {
		return reset(mMode, uid);
	}
	/**
	 * 复位卡片
	 * @param mode
	 * @param uid
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int reset(int mode, byte[] uid) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "reset:: device is not opened!");
		} else {
			try {
				ret = mCardReader.reset(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret; 
	}
	
	/**
	 * AFI写入接口
	 * @param afiData
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeAFI(int afiData) {
		// afiData is an int but is passed through unmasked.
		return writeAFI(mMode, null, afiData);
	}
	
	/**
	 * AFI写入接口
	 * @param uid
	 * @param afiData
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeAFI(byte[] uid, int afiData) {
		return writeAFI(mMode, uid, afiData);
	}
	
	/**
	 * AFI写入接口
	 * @param mode
	 * @param uid
	 * @param afiData
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */

	public int writeAFI(int mode, byte[] uid, int afiData) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeAFI:: device is not opened!");
		} else {
			try {
				// Forwarded as is, with the same preconditions as the other commands.
				ret = mCardReader.writeAFI(mode, uid, afiData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret; 
	}
	
	/**
	 * 锁AFI接口
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockAFI() {
		// Per the class description, the AFI cannot be changed after this succeeds.
		return lockAFI(mMode, null);
	}
	
	/**
	 * 锁AFI接口
	 * @param uid
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockAFI(byte[] uid) {
		return lockAFI(mMode, uid);
	}
	
	/**
	 * 锁AFI接口
	 * @param mode
	 * @param uid
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockAFI(int mode, byte[] uid) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "lockAFI:: device is not opened!");
		} else {
			try {
				ret = mCardReader.lockAFI(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret; 
	}
	
	/**
	 * DSFID写入接口
	 * @param dsfidData
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeDSFID(int dsfidData) {
		// The last inventory mode and a null uid are used.
		return writeDSFID(mMode, null, dsfidData);
	}
	
	/**
	 * DSFID写入接口
	 * @param uid
	 * @param dsfidData
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeDSFID(byte[] uid, int dsfidData) {
		return writeDSFID(mMode, uid, dsfidData);
	}
	
	/**
	 * DSFID写入接口
	 * @param mode
	 * @param uid
	 * @param dsfidData
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int writeDSFID(int mode, byte[] uid, int dsfidData) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeDSFID:: device is not opened!");
		} else {
			try {
				ret = mCardReader.writeDSFID(mode, uid, dsfidData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret; 
	}
	
	/**
	 * 锁DSFID接口
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockDSFID() {
		// Per the class description, the DSFID cannot be changed after this succeeds.
		return lockDSFID(mMode, null);
	}
	
	/**
	 * 锁DSFID接口
	 * @param uid
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockDSFID(byte[] uid) {
		return lockDSFID(mMode, uid);
	}
	
	/**
	 * 锁DSFID接口
	 * @param mode
	 * @param uid
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int lockDSFID(int mode, byte[] uid) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "lockDSFID:: device is not opened!");
		} else {
			try {
				ret = mCardReader.lockDSFID(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret; 
	}
	
	/**
	 * 获取系统信息
	 * @param rspBuf 	0  操作成功
	 *  Information flags + UID + DFSID + AFI + VICC memory + IC reference ) <
	 * 下面是个例子，其中有block size 是4， 表示每5个字节算一个block，block number为0x39，表示有58个blocks
	 * Information flags 是一个字节，为00，表示 DSFID 和 AFI 都没有，且memory size 在这个长度里
	 * 07E0020277360701
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * @return <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int getSystemInfo(PosByteArray rspBuf) {
		// The response layout in rspBuf comes from the service.
		return getSystemInfo(mMode, null, rspBuf);
	}
	
	/**
	 * 获取系统信息
	 * @param uid
	 * @param rspBuf
     <li>0  操作成功<br>
	 *  Information flags+UID+DFSID+AFI+VICC memory+IC reference<br> 
	 *  下面是个例子，其中有block size 是4， 表示每5个字节算一个block，block number为0x39，表示有58个blocks<br>
	 *  Information flags 是一个字节，为00，表示 DSFID 和 AFI 都没有，且memory size 在这个长度里<br>
	 *  07E0020277360701<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * @return <ul>
	 * <li>0  操作成功<br> 
	 *  Information flags+UID+DFSID+AFI+VICC memory+IC reference<br>
	 *  下面是个例子，其中有block size 是4， 表示每5个字节算一个block，block number为0x39，表示有58个blocks<br>
	 *  Information flags 是一个字节，为00，表示 DSFID 和 AFI 都没有，且memory size 在这个长度里<br>
	 *  07E0020277360701<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * </ul>
	 */
	public int getSystemInfo(byte[] uid, PosByteArray rspBuf) {
		return getSystemInfo(mMode, uid, rspBuf);
	}
	
	/**
	 * 获取系统信息
	 * @param mode
	 * @param uid
	 * @param rspBuf
     <li>0  操作成功<br>
	 *  Information flags+UID+DFSID+AFI+VICC memory+IC reference<br> 
	 *  下面是个例子，其中有block size 是4， 表示每5个字节算一个block，block number为0x39，表示有58个blocks<br>
	 *  Information flags 是一个字节，为00，表示 DSFID 和 AFI 都没有，且memory size 在这个长度里<br>
	 *  07E0020277360701<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * @return <ul>
	 * <li>0  操作成功<br> 
	 *  Information flags+UID+DFSID+AFI+VICC memory+IC reference<br>
	 *  下面是个例子，其中有block size 是4， 表示每5个字节算一个block，block number为0x39，表示有58个blocks<br>
	 *  Information flags 是一个字节，为00，表示 DSFID 和 AFI 都没有，且memory size 在这个长度里<br>
	 *  07E0020277360701<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * </ul>
	 */
	public int getSystemInfo(int mode, byte[] uid, PosByteArray rspBuf) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "getSystemInfo:: device is not opened!");
		} else {
			try {
				ret = mCardReader.getSystemInfo(mode, uid, rspBuf);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		return ret; 
	}
	
	/**
	 * 获取加锁信息
	 * @param startblkNo	开始加锁的block号
	 * @param blkNum	需要读取的block数据
	 * @param rspBuf
	 * @return  <ul>
	 * <li>0  操作成功
	 * SecurityStatus1SecurityStatus2<br>
	 * 07E0<br>
	 * 表示0，1，2号block被加锁了<br>
	 * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * </ul>
	 */
	public int getMultiBlockSecurityStatus(int startblkNo,int blkNum, PosByteArray rspBuf) {
		// Queries lock state for blkNum blocks starting at startblkNo, using the last inventory
		// mode.
		return getMultiBlockSecurityStatus(mMode, null, startblkNo, blkNum, rspBuf);
	}
	
	/**
	 * 获取加锁信息
	 * @param uid
	 * @param startblkNo 开始加锁的block号
	 * @param blkNum
	 * @param rspBuf
     * <li>0  操作成功<br> 
	 * SecurityStatus1，SecurityStatus2<br>
	 * 07E0<br>
	 * 表示0，1，2号block被加锁<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 */
	public int getMultiBlockSecurityStatus(byte[] uid, int startblkNo, int blkNum, PosByteArray rspBuf) {
		return getMultiBlockSecurityStatus(mMode, uid, startblkNo, blkNum, rspBuf);
	}
	
	/**
	 * 获取加锁信息
	 * @param mode
	 * @param uid
	 * @param startblkNo 开始加锁的block号
	 * @param blkNum
	 * @param rspBuf
     * <li>0  操作成功<br> 
	 * SecurityStatus1，SecurityStatus2<br>
	 * 07E0<br>
	 * 表示0，1，2号block被加锁<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * @return  <ul>
	 * <li>0  操作成功<br> 
	 * SecurityStatus1，SecurityStatus2<br>
	 * 07E0<br>
	 * 表示0，1，2号block被加锁<br>
     * </li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li>CRC 错误</li>
	 * </ul>
	 */
	public int getMultiBlockSecurityStatus(int mode, byte[] uid, int startblkNo, int blkNum, PosByteArray rspBuf) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "getMultiBlockSecurityStatus:: device is not opened!");
		} else {
			try {
				ret = mCardReader.getMultiBlockSecurityStatus(mode, uid, startblkNo, blkNum, rspBuf);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 发送用户传入的原始命令到读卡器进行操作，使用上次inventory的mode
	 * @param tranData 原始命令数据
	 * @param rspbuf 读卡器返回的数据
	 * @return 0 操作成功，其他为错误码
	 */
	public int transmitRawCmd(byte[] tranData, PosByteArray rspbuf) {
		// The raw command goes out under the last inventory mode. The bytes are not inspected
		// here.
		return transmitRawCmd(mMode, tranData, rspbuf);
	}
	
	/**
	 * 发送用户传入的原始命令到读卡器进行操作
	 * @param mode
	 * @param tranData 原始命令数据
	 * @param rspbuf 读卡器返回的数据
	 * @return 0 操作成功，其他为错误码
	 */
	public int transmitRawCmd(int mode, byte[] tranData, PosByteArray rspbuf) {
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		if (!mDeviceOpened) {
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
		} else {
			try {
				// The contents of tranData are sent without validation.
				ret = mCardReader.transmitRawCmd(mode, tranData, rspbuf);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * 关闭设备
	 * @return  <ul>
	 * <li>0  操作成功</li>
	 * <li>21 包错误，有通讯问题</li>
	 * <li>2010 CRC 错误</li>
	 * <li> CRC 错误</li>
	 * </ul>
	 */
	public int close() {
		// Same null-proxy rule as open().
		if (null == mCardReader) {
			throw new NullPointerException("mCardReader is null!!");
		}
		int ret = -1;
		// Closing a reader that is not open only logs and returns -1. The service is not called.
		if (!mDeviceOpened) {
			PosLog.e(TAG, "close:: device is not opened!");
		} else {
			try {
				// Must pass the same mCb used in open() so the service can match the session.
				ret = mCardReader.close(mCb);
				// A nonzero result keeps the reader marked open, so commands are still forwarded
				// and close() can be retried.
				if (ret == 0)
					mDeviceOpened = false;
				else
					mDeviceOpened = true;
			} catch (RemoteException e) {
				// On RemoteException the open flag is kept as it was and -1 is returned.
				e.printStackTrace();
			}
		}
		return ret;
	}
}
