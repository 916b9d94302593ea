/*
 * Reads configuration values from an XML file in the app's assets. getNodeString and getNodeInt
 * open the asset and hand the stream to getTagString or getTagInt, which pull-parse the whole
 * document for a named start tag. Failures come back as InitException, with code 0 when the file
 * cannot be opened and 1 otherwise. getCommuType separately maps a communication type name to an
 * integer code.
 */
package com.tormerix.commu.tools;

import android.content.Context;
import android.util.Xml;

import com.tormerix.commu.exception.InitException;
import com.tormerix.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XMLmanager {

	/**
	 * Returns the text that follows the last element named nodename, opening the asset itself so
	 * the caller passes only the file and node names.
	 */
	public String getNodeString(Context context, String xmlfilename, String nodename) throws InitException {

		InputStream is = null;
		// 打开XML文件
		try {
			is = context.getAssets().open(xmlfilename);
		} catch (Exception e) {
			throw new InitException(0, "The XML configuration file does not exist.");
		}
		try {
			String NodeString = getTagString(is, nodename);
			// The stream is closed here on success, and in the finally block on every path.
			is.close();
			if (NodeString == null)
				throw new InitException(1, "The XML configuration parameters do not exist.");

			return NodeString;
		} catch (Exception e) {
			// Parser and I/O failures from the block above are rethrown with one generic message.
			throw new InitException(1, "There are errors in the XML configuration parameters.");
		} finally {
			try {
				// is cannot be null here, because a failed open throws before this try block is
				// entered.
				is.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Works like getNodeString but for an int. The value -12345 from getTagInt marks a missing
	 * node, so a node whose text really is -12345 is reported as absent.
	 */
	public int getNodeInt(Context context, String xmlfilename, String nodename) throws InitException {
		InputStream is = null;
		// 打开XML文件
		try {
			is = context.getAssets().open(xmlfilename);
		} catch (IOException e) {
			throw new InitException(0, "The XML configuration file does not exist");
		}
		try {
			int Nodeint = getTagInt(is, nodename);
			is.close();
			if (Nodeint == -12345) {
				throw new InitException(1, "The XML configuration parameters does not exist.");
			}
			return Nodeint;
		} catch (Exception e) {
			// The caught exception's own message is passed on, so a NumberFormatException from a
			// non-numeric node keeps its text.
			throw new InitException(1, e.getMessage());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Scans the whole document without stopping at the first match, so when several elements share
	 * nodename, the text of the last one wins.
	 */
	public String getTagString(InputStream is, String nodename) throws Exception {
		String tagString = null;
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals(nodename)) {
					// Moves to the event right after the start tag, normally its TEXT, and reads
					// that; the loop's own next() then steps past it.
					eventType = parser.next();
					tagString = parser.getText();
				}

				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		return tagString;

	}

	/**
	 * Runs the same scan as getTagString, logging each start tag name, then parses the last
	 * matched text as a decimal int.
	 */
	public int getTagInt(InputStream is, String nodename) throws Exception {
		String tagInt = null;
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				LogUtil.si(XMLmanager.class, "XmlPullParser.START_TAG = " + parser.getName());
				if (parser.getName().equals(nodename)) {
					eventType = parser.next();
					tagInt = parser.getText();
					LogUtil.si(XMLmanager.class, "tagInt = " + tagInt);
				}

				break;

			default:
				break;
			}
			eventType = parser.next();
		}

		// Integer.parseInt allows no surrounding whitespace, so text such as " 7" or "abc" throws
		// NumberFormatException here.
		if (tagInt != null) {
			return Integer.parseInt(tagInt);
		} else {
			return -12345;
		}

	}

	/**
	 * Trims the name and compares it case-sensitively: "socket" 0, "http" 1, "bluetooth" 2, "dial"
	 * 3, "sound" 4, "webservice" 5. Anything else, "HTTP" included, throws InitException, so the
	 * initial 1 is only returned through the http branch.
	 */
	public int getCommuType(String commu_type) throws Exception {
		int typeInt = 1; /* 1 - HTTP */
		if (commu_type.trim().equals("socket")) {
			typeInt = 0;
		} else if (commu_type.trim().equals("http")) {
			typeInt = 1;
		} else if (commu_type.trim().equals("bluetooth")) {
			typeInt = 2;
		} else if (commu_type.trim().equals("dial")) {
			typeInt = 3;
		} else if (commu_type.trim().equals("sound")) {
			typeInt = 4;
		} else if (commu_type.trim().equals("webservice")) {
			typeInt = 5;
		} else {
			throw new InitException(1, "The communication type is Unknown ");
		}
		return typeInt;
	}
}
