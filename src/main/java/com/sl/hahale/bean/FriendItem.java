package com.sl.hahale.bean;

public class FriendItem {
	public int userID;
	public String userName;
	public String leAge;
	public String imgHead;
	public String saveNum;
	/**
	 * Age and favourite count arrive as ints and are kept as decimal strings.
	 */
	public FriendItem(int userID,String userName,int leAge,String imgHead,int saveNum){
		this.userID = userID;
		this.userName = userName;
		this.leAge = String.valueOf(leAge);
		this.imgHead = imgHead;
		this.saveNum = String.valueOf(saveNum);
	}

}
