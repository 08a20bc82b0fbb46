/*
 * Lists recordings as rows with the file name and its date, reusing the recycled row or inflating
 * list_item_record.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RecordingFile;

import java.util.ArrayList;

public class RecordsAdapter extends ArrayAdapter<RecordingFile> {

	LayoutInflater inflater;

	public RecordsAdapter(Context context, ArrayList<RecordingFile> objects) {
		super(context, 0, objects);
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View v, ViewGroup parent) {

		if (v == null) {
			v = inflater.inflate(R.layout.list_item_record, null);
		}

		final RecordingFile item = getItem(position);

		TextView tvTitle = (TextView) v.findViewById(R.id.tvListRecordTitle);
		TextView tvInfo = (TextView) v.findViewById(R.id.tvListRecordDate);

		tvTitle.setText(item.filename);
		// DateUtils formats the epoch milliseconds with both date and time, following the device
		// locale and its 12/24-hour setting. item.date must be non-null here or getTime() throws.
		tvInfo.setText(DateUtils.formatDateTime(getContext(), item.date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		return v;
	}
}
