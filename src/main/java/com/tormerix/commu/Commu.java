/*
 * Lazily created singleton that sends one request per dataCommu call over HTTP POST (type 1) or
 * over a plain or SSL socket (type 0), taking the type and SSL flag from the set CommuParams or,
 * when none are set, from commu.xml. The exchange runs on a new worker thread kept in threadComm,
 * and progress reaches the stored CommuListener as status codes: 0 before socket init, 1 before
 * connect, 2 before send, 3 after send, 4 with each received response. Failures go to OnError
 * instead. The listener, parameters and continue-receive flag are shared across calls, so a later
 * call replaces an earlier call's listener.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.define.DataProcessListener;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.log.LogUtil;

public class Commu {
	private static Commu instance = null;
	private CommuListener listener = null;
	private Connection socket = null;
	private SSLConnection SSLsocket = null;
	private HttpPostCommu httpPostCommu = null;
	private Thread threadComm = null;

	/**
	 * 999 matches no case in dataCommu, so it leads to the unsupported-type error until a real
	 * type is read.
	 */
	private int commuType = 999;
	private byte[] resp = null;
	private CommuParams commuparams = null;
	private DataProcessListener processListener = null;
	private boolean ifSSL = false;
	/**
	 * Set by ContinueRecv and consumed by Recv or RecvSSL to read one more response.
	 */
	private boolean ifContinueRecv=false;

	public static Commu getInstence() {
		if (instance == null) {
			instance = new Commu();
		}
		return instance;
	}

	public void setCommuParams(CommuParams params) {
		commuparams = params;
		if (null != commuparams)
			LogUtil.si(Commu.class, "setCommuParams : type = " + commuparams.getType() + " ip = " + commuparams.getIp() + " port = " + commuparams.getPort()
					+ " timeout = " + commuparams.getTimeout());
	}
	
	public void setDataProcessListener(DataProcessListener listener) {
		processListener = listener;
	}
	
	public DataProcessListener getDataProcessListener() {
		return processListener;
	}

	/**
	 * Sends data to the server and reports status and errors to the
	 * callback interface object
	 * 
	 * @param context
	 *            Android context, used to read commu.xml when no
	 *            parameters have been set
	 * @param senddata
	 *            data to send
	 * @param _listener
	 *            callback interface object
	 */
	public synchronized void dataCommu(Context context, byte[] senddata, CommuListener _listener) {
		boolean sslDefault = false;
		// Needs a listener to report to, and either set parameters or a context to read commu.xml.
		if (_listener == null || (commuparams == null && context == null)) {
			LogUtil.se(this.getClass(), "未设置回调监听或者没有办法获取到通讯参数，无法继续");
			LogUtil.se(this.getClass(), "not set the callback listener or there is no way to get the communication parameters,can't continue.");
			return;
		}

		listener = _listener;

		// When reading commu.xml fails, error 10 is reported but the method goes on with the
		// previous commuType; on a first call that is 999, so the default case reports error 10
		// again.
		if (commuparams == null) {
			LogUtil.si(Commu.class, "参数为空，读取xml文件");
			LogUtil.si(Commu.class, "The parameter is empty, and program is reading the XML file.");
			// 读取xml文件获取通讯参数
			try {
				String tmp = new XMLmanager().getNodeString(context, "commu.xml", "type");
				commuType = new XMLmanager().getCommuType(tmp);
				LogUtil.se(Commu.class, "commuType = " + commuType);
				// SSL is chosen only when the ifSSL node is greater than 0; any other value gives
				// false.
				ifSSL = (new XMLmanager().getNodeInt(context, "commu.xml", "ifSSL") > 0)?true:sslDefault;
				LogUtil.se(Commu.class, "ifSSL = " + ifSSL);
			} catch (Exception e) {
				notifyErrorCode(10, e.getMessage());
			}
		} else {
			LogUtil.si(Commu.class, "参数不为空，直接使用");
			LogUtil.si(Commu.class, "the parameter not null");
			commuType = commuparams.getType();
			ifSSL = commuparams.getIfSSL();
			LogUtil.si(Commu.class, "commuType = " + commuType);
			LogUtil.si(Commu.class, "ifSSL = " + ifSSL);
		}

		switch (commuType) {
		case 1:
			httpPostCommu = new HttpPostCommu();
			// With parameters read from commu.xml commuparams is null, so the HTTP type always
			// ends here with error 2.
			if (commuparams == null || commuparams.getURL() == null || commuparams.getHttpParams() == null || commuparams.getHttpCommuParams() == null) {
				notifyErrorCode(2, "The URL or http parameter hasn't been set. ");
				return;
			}
			dataCommuHttpPost();
			break;
		case 0:
			if (!ifSSL) {
				LogUtil.si(Commu.class, "socket通讯");
				LogUtil.si(Commu.class, "The socket communication");
				socket = new SocketConnection();
				// Initialize parameters
				try {
					notifyStatus(0, null);
					socket.init(context, commuparams);
				} catch (InitException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
					return;
				}
				dataCommuSocket(senddata);
			} else {
				LogUtil.si(Commu.class, "SSL socket通讯");
				LogUtil.si(Commu.class, "SSL socket communication");
				SSLsocket = new SSLSocketConnection();
				// Initialize parameters
				try {
					notifyStatus(0, null);
					SSLsocket.init(context, commuparams);
				} catch (InitException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
					return;
				}
				dataCommuSocketSSL(senddata);
			}
			break;
		case 2:
		case 3:
		case 4:
			notifyErrorCode(10, "Communication types are not supported.");
			break;
		default:
			notifyErrorCode(10, "Communication types are not supported.");
			break;
		}
	}

	/**
	 * Connects, sends and receives on the worker thread; disconnect runs in finally even after a
	 * failure, and a failing disconnect reports a second error.
	 */
	private void dataCommuSocket(final byte[] senddata) {
		threadComm = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Connect server
					notifyStatus(1, null);
					socket.connect();

					// Send to server
					notifyStatus(2, null);
					socket.send(senddata);
					notifyStatus(3, null);
					// Receive from server
					Recv();
				} catch (ConnectException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
				} finally {
					try {
						socket.disconnect();
					} catch (ConnectException e) {
						notifyErrorCode(e.getErrorCode(), e.getMessage());
					}
				}
			}
		});
		threadComm.start();
	}

	/**
	 * Each call reads one response and reports it as status 4; if ContinueRecv was called before
	 * that report returns, the flag is cleared and one more response is read, so each ContinueRecv
	 * call yields exactly one extra read.
	 */
	private void Recv() throws ConnectException {
		resp = socket.receive();
		notifyStatus(4, resp);
		if(ifContinueRecv){
			ifContinueRecv=false;
			Recv();
		}
	}

	private void dataCommuSocketSSL(final byte[] senddata) {
		threadComm = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Connect server
					notifyStatus(1, null);
					SSLsocket.connect();

					// Send to server
					notifyStatus(2, null);
					SSLsocket.send(senddata);
					notifyStatus(3, null);
					// Receive from server
					RecvSSL();
				} catch (ConnectException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
				} finally {
					try {
						SSLsocket.disconnect();
					} catch (ConnectException e) {
						notifyErrorCode(e.getErrorCode(), e.getMessage());
					}
				}
			}
		});
		threadComm.start();
	}

	private void RecvSSL() throws ConnectException {
		resp = SSLsocket.receive();
		notifyStatus(4, resp);
		if(ifContinueRecv){
			ifContinueRecv=false;
			RecvSSL();
		}
	}

	/**
	 * HttpPostCommu reports straight to the listener, so this path sends only status 4 or an
	 * error, never 1 to 3.
	 */
	private void dataCommuHttpPost() {
		threadComm = new Thread(new Runnable() {
			@Override
			public void run() {
				httpPostCommu.dataCommu(commuparams, listener);
			}
		});
		threadComm.start();
	}

	/**
	 * Notify status
	 * 
	 * @param code
	 *            status code
	 * @param data
	 *            received data, or null
	 */
	private synchronized void notifyStatus(int code, byte[] data) {
		// Uses the same lock as dataCommu; calls from the worker thread reach the listener on that
		// thread, not on the caller's.
		if (null != listener)
			listener.OnStatus(code, data);
	}

	/**
	 * Notify error code
	 * 
	 * @param code
	 *            error code
	 * @param msg
	 *            error message
	 */
	private synchronized void notifyErrorCode(int code, String msg) {
		if (null != listener)
			listener.OnError(code, msg);
	}

	/**
	 * Does nothing when no worker is alive; otherwise interrupts it and drops the reference.
	 */
	public void ForceStopThread() {
		if (threadComm != null && threadComm.isAlive()) {
			threadComm.interrupt();
			threadComm = null;
		}
	}
	
	/**
	 * Meant to be called while handling status 4 so the worker reads another response before
	 * disconnecting.
	 */
	public void ContinueRecv() {
		ifContinueRecv = true;
	}
}
