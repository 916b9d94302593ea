/*
 * Turns one JSON print element into a description that a printer caller can read through getters.
 * The constructor reads each field on its own, so a missing key leaves only that field at its
 * default. It then uses content-type to choose a conversion. For one-dimension and two-dimension
 * it turns level numbers into pixel sizes and writes a bitmap file whose path becomes the content.
 * The getters map the raw strings and levels to the int constants declared here, so they depend on
 * the constructor having already run its conversions.
 */
package com.tormerix.models;

import com.tormerix.log.LogUtil;
import com.tormerix.zxing.utils.QRUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AIDLPrintModel {
	private String content_type;	//内容类型 
	private Integer size;			//内容字体大小
	private String content;			//内容
	private String position;		//打印位置
	private int offset;				//偏移量
	private int bold;				//是否加粗
	private int italic;				//是否斜体
	private int height;				//line-height属性
	private String url;				//图片路径
	/**
	 * i is the element's index and is put into the generated file names, so each element gets its
	 * own file and reusing an index overwrites that file.
	 */
	public AIDLPrintModel(JSONObject mJson,int i)  {
		try {
			// Each key has its own try so that one missing or mistyped key is only logged and the
			// other fields are still read.
			content_type = mJson.getString("content-type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			size = mJson.getInt("size");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			content = mJson.getString("content");
			LogUtil.si(getClass(), "获取的content为 = "+content);
			LogUtil.si(getClass(), "the content is = "+content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			position = mJson.getString("position");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			offset = mJson.getInt("offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			bold = mJson.getInt("bold");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			italic = mJson.getInt("italic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			height = mJson.getInt("height");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// url stays empty for txt and unknown types, which are printed from content instead.
		url = "";
		if("jpg".equals(content_type)){
			url = getJPGUrlPath(content);
		}else if("one-dimension".equals(content_type)){
			/**
			 * 1:小  2:中  3:大
			 * size * 128
			 */
			size = getBMPsize(size);
			/**
			 * 1:70  2:90  3:110
			 */
			height = getBMPheight(height);
			LogUtil.si(getClass(), "一维码长度为:"+size);
			LogUtil.si(getClass(), "一维码高度为:"+height);
			LogUtil.si(getClass(), "One-dimension length is:"+size);
			LogUtil.si(getClass(), "One-dimension height is:"+height);
			url = getYWMUrlPath(content,size,height,i);
		}else if("two-dimension".equals(content_type)){
			/**
			 * 等级 1 - 6
			 * 120 + (size - 1) * 40
			 */
			size = getBMPsize2(size);
			url = getEWMUrlPath(content,size,i);
		}
		LogUtil.si(getClass(), "content_type:"+content_type);
		LogUtil.si(getClass(), "size:"+size);
		LogUtil.si(getClass(), "content:"+content);
		LogUtil.si(getClass(), "position:"+position);
		LogUtil.si(getClass(), "offset:"+offset);
		LogUtil.si(getClass(), "bold:"+bold);
		LogUtil.si(getClass(), "height:"+height);
		LogUtil.si(getClass(), "url:"+url);
	}
	public static final int CONTENTTYPE_UNKOWN = 0;
	public static final int CONTENTTYPE_TXT = 1;
	public static final int CONTENTTYPE_JPG = 2;
	public static final int CONTENTTYPE_YWM = 3;
	public static final int CONTENTTYPE_EWM = 4;
	
	/**
	 * Maps the content-type string to one of the CONTENTTYPE constants; any string not listed
	 * gives CONTENTTYPE_UNKOWN.
	 */
	public int getContentType(){
		if(content_type.equals("txt")){
			return CONTENTTYPE_TXT;
		}else if(content_type.equals("jpg")){
			return CONTENTTYPE_JPG;
		}else if(content_type.equals("one-dimension")){
			return CONTENTTYPE_YWM;
		}else if(content_type.equals("two-dimension")){
			return CONTENTTYPE_EWM;
		}else{
			return CONTENTTYPE_UNKOWN ;
		}
	}
	public static final int FONT_SIZE1 = 16;
	public static final int FONT_SIZE2 = 24;
	public static final int FONT_SIZE3 = 36;
	/**
	 * For txt, levels 1, 2 and 3 give font sizes 16, 24 and 36, and other values are returned as
	 * given; for other types it returns the size the constructor has already converted.
	 */
	public int getSize(){
		if(content_type.equals("txt")){
			int size_temp = size.intValue();
			if(size_temp == 1){
				return FONT_SIZE1;
			}else if(size_temp == 2){
				return FONT_SIZE2;
			}else if(size_temp == 3){
				return FONT_SIZE3;
			}else{
				return size_temp;
			}
		}else{
			return size.intValue();
		}
	}
	/**
	 * Image types return the generated file path; txt and unknown types return the raw text.
	 */
	public String getContent(){
		if(content_type.equals("txt")){
			return content;
		}else if(content_type.equals("jpg")){
			return url;
		}else if(content_type.equals("one-dimension")){
			return url;
		}else if(content_type.equals("two-dimension")){
			return url;
		}else{
			return content;
		}
	}
	public static final int POSITION_UNKOWN = 8;
	public static final int LEFT = 5;
	public static final int CENTER = 6;
	public static final int RIGHT = 7;
	/**
	 * endsWith also matches values with a prefix, such as one ending in "center". Anything
	 * unmatched falls back to LEFT, not POSITION_UNKOWN.
	 */
	public int getPosition(){
		
		if(position.endsWith("left")){
			return LEFT;
		}else if(position.endsWith("center")){
			return CENTER;
		}else if(position.endsWith("right")){
			return RIGHT;
		}else{
			return LEFT;
		}
	}
	public int getOffset(){
		return offset;
	}
	/**
	 * Only the exact value 1 counts as true; a missing key leaves 0, which gives false.
	 */
	public boolean getBold(){
		return bold == 1;
	}
	public boolean getItalic(){
		return italic == 1;
	}
	public int getHeight(){
		// -1 means no height was given and becomes a default of 50.
		if(height == -1){
			return 50;
		}else{
			return height;
		}
	}
	
	/**
	 * 一维码专用
	 * 一维码长度单位
	 */
	public static final int ONE_SIZE = 128;
	
	/**
	 * 二维码专用
	 * 二维码最小尺寸
	 */
	public static final int ONE_SIZE2 = 120;
	
	
	/**
	 * One-dimension height for level 1; each further level adds ONE_LELVEL_HEIGHT.
	 */
	public static final int ONE_HEIGHT = 70;
	
	/**
	 * 二维码每级尺寸增量
	 */
	public static final int ONE_LELVEL_SIZE = 40;
	/*
	 * 一维码每级高度增量
	 */
	public static final int ONE_LELVEL_HEIGHT = 20;
	
	
	/**
	 * 生成一维码
	 * @param YWM
	 * @param width
	 * @param height
	 * @param i
	 * @return
	 */
	public String getYWMUrlPath(String YWM,int width,int height,int i){
		// The path is built before the file is written and is returned even when writing throws.
		String path ="/sdcard/com.android.cuppos_aidl/sign/sign/"+"ywm"+i+".bmp";
		try {
			QRUtil.getBarcodeWriteFile(YWM,width,height,"ywm"+i+".bmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	/**
	 * 生成二维码
	 * @param EWM
	 * @param rect
	 * @param i
	 * @return
	 */
	public String getEWMUrlPath(String EWM,int rect,int i){
		String path ="/sdcard/com.android.cuppos_aidl/sign/sign/"+"ewm"+i+".bmp";
		try {
			QRUtil.getRQWriteFile(EWM,rect,"ewm"+i+".bmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	/**
	 * 获取jpg路径
	 * @param content
	 * @return
	 */
	public String getJPGUrlPath(String content){
		// The content argument is ignored; every jpg element points to the same fixed file name.
		return "/sdcard/com.android.cuppos_aidl/sign/sign/"+"jpg.bmp";
	}
	
	/**
	 * 一维码 长度 控制
	 * @param size
	 * @return
	 */
	public int getBMPsize(int size){
		int tem_size;
		switch (size) {
		case 1:
			tem_size = size*ONE_SIZE;
			break;
		case 2:
			tem_size = size*ONE_SIZE;
			break;
		case 3:
			tem_size = size*ONE_SIZE;
			break;
		default:
			tem_size = size;
			break;
		}
		return tem_size;
	}
	
	/**
	 * 二维码 长宽 控制
	 * @param size
	 * @return
	 */
	public int getBMPsize2(int size){
		int tem_size;
		switch (size) {
		case 1:
			// Every case uses the same formula, for example level 4 gives 120 + 3 * 40 = 240;
			// values outside 1 to 6 pass through as raw pixel sizes.
			tem_size = ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
			break;
		case 2:
			tem_size = ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
			break;
		case 3:
			tem_size = ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
			break;
		case 4:
			tem_size = ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
			break;
		case 5:
			tem_size = ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
			break;
		case 6:
			tem_size = ONE_SIZE2+(size-1)*ONE_LELVEL_SIZE;
			break;
		default:
			tem_size = size;
			break;
		}
		return tem_size;
	}

	/**
	 * 一维码 高度 控制
	 * @param size
	 * @return
	 */
	public int getBMPheight(int size){
		int tem_size;
		switch (size) {
		case 1:
			tem_size = ONE_HEIGHT;
			break;
		case 2:
			tem_size = ONE_HEIGHT+(size-1)*ONE_LELVEL_HEIGHT;
			break;
		case 3:
			tem_size = ONE_HEIGHT+(size-1)*ONE_LELVEL_HEIGHT;
			break;
		default:
			tem_size = size;
			break;
		}
		return tem_size;
	}

}
