/*
 * Displays an indoor temperature line chart, built with AChartEngine from seven fixed readings
 * that onCreate passes in. lineIndoorTempView turns the values into a series plotted from x
 * position 1 onward and labels each position as an hour. It then styles the renderer and replaces
 * the contents of the chart layout with the resulting view.
 */
package com.dorlebex.smarthome.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.view.TitleView;
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation;
import org.achartengine.renderer.XYSeriesRenderer;

public class IndoorActivity extends FragmentActivity{

	private TitleView mTitle;
	private GraphicalView Gview;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_indoor);
		mTitle = (TitleView) findViewById(R.id.titleViewIndoor);
		mTitle.setTitle(R.string.indoor_env);
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				IndoorActivity.this.finish();
			}
		});

		// The values run from 17.9 to 27.3, inside the fixed y range of 17 to 28 set in
		// lineIndoorTempView. Readings beyond that range would also need the axis bounds changed.
		lineIndoorTempView(new double[]{20.3, 21.8, 27.3, 23.7, 22.0, 19.0,17.9});    //固定的温度数据
	}
	
	/**
	 * Accepts any number of values. The x axis maximum and labels follow Ypoints.length, but the y
	 * range stays fixed.
	 */
	public void lineIndoorTempView(double[] Ypoints) { 
		XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries("室内温度变化");  

		String[] strs = new String[Ypoints.length]; 
		for (int i = 0; i < Ypoints.length; i++) { 
			// X positions start at 1, so seven values sit at 1 to 7 and are labelled 1:00 to 7:00.
			series.add(i+1, Ypoints[i]);
			strs[i]=(i+1)+":00";
		} 
		mDataset.addSeries(series); 
		
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();   
		mRenderer.setOrientation(Orientation.HORIZONTAL);  
		mRenderer.setXTitle("时间");
		mRenderer.setYTitle("度数");

		mRenderer.setAxisTitleTextSize(20);               //设置轴标题文本大小  
		mRenderer.setChartTitle("室内温度变化曲线图");           //设置图表标题  
		mRenderer.setChartTitleTextSize(20);              //设置图表标题文本大小  
		mRenderer.setLabelsTextSize(20);                  //设置标签的文本大小  
		mRenderer.setLegendTextSize(20);                  //设置图例文本大小  
		mRenderer.setPointSize(10);                       //设置点的大小(图上显示的点的大小和图例中点的大小都会被设置)  
		mRenderer.setYAxisMin(17);                      //设置y轴最小值是17  
		mRenderer.setYAxisMax(28);                       //设置y轴最大值是28  
		// 12 labels across 17 to 28 span 11 degrees, which gives one label per whole degree.
		mRenderer.setYLabels(12);  
		
		
		// One unit past the last point, for example 8 for seven values, so the last point is not
		// drawn on the chart edge.
		mRenderer.setXAxisMax(strs.length+1);  
		mRenderer.setShowGrid(true);                     //设置是否显示网格  
		mRenderer.setApplyBackgroundColor(true);  
		mRenderer.setBackgroundColor(Color.DKGRAY);        //设置背景颜色   
		mRenderer.setMarginsColor(Color.DKGRAY);  
		mRenderer.setAxisTitleTextSize(20);
		mRenderer.setLegendHeight(65); 
		
		for(int i=0;i<strs.length;i++){
			mRenderer.addXTextLabel(i+1, strs[i]);    //设置x轴的显示
		}

		mRenderer.setXLabels(0);                          //不设置x轴上的间距，否则它会自己随机产生，手动添加之前。要setXLables(0)，设置成为0，否则他会重复显示数据，或隔一个显示一个  

		mRenderer.setMargins(new int[] {25, 35, 55, 10});	


		XYSeriesRenderer r = new XYSeriesRenderer();  //该对象用来设置图表中该数列的样式（点的样式、数值显示与否、数值颜色等）  
		r.setColor(Color.GREEN);                      //设置点的颜色(也设置了线条颜色)  
		r.setPointStyle(PointStyle.CIRCLE);           //设置点的样式
		r.setFillPoints(true);                        //填充点（显示的点是空心还是实心）  
		r.setDisplayChartValues(true);                //将点的值显示出来  
		r.setChartValuesSpacing(10);                  //显示的点的值与该点的水平间距是10  
		r.setChartValuesTextSize(25);                 //显示的点的值的文本大小是25  
		r.setLineWidth(3);                          //设置线条的宽度  
		
		//将该数列的渲染器添加到mRenderer总的渲染器中，此语句一定不能少  
		mRenderer.addSeriesRenderer(r);  

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.IndoorTempChart);  
		Gview = ChartFactory.getLineChartView(this, mDataset, mRenderer); 
		Gview.setBackgroundColor(Color.BLACK);
		// Clearing the layout first means a second call replaces the chart instead of stacking
		// another view on top.
		layout.removeAllViewsInLayout();  
		layout.addView(Gview);  
	}  
	
	

}
