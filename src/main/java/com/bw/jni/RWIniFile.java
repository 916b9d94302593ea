/*
 * Wraps plain file I/O for record files. An instance holds one output stream: WriteFileInit opens
 * it, addElement appends CR-terminated records, and WriteFileEnd flushes, syncs and closes it. The
 * static helpers each open and close their own file per call. Errors are mostly printed and
 * reported as -1, null or false instead of being thrown.
 */
package com.bw.jni;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件读写类
 */
public class RWIniFile {
	private static String TAG = "";
	/**
	 * Shared by the instance methods; it is null before WriteFileInit succeeds and after
	 * WriteFileEnd, and while it is null addElement writes nothing.
	 */
	private FileOutputStream file = null;

	public static boolean FileIsExit(String Name)
	{
		File file = new File(Name);
		return file.exists();
	}
	/**
	 * 文件初始化
	 * @param szName:文件名
	 * @param overwrite:是否续写
	 */
	//续写和不续写
	public int WriteFileInit(String szName,boolean overwrite)
	{
		Log.d(TAG,"");
		try {
			File f = new File(szName);
			// The flag becomes FileOutputStream's append argument: true writes after the existing
			// content, false truncates the file. A failed open returns -1 and leaves the field as
			// it was.
			file = new FileOutputStream(f,overwrite);
			Log.d(TAG,""+file);
			
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		
		return 0;
	}
	/**
	 * 添加一个元素
	 * @param wrdata
	 */
	public int addElement(String wrdata)
	{
		// Each record ends with a lone CR, and getBytes uses the platform default charset; write
		// errors are only printed, so the result is 0 even if nothing was written.
		String data = wrdata +"\r";
		
		try {
			if(file!=null){
			file.write(data.getBytes());
		
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 添加一个元素+一个字符
	 * @param separator 分隔符
	 * @param wrdata
	 */
	public int addElement(String separator,String wrdata)
	{
		String data = separator +""+wrdata +"\r";
		try {
			if(file!=null){
				file.write(data.getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	/**
	 * 结束
	 */

	public void WriteFileEnd()
	{
		try {
			if(file!=null){
				file.flush();
				// sync pushes the bytes to the storage device before close, and the null makes
				// later addElement calls no-ops until WriteFileInit runs again.
				file.getFD().sync();
				file.close();
				file = null;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
			
	}
	
	/**
	 * 读取文件信息
	 * @param fileName 文件名
	 */
	@SuppressWarnings("resource")
	private ArrayList<String> ReadIniFile(String fileName){
		File file = null;
		BufferedReader reader = null;
		ArrayList<String> lists = new ArrayList<String>();
		String tempString = "";
		try{
			file = new File(fileName);
			if(file != null){
				reader = new BufferedReader(new FileReader(file));
			}
			//按行读取
			while((tempString = reader.readLine()) != null){
				lists.add(tempString);
			}
			reader.close();
		}catch(FileNotFoundException ex){
			// A missing file gives null, while any other read error returns the lines collected so
			// far.
			ex.printStackTrace();
			return null;
		}catch(IOException ey){
			ey.printStackTrace();
		}finally{
			if(reader!=null){
				try{
					reader.close();
				}catch(IOException ez){
					ez.printStackTrace();
				}
			}
		}
		return lists;
	}
	public static List<String> getFileData(String FileName){
		RWIniFile obj = new RWIniFile();
		ArrayList<String> list_str = obj.ReadIniFile(FileName);
		
		 if(list_str==null){
			return null;
		}
		return list_str;
	}
	/**
	 * 新增一条数据
	 * @param info
	 * @param FileName
	 */
	public static int AddItemToFile(String info,String FileName){
		FileWriter fw = null;
		String tempString = "";
		try{
			// Append mode; the file is opened and closed on every call, and a
			// FileNotFoundException returns -1 without printing.
			fw = new FileWriter(FileName,true);//动态加入文档
			tempString = info+"\r\n";
			fw.write(tempString);//写入文件
		}catch(FileNotFoundException ex){
			return -1;
		}catch(IOException ez){
			ez.printStackTrace();
		}finally{
			try{
				if(fw != null){
					fw.close();
				}
			}catch(IOException ey){
				ey.printStackTrace();
			}
		}
		return 0;
	}
	/**
	 * 清空文件
	 */
	public static void clearInfoForFile(String fileName) {
		File file =new File(fileName);
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
		    // A FileWriter opened without append truncates the file to zero length, so writing the
		    // empty string leaves it empty.
		    FileWriter fileWriter =new FileWriter(file);
		    fileWriter.write("");
		    fileWriter.flush();
			fileWriter.close();
		
		} catch (IOException e) {
		e.printStackTrace();
		}
	}
	/**
	 * 创建文件
	 */
	public static boolean createFile(String destFileName) {
		// The result is true only when this call created the file; an existing path, or one ending
		// in the separator, returns false.
		boolean res = false;
	    File file = new File(destFileName);
	    if(file.exists()) {
	        System.out.println("" + destFileName + "");
	    } else {
	        if(destFileName.endsWith(File.separator)) {
	            System.out.println("" + destFileName + "");
	        } else {
	            if(!file.getParentFile().exists()) {
	                System.out.println("");
	                if(!file.getParentFile().mkdirs()) {
	                    System.out.println("");
	                   return res;
	                }
	            }
	            try {
	                if(file.createNewFile()) {
	                    System.out.println("" + destFileName + "");
	                    res = true;
	                } else {
	                    System.out.println("" + destFileName + "");
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                System.out.println("" + destFileName + ""
	                        + e.getMessage());
	            }
	        }
	    }
	    return res;
	}
	/**
	 * 文件关闭
	 */
	public void FileClose(){
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
