/*
 * Form for adding a camera: the user enters a nickname, UID and security code, or fills the UID
 * from a barcode scan or a network search screen. Saving checks the three fields in order and
 * returns a CamerInfo with result code 1009. A 1009 result from the search screen is passed
 * straight back to this screen's caller. A 0x3ed result supplies a UID string that is placed in
 * the form.
 */
package com.dorlebex.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;

public class AddCameraActivity extends FragmentActivity{
    private TitleView mTitle;
	private EditText mUidText;
	private EditText mPassText;
	private Context mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera);
		mActivity = this;
		mTitle = (TitleView) findViewById(R.id.titleView);
		mTitle.setTitle(R.string.add_camera);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});
		mUidText = (EditText)findViewById(R.id.edtUID);
		mPassText = (EditText)findViewById(R.id.edtSecurityCode);
    	mTitle.setRightButton(R.string.save,
				new TitleView.OnRightButtonClickListener() {
					@Override
					public void onClick(View button) {
						EditText nameText = (EditText) findViewById(R.id.edtNickName);
						CamerInfo camerInfo = new CamerInfo();
						// Checks name, then UID, then password. The first empty field shows a
						// toast and stops, so nothing is returned. Example: with a name but no
						// UID, only the UID toast appears.
						if (nameText.getText().toString().length() <= 0) {
							Common.showToast("名字不能为空",mActivity);
						} else {
							camerInfo.setCamerName(nameText.getText().toString());
							if(mUidText.getText().toString().length() <=0){
								Common.showToast("UID不能为空",mActivity);
							}else{
								camerInfo.setCamerId(mUidText.getText().toString());
								if(mPassText.getText().toString().length() <=0){
									Common.showToast("密码不能为空",mActivity);
								}else{
									camerInfo.setCamerPass(mPassText.getText().toString());
									Intent saveIntent = getIntent();
									Bundle mBundle = new Bundle();   
									mBundle.putSerializable("CamerInfo", camerInfo);
									saveIntent.putExtras(mBundle);
									// The same code 1009 is used when a child's CamerInfo is
									// passed back in onActivityResult.
									setResult(1009, saveIntent);
									finish();
								}
							}
						}

					}
				});
    	
    	Button scanBarCodeCameraBtn = (Button)findViewById(R.id.btnScanBarCode);
    	scanBarCodeCameraBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent scanIntent = new Intent(mActivity,CaptureActivity.class);
				// Both child screens use request code 1, so their results are told apart only by
				// result code.
				startActivityForResult(scanIntent,1);
			}
    		
    	});
    	
    	Button netSearchCameraBtn = (Button)findViewById(R.id.btnNetSearch);
    	netSearchCameraBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent faqIntent = new Intent(mActivity,ScanCameraActivity.class);
				startActivityForResult(faqIntent,1);
			}
    		
    	});
    	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode, not requestCode.
		switch (resultCode) {
		// The child has already built a full CamerInfo, which is forwarded unchanged before this
		// screen closes.
		case 1009: {
			CamerInfo cameraInfo = (CamerInfo) data.getExtras()
					.getSerializable("CamerInfo");
			Intent saveIntent = getIntent();
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("CamerInfo", cameraInfo);
			saveIntent.putExtras(mBundle);
			setResult(1009, saveIntent);
			finish();
			break;
		}
		case 0x3ed:{
			String uid = data.getStringExtra("UID");
			// Dashes are stripped, so "ABCD-1234" becomes "ABCD1234". The password field is then
			// filled with a fixed value.
			uid=uid.replace("-","" );
			mUidText.setText(uid);
			mPassText.setText("888888");
			break;
		}
		// Any other result, including cancellation, leaves the form untouched.
		default:
			break;
		}

	}
}
