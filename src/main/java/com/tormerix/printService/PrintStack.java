/*
 * Buffers rendered print data as beans holding rows of 48 bytes and hands it out in chunks of
 * DataCollecter.ONETIME rows. Adding a null bean marks the input complete. Before that, only full
 * chunks are released; after it, the remainder drains and the last chunk carries status 2. A
 * cursor of bean index and row tracks progress across calls.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;

import java.util.ArrayList;

/**
 * 打印底层实现类 数据的放入和取出
 * 部分实现了 数据取出的时候判断数据是否放入完毕  
 *  这是对下层接口无参数的一种屏蔽 
 */
public class PrintStack extends ArrayList<PrintStackBean> {

	private static PrintStack instance=null;
	
	/**
	 * Totals cover only non-null beans; the null end marker is appended but not counted.
	 */
	private int totalIndex=0;
	private int totalLine=0;
	
	private int  nowIndex=0;
	private int  nowLine=0;
	private int usedLine=0;
	
	byte[] PrintReady=null;
	int ReadyLine=0;
	
	boolean TransmitFinish=false;
	private PrintStack() {
	}
	public static PrintStack getInstance(){
		if(instance==null)
			instance=new PrintStack();
		return instance;
	}
	public void clear(){
		super.clear();
		nowIndex=0;
		nowLine=0;
		totalIndex=0;
		usedLine=0;
		totalLine=0;
		TransmitFinish=false;
	}
	
	public boolean add(PrintStackBean Bean){
		if(Bean==null){
			TransmitFinish=true;
		}else{
			totalIndex++;
			totalLine+=Bean.getLine();
		}
		
			
			return super.add(Bean);
	}
	
	public PrintStatusBean getPrintData(){
		PrintStatusBean bean;
			if(!TransmitFinish){		
					// Before the end marker, status 0 tells the caller to poll again until a full
					// chunk exists.
					if(totalLine-usedLine>=DataCollecter.ONETIME&&this.size()>=1){
						ReadyLine=DataCollecter.ONETIME;
						CopyData(ReadyLine);
						bean=new PrintStatusBean(PrintReady,1);
				}else{
					bean=new PrintStatusBean(null,0);
				}
			}else{
				// After the marker, this is the last chunk if at most ONETIME rows remain,
				// possibly zero.
				if(totalLine-usedLine<=DataCollecter.ONETIME){
					ReadyLine=totalLine-usedLine;
					CopyData(ReadyLine);
					bean=new PrintStatusBean(PrintReady,2);
				}
				else{
					ReadyLine=DataCollecter.ONETIME;
					CopyData(ReadyLine);
					bean=new PrintStatusBean(PrintReady,1);
				}
			}
		return bean;
	}
	
	private void CopyData(int copyLine){
		PrintReady=new byte[copyLine*48];
		int copyedLine=0;
		while(true){
				{
					if(copyedLine>=copyLine)
						return;
					LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "nowIndex " + nowIndex);
					LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "nowLine " + nowLine);
					PrintStackBean tmpBean=get(nowIndex);
					// Empty beans are skipped, a bean with enough rows fills the rest, and a
					// shorter bean is copied whole. For 10 rows with 4 left in one bean and 20 in
					// the next, the copy takes 4 then 6, leaving nowLine at 6.
					int leftLine=tmpBean.getLine()-nowLine;
					if(leftLine <=0){
						LogUtil.si(this.getClass(), LogUtil.LOG_PRINT, "leftLine == 0 ");
						nowIndex++;
						nowLine=0;
						continue;
					}
						if(leftLine>=copyLine-copyedLine){
								System.arraycopy(tmpBean.getData(), nowLine*48, PrintReady, 0+copyedLine*48, (copyLine-copyedLine)*48);
								usedLine+=(copyLine-copyedLine);
								nowLine+=(copyLine-copyedLine);
								 return;
						}
						if(leftLine<copyLine-copyedLine){
								System.arraycopy(tmpBean.getData(), nowLine*48, PrintReady, 0+copyedLine*48, leftLine*48);
								usedLine+=leftLine;
								copyedLine+=leftLine;
								// Not advancing past the last counted bean keeps get from reaching
								// the null marker.
								if(nowIndex<totalIndex-1)
									nowIndex++;
								nowLine=0;
						}	
				}	
		}
		
	}
}
