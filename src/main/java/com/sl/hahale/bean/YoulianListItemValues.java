package com.sl.hahale.bean;

public class YoulianListItemValues {
	public String title;
	public String link;

	/**
	 * The first argument becomes title and the second becomes link.
	 */
	public YoulianListItemValues(String txtv_title, String txtv_clickNum) {
		this.title = txtv_title;
		this.link = txtv_clickNum;
	}

}
