/*
 * Builds a paged table view in code. The constructor runs the query once, storing every cell in
 * one flat list in row-major order, and works out the row count. It then adds the header row, a
 * container for the data rows and the paging bar, in that order. ShowPage rebuilds the container
 * from mPageIndex. The two buttons move the index only within 0 to GetPageCount() - 1.
 */
package com.dorlebex.smarthome.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 简单表格：表头一行，下面是 sql 在数据库 eqLinkDB 上查出的数据，每页 n 行，
 * 底部“上一页 / 下一页”翻页。
 * item[i] = {列名, 表头标题}
 */
public class SimpleTable extends LinearLayout {

	private String[][] mItem;
	private List<String> mDataList;
	private int mPageRows;
	private int mPageIndex = 0;
	private int mRowCount;

	private LinearLayout mRowsLayout;
	private TextView mPageText;

	public SimpleTable(Context context, String[][] item, String sql, int n) {
		super(context);
		setOrientation(VERTICAL);
		mItem = item;
		// A page size of zero or less becomes 1, which keeps the division in GetPageCount valid.
		mPageRows = n > 0 ? n : 1;

		String[] fields = new String[item.length];
		String[] titles = new String[item.length];
		for (int i = 0; i < item.length; i++) {
			fields[i] = item[i][0];
			titles[i] = item[i][1];
		}
		mDataList = SQLiteUtility.query(context, sql, fields);
		// Integer division: for example, 7 cells with 3 columns give 2 full rows, and the leftover
		// cell is never shown.
		mRowCount = mDataList.size() / fields.length;

		// 表头
		addView(CreateRow(titles, true));

		mRowsLayout = new LinearLayout(context);
		mRowsLayout.setOrientation(VERTICAL);
		addView(mRowsLayout);

		// 翻页
		LinearLayout pageLayout = new LinearLayout(context);
		pageLayout.setOrientation(HORIZONTAL);
		pageLayout.setGravity(Gravity.CENTER);
		Button prevButton = new Button(context);
		prevButton.setText("上一页");
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPageIndex > 0) {
					mPageIndex--;
					ShowPage();
				}
			}
		});
		mPageText = new TextView(context);
		mPageText.setPadding(20, 0, 20, 0);
		Button nextButton = new Button(context);
		nextButton.setText("下一页");
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPageIndex < GetPageCount() - 1) {
					mPageIndex++;
					ShowPage();
				}
			}
		});
		pageLayout.addView(prevButton);
		pageLayout.addView(mPageText);
		pageLayout.addView(nextButton);
		addView(pageLayout);

		ShowPage();
	}

	private int GetPageCount() {
		// Ceiling division: 7 rows at 3 per page give (7 + 2) / 3 = 3 pages. No rows gives 0,
		// which is raised to 1 so the label reads "1/1".
		int pageCount = (mRowCount + mPageRows - 1) / mPageRows;
		return pageCount > 0 ? pageCount : 1;
	}

	private void ShowPage() {
		mRowsLayout.removeAllViews();
		int columns = mItem.length;
		// For example, page index 1 with 3 rows per page and 7 rows shows rows 3 to 5, because end
		// is min(6, 7) = 6.
		int start = mPageIndex * mPageRows;
		int end = Math.min(start + mPageRows, mRowCount);
		for (int row = start; row < end; row++) {
			String[] cells = new String[columns];
			for (int col = 0; col < columns; col++) {
				// A cell's place in the flat list is row × columns + col, the same order the query
				// filled it in.
				cells[col] = mDataList.get(row * columns + col);
			}
			mRowsLayout.addView(CreateRow(cells, false));
		}
		mPageText.setText((mPageIndex + 1) + "/" + GetPageCount());
	}

	private LinearLayout CreateRow(String[] cells, boolean isHeader) {
		LinearLayout rowLayout = new LinearLayout(getContext());
		rowLayout.setOrientation(HORIZONTAL);
		rowLayout.setBackgroundColor(isHeader ? Color.rgb(0x2B, 0x6C, 0xB0) : Color.WHITE);
		for (String cell : cells) {
			TextView textView = new TextView(getContext());
			textView.setText(cell);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(4, 8, 4, 8);
			if (isHeader) {
				textView.setTextColor(Color.WHITE);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				textView.setTextColor(Color.BLACK);
			}
			// Width 0 with weight 1 gives every column an equal share. The header and data columns
			// therefore line up without measuring their text.
			rowLayout.addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		return rowLayout;
	}
}
