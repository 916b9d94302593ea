/*
 * A mutable set of layout settings for one print item: format, alignment, line spacing, zoom, font
 * type and a no-feed flag. DataCollecter reads it during conversion, passing format as dpl and
 * linespace as iFs to the native text converters. getBmpPrintData uses align for placement and
 * linespace as blank rows after a bitmap. Constructors that leave a setting out default zoom and
 * fontType to 0 and NoFeed to false.
 */
package com.tormerix.printService;

public class PrintParams {
  private int format;
  private int align;
  private int linespace;
  private int zoom;
  private int fontType;
  private boolean NoFeed ;

  /**
   * Zoom 0 matches DataCollecter.ZOOM_1X1, and fontType 0 matches FONT_16x16.
   */
  public PrintParams(int format,int align,int linespace){
    this.format = format;
    this.align = align;
    this.linespace = linespace;
    this.zoom =0;
    this.fontType =0;
    NoFeed = false;
  }
  
  public PrintParams(int format,int align,int linespace,int zoom){
    this.format = format;
    this.align = align;
    this.linespace = linespace;
    this.zoom = zoom;
    this.fontType =0;
    NoFeed = false;
  }
  
  public PrintParams(int format,int align,int linespace,int zoom,int fontType){
    this.format = format;
    this.align = align;
    this.linespace = linespace;
    this.zoom = zoom;
    this.fontType=fontType;
    NoFeed = false;
  }
  
  public PrintParams(int format,int align,int linespace,int zoom,int fontType,boolean NoFeed){
    this.format = format;
    this.align = align;
    this.linespace = linespace;
    this.zoom = zoom;
    this.fontType=fontType;
    this.NoFeed = NoFeed;
  }
  
  public PrintParams(int format,int align,int linespace,int zoom,boolean NoFeed){
    this.format = format;
    this.align = align;
    this.linespace = linespace;
    this.zoom = zoom;
    this.fontType=0;
    this.NoFeed = NoFeed;
  }
  
  public PrintParams(int format,int align,int linespace,boolean NoFeed){
    this.format = format;
    this.align = align;
    this.linespace = linespace;
    this.zoom =0;
    this.fontType =0;
    this.NoFeed = NoFeed;
  }

  /**
   * When true, DataCollecter uses the native converter variant that does not feed.
   */
  public boolean isNoFeed() {
    return NoFeed;
  }

  public void setNoFeed(boolean noFeed) {
    NoFeed = noFeed;
  }

  public int getFontType() {
    return fontType;
  }

  public void setFontType(int fontType) {
    this.fontType = fontType;
  }

  public int getFormat() {
    return format;
  }

  public void setFormat(int format) {
    this.format = format;
  }

  public int getAlign() {
    return align;
  }

  public void setAlign(int align) {
    this.align = align;
  }

  public int getLinespace() {
    return linespace;
  }

  public void setLinespace(int linespace) {
    this.linespace = linespace;
  }

  public int getZoom() {
    return zoom;
  }

  public void setZoom(int zoom) {
    this.zoom = zoom;
  }

  @Override
  public String toString() {
    return "PrintParams [format=" + format + ", align=" + align + ", linespace=" + linespace
        + ", zoom=" + zoom + ", fontType=" + fontType + ", NoFeed=" + NoFeed + "]";
  }

  /**
   * Copies all six fields into a new instance. Every field is a primitive, so later setter calls
   * on the copy leave this instance unchanged.
   */
  public PrintParams DeepClone(){
    PrintParams params = new PrintParams(this.format, this.align, this.linespace, this.zoom, this.fontType,this.NoFeed);
    return params;
  }

}
