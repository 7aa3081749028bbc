/*
 * Shows a string list in a 300-pixel-wide PopupWindow below an anchor view. Callers add entries
 * with addItems, set a click listener on getListView, then call showAsDropDown and dismiss.
 */
package com.dorlebex.smarthome.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorlebex.smarthome.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 下拉菜单：PopupWindow 里的一个 ListView，条目按 addItems 的顺序排列。
 */
public class PopMenu {

	/**
	 * Backs the ArrayAdapter directly, so addItems changes it and then notifies the adapter.
	 */
	private List<String> mItemList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private PopupWindow mPopupWindow;
	private ListView mListView;

	public PopMenu(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		mListView = (ListView) view.findViewById(R.id.listViewPopMenu);
		mAdapter = new ArrayAdapter<String>(context, R.layout.pomenu_item, R.id.textViewPopMenuItem, mItemList);
		mListView.setAdapter(mAdapter);

		// The width is 300 pixels, not dp; the height wraps the list.
		mPopupWindow = new PopupWindow(view, 300, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 点击外部或返回键关闭
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	public void addItems(String[] items) {
		// Items are appended, so calling addItems twice with the same array lists every entry
		// twice.
		Collections.addAll(mItemList, items);
		mAdapter.notifyDataSetChanged();
	}

	public ListView getListView() {
		return mListView;
	}

	public void showAsDropDown(View parent) {
		mPopupWindow.showAsDropDown(parent);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
