/*
 * Shows sleep history as a line chart of fixed daily values, with a table below it filled from
 * historyListTable. onCreate sets up the title bar and draws the chart through lineView. It then
 * calls SQLiteUtility.insertSomething before SimpleTable runs its query, so the table includes
 * whatever that call writes. lineView builds an achartengine dataset and renderer and swaps the
 * resulting view into the chart container.
 */
package com.dorlebex.smarthome.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.util.SQLiteUtility;
import com.dorlebex.smarthome.util.SimpleTable;
import com.dorlebex.smarthome.view.TitleView;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation;
import org.achartengine.renderer.XYSeriesRenderer;

/*
 * description:画了一个线性图，显示睡眠指数
 */

public class SleepHistoryActivity extends FragmentActivity {
	private GraphicalView Gview;
	private TitleView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sleephistory);
		mTitle = (TitleView) this.findViewById(R.id.titleSleepHistory);
		mTitle.setTitle(R.string.sleep_history);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});
		// Seven fixed values, one per day; the Y axis in lineView is fixed at 12.4 to 15 and does
		// not adapt to them.
		lineView(new double[] { 13.5, 13.7, 13.2, 13.6, 14.6, 12.7, 13.1 });
		RelativeLayout mList = (RelativeLayout) findViewById(R.id.SleepHistoryList);

		// Data
		// 表格单个单元数据的数据库Id，Title
		String[][] item = { { "id", "序号" }, { "count", "小时数" },
				{ "time", "睡眠日期" } };
		// Runs before the query below, so the table selects whatever this call has just written.
		SQLiteUtility.insertSomething(this);
		// Table
		String sql = "select * from historyListTable";
		// Each pair in item maps a column of the query result to its header title.
		SimpleTable tb = new SimpleTable(this, item, sql, 6);
		mList.addView(tb);
	}

	/**
	 * Plots Ypoints[i] at x = i + 1 with the text label "(i+1)日"; for example, the third value
	 * 13.2 sits at x = 3 labelled "3日".
	 */
	public void lineView(double[] Ypoints) {
		XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries("睡眠健康指数");
		String[] strs = new String[Ypoints.length];
		for (int i = 0; i < Ypoints.length; i++) {
			series.add(i + 1, Ypoints[i]);
			strs[i] = (i + 1) + "日";
		}
		mDataset.addSeries(series);

		// 以下都算是renderer处理的了
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setOrientation(Orientation.HORIZONTAL);
		mRenderer.setXTitle("日期");
		mRenderer.setYTitle("睡眠小时数");
		mRenderer.setAxisTitleTextSize(20);
		mRenderer.setChartTitle("睡眠时间走势图");
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLegendTextSize(20);
		mRenderer.setPointSize(10.0f);
		mRenderer.setYAxisMin(12.4);
		mRenderer.setYAxisMax(15);
		mRenderer.setYLabels(12);
		// For 7 points the axis ends at 8, which leaves a margin after the last point.
		mRenderer.setXAxisMax(strs.length + 1);// 设置X轴的最大值
		mRenderer.setShowGrid(true);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.DKGRAY);
		mRenderer.setMarginsColor(Color.DKGRAY);
		mRenderer.setAxisTitleTextSize(20);

		for (int i = 0; i < strs.length; i++) {
			mRenderer.addXTextLabel(i + 1, strs[i]);
		}
		// Zero numeric X labels, so only the day text labels added above are drawn.
		mRenderer.setXLabels(0);

		XYSeriesRenderer r = new XYSeriesRenderer();
		/* 设置折线的颜色 */

		r.setColor(Color.GREEN);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		/* 是否显示折点的点值 */
		r.setDisplayChartValues(true);
		/* 设置点值得间距 */
		r.setChartValuesSpacing(10f);
		/* 设置订制点值的显示字体大小 */
		r.setChartValuesTextSize(25f);// 设置字体大小
		r.setLineWidth(3);
		mRenderer.addSeriesRenderer(r);

		RelativeLayout chartlayout = (RelativeLayout) findViewById(R.id.SleepHistoryChart);
		Gview = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		Gview.setBackgroundColor(Color.BLACK);
		// Clears the container first, so calling lineView again replaces the chart instead of
		// stacking another.
		chartlayout.removeAllViewsInLayout();
		chartlayout.addView(Gview);

	}

}
