/*
 * Builds a multi-choice dialog over the given bitrates, pre-checking those in RadioList's current
 * filter, or all of them when the filter is empty. A local array records each tick as it happens.
 * OK turns the ticked entries into a new filter, applies it to RadioList, then calls
 * updateFilterListener so the caller can refresh. Cancel changes nothing.
 */
package com.garrorel.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Lets the user pick the bitrates whose stations are listed; an empty filter allows all. */
public class StationFilterDialog {
	private final AlertDialog.Builder builder;

	public StationFilterDialog(Context context, final ArrayList<String> bitrates, final DialogInterface.OnClickListener updateFilterListener) {
		Set<String> allowed = RadioList.getInstance().getBitrateFilter();
		// Shared by both listeners and passed to setMultiChoiceItems, so index i matches
		// bitrates.get(i).
		final boolean[] checked = new boolean[bitrates.size()];
		for (int i = 0; i < checked.length; i++)
			checked[i] = allowed.isEmpty() || allowed.contains(bitrates.get(i));
		builder = new AlertDialog.Builder(context)
				.setTitle(R.string.filter_bitrate_title)
				.setMultiChoiceItems(bitrates.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Set<String> chosen = new HashSet<String>();
						for (int i = 0; i < checked.length; i++)
							if (checked[i])
								chosen.add(bitrates.get(i));
						// Unticking everything gives an empty set, which RadioList treats as no
						// filter, the same as ticking all.
						RadioList.getInstance().setBitrateFilter(chosen);
						updateFilterListener.onClick(dialog, which);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
	}

	public void show() {
		builder.show();
	}
}
