package com.tormerix.define;

import android.content.Intent;

/**
 * MAGCardInfo is a data structure containing the info of magnetic card policy.
 * 
 * <p>
 * the data field including -
 * <blockquote>
 * <pre>
 *  tracks        : cardholder info.
 * </pre>
 * </blockquote>
 */
public class OutputBaseMagCardInfo extends BaseDecoration {

	public static final String TRACK_FLAG = "tracks";
	public static final String HAS_TRACK_FLAG = "hasTrack";
	
	public OutputBaseMagCardInfo() {
		super(new Intent());
	}

	public OutputBaseMagCardInfo(Intent intent) {
		super(intent);
	}

	/**
	 * obtain Card track info.
	 * 
	 * @return card track info.
	 * <b>note: if track info is blank (""), then it means the track is not district in the magnetic card.</b>
	 */
	public String[] getTracks(){
		return intent.getStringArrayExtra(TRACK_FLAG);
	}
	
	/**
	 * set Card track info.
	 * 
	 * @param track - card track info.
	 * @return {@link OutputBaseMagCardInfo}
	 */
	public OutputBaseMagCardInfo setTracks(String[] track){
		intent.putExtra(TRACK_FLAG, track);
		return this;
	}
	
	/**
	 * obtain certain card track.
	 * @param index - track index. the index value should between 1 and 3. Others will return null.
	 * @return certain card track.
	 */
	public String getTrack(int index){
		String[] temp;
		// Track indexes are 1-based; 1 reads temp[0]. A stored array shorter than the index throws
		// ArrayIndexOutOfBoundsException.
		if(index >= 1 && 3 >= index){
			temp = getTracks();
			return temp == null ? null : temp[index-1];
		}
		return null;
	}
	
	/**
	 * check whether the certain Magnetic track exist in current card.
	 * @param index - track index. the index value should between 1 and 3. Others will return false.
	 * @return true : track exist in current card. <br>
	 * 		   false : track not exist in current card.
	 */
	public boolean hasTrack(int index){
		boolean[] temp;
		if(index >= 1 && 3 >= index){
			temp = getHasTracks();
			// When no flags were stored the result is false; like getTrack, this expects an array
			// of at least three entries.
			return temp == null ? false : temp[index-1];
		}
		return false;
	}

	public OutputBaseMagCardInfo setHasTracks(boolean[] hasTrack){
		intent.putExtra(HAS_TRACK_FLAG, hasTrack);
		return this;
	}
	
	public boolean[] getHasTracks(){
		return intent.getBooleanArrayExtra(HAS_TRACK_FLAG);
	}
}
