package com.sl.hahale.bean;

public class XiaohuaListItemValues {
	public String txtv_title;
	public String txtv_clickNum;
	public int leCoin;
	public int detaliID;
	
	public XiaohuaListItemValues(String txtv_title,String txtv_clickNum,int leCoin,int noteID){
		this.txtv_title = txtv_title;
		this.txtv_clickNum = txtv_clickNum;
		this.leCoin = leCoin;
		// The noteID argument is stored as detaliID; both hold the same value.
		this.detaliID = noteID;
	}
	

}
