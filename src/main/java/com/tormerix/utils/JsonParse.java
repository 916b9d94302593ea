/*
 * Serialises a list of PrintParams into the print-job JSON string {"spos":[...]}, with one object
 * per entry in list order. Each object carries content-type, size, content, position, bold and
 * height. Entries are checked one by one, and an empty or unsupported content type aborts the
 * whole call with an exception, so no partial string is returned. A null or empty list yields
 * null.
 */
package com.tormerix.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParse {

	public static final String HEIGHT = "height";

	public static final String BOLD = "bold";

	public static final String SIZE = "size";

	public static final String CONTENT = "content";

	public static final String POSITON = "position";

	public static final String POSITION_RIGHT = "right";

	public static final String POSITION_CENTER = "center";

	public static final String POSITION_LEFT = "left";

	public static final String CONTENTTYPE = "content-type";

	public static final String CONTENTTYPE_TXT = "txt";
	
	public static final String CONTENTTYPE_IMAGE = "jpg";
	
	public static final String CONTENTTYPE_ONE_DIMENSION = "one-dimension";
	
	public static final String CONTENTTYPE_TWO_DIMENSION = "two-dimension";
	
	public static final String SPIT_STRING = ",";

	public static final String TAG_STRING = "spos";
	
	public static final String CONTENTTYPE_EMPTY = "type cannot be empty";
	public static final String CONTENTTYPE_UNKNOW = "type cannot exceed the prescribed scope";
	
	/** 
	 * Json字符串包转
	 * @param listparams 需要包装json对象集合
	 * @return 转换后的json对象
	 * @throws Exception 
	 */
	public static String jsonParse(List<PrintParams> listparams) throws Exception{
		if(null != listparams && listparams.size() > 0){
			JSONArray arrayJson = new JSONArray();
			String result = "";
			for (int i = 0; i < listparams.size(); i++) {//循环总数
					PrintParams params = listparams.get(i);
					String strContentType = params.getContentType();
					// The accepted types are exactly "txt", "jpg", "one-dimension" and
					// "two-dimension", compared case-sensitively.
					if (TextUtils.isEmpty(strContentType)) {
						throw new Exception(CONTENTTYPE_EMPTY);
					} else if (strContentType.equals(CONTENTTYPE_TXT) || strContentType.equals(CONTENTTYPE_IMAGE) ||
							strContentType.equals(CONTENTTYPE_ONE_DIMENSION) || strContentType.equals(CONTENTTYPE_TWO_DIMENSION)) {
						// HashMap keeps no fixed key order, so readers must find fields by name.
						// Size, height and bold become strings, with bold as "1" or "0".
						Map<String,Object> map = new HashMap<String,Object>();
						map.put(CONTENTTYPE, params.getContentType());
						map.put(SIZE, params.getSize()+"");
						map.put(CONTENT, params.getContent());
						map.put(POSITON, getPositionByInteger(params.getPosition()));
						map.put(BOLD, params.getBold()?1+"":0+"");
						map.put(HEIGHT, params.getHeight()+"");
						JSONObject object = new JSONObject(map);
						// A comma follows every object but the last, so two entries give
						// {"spos":[{...},{...}]}.
						if(i != listparams.size()-1){
							result += object.toString()+SPIT_STRING;
						}else{
							result += object.toString();
						}
					} else {
						throw new Exception(CONTENTTYPE_UNKNOW);
					}
			}
			return "{\"" + TAG_STRING + "\":[" + result + "]}";
		}
		return null;
	}
	
	/**
	 * 根据数值获取所在位置
	 * @param position 数值
	 * @return 转换后的字符串
	 */
	private static String getPositionByInteger(int position) {
		String strPosition = POSITION_LEFT;
		// 0 maps to left, 1 to center and 2 to right; any other value, including negatives, falls
		// back to left.
		switch (position) {
		case 0:
			strPosition = POSITION_LEFT;
			break;
		case 1:
			strPosition = POSITION_CENTER;
			break;
		case 2:
			strPosition = POSITION_RIGHT;
			break;
		default:
			strPosition = POSITION_LEFT;
			break;
		}
		return strPosition;
	}
	
	
}
