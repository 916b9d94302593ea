/*
 * Integer codes for the stages of a communication exchange, from the initial state through
 * connecting, sending and receiving to finish, plus a lookup that turns a code into a short
 * English message.
 */
package com.tormerix.commu.define;

/**
 * 定义通讯状态值
 */
public class CommuStatus {
	// 初始状态
	public static final int INIT_COMMU = 0;
	// 连接通讯方中..
	public static final int CONNECTING = 1;
	// 发送数据中
	public static final int SENDING = 2;
	// 接收数据中..
	public static final int RECVING = 3;
	// 表示发送完毕&接收完毕
	public static final int FINISH = 4;

	public static String getStatusMsg(int code) {
		switch (code) {
		case INIT_COMMU:
			return "Initialization communication";
		case CONNECTING:
			return "The server is being connected";
		case SENDING:
			return "Sending data";
		case RECVING:
			return "Receiving data";
		case FINISH:
			return "Communications to complete";
		}
		// Any code outside 0 to 4 falls through the switch to this default text.
		return "Unknown state";
	}
}
