/*
 * Holds one print element parsed from a JSON object and maps its string and small-number settings
 * to the codes and pixel sizes the printing code uses. The constructor reads each key in its own
 * try block. A missing key therefore only leaves that field at its default, null or 0, and prints
 * a stack trace. The getters translate values on demand: content type and position become the
 * constants below, and size becomes a font height or a barcode or QR pixel size. Barcode and QR
 * content is written to a bitmap file through QRUtil.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.zxing.utils.QRUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonBean {

  private String content_type;
  private Integer size;
  private String content;
  private String position;
  private int offset;
  private int bold;
  private int italic;
  private int height;

  /**
   * Codes returned by getContentType; YWM stands for "one-dimension" content and EWM for
   * "two-dimension" content.
   */
  public final static int CONTENTTYPE_UNKOWN = 0;
  public final static int CONTENTTYPE_TXT = 1;
  public final static int CONTENTTYPE_JPG = 2;
  public final static int CONTENTTYPE_YWM = 3;
  public final static int CONTENTTYPE_EWM = 4;
  public final static int POSITION_UNKOWN = 8;


  /**
   * Font heights that getSize returns for txt sizes 1 to 3.
   */
  public final static int FONT_SIZE1 = 16;
  public final static int FONT_SIZE2 = 24;
  public final static int FONT_SIZE3 = 36;

  /**
   * Base and step sizes used by getBMPsize, getBMPsize2 and getBMPheight.
   */
  public final static int ONE_SIZE = 128;
  public final static int ONE_SIZE2 = 118;
  public final static int ONE_LELVEL_SIZE = 38;
  public final static int ONE_LELVEL_HEIGHT =20;
  public final static int ONE_HEIGHT =70;
 
  /**
   * Position codes start at 5, so they are separate from the 0 to 2 alignment codes in
   * DataCollecter.
   */
  public final static int LEFT = 5;
  public final static int CENTER = 6;
  public final static int RIGHT = 7;

  public PrintJsonBean(JSONObject model) {
    try {
      content_type = model.getString("content-type");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      size = model.getInt("size");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      content = model.getString("content");
      LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "获取的content为 = " + content);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      position = model.getString("position");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      offset = model.getInt("offset");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      bold = model.getInt("bold");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      italic = model.getInt("italic");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      height = model.getInt("height");
      // For one-dimension content the level read from JSON is replaced at once by a pixel height,
      // so getHeight then returns 70, 90 or 110.
      if(content_type.equals("one-dimension")){
        height = getBMPheight(height);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "content_type:" + content_type);
    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "size:" + size);
    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "content:" + content);
    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "position:" + position);
    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "offset:" + offset);
    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "bold:" + bold);
    LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "height:" + height);

  }

  public int getContentType() {
    // Matching is exact and case-sensitive; any other string gives CONTENTTYPE_UNKOWN.
    return content_type.equals("txt") ? CONTENTTYPE_TXT
        : content_type.equals("jpg") ? CONTENTTYPE_JPG
            : content_type.equals("one-dimension") ? CONTENTTYPE_YWM
                : content_type.equals("two-dimension") ? CONTENTTYPE_EWM:CONTENTTYPE_UNKOWN;
  }

  public int getSize() {
    // For txt, sizes 1, 2 and 3 become 16, 24 and 36, and other values pass through unchanged.
    // One-dimension uses getBMPsize and two-dimension uses getBMPsize2. Every other type returns
    // size unchanged.
    return content_type.equals("txt") ? (size == 1 ? FONT_SIZE1
        : (size == 2 ? FONT_SIZE2 : (size == 3 ? FONT_SIZE3 : size)))
        : content_type.equals("one-dimension") ? getBMPsize(size)
            : content_type.equals("two-dimension") ? getBMPsize2(size):size;
  }

  public String getContent() {
    return content;
  }
  
  public int getPosition(){
    // Matched by suffix, so "left" and "align-center" both match. A value that matches none of the
    // three falls back to LEFT.
    return position.endsWith("left") ? LEFT
        : position.endsWith("center") ? CENTER
            : position.endsWith("right") ? RIGHT : LEFT;
  }
  
  public int getOffset(){
    return offset;
  }
  
  public boolean getBold(){
    return bold==1?true:false;
  }
  
  public boolean getItalic(){
    return italic==1?true:false;
  }
  
  public int getHeight(){
    // A height of -1 means the default of 50. For one-dimension content the constructor has
    // already turned -1 into 70, so only other types reach this default.
    return height==-1?50:height;
  }
  
  /**
   * The returned path matches the file name handed to QRUtil only if QRUtil writes into that
   * directory. A failed write returns null.
   */
  public String getYWMUrlPath(String content,int width,int height,int nextYwm){
    String path= "/sdcard/com.android.cuppos_aidl/sign/sign/ywm"+nextYwm+".bmp";
    File f = new File(path);
    try {
   	 QRUtil.getBarcodeWriteFile(content,width,height,"ywm"+nextYwm+".bmp");
    } catch (IOException e) {
	   e.printStackTrace();
	   return null;
    }
    return path;

  }
  
  /**
   * Works like getYWMUrlPath, but writes a QR image of the given size; nextEwm gives each image
   * its own file name.
   */
  public String getEWMUrlPath(String content,int size,int nextEwm){
    String path= "/sdcard/com.android.cuppos_aidl/sign/sign/ewm"+nextEwm+".bmp";
    File f = new File(path);
    try {
      QRUtil.getRQWriteFile(content,size,"ewm"+nextEwm+".bmp");
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return path;
  }
  
  /**
   * The content argument is not used; the returned path is always the same.
   */
  public String getJPGUrlPath(String content){
    return "/sdcard/com.android.cuppos_aidl/sign/sign/jpg.bmp";
  }
  
  /**
   * Levels 1 to 3 give 128, 256 or 384; any other value gives 128.
   */
  public int getBMPsize(int size){
    int l = ONE_SIZE*1;
    switch (size) {
    case 1:
      break;
    case 2:
      l = ONE_SIZE*2;
      break;
    case 3:
      l = ONE_SIZE*3;
      break;
    default:
      break;
    }
    return l;
  }
  
  /**
   * Adds 38 to the base of 118 for each level above 1, for levels 1 to 8. Level 4 gives 118 + 3 ×
   * 38 = 232 and level 8 gives 384; any other value gives 118.
   */
  public int getBMPsize2(int size){
    int l = ONE_SIZE2;
    switch (size) {
    case 1:            
      break;
    case 2:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*1;
      break;
    case 3:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*2;
      break;
    case 4:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*3;
      break;
    case 5:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*4;
      break;
    case 6:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*5;
      break;
    case 7:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*6;
      break;
    case 8:
      l = ONE_SIZE2+ONE_LELVEL_SIZE*7;
      break;
    default:
      break;
    }
    return l;
  }
  
  /**
   * Levels 1 to 3 give 70, 90 or 110; any other value gives 70.
   */
  public int getBMPheight(int size){
    int h = ONE_HEIGHT;
    switch (size) {
    case 1:            
      break;
    case 2:
      h =ONE_HEIGHT+ONE_LELVEL_HEIGHT;
      break;
    case 3:
      h =ONE_HEIGHT+ONE_LELVEL_HEIGHT * 2;
      break;
    default:
      break;
    }
    return h;
  }

}
