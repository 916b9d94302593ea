/*
 * Queues text and bitmap items with their PrintParams. doWork then converts them on a new thread,
 * in the order they were added, and pushes the dot data onto the shared PrintStack.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

public class PrintPrepareService{
   /**
    * Items stay here until clean is called; doWork does not remove them, so calling doWork twice
    * prints them twice.
    */
   private List<PrintDataBean> printData= null; 
    
    public PrintPrepareService(){
        printData = new ArrayList<PrintDataBean>();
    }    
    public void addText(String text,PrintParams params){
      printData.add(new PrintDataBean(text, params));
    }
    public void addBitmap(Bitmap map,PrintParams params){
      printData.add(new PrintDataBean(map, params));
    }
    
    public void clean(){
      printData.clear();
    }
    public void doWork(){
    	//在后台线程中转换数据并依次写入打印栈，最后写入null作为结束标记
    	new Thread( new Runnable() {
    		 public void run() {
        		for (int i = 0; i < printData.size(); i++) {
        			PrintDataBean bean = printData.get(i);
        			byte[] tmp  = null;
        			// Only String and Bitmap items are converted; an item holding any other type
        			// is skipped and adds nothing to the stack.
        			if (bean.getData() instanceof String) {
        				  tmp = DataCollecter.getTextPrintData((String)bean.getData(),
        						  bean.getParams());
        				// The second argument is the row count, the data length divided by 48
        				// bytes per row; for example, 4992 bytes give 104 rows.
        				PrintStack.getInstance().add(new PrintStackBean(tmp, tmp.length/48));
        			} else if (bean.getData() instanceof Bitmap) {
        				  tmp = DataCollecter.getBmpPrintData((Bitmap)bean.getData(),
        						  bean.getParams());
	        			 PrintStack.getInstance().add(new PrintStackBean(tmp, tmp.length/48));
        			  
        			}
        			
        			
        		}
        		PrintStack.getInstance().add(null);

    		 }
    	}).start();
    }

}
