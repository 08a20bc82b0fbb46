/*
 * Paints a toolbar's title, subtitle, navigation and overflow icons and every menu item icon in
 * one colour, passing each present icon through ViewUtils.coloriseDrawable.
 */
package com.garrorel.utils;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class ToolbarColorizeHelper {

	/** Paints the title, navigation, overflow and menu item icons of the toolbar in one colour. */
	public static void colorizeToolbar(Toolbar toolbar, int color, Activity activity) {
		toolbar.setTitleTextColor(color);
		toolbar.setSubtitleTextColor(color);
		// Null icons are skipped because coloriseDrawable calls mutate on its argument.
		if (toolbar.getNavigationIcon() != null)
			toolbar.setNavigationIcon(ViewUtils.coloriseDrawable(toolbar.getNavigationIcon(), color));
		if (toolbar.getOverflowIcon() != null)
			toolbar.setOverflowIcon(ViewUtils.coloriseDrawable(toolbar.getOverflowIcon(), color));
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getIcon() != null)
				item.setIcon(ViewUtils.coloriseDrawable(item.getIcon(), color));
		}
	}
}
