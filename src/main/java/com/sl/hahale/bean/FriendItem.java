package com.sl.hahale.bean;

public class FriendItem {
	public int userID;
	public String userName;
	public String leAge;
	public String imgHead;
	public String saveNum;
	/**
	 * Age and coin count arrive as ints and are kept as decimal strings.
	 */
	public FriendItem(int userID,String userName,int age,String head,int coins){
		this.userID = userID;
		this.userName = userName;
		this.leAge = String.valueOf(age);
		this.imgHead = head;
		this.saveNum = String.valueOf(coins);
	}

}
