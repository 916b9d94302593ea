/*
 * Loads the ISO 8583 field layout from the packet8583.xml asset into an IsoPackage by SAX-parsing
 * it with Xml8583Handler. readXml8583Bean parses the asset, then copies the handler's fields and
 * compress flag into the package it returns.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.IsoPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Xml8583Config {

	private Context context;

	public Xml8583Config(Context context) {
		this.context = context;

	}

	public static String TAG = "Xml8583Config";

	public static String FIELD = "field";

	public static String CHILD = "child";

	public static String GRANDCHILD = "grandchild";

	public String ISO8583CONFIG = "ISO8583Config";

	public IsoPackage readXml8583Bean() {
		LogUtil.si(getClass(), LogUtil.LOG_8583, "readXml8583Bean");
		InputStream in = null;
		IsoPackage isoPackage = new IsoPackage();
		try {
			in = context.getResources().getAssets().open("packet8583.xml");
			Xml8583Handler handler = new Xml8583Handler(ISO8583CONFIG);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader md = sp.getXMLReader();
			md.setContentHandler(handler);
			// Wrapping the stream in an InputStreamReader makes the parser decode the asset as
			// UTF-8.
			md.parse(new InputSource(new InputStreamReader(in, "UTF-8")));
			// Clearing first leaves only the parsed fields in the package.
			isoPackage.clear();
			isoPackage.addAll(handler.getFields());
			isoPackage.setCompress(handler.getIfcompress());
			LogUtil.si(getClass(), LogUtil.LOG_8583, "读取8583XML配置数据为：" + isoPackage.toString());
			LogUtil.si(getClass(), LogUtil.LOG_8583, "Reading 8583XML configuration data is：" + isoPackage.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the asset whether or not parsing succeeded; in stays null if open itself
			// threw.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// After any exception, this is the package built at the start, without the parsed fields.
		return isoPackage;
	}
}
