/*
 * Turns text and bitmaps into printer dot data. The static block loads the bw_printer_collecter
 * native library once and records in ServiceManager whether the load succeeded. Text is converted
 * by the native methods, while bitmaps are rasterised in Java into rows of ONELINE bytes, which is
 * 384 dots. init reads the printer type and may enlarge ONETIME. getTextPrintData and
 * getBmpPrintData both take their layout from a PrintParams.
 */
package com.tormerix.print;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.printService.PrintParams;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.io.UnsupportedEncodingException;

public class DataCollecter {

  /**
   * Zoom codes, passed straight to the native converters as the zoom argument.
   */
  public final static int ZOOM_1X1 = 0;
  public final static int ZOOM_1X2 = 1;
  public final static int ZOOM_2X1 = 2;
  public final static int ZOOM_2X2 = 3;
  public final static int ZOOM_3X2 = 4;
  public final static int ZOOM_4X3 = 5;

  /**
   * Alignment codes; getBmpPrintData and the native text converters receive them through
   * PrintParams.getAlign.
   */
  public final static int LEFT = 0;
  public final static int CENTER = 1;
  public final static int RIGHT = 2;

  public final static int FS = 1;
  public final static int KT = 2;

  public final static int ST = 0;

  /**
   * Bytes per printed row: 48 bytes of 8 bits give the ONEPIXS width of 384 dots.
   */
  public final static int ONELINE = 48;

  public final static int ONEPIXS = 384;

  /**
   * Not final, because init may multiply it.
   */
  public static int ONETIME = 20;

  public final static int FONT_16x16 = 0x0;
  public final static int FONT_24x24 = 0x1;
  public final static int FONT_32x32 = 0x2;
  public final static int FONT_16x16_B = 0xA;
  public final static int FONT_24x24_B = 0xB;
  public final static int FONT_32x32_B = 0xC;

  static {

    // The catch takes Throwable because a missing library raises UnsatisfiedLinkError, which is an
    // Error. Class loading therefore still succeeds and only the flag is set to false; a later
    // call to a native method would then throw UnsatisfiedLinkError.
    try {
      System.loadLibrary("bw_printer_collecter");
      LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,
          "存在bw_printer_collecter库");
      LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,
          "Existing bw_printer_collecter library");
      ServiceManager.getInstence().setPrintLibExist(true);
    } catch (Throwable e) {
      LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT, "无bw_printer_collecter库");
      LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,
          "No bw_printer_collecter library");
      ServiceManager.getInstence().setPrintLibExist(false);
    }


  }

  public static void init() {
    PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
    PosPrinter.getPrinterInfo(ST, posPrinterInfo);
    if (posPrinterInfo != null) {
      // When the printer info reports type 5, ONETIME grows fourfold, from 20 to 80 on the first
      // call.
      if (posPrinterInfo.mType == 5) {// 底座打印机
        // 使用4k缓存
        ONETIME = ONETIME * 4;
        LogUtil.se(DataCollecter.class, LogUtil.LOG_PRINT, "底座打印机，使用4k缓存");
      }
    }
  }

  public native static byte[] GetPrintData(int dpl, byte[] pdlText, int number, int iFs, int ialign, int zoom);

  public native static byte[] GetPrintDataByFontType(int dpl, byte[] pdlText, int number,
      int iFs, int ialign, int zoom, int fontType);

  public native static byte[] GetPrintDataByFontTypeNoFeed(int dpl, byte[] pdlText, int number,
      int iFs, int ialign, int zoom, int fontType);

  public native static byte[] GetBitmapPrintData(Bitmap bitmap, int lineSpacing, int align);

  /**
   * Returns null when either argument is null. Otherwise the text is encoded as GB18030 and passed
   * with its byte length to a native converter; format goes in as dpl and linespace as iFs.
   */
  public static byte[] getTextPrintData(String text, PrintParams params) {
    byte[] Tdata = null;
    byte[] p = null;
    if((text == null) || (params == null)) {
      return p;
    }
    try {
      Tdata = text.getBytes("GB18030");
      LogUtil.se(DataCollecter.class, LogUtil.LOG_PRINT,
          "GBK字符数据为 " + BCDHelper.hex2DebugHexString(Tdata, Tdata.length));
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    }

    LogUtil.se(DataCollecter.class, LogUtil.LOG_PRINT, "准备获取TEXT数据！！！！");
    LogUtil.se(DataCollecter.class, LogUtil.LOG_PRINT,
        "Get ready to get the TEXT data！！！！");
    // NoFeed chooses the NoFeed variant of the native converter; all other arguments are the same
    // in both calls.
    if (params.isNoFeed())
    {
      LogUtil.se(DataCollecter.class, LogUtil.LOG_PRINT, "NoFeed！！！！");
      p = GetPrintDataByFontTypeNoFeed(params.getFormat(), Tdata,
          Tdata.length, params.getLinespace(), params.getAlign(),
          params.getZoom(), params.getFontType());
    } else {
      p = GetPrintDataByFontType(params.getFormat(), Tdata,
          Tdata.length, params.getLinespace(), params.getAlign(),
          params.getZoom(), params.getFontType());
    }

    return p;
  }

  //按对齐方式将bmp写入点阵数据，灰度不大于95的像素为黑点
  public static byte[] getBmpPrintData(Bitmap curBitmap,PrintParams params)
  {
    int  align=params.getAlign();
    int lineSpacing=params.getLinespace();
    int i,j,pix;

    // One 48-byte row per pixel row, plus lineSpacing extra rows that stay zero and leave blank
    // space after the image. A bitmap 100 pixels high with lineSpacing 4 gives 48 × 104 = 4992
    // bytes.
    byte[] bits =new byte[ONELINE*(lineSpacing+curBitmap.getHeight())];        //每行384位的位图

    final int pixwidth = Math.min(curBitmap.getWidth(), ONEPIXS);		//像素宽
    final int pixheight = curBitmap.getHeight();		//像素高

    LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "pixwidth " + pixwidth);
    LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "pixheight " + pixheight);

    // Bytes needed per row, rounded up; 200 pixels need 25 bytes.
    int linewidth = (pixwidth+7)/8 ;		//线长
    LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "linewidth " + linewidth);
    int leftmargin = 0;

    // Any align value other than 1 or 2 falls back to left. An image wider than 384 dots is
    // cropped to its leftmost 384 dots.
    switch(align)
    {
      case 0:
        //无需调整
        break;
      // Margins are counted in whole bytes. For an image 25 bytes wide, centre gives (48 − 25) / 2
      // = 11 and right gives 23.
      case 1:
        //靠中对齐
        leftmargin = (48-linewidth)/2;
        break;
      case 2:
        //靠右对齐
        leftmargin = 48-linewidth;
        break;
    }

    for (i = 0; i < pixheight; i++) {
      for (j = 0; j < pixwidth; j++) {

        pix = curBitmap.getPixel(j, i);
        int r = (0xff0000 & pix) >> 16;
        int g = (0xff00 & pix) >> 8;
        int b = (0xff & pix);
        // Weighted luminance is 0.30R + 0.59G + 0.11B, and a value of 95 or darker becomes a
        // printed dot. Pure red scores 76 and prints, while mid grey at 128 does not. The alpha
        // channel is ignored.
        int dot = ((r * 30 + g * 59 + b * 11) / 100 <= 95) ? 1 : 0;
        // Pixel j goes into byte j/8 of its row, most significant bit first, so the leftmost pixel
        // of each byte is bit 7.
        bits[i * ONELINE + leftmargin + j / 8] |= dot << (7 - j % 8);
      }
    }

    return bits;

  }

}
