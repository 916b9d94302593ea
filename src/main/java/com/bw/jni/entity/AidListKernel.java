/*
 * Keeps an ordered list of AidKernel entries and serializes it as a sequence of BER-TLV elements,
 * each wrapping one entry's build output under TAG_AID. Entries are identified by their AID,
 * compared as bcdToString text with case ignored.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class AidListKernel implements Serializable,IListKernel<AidKernel>{
	
	private static final long serialVersionUID = 1L;
	private static final String TAG_AID = "";
	//AID 集合
	private List<AidKernel> mAidKernels = new ArrayList<AidKernel>();
	
	
	/**
	 * 添加参数
	 * @param mAidKernel
	 */
	@Override
	public void add(AidKernel mAidKernel) {
		if(mAidKernel==null){
			throw new NullPointerException();
		}
		mAidKernels.add(mAidKernel);
	}

	/**
	 * 删除参数
	 * @param mAidKernel
	 */
	@Override
	public int delete(AidKernel mAidKernel) {
		if(mAidKernel==null){
			throw new NullPointerException();
		}
		// Only the first entry whose AID text matches is removed, giving 0; -1 means no entry
		// matched.
		for(int i=0;i<mAidKernels.size();i++){
			if (BCDHelper.bcdToString(mAidKernels.get(i).getM_pAID(), 0, mAidKernels.get(i).getM_pAID().length)
					.equalsIgnoreCase((BCDHelper.bcdToString(mAidKernel.getM_pAID(), 0, mAidKernel.getM_pAID().length)))) {
					mAidKernels.remove(i);
					return 0;
			}
		}
		return -1;
	}
	

	/**
	 * 获取所有参数
	 */
	@Override
	public List<AidKernel> all() {
		// Returns the internal list itself, so changes made through it alter this object.
		return mAidKernels;
	}
	
	/**
	 * 修改AidKernel
	 * @param mAidKernel
	 */
	@Override
	public int updata(AidKernel mAidKernel) {
		if(mAidKernel==null){
			throw new NullPointerException();
		}
		
		// An update is a delete followed by an add, so the replaced entry moves to the end of the
		// list. If no entry has that AID, nothing is added and -1 is returned.
		if (delete(mAidKernel) == 0) {
			add(mAidKernel);
			return 0;
		}else{
			return -1;
		}
	}

	/**
	 * 构建Tlv
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		for(int i=0;i<mAidKernels.size();i++){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(TAG_AID), mAidKernels.get(i).build()));
		}
		return mBerTlvBuilder.buildArray();
	}

	/**
	 * 解析Tlv
	 * 
	 * @param tlvString
	 */
	@Override
	public List<AidKernel> parser(String tlvString) {
		// Clearing first makes the parsed entries replace the current ones; the returned list is
		// the same internal list.
		mAidKernels.clear();
		//解析Tlv
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(tlvString));
		List<BerTlv> mAidTlv = mBerTlvs.findAll(new BerTag(TAG_AID));
		for(BerTlv mTlv:mAidTlv){
			AidKernel mAidKernel = new AidKernel();
			mAidKernel.parser(mTlv.getHexValue());
			mAidKernels.add(mAidKernel);
		}
		
		return mAidKernels;
	}

	@Override
	public void clear() {
		mAidKernels.clear();
	}
	
}
