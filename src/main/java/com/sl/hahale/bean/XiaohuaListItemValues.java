/*
 * Holds one list row's display values: a title and click count as text, plus a coin amount and a
 * detail ID.
 */
package com.sl.hahale.bean;

public class XiaohuaListItemValues {
	public String txtv_title;
	public String txtv_clickNum;
	public int leCoin;
	public int detailID;
	
	public XiaohuaListItemValues(String txtv_title,String txtv_clickNum,int leCoin,int detailID){
		this.txtv_title = txtv_title;
		this.txtv_clickNum = txtv_clickNum;
		this.leCoin = leCoin;
		this.detailID = detailID;
	}
	

}
