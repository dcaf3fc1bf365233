/*
 * Pairs a display title with its link string for one list row.
 */
package com.sl.hahale.bean;

public class YoulianListItemValues {
	public String title;
	public String link;

	public YoulianListItemValues(String title, String link) {
		this.title = title;
		this.link = link;
	}

}
