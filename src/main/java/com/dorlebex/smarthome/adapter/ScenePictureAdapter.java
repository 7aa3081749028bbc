/*
 * Shows a grid of scene types, each cell with a fixed title and icon chosen from its type code,
 * and highlights one selected cell. Cells are recycled through a ViewHolder stored in each view's
 * tag. The highlight depends on mSelectPicPosition, which setSeclection sets, so the grid shows a
 * new selection only after the caller asks the adapter to redraw.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;

import java.util.List;

public class ScenePictureAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;  
	private List<Integer> mSceneTypeList;
	/**
	 * The value -1 matches no position, since positions start at 0, so no cell is highlighted
	 * until setSeclection is called.
	 */
	private int mSelectPicPosition=-1;
	private Context mContext;
	
	public ScenePictureAdapter(Context context,List<Integer> sceneTypeList){
		this.inflater=LayoutInflater.from(context); 
		
		
		mSceneTypeList=sceneTypeList;
		mContext=context;
	}
	
	/**
	 * Caches the two child views of a cell so that a recycled cell skips the findViewById lookups.
	 */
	public static class ViewHolder{
		public TextView txtViewTitle;  
		public ImageView imgViewFlag;  	
	}
	
	@Override
	public int getCount() {
		return mSceneTypeList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mSceneTypeList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder viewHolder;  
        // A null arg1 means there is no cell to recycle, so one is inflated and its holder is
        // attached as the tag. Otherwise the holder saved earlier is read back from the tag.
        if (arg1 == null) {  
        	viewHolder=new ViewHolder(); 
        	
        	
            arg1 = inflater.inflate(R.layout.gridview_row, null);  
            viewHolder.txtViewTitle = (TextView) arg1.findViewById(R.id.textViewCurrentStatus);  
            viewHolder.imgViewFlag = (ImageView) arg1.findViewById(R.id.imageView1);  
            
            arg1.setTag(viewHolder);  
        } else {  
        	viewHolder = (ViewHolder) arg1.getTag();  

        }  
        
        
        // The background is set on both branches because a recycled cell may still carry the
        // highlight of the position it showed before. A colour value of 0 is fully transparent.
        if(mSelectPicPosition==arg0){
        	int selectColor=mContext.getResources().getColor(R.color.green_shadow);
        	arg1.setBackgroundColor(selectColor);
        }else{
        	arg1.setBackgroundColor(0);
        }
        
        int sceneType=mSceneTypeList.get(arg0);
        // There is no default case, so a type outside 1 to 6 leaves the title and icon untouched.
        // On a recycled cell those are still the ones from its previous position.
        switch(sceneType){
        	case 1: viewHolder.txtViewTitle.setText("在家模式");viewHolder.imgViewFlag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_home_in_72)); break;
        	case 2: viewHolder.txtViewTitle.setText("离家模式");viewHolder.imgViewFlag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_home_out_72)); break;
        	case 3: viewHolder.txtViewTitle.setText("定时模式");viewHolder.imgViewFlag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_timer_72)); break;
        	case 4: viewHolder.txtViewTitle.setText("访客模式");viewHolder.imgViewFlag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_user_72)); break;
        	case 5: viewHolder.txtViewTitle.setText("休息模式");viewHolder.imgViewFlag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_rest_72)); break;
        	case 6: viewHolder.txtViewTitle.setText("学习模式");viewHolder.imgViewFlag.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_study_72)); break;
        }
        
  
		return arg1;
	}

	/**
	 * Only stores the position; the highlight moves on the next getView for each cell, typically
	 * after notifyDataSetChanged.
	 */
	public void setSeclection(int position) {
		mSelectPicPosition=position;
	}

	
}
