/*
 * Opens the home screen against the started server and prints what it shows: each hot item's kind,
 * title and click count from the list adapter, the labels of every kind row, and the business
 * phone. It makes no assertions, so it fails only if the home data never arrives or a view isn't
 * of the expected type.
 */
package com.sl.hahale;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way it runs here: the manifest's launcher, HomeActivity, under Robolectric
 * against the server stand-in of stubs/, and prints what the home screen shows.
 * Run: mvn -B test -Dtest=HaHaLeStart
 */
@RunWith(RobolectricTestRunner.class)
public class HaHaLeStart {

	@Test
	public void start() throws Exception {
		AppDriver.reset();
		HomeActivity home = AppDriver.openHome();
		StringBuilder screen = new StringBuilder("\n== HaHaLe home ==\n");
		screen.append("left title button: ").append(HomeActivity.txtv_left_btn.getText()).append('\n');
		screen.append("hot:\n");
		ListView hot = (ListView) home.findViewById(R.id.listv_tuijian);
		for (int i = 0; i < hot.getAdapter().getCount(); i++) {
			// Each hot row is a map, read by the keys the home list uses.
			Map<?, ?> row = (Map<?, ?>) hot.getAdapter().getItem(i);
			screen.append("  ").append(row.get("typename")).append(row.get("title"))
					.append("  ").append(row.get("clickNum")).append('\n');
		}
		screen.append("kinds:");
		LinearLayout kinds = (LinearLayout) home.findViewById(R.id.layout_kind);
		for (int i = 0; i < kinds.getChildCount(); i++) {
			// Every child of layout_kind is a RelativeLayout whose children are all TextViews, one
			// per kind label.
			RelativeLayout row = (RelativeLayout) kinds.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				screen.append(' ').append(((TextView) row.getChildAt(j)).getText());
			}
		}
		screen.append("\nbusiness phone: ").append(BaseActivity.ShangwuPhone).append('\n');
		System.out.println(screen);
	}
}
