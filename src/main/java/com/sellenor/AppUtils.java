/*
 * Builds the two lists a navigation drawer needs: drawable resource ids for its icons, and label
 * strings read from the drawer_menu string array. Both methods return null when the context is
 * null and a new list otherwise.
 */
package com.sellenor;

import android.content.Context;

import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
	
	public static List<Integer> getDrawerItems(Context c, String code) {
		List<Integer> res = (c == null ) ? null : new ArrayList<Integer>();
		if (null == res) {
			return null;
		}
		
		// Ten icon ids are added in this fixed order; the list's position is the only link between
		// an icon and a drawer entry.
		res.add(R.drawable.ic_action_comment_red);
		res.add(R.drawable.ic_envelope);
		res.add(R.drawable.ic_action_star_10_pressed);
		res.add(R.drawable.ic_history);
		res.add(R.drawable.ic_action_share_dark);
		res.add(R.drawable.ic_action_settings_dark);
		res.add(R.drawable.ic_document);
		res.add(R.drawable.ic_lock);
		res.add(R.drawable.ic_action_info);
		res.add(R.drawable.ic_action_exit);
		
		return res;
	}
	
	public static ArrayList<String> getDrawerItem(Context c) {
		ArrayList<String> Items =  (null == c) ? null : new ArrayList<String>();
		if (null == Items) {
			return null;
		}
		
		// The labels come from the resources, so their count and order follow the drawer_menu
		// array.
		String[] drawer_menus = c.getResources().getStringArray(R.array.drawer_menu);
		
		for (int i = 0; i < drawer_menus.length; i++) {
			Items.add(drawer_menus[i]);
		}

		return Items;
	}

}
