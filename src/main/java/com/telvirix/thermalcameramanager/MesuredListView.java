/*
 * A ListView that reports a height fitting its rows instead of ListView's usual measured height,
 * so it can sit inside a scrolling parent. When the parent does not fix the height, it measures up
 * to the first 99 adapter rows and adds one divider per row. Under AT_MOST it then caps the sum at
 * the parent's limit.
 */
package com.telvirix.thermalcameramanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MesuredListView extends ListView
{
	public MesuredListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int mode    = MeasureSpec.getMode(heightMeasureSpec);
		int maxSize = MeasureSpec.getSize(heightMeasureSpec);

		int totalHeight = 0;

		// Under EXACTLY, the height ListView already measured is kept; under UNSPECIFIED or
		// AT_MOST, the rows are measured. Example: three 40px rows with 2px dividers give 120 + 6
		// = 126, cut to 100 if the parent allows at most 100.
		if (mode != MeasureSpec.EXACTLY) {
			ListAdapter listAdapter = getAdapter();
	        if (listAdapter == null || listAdapter.isEmpty()) {
	        	totalHeight = 0;
	        } else {
		        for (int index = 0; index < listAdapter.getCount() && index < 99; index++) {
					View listItem = listAdapter.getView(index, null, this);
					// Only ViewGroup rows get WRAP_CONTENT layout params before measuring; other
					// rows are measured as the adapter returned them.
					if (listItem instanceof ViewGroup) {
						listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
								AbsListView.LayoutParams.WRAP_CONTENT));
					}
					listItem.measure(widthMeasureSpec, heightMeasureSpec);
					totalHeight += listItem.getMeasuredHeight();
		        }
				// One divider is counted per measured row, not one fewer, so the sum includes a
				// divider after the last row.
				totalHeight += getDividerHeight() * Math.min(listAdapter.getCount(), 99);
	        }

			if (mode == MeasureSpec.AT_MOST && totalHeight > maxSize) {
				if (totalHeight > maxSize) totalHeight = maxSize;
			}
		} else {
			totalHeight = getMeasuredHeight();
		}

		// listViewの幅は取得するが高さsetMeasuredDimentionで設定した高さを採用する
		setMeasuredDimension(getMeasuredWidth(), totalHeight);
	}
}
