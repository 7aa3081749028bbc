/*
 * Screen for adding or editing an appliance. It takes an ApplianceInfo from the launching intent
 * and offers spinners for type, brand, communication module and target gateway device. Each
 * selection is written back into that object, as a 1-based index for the first three and as
 * masterUid/deviceNum for the device. Gateway devices come from the DeviceBaseInfo table. A
 * position map lets the appliance's stored device be preselected. Changing the type swaps the
 * brand list and applies the stored indices again. Saving returns the edited object with result
 * code 0x900 unless no gateway rows exist.
 */
package com.dorlebex.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.DeviceAdapter;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class AddApplianceActivity extends FragmentActivity {
	/**
	 * Extra key used both to read the incoming appliance and to return the edited one.
	 */
	public static final String APPPLIANCE_KEY = "ApplianceInfo";
	private TitleView mTitle;
	private EditText mApplianceNameText;
	private Spinner typeSpinner;
	private Spinner brandSpinner;
	private Spinner commModuleSpinner;
	private Spinner destDeviceSpinner;
	/**
	 * Replaced by the intent's object in onCreate. Every listener changes this same instance, and
	 * that instance is what save returns.
	 */
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();
	private DataBaseHelper mSqlata;
	private DeviceAdapter deviceAdapter;
	private ArrayAdapter<CharSequence> typeAdapter;
	private ArrayAdapter<CharSequence> brandAdapter;
	private ArrayAdapter<String> commAdapter;
	private Context mActivity;
	/**
	 * Maps each list position to its DeviceInfo. GetDeviceList fills it in query order, the same
	 * order as the list handed to deviceAdapter.
	 */
	private SparseArray<DeviceInfo> mDeviceInfoPosArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_adddevice);

		// 固定屏幕方向，不随传感器旋转
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mActivity = this;
		mDeviceInfoPosArray = new SparseArray<DeviceInfo>();
		mTitle = (TitleView) findViewById(R.id.titleViewRemoteControl);
		mSqlata = new DataBaseHelper(this);
		Intent intent = getIntent();
		if (intent != null) {
			mApplianceInfo = (ApplianceInfo) intent.getExtras()
					.getSerializable(APPPLIANCE_KEY);
			// The title set here is decided again below from the name length.
			mTitle.setTitle(R.string.update_appliance);
		}

		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});

		mApplianceNameText = (EditText) findViewById(R.id.adddevicename);
		// A name longer than one character counts as an existing appliance: it is prefilled and
		// the update title is shown. A one-character or empty name gets the add title and no
		// prefill.
		if (mApplianceInfo.getApplianceName().length() > 1) {
			mApplianceNameText.setText(mApplianceInfo.getApplianceName());
			mTitle.setTitle(R.string.update_appliance);
		} else {
			mTitle.setTitle(R.string.add_applicance);
		}
		 // Must run before the selection loop below, because it fills mDeviceInfoPosArray.
		 List<DeviceInfo> deviceList = GetDeviceList();
		// Array order fixes the stored module number: positions 0, 1 and 2 become commModule 1, 2
		// and 3 through SpinnerCommSelectedListener.
		String[] commTypeArray = {
				"红外",
				"315MHz", "433MHz" };

		 typeSpinner = (Spinner) findViewById(R.id.add_devicetype);
		 brandSpinner = (Spinner) findViewById(R.id.add_devicebrand);
		 commModuleSpinner = (Spinner) findViewById(R.id.add_comm_type);
		destDeviceSpinner = (Spinner) findViewById(R.id.dest_device);

		typeAdapter = ArrayAdapter.createFromResource(this,
				R.array.electronic_type, android.R.layout.simple_spinner_item);

		brandAdapter = ArrayAdapter.createFromResource(this, R.array.brand_tv,
				android.R.layout.simple_spinner_item);
		commAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, commTypeArray);
		deviceAdapter = new DeviceAdapter(this, deviceList);

		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		brandAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		commAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		typeSpinner.setAdapter(typeAdapter);
		brandSpinner.setAdapter(brandAdapter);
		commModuleSpinner.setAdapter(commAdapter);
		destDeviceSpinner.setAdapter(deviceAdapter);
		// Selects the gateway whose masterUid and deviceNum match the appliance. If several match,
		// the last one wins. If none match, the spinner stays at its default position.
		for (int i = 0; i < mDeviceInfoPosArray.size(); i++) {
			int selectPos = mDeviceInfoPosArray.keyAt(i); 
			DeviceInfo deviceInfo = mDeviceInfoPosArray.valueAt(i);
			// Requires a non-null masterUid in each device row, since equals is called on it.
			if (deviceInfo.getMasterUid().equals(mApplianceInfo.getMasterUid())
					&& deviceInfo.getDeviceNum() == mApplianceInfo
							.getDeviceNum()) {
				destDeviceSpinner.setSelection(selectPos);
			}

		}
		// Applies the stored 1-based indices before the listeners are attached.
		InitSpinner();
		// The type listener swaps the brand adapter, which resets the brand selection, so it calls
		// InitSpinner again to restore the stored brand.
		typeSpinner.setOnItemSelectedListener(new SpinnerTypeSelectedListener());
		brandSpinner
				.setOnItemSelectedListener(new SpinnerBrandSelectedListener());
		commModuleSpinner
				.setOnItemSelectedListener(new SpinnerCommSelectedListener());
		destDeviceSpinner
				.setOnItemSelectedListener(new SpinnerDeviceSelectedListener());

		Button saveBtn = (Button) findViewById(R.id.device_save_button);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Saving is refused while no gateway rows were loaded, because an appliance must
				// reference a device.
				if (deviceAdapter.getCount() <= 0) {
					Common.showToast("不存在可用智能网关,请配置或者扫描",
							mActivity);
				} else {
					String applianceName = mApplianceNameText.getText()
							.toString();
					mApplianceInfo.setApplianceName(applianceName);
					Intent saveIntent = getIntent();
					Bundle mBundle = new Bundle();
					mBundle.putSerializable(APPPLIANCE_KEY, mApplianceInfo);
					saveIntent.putExtras(mBundle);
					// Returns the launching intent, now carrying the edited object, with result
					// code 0x900.
					setResult(0x900, saveIntent);
					finish();
				}
			}
		});
	}

	/**
	 * Stored fields are 1-based and values below 1 mean unset, which leaves the spinner as it is.
	 * Example: applianceType 3 selects position 2.
	 */
	private void InitSpinner() {
		if (mApplianceInfo.getApplianceType() >= 1)
			typeSpinner.setSelection(mApplianceInfo.getApplianceType() - 1);
		if (mApplianceInfo.getApplianceBrand() >= 1)
			brandSpinner.setSelection(mApplianceInfo.getApplianceBrand() - 1);
		if (mApplianceInfo.getCommModule() >= 1)
			commModuleSpinner.setSelection(mApplianceInfo.getCommModule() - 1);
	}

	/**
	 * Loads gateway rows (deviceType 0 or 1) with available ones first, since isAvailable is
	 * sorted descending. The columns are read by index 0 to 7 from a full-row query, so they
	 * depend on the table's column order. The database is closed in finally, even after an
	 * SQLException.
	 */
	private List<DeviceInfo> GetDeviceList() {
		mDeviceInfoPosArray.clear();
		List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
		SQLiteDatabase db = mSqlata.getReadableDatabase();
		try {
			Cursor cursor = db.query("DeviceBaseInfo",
					null, "deviceType=0 or deviceType=1", null, null, null,
					"isAvailable desc");
			if (cursor != null) {
				int selectPos =0;
				while (cursor.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					String masterUid = cursor.getString(0);
					// Numeric columns are narrowed to byte to fit DeviceInfo's fields.
					byte deviceNum = (byte) cursor.getInt(1);
					byte deviceType = (byte) cursor.getInt(2);
					String deviceName = cursor.getString(3);
					byte isAvailable = (byte) cursor.getInt(4);
					byte lockStatus = (byte) cursor.getInt(5);
					String updateTime = cursor.getString(6);
					String ipAddress = cursor.getString(7);

					deviceInfo.setMasterUid(masterUid);
					deviceInfo.setDeviceNum(deviceNum);
					deviceInfo.setDeviceType(deviceType);
					deviceInfo.setDeviceName(deviceName);
					deviceInfo.setIsAvailable((isAvailable == 1) ? true : false);
					deviceInfo.setIsLocked((lockStatus == 1) ? true : false);
					deviceInfo.setUpdateTime(updateTime);
					deviceInfo.setIpAddress(ipAddress);

					deviceInfoList.add(deviceInfo);
					mDeviceInfoPosArray.put(selectPos, deviceInfo);
					selectPos++;
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return deviceInfoList;
	}

	/**
	 * Picks the brand list for a 1-based type. Type 10 shares the TV list, several types share
	 * brand_eql, and unknown types fall back to brand_eql. Setting a new adapter returns the brand
	 * spinner to position 0.
	 */
	private void GetBrandInfo(int applianceType) {
		switch (applianceType) {
		case 1:// 电视
		case 10:
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_tv, android.R.layout.simple_spinner_item);
			break;
		case 2:// 空调
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_ac, android.R.layout.simple_spinner_item);
			break;
		case 3:// 电子控制
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_eql, android.R.layout.simple_spinner_item);
			break;
		case 4:// USB
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_eql, android.R.layout.simple_spinner_item);
			break;
		case 5:// 插座
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_eql, android.R.layout.simple_spinner_item);
			break;

		case 6:// 开关
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_sw, android.R.layout.simple_spinner_item);
			break;
		case 7:// 风扇
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_fan, android.R.layout.simple_spinner_item);
			break;
		case 8:// 继电器
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_eql, android.R.layout.simple_spinner_item);
			break;
		case 9:// 窗帘
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_curtain,
					android.R.layout.simple_spinner_item);
			break;
		default:
			brandAdapter = ArrayAdapter.createFromResource(this,
					R.array.brand_eql, android.R.layout.simple_spinner_item);
			break;
		}
		brandSpinner.setAdapter(brandAdapter);
		brandAdapter.notifyDataSetChanged();
	}

	class SpinnerTypeSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long longId) {
			EditText editText = (EditText) findViewById(R.id.adddevicename);
			// With no stored name, the name field takes the selected type's label. Otherwise it is
			// reset to the stored name, which replaces text typed but not yet saved.
			if (mApplianceInfo.getApplianceName().trim().length() <= 0) {
				editText.setText(typeAdapter.getItem(arg2));
				editText.setSelection(typeAdapter.getItem(arg2).length());
			} else {
				editText.setText(mApplianceInfo.getApplianceName());
				editText.setSelection(mApplianceInfo.getApplianceName()
						.length());
			}
			// Positions are 0-based and types 1-based. Example: position 1 becomes type 2, which
			// loads the brand_ac list.
			int applianceType = arg2 + 1;
			mApplianceInfo.setApplianceType(applianceType);
			GetBrandInfo(applianceType);
			// Reselects the type that was just chosen and restores the stored brand and module on
			// the new adapter.
			InitSpinner();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	class SpinnerBrandSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Stored 1-based, matching the offset InitSpinner removes.
			mApplianceInfo.setApplianceBrand(arg2 + 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	class SpinnerCommSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mApplianceInfo.setCommModule(arg2 + 1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	class SpinnerDeviceSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The chosen device provides both keys the appliance uses to reference its gateway.
			DeviceInfo deviceInfo = (DeviceInfo) deviceAdapter.getItem(arg2);
			int deviceNum = deviceInfo.getDeviceNum();
			mApplianceInfo.setDeviceNum(deviceNum);
			String masterUid = deviceInfo.getMasterUid();
			mApplianceInfo.setMasterUid(masterUid);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
}
