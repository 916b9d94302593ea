/*
 * Builds framed packets for the printer. Each packet holds STX 0x02, a two-byte big-endian length,
 * a packet counter, a command byte, an optional row-count byte, the payload, ETX 0x03 and an XOR
 * checksum over every byte after STX.
 */
package com.tormerix.printService;

public class PrintCmd {
  
  /**
   * The length field is the payload length plus 2, so a 48-byte payload gives 0x0032 in a 55-byte
   * packet.
   */
  public static byte[] getCmdGray(byte cmd, byte[] data,byte countpack){
    
    int pkgLen = data.length+2;  
    byte[] pData = new byte[data.length+1+5+1];     
    int pos = 0;  
    pData[pos++] = 0x02;            //数据包起始字节stx  
    pData[pos++] = (byte)(pkgLen>>8);  
    pData[pos++] = (byte)(pkgLen);      //长度2  
    pData[pos++] = countpack;     //包计数1  
    pData[pos++] = cmd;                 //命令1  
    System.arraycopy(data, 0, pData, pos, data.length);  
    pos += data.length;  
    pData[pos++] = 0x03;            //数据包结束符号字节（ETX）  
    // The array index is evaluated before pos++ runs, so the checksum covers bytes 1 through ETX
    // and is stored right after ETX.
    pData[pos] = getLRC(pData, 1, pos++ -1);    //校验和： 不包括stx字节  
    
    return pData;
    
  }
  
  public static  byte[] getCmd(byte cmd, byte[] data,byte countpack){  
    int pos = 0;  
    
    int line = data.length/48;

    int pkgLen = data.length+3;     //lrc cmd line 
    byte[] pData = new byte[data.length+1+6+1];     
    pData[pos++] = 0x02;            //数据包起始字节stx  
    pData[pos++] = (byte)(pkgLen>>8);  
    pData[pos++] = (byte)(pkgLen);      //长度2  
    pData[pos++] = countpack;     //包计数1  
    pData[pos++] = cmd;                 //命令1
    // Row count with the high bit set; a 96-byte payload is 2 rows and gives 0x82.
    pData[pos++] = (byte) (line|0x80) ;
    System.arraycopy(data, 0, pData, pos, data.length);  
    pos += data.length;  
    pData[pos++] = 0x03;            //数据包结束符号字节（ETX）  
    pData[pos] = getLRC(pData, 1, pos++ -1);    //校验和： 不包括stx字节  
      
    return pData;  
  }  
    
  /**
   * XOR of data[begin] through data[end], both ends included.
   */
  public static byte getLRC(byte[] data, int begin, int end){  
	  
	byte[] lrc = new byte[end-begin+1];
	System.arraycopy(data, begin, lrc, 0, end-begin+1);
	byte value = 0;
    for( int i=0;i<lrc.length;i++ )
    {
  	  value ^= lrc[i];
    }
    return value;  


  }  
}
