/*
 * Holds the print elements of a job in one static list that is shared by every caller in the
 * process. Elements are added in order and read back by index, and clearTask empties the list for
 * the next job.
 */
package com.tormerix.models;

import java.util.ArrayList;

public class AIDLPrintTaskManager {

	private static ArrayList<AIDLPrintModel> taskList = new ArrayList<AIDLPrintModel>();
	
	/**
	 * Returns the list size after adding, which is the count of elements so far.
	 */
	public static int addTask(AIDLPrintModel printInfo){
		taskList.add(printInfo);
		return taskList.size();
	}
	
	public static int getTaskSize(){
		return taskList.size();
	}
	
	public static void clearTask(){
		taskList.clear();
	}
	
	public static  AIDLPrintModel getTask(int pos){
		// Returns null instead of throwing when pos is at or past the end of the list.
		if(taskList.size() == 0 || (pos+1) > taskList.size())
			return null;
		return taskList.get(pos);
	}
	
	public static boolean isEmpty(){
		return taskList.size() == 0;
	}
	
	
}
