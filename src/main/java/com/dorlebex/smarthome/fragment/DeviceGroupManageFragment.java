/*
 * Manages device groups for master units, keeping them as rows of the DeviceGroupInfo SQLite table
 * and showing them as an expandable list where each group lists its member devices. On activity
 * creation the fragment starts a UDP client thread, loads the groups and wires the click and
 * long-click handlers. Long-press menus open bulk-control screens, rename, re-edit or delete a
 * group, and a separate panel builds a new group from devices picked by master and type. Taps on
 * devices send a check packet to the IP held in mDeviceIpAddr; replies come back through ExHandler
 * to RecUdpData, which stores any group numbers they report. Every database change ends with
 * GetGroupDeviceInfo and notifyDataSetChanged, which refill the list the expandable adapter
 * shares.
 */
package com.dorlebex.smarthome.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.GroupDeviceInfraredActivity;
import com.dorlebex.smarthome.activity.GroupDeviceLedActivity;
import com.dorlebex.smarthome.activity.GroupDeviceSocketActivity;
import com.dorlebex.smarthome.adapter.GroupDeviceExpandableListAdapter;
import com.dorlebex.smarthome.adapter.SelectDeviceAdapter;
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.DeviceItem;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.SelectDeviceGroupInfo;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Several fields are shared by all dialogs: mDeviceIpAddr and the add panel's adapter are
 * overwritten by whichever panel ran last. A check sent afterwards therefore goes to the master
 * that was last looked up.
 */
public class DeviceGroupManageFragment extends Fragment {
	private View mParent;
	private Context mActivity;
	private DataBaseHelper mSqldata;
	private Spinner mMasterDeviceSpinner;
	private Spinner mDeviceTypeSpinner;
	private ListView mListViewSelectDevice;
	private ExpandableListView mExpandListViewDeviceGroup;
	/**
	 * Master UID chosen in the add panel's master spinner. UpdateDeviceTypeSpinnerData filters the
	 * device list by it, and it stays empty until that spinner reports a selection.
	 */
	private String mSelectMasterDeviceUid = "";
	/**
	 * The client's revHandler receives outgoing packets from SendUdpMsg, and received data comes
	 * back through mHandler.
	 */
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;
	/**
	 * Built with the fragment so it already exists when onActivityCreated hands it to the UDP
	 * client. It holds the fragment only through a weak reference.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	/**
	 * Target of SendCheckSlaveDevice. It stays empty when the master has no address row.
	 */
	private String mDeviceIpAddr = "";
	/**
	 * Rebuilt by every InitWidget call. Its mSelectStatusArray is read by index in the add panel's
	 * OK handler, so those indexes must line up with mSelectDeviceInfoList.
	 */
	private SelectDeviceAdapter mSelectDeviceAdapter;
	/**
	 * Wraps mGroupDeviceInfoList itself, not a copy. Clearing and refilling that list in
	 * GetGroupDeviceInfo, followed by notifyDataSetChanged, is enough to redraw the groups.
	 */
	private GroupDeviceExpandableListAdapter mGroupDeviceInfoAdapter;
	private List<DeviceInfo> mSelectDeviceInfoList;
	private List<DeviceGroupInfo> mGroupDeviceInfoList = new ArrayList<DeviceGroupInfo>();
	private AppConfig mAppConfig;
	/**
	 * Every comm flag stamped on a check packet is added here and never removed. RecUdpData
	 * ignores any reply whose flag is not in this set.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();

	/**
	 * Name typed in the most recent add-group dialog. RecUdpData also uses it to name groups
	 * reported in later replies, and both places fall back to a default built from the group
	 * number when it is blank.
	 */
	private String mNewGroupName = "";
	private ArrayAdapter<DeviceItem> mMasterDeviceAdapter;
	private ArrayAdapter<DeviceItem> mDeviceTypeAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.device_group_manage, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is non-null here because onCreateView has already returned the inflated layout.
		mParent = getView();
		mActivity = getActivity();
		mSqldata = new DataBaseHelper(mActivity);
		mAppConfig = AppConfig.getAppConfig(mActivity);

		// The thread is restarted if this runs again on the same instance: the old client is closed,
		// which ends its thread and frees its socket.
		if (mUdpClient != null) {
			mUdpClient.close();
		}
		// The new client gets mHandler, so received packets reach RecUdpData through ExHandler.
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();

		TextView addDeviceGroupText = (TextView) mParent
				.findViewById(R.id.textViewAddDeviceGroup);
		addDeviceGroupText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The panel's adapter is built over this list, so clearing it first means no
				// devices or selections from an earlier panel carry over.
				mSelectDeviceInfoList.clear();
				ShowSelectDevicePanel();
			}
		});
		mSelectDeviceInfoList = new ArrayList<DeviceInfo>();
		// 下拉列表
		mExpandListViewDeviceGroup = (ExpandableListView) mParent
				.findViewById(R.id.expandableListViewDeviceGroup);

		// Loads the groups before the adapter is created, so the first draw already shows them.
		GetGroupDeviceInfo();

		mGroupDeviceInfoAdapter = new GroupDeviceExpandableListAdapter(
				mActivity, mGroupDeviceInfoList);

		mExpandListViewDeviceGroup.setAdapter(mGroupDeviceInfoAdapter);

		mExpandListViewDeviceGroup
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// 这里处理点击
						if (groupPosition >= 0) {
							Common.showToast("遥测", mActivity);
							// Positions index the same list the adapter draws. The master's IP is
							// resolved first because SendCheckSlaveDevice sends to mDeviceIpAddr.
							DeviceInfo devInfo = mGroupDeviceInfoList
									.get(groupPosition).getDeviceInfoList()
									.get(childPosition);
							mDeviceIpAddr = GetDeviceIpAddress(devInfo.getMasterUid());
							SendCheckSlaveDevice(devInfo);
						}
						return true;
					}
				});

		mExpandListViewDeviceGroup
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView arg0,
							View itemView, int groupPosition, long arg3) {
						// Returning false lets the list run its default expand and collapse.
						return false;
					}
				});

		mExpandListViewDeviceGroup
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// The row view carries its group and child positions as tags keyed by
						// these two ids; the adapter position in arg2 is not used. A child
						// position of -1 marks a group row, which selects the group menu in
						// showItemEditAlertDialog.
						int groupPos = (Integer) arg1
								.getTag(R.id.expandableListViewDeviceGroup);
						int childPos = (Integer) arg1
								.getTag(R.id.textViewAddDeviceGroup);
						showItemEditAlertDialog(groupPos, childPos);
						// Returning true consumes the long press, so no click event follows it.
						return true;
					}
				});

	} // end onActivityCreated()

	/**
	 * Shows one of two menus for the long-pressed row. A group row gets bulk control, rename,
	 * member editing or deletion. A device row gets a single entry that only toasts the device
	 * name.
	 */
	private void showItemEditAlertDialog(final int groupPos, final int childPos) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		final DeviceGroupInfo deviceGroupInfo = mGroupDeviceInfoList
				.get(groupPos);

		if (childPos == -1) {
			dialog.setTitle(R.string.group_menu);
			// The four entries map, in order, to which values 0 to 3 in the switch below.
			String[] groupDataArray = { "分组批量操作", "修改分组名称", "编辑分组从机", "删除分组信息" };
			dialog.setItems(groupDataArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						// Bulk control exists only for device types 1, 6 and 7, each with its own
						// activity. Each activity receives the whole group serialized under the
						// key "GroupDeviceInfo". Any other type only gets a toast.
						int deviceType = deviceGroupInfo.getDeviceType();
						switch (deviceType) {
						case 1:
							Intent groupInfraredIntent = new Intent(
									mActivity,
									GroupDeviceInfraredActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("GroupDeviceInfo",
									deviceGroupInfo);
							groupInfraredIntent.putExtras(mBundle);
							startActivity(groupInfraredIntent);
							
							break;
						case 6:
							Intent groupSocketIntent = new Intent(
									mActivity,
									GroupDeviceSocketActivity.class);
							Bundle mBundle1 = new Bundle();
							mBundle1.putSerializable("GroupDeviceInfo",
									deviceGroupInfo);
							groupSocketIntent.putExtras(mBundle1);
							startActivity(groupSocketIntent);
							break;
						case 7:
							Intent groupLedIntent = new Intent(
									mActivity,
									GroupDeviceLedActivity.class);
							Bundle mBundle2 = new Bundle();
							mBundle2.putSerializable("GroupDeviceInfo",
									deviceGroupInfo);
							groupLedIntent.putExtras(mBundle2);
							startActivity(groupLedIntent);
							break;
						default:
							Common.showToast("此设备类型暂不支持批量操作", mActivity);
							break;
						}
						break;
					case 1:
						final EditText nameEditText = new EditText(mActivity);
						String preName = deviceGroupInfo.getGroupName();
						nameEditText.setText(preName);
						// Places the cursor after the old name so the user can append to it or
						// delete from the end.
						nameEditText.setSelection(preName.length());

						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setIcon(R.drawable.rc_study);
						builder.setTitle("请输入分组名称");
						builder.setView(nameEditText);
						builder.setPositiveButton(" 确 定 ",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String groupName = nameEditText
												.getText().toString();
										// UpdateGroupName renames every row with this master and
										// group number, then reloads mGroupDeviceInfoList from the
										// database. That reload replaces this object in the list.
										deviceGroupInfo.setGroupName(groupName);
										UpdateGroupName(deviceGroupInfo);
									}
								});
						builder.setNegativeButton(" 取消 ", null);
						builder.create();
						builder.show();
						break;
					case 2:
						// Opens the membership editor for this group's master and device type.
						ShowEditSlaveDevicePanel(deviceGroupInfo);
						break;					
					case 3:
						// Removes every member row of the group at once and refreshes the list.
						DeleteGroupInfo(deviceGroupInfo);
						break;
					default:
						break;
					}
				}
			}).show();
		} else {
			dialog.setTitle(R.string.device_menu);
			// Looked up outside the click handler, so the device shown is the one under the row
			// when the menu opened.
			final DeviceInfo selectedDevice = deviceGroupInfo
					.getDeviceInfoList().get(childPos);

			String[] childDataArray = { "查看分组设备" };
			dialog.setItems(childDataArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						Common.showToast(selectedDevice.getDeviceName(),
								mActivity);
						break;
					default:
						break;
					}
				}
			}).show();
		}
	}

	/**
	 * Builds the add-group dialog. InitWidget fills its spinners, and picking a master and a type
	 * loads the matching devices. On OK the checked devices share one new group number chosen by
	 * GetSlaveDeviceAddGroupNumPkg, and rows are written to DeviceGroupInfo. Nothing is sent to
	 * the devices from here.
	 */
	private void ShowSelectDevicePanel() {
		final View slaveDeviceView = LayoutInflater.from(mActivity).inflate(
				R.layout.activity_slave_group, null);
		InitWidget(slaveDeviceView);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("添加分组");
		builder.setView(slaveDeviceView);
		builder.create();
		builder.setPositiveButton(" 确 定 ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TextView groupNameText = (TextView) slaveDeviceView
								.findViewById(R.id.group_name);
						// Read when OK is pressed and kept in a field, so replies handled later by
						// RecUdpData name their groups the same way.
						mNewGroupName = groupNameText.getText().toString();

						if (mSelectDeviceInfoList.size() > 0) {
							// Group numbers are allocated against the master of the first list
							// entry.
							String masterUid = mSelectDeviceInfoList.get(0)
									.getMasterUid();
							Set<Integer> slaveDeviceNumSet = new HashSet<Integer>();
							SparseArray<String> slaveGroupNumPkgMap = new SparseArray<String>();
							SparseArray<DeviceInfo> slaveDeviceInfoMap = new SparseArray<DeviceInfo>();

							for (int i = 0; i < mSelectDeviceInfoList.size(); i++) {
								// The adapter keeps one check flag per position of the list it was
								// built with, and that is read here by the same index i.
								boolean checkStatus = mSelectDeviceAdapter.mSelectStatusArray[i];
								if (checkStatus) {
									DeviceInfo selectDeviceInfo = mSelectDeviceInfoList
											.get(i);
									// Using a set collapses duplicate device numbers. The
									// SparseArray maps each number back to its DeviceInfo for the
									// row writes below.
									slaveDeviceNumSet.add((int) selectDeviceInfo
											.getDeviceNum());
									slaveDeviceInfoMap.put(
											selectDeviceInfo.getDeviceNum(),
											selectDeviceInfo);
								}
							}

							slaveGroupNumPkgMap = GetSlaveDeviceAddGroupNumPkg(
									masterUid, slaveDeviceNumSet);
							for (int ii = 0; ii < slaveGroupNumPkgMap.size(); ii++) {
								int deviceNum = slaveGroupNumPkgMap.keyAt(ii);
								String groupNumPkg = slaveGroupNumPkgMap
										.valueAt(ii);
								DeviceInfo deviceInfo = slaveDeviceInfoMap
										.get(deviceNum);
								// update db info
								Integer[] groupNumArray = Common
										.GetSlaveGroupNumList(groupNumPkg);
								for (int k = 0; k < groupNumArray.length; k++) {
									int groupNum = groupNumArray[k];
									SelectDeviceGroupInfo selectDeviceGroupInfo = new SelectDeviceGroupInfo();
									selectDeviceGroupInfo
											.setMasterUid(deviceInfo
													.getMasterUid());
									selectDeviceGroupInfo
											.setDeviceNum(deviceInfo
													.getDeviceNum());
									selectDeviceGroupInfo
											.setDeviceType(deviceInfo
													.getDeviceType());
									selectDeviceGroupInfo.setGroupNum(groupNum);
									// A blank or whitespace-only name falls back to a default
									// label followed by the group number.
									if(!mNewGroupName.trim().equals("")){
										selectDeviceGroupInfo.setGroupName(mNewGroupName);
									}else{
										selectDeviceGroupInfo.setGroupName("分组"+String.valueOf(groupNum));
									}

									UpdateSelectSlaveDeviceInfo(selectDeviceGroupInfo);
								}
							}
						} else {
							Common.showToast("未选中任何设备", mActivity);
						}
					}
				});

		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Membership editor for an existing group. It lists every device of the group's type under the
	 * group's master and tells the adapter which device numbers are already members. OK rewrites
	 * the group's rows from the check flags.
	 */
	private void ShowEditSlaveDevicePanel(final DeviceGroupInfo deviceGroupInfo) {
		final View addDeviceView = LayoutInflater.from(mActivity).inflate(
				R.layout.activity_group_edit, null);

		// Set before the list is wired, so taps in this panel check devices through the group's
		// own master.
		mDeviceIpAddr = GetDeviceIpAddress(deviceGroupInfo.getMasterUid());

		ListView listViewDeviceList = (ListView) addDeviceView
				.findViewById(R.id.listViewDevice);
		// Devices are listed by master and type, not by current membership. Checking or unchecking
		// can therefore add devices that were never members or drop existing ones.
		final List<DeviceInfo> deviceInfoList = GetTypeDeviceList(
				deviceGroupInfo.getMasterUid(), deviceGroupInfo.getDeviceType());

		final SelectDeviceAdapter selectDeviceAdapter = new SelectDeviceAdapter(
				mActivity, deviceInfoList);
		selectDeviceAdapter.setGroupDeviceNumSet(GetHasGroupDeviceNumSet(deviceGroupInfo.getDeviceInfoList()));
		listViewDeviceList.setAdapter(selectDeviceAdapter);
		listViewDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Common.showToast("遥测", mActivity);
				DeviceInfo selectDeviceInfo = deviceInfoList.get(position);
				SendCheckSlaveDevice(selectDeviceInfo);
			}
		});

		AlertDialog.Builder deviceListBuilder = new AlertDialog.Builder(
				mActivity);
		deviceListBuilder.setCancelable(true);
		deviceListBuilder.setIcon(R.drawable.rc_study);
		deviceListBuilder.setTitle("编辑分组");
		deviceListBuilder.setView(addDeviceView);
		deviceListBuilder.setPositiveButton(" 确 定 ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Every row of the group is deleted first, so the loop only has to insert
						// the checked devices. The delete calls for unchecked devices then match
						// nothing. If no device is checked, the group vanishes. Each insert
						// reloads the whole list.
						DeleteGroupInfo(deviceGroupInfo);
						for (int i = 0; i < deviceInfoList.size(); i++) {
							boolean checkStatus = selectDeviceAdapter.mSelectStatusArray[i];
							DeviceInfo selectDeviceInfo = deviceInfoList
									.get(i);
							SelectDeviceGroupInfo selectDeviceGroupInfo = new SelectDeviceGroupInfo();
							selectDeviceGroupInfo.setMasterUid(selectDeviceInfo
									.getMasterUid());
							selectDeviceGroupInfo.setDeviceNum(selectDeviceInfo
									.getDeviceNum());
							selectDeviceGroupInfo.setDeviceType(selectDeviceInfo
									.getDeviceType());
							selectDeviceGroupInfo.setGroupNum(deviceGroupInfo.getGroupNum());
							selectDeviceGroupInfo.setGroupName(deviceGroupInfo.getGroupName());
							if (checkStatus) {								
								UpdateSelectSlaveDeviceInfo(selectDeviceGroupInfo);
							}else{								
								DeleteSelectSlaveDeviceInfo(selectDeviceGroupInfo);
							}
						}
					}
				});
		deviceListBuilder.setNegativeButton("取消", null);

		deviceListBuilder.create();
		deviceListBuilder.show();
	}

	// 界面控件初始化
	private void InitWidget(View deviceView) {
		mMasterDeviceSpinner = (Spinner) deviceView
				.findViewById(R.id.main_device_spinner);
		mDeviceTypeSpinner = (Spinner) deviceView
				.findViewById(R.id.device_type_spinner);
		mListViewSelectDevice = (ListView) deviceView
				.findViewById(R.id.listViewDeviceSelect);
		mSelectDeviceAdapter = new SelectDeviceAdapter(deviceView.getContext(),
				mSelectDeviceInfoList);
		mListViewSelectDevice.setAdapter(mSelectDeviceAdapter);
		mListViewSelectDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Common.showToast("遥测", mActivity);
				DeviceInfo selectDeviceInfo = mSelectDeviceInfoList
						.get(position);
				SendCheckSlaveDevice(selectDeviceInfo);
			}
		});
		
		List<DeviceItem> masterDeviceList = new ArrayList<DeviceItem>();
		// Masters are the DeviceBaseInfo rows whose deviceNum is 0.
		masterDeviceList = GetMasterDeviceList();
		mMasterDeviceAdapter = new ArrayAdapter<DeviceItem>(
				mActivity,
				android.R.layout.simple_spinner_item, masterDeviceList);
		mMasterDeviceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMasterDeviceSpinner.setAdapter(mMasterDeviceAdapter);

		List<DeviceItem> deviceTypeList = new ArrayList<DeviceItem>();
		// Types are gathered across all masters, not just the one selected, so a chosen type may
		// list no devices for the current master.
		deviceTypeList = GetDeviceTypeList();
		mDeviceTypeAdapter = new ArrayAdapter<DeviceItem>(
				mActivity,
				android.R.layout.simple_spinner_item, deviceTypeList);
		mDeviceTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDeviceTypeSpinner.setAdapter(mDeviceTypeAdapter);

		// 添加Spinner事件监听
		mMasterDeviceSpinner
				.setOnItemSelectedListener(new SpinnerMasterDeviceSelectedListener());
		mDeviceTypeSpinner
				.setOnItemSelectedListener(new SpinnerDeviceTypeSelectedListener());
	}

	/**
	 * Sends to mDeviceIpAddr, which each caller sets to the IP of the device's master: the one
	 * chosen in the add spinner, the group's in the edit panel and on a group child tap.
	 */
	private void SendCheckSlaveDevice(DeviceInfo deviceInfo) {
		String sendPkgData = GetCheckSlaveDevicePkgInfo(deviceInfo);
		SendUdpMsg(mDeviceIpAddr, sendPkgData);
	}

	/**
	 * Builds a request carrying one CheckSlaveDevice object, addressed by the master UID and the
	 * device number. The returned string is what SendUdpMsg hands to the UDP client.
	 */
	private String GetCheckSlaveDevicePkgInfo(DeviceInfo deviceInfo) {
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		String masterUid = deviceInfo.getMasterUid();
		// The UID string goes through ByteDeal.byteStringInvert before entering the header.
		String uidPackStr = ByteDeal.byteStringInvert(masterUid);
		headInfo.setMasterUid(uidPackStr);
		headInfo.setDeviceNum(deviceInfo.getDeviceNum());
		headInfo.setCommandNum((byte) 3);

		int commFlag = mAppConfig.getProtocolCommFlag();
		// The flag is recorded before the packet is sent, so RecUdpData accepts the reply carrying
		// the same flag.
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short) commFlag);
		headInfo.setReplyFlag((byte) 0xff);
		// Body length 4 matches the length of the single object set below, so both values must
		// change together if the body changes.
		headInfo.setbodyLength((short) 4);

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo checkBodyInfo = new ProtocolBodyInfo();
		checkBodyInfo.setObjectLength(4);
		checkBodyInfo.setObjectId(ParamObject.CheckSlaveDevice);
		checkBodyInfo.setObjectContent("00");
		ojbectList.add(checkBodyInfo);

		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList,
				true);
		return packageInfo.getPackageInfo();

	}

	/**
	 * For each given device, returns an eight-byte group list as a byte string: the device's
	 * current groups plus the smallest group number unused anywhere on the master. For example, if
	 * the master uses 0xA0 and 0xA1, device 2 is in 0xA0 and device 5 is in none, device 2 gets
	 * {0xA0, 0xA2} and device 5 gets {0xA2}, with the rest zero. Because the chosen number is
	 * never removed inside the loop, every device in one call joins the same new group.
	 */
	private SparseArray<String> GetSlaveDeviceAddGroupNumPkg(
			String masterDeviceUid, Set<Integer> deviceNum) {
		SparseArray<String> slaveGroupNumPkgMap = new SparseArray<String>();
		Set<Integer> usedGroupNumSet = new HashSet<Integer>();

		SparseArray<Set<Integer>> slaveDeviceUsedGroupNumMap = new SparseArray<Set<Integer>>();

		// The first query collects every group number the master uses. The loop then collects each
		// device's own numbers.
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor cursor;
		try {
			cursor = db.query("DeviceGroupInfo", new String[] { "groupNum" },
					"masterUid=?", new String[] { masterDeviceUid }, null,
					null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int groupN = cursor.getInt(0);
					usedGroupNumSet.add(groupN);
				}
				cursor.close();
			}

			for (int deviceNumOne : deviceNum) {
				Set<Integer> slaveNumSet = new HashSet<Integer>();
				cursor = db.query(
						"DeviceGroupInfo",
						new String[] { "groupNum" },
						"masterUid=? and deviceNum=?",
						new String[] { masterDeviceUid,
								String.valueOf(deviceNumOne) }, null, null,
						null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						int groupN = cursor.getInt(0);
						slaveNumSet.add(groupN);
					}
					cursor.close();
				}
				slaveDeviceUsedGroupNumMap.put(deviceNumOne, slaveNumSet);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		// Free numbers are the range from GetInitGroupNumSet minus every number already used on
		// the master.
		Set<Integer> usableGroupNumSet = GetInitGroupNumSet();
		usableGroupNumSet.removeAll(usedGroupNumSet);

		// A TreeSet iterates in ascending order, so its first element is the smallest free number.
		Set<Integer> newSet = new TreeSet<Integer>();
		newSet.addAll(usableGroupNumSet);
		for (int j = 0; j < slaveDeviceUsedGroupNumMap.size(); j++) {
			int deviceNumThis = slaveDeviceUsedGroupNumMap.keyAt(j);
			Set<Integer> usedSlaveGroupNumSet = slaveDeviceUsedGroupNumMap
					.valueAt(j);

			int usableGroupNum = 0;
			// When no number is free, nothing is added and the device's package holds only its
			// existing groups.
			if (newSet.size() > 0) {
				Iterator<Integer> iterator = newSet.iterator();
				if (iterator.hasNext()) {
					usableGroupNum = (Integer) iterator.next();
				}
				usedSlaveGroupNumSet.add(usableGroupNum);
			}

			// Slots are filled in the device set's iteration order, and unused slots stay zero.
			// The bytes are written only while the master has fewer than eight group numbers in
			// use. Otherwise all eight stay zero.
			byte[] slaveGroupNum = new byte[8];
			if (usedGroupNumSet.size() < 8) {
				int k = 0;
				for (int usedNum : usedSlaveGroupNumSet) {
					slaveGroupNum[k] = (byte) usedNum;
					k++;
				}
			}

			String groupNumPkgStr = ByteDeal.byteTobyteString(slaveGroupNum,
					true);
			slaveGroupNumPkgMap.put(deviceNumThis, groupNumPkgStr);
		}

		return slaveGroupNumPkgMap;
	}

	/**
	 * Yields 0xA0 to 0xFE inclusive, which is 95 numbers. The strict less-than leaves out 0xFF.
	 */
	private Set<Integer> GetInitGroupNumSet() {
		Set<Integer> initSet = new HashSet<Integer>();
		for (Integer i = 0xA0; i < 0xFF; i++) {
			initSet.add(i);
		}
		return initSet;
	}

	/**
	 * Returns one item per master row with its UID and name. The list is empty when there are no
	 * rows or when the query fails.
	 */
	private List<DeviceItem> GetMasterDeviceList() {
		List<DeviceItem> masterDeviceList = new ArrayList<DeviceItem>();

		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor cursor;

		try {
			// The single projection string contains a comma, so SQLite returns two columns, read
			// below at indexes 0 and 1.
			cursor = db.query("DeviceBaseInfo",
					new String[] { "masterUid,deviceName" }, "deviceNum=0",
					null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceItem deviceItem = new DeviceItem();
					String masterUid = cursor.getString(0);
					String deviceName = cursor.getString(1);
					deviceItem.SetMasterUid(masterUid);
					deviceItem.SetDeviceName(deviceName);
					masterDeviceList.add(deviceItem);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return masterDeviceList;
	}

	/**
	 * Returns one item per distinct device type among 1, 3, 6 and 7, labelled by
	 * GetDeviceTypeName. Other types never reach the add panel.
	 */
	private List<DeviceItem> GetDeviceTypeList() {
		List<DeviceItem> deviceTypeList = new ArrayList<DeviceItem>();

		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor cursor;

		try {
			cursor = db
					.query(true,
							"DeviceBaseInfo",
							new String[] { "deviceType" },
							"deviceType == 1 or deviceType == 3 or deviceType == 6 or deviceType == 7",
							null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceItem deviceItem = new DeviceItem();
					int deviceType = cursor.getInt(0);
					String deviceTypeName = GetDeviceTypeName(deviceType);

					deviceItem.SetDeviceType(deviceType);
					deviceItem.SetDeviceName(deviceTypeName);

					deviceTypeList.add(deviceItem);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return deviceTypeList;

	}

	/**
	 * Any type outside 0 to 7 gets the unknown-device label.
	 */
	private String GetDeviceTypeName(int deviceType) {
		String deviceTypeName;
		switch (deviceType) {
		case 0:
			deviceTypeName = "智能主机";
			break;
		case 1:
			deviceTypeName = "无线转发";
			break;
		case 2:
			deviceTypeName = "安防门铃";
			break;
		case 3:
			deviceTypeName = "智能看护";
			break;
		case 4:
			deviceTypeName = "安防门磁探测器";
			break;
		case 5:
			deviceTypeName = "安防红外感应探测器";
			break;
		case 6:
			deviceTypeName = "智能插座";
			break;
		case 7:
			deviceTypeName = "智能LED灯";
			break;

		default:
			deviceTypeName = "未知设备";
			break;
		}
		return deviceTypeName;
	}

	/**
	 * Rebuilds mGroupDeviceInfoList in place, the same list the expandable adapter holds. Callers
	 * must call notifyDataSetChanged afterwards. Groups come from a distinct query over number,
	 * name, master and type, so one group number with two different names or types under a master
	 * would appear twice, both with the same members. Members and the master's display name are
	 * then filled from DeviceBaseInfo.
	 */
	private void GetGroupDeviceInfo() {
		mGroupDeviceInfoList.clear();
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor cursor;
		try {
			cursor = db
					.query(true, "DeviceGroupInfo", new String[] { "groupNum",
							"groupName", "masterUid", "deviceType" }, null,
							null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceGroupInfo deviceGroupInfo = new DeviceGroupInfo();

					int groupNum = cursor.getInt(0);
					String groupName = cursor.getString(1);
					String masterUid = cursor.getString(2);
					int deviceType = cursor.getInt(3);

					deviceGroupInfo.setGroupNum(groupNum);
					deviceGroupInfo.setGroupName(groupName);
					deviceGroupInfo.setMasterUid(masterUid);
					deviceGroupInfo.setDeviceType(deviceType);

					mGroupDeviceInfoList.add(deviceGroupInfo);
				}
				cursor.close();
			}

			for (int i = 0; i < mGroupDeviceInfoList.size(); i++) {
				DeviceGroupInfo deviceGroupInfo = mGroupDeviceInfoList.get(i);
				String masterUid = deviceGroupInfo.getMasterUid();
				String groupNumStr = String.valueOf(deviceGroupInfo
						.getGroupNum());
				List<Integer> deviceNumList = new ArrayList<Integer>();

				// Members are matched by group number and master only; name and type play no part
				// here.
				Cursor deviceNumCursor = db.query("DeviceGroupInfo",
						new String[] { "deviceNum" },
						"groupNum=? and masterUid=?", new String[] {
								groupNumStr, masterUid }, null, null, null);

				if (deviceNumCursor != null) {
					while (deviceNumCursor.moveToNext()) {
						int deviceNum = deviceNumCursor.getInt(0);
						deviceNumList.add(deviceNum);
					}
					deviceNumCursor.close();
				}

				List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
				for (int j = 0; j < deviceNumList.size(); j++) {
					String findDeviceNum = String.valueOf(deviceNumList.get(j));
					// All columns are read by position 0 to 7, which relies on the DeviceBaseInfo
					// column order: UID, number, type, name, availability, lock, update time, IP.
					// A member number with no base row adds no device.
					Cursor deviceInfoCurso = db.query("DeviceBaseInfo", null,
							"masterUid=? and deviceNum=?", new String[] {
									masterUid, findDeviceNum }, null, null,
							null);
					if (deviceInfoCurso != null) {
						while (deviceInfoCurso.moveToNext()) {
							DeviceInfo deviceInfo = new DeviceInfo();
							String masterDevUid = deviceInfoCurso.getString(0);
							byte deviceNum = (byte) deviceInfoCurso.getInt(1);
							byte deviceType = (byte) deviceInfoCurso.getInt(2);
							String deviceName = deviceInfoCurso.getString(3);
							byte isAvailable = (byte) deviceInfoCurso.getInt(4);
							byte lockStatus = (byte) deviceInfoCurso.getInt(5);
							String updateTime = deviceInfoCurso.getString(6);
							String ipAddress = deviceInfoCurso.getString(7);

							deviceInfo.setMasterUid(masterDevUid);
							deviceInfo.setDeviceNum(deviceNum);
							deviceInfo.setDeviceType(deviceType);
							deviceInfo.setDeviceName(deviceName);
							deviceInfo.setIsAvailable(isAvailable == 1);
							deviceInfo.setIsLocked(lockStatus == 1);
							deviceInfo.setUpdateTime(updateTime);
							deviceInfo.setIpAddress(ipAddress);

							deviceInfoList.add(deviceInfo);
						}
						deviceInfoCurso.close();
					}

				}

				// The master's name comes from its deviceNum 0 row. If that row is missing, the
				// group keeps no master name.
				Cursor masterDeviceNameCurso = db.query("DeviceBaseInfo",
						new String[] { "deviceName" },
						"masterUid=? and deviceNum=0", new String[] { masterUid },
						null, null, null);
				if (masterDeviceNameCurso != null) {
					if (masterDeviceNameCurso.moveToNext()) {
						String masterDeviceName = masterDeviceNameCurso
								.getString(0);
						mGroupDeviceInfoList.get(i).setMasterDeviceName(
								masterDeviceName);
					}
					masterDeviceNameCurso.close();
				}

				mGroupDeviceInfoList.get(i).setDeviceInfoList(deviceInfoList);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Writes the new name to every row of this master and group number, then reloads and redraws
	 * the list.
	 */
	private void UpdateGroupName(DeviceGroupInfo deviceGroupInfo) {
		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {

			// 插入参数
			ContentValues values = new ContentValues();
			values.put("groupName", deviceGroupInfo.getGroupName());
			db.update("DeviceGroupInfo", values, "masterUid=? and groupNum=?",
					new String[] { deviceGroupInfo.getMasterUid(),
							String.valueOf(deviceGroupInfo.getGroupNum()) });

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		GetGroupDeviceInfo();
		mGroupDeviceInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes every member row of the group in one statement, then reloads and redraws the list.
	 */
	private void DeleteGroupInfo(DeviceGroupInfo deviceGroupInfo) {
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		try {
			db.delete("DeviceGroupInfo", "masterUid=? and groupNum=?",
					new String[] { deviceGroupInfo.getMasterUid(),
							String.valueOf(deviceGroupInfo.getGroupNum()) });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		GetGroupDeviceInfo();
		mGroupDeviceInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the IP from the master's deviceNum 0 row. It returns an empty string when there is
	 * no such row or the query fails.
	 */
	private String GetDeviceIpAddress(String masterDeviceUid) {
		String ipAddr = "";
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor cursor;
		try {
			cursor = db.query("DeviceBaseInfo", new String[] { "IpAddress" },
					"masterUid=? and deviceNum=0", new String[] { masterDeviceUid },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					ipAddr = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return ipAddr;
	}

	/**
	 * Removes one membership row, matched by master, device number and group number. It does not
	 * reload the list; the callers shown rely on later inserts or other refreshes.
	 */
	private void DeleteSelectSlaveDeviceInfo(
			SelectDeviceGroupInfo selectDeviceGroupInfo) {
		String devNumStr = String.valueOf(selectDeviceGroupInfo.getDeviceNum());
		String groupNumStr = String.valueOf(selectDeviceGroupInfo.getGroupNum());

		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {
			db.delete("DeviceGroupInfo", "masterUid=? and deviceNum=? and groupNum=?",
					new String[] { selectDeviceGroupInfo.getMasterUid(), devNumStr, groupNumStr });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Inserts a membership row only if no row with the same master, device number and group number
	 * exists. An existing row keeps its old name and type. Every call reloads and redraws the
	 * whole list, so loops that call it once per group or device reload repeatedly.
	 */
	private void UpdateSelectSlaveDeviceInfo(
			SelectDeviceGroupInfo selectDeviceGroupInfo) {
		String devNumStr = String.valueOf(selectDeviceGroupInfo.getDeviceNum());
		String groupNumStr = String.valueOf(selectDeviceGroupInfo.getGroupNum());

		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {

			// 插入参数
			ContentValues values = new ContentValues();
			values.put("masterUid", selectDeviceGroupInfo.getMasterUid());
			values.put("deviceNum", Integer.valueOf(selectDeviceGroupInfo.getDeviceNum()));
			values.put("deviceType", Integer.valueOf(selectDeviceGroupInfo.getDeviceType()));
			values.put("groupNum", Integer.valueOf(selectDeviceGroupInfo.getGroupNum()));
			values.put("groupName", selectDeviceGroupInfo.getGroupName());

			Cursor cursor = db.query("DeviceGroupInfo", null,
					"masterUid=? and deviceNum=? and groupNum=?",
					new String[] { selectDeviceGroupInfo.getMasterUid(), devNumStr, groupNumStr },
					null, null, null);
			if (cursor != null) {
				if (cursor.getCount() <= 0) {
					db.insert("DeviceGroupInfo", null, values);
				}
				cursor.close();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		GetGroupDeviceInfo();
		mGroupDeviceInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads full DeviceBaseInfo rows for one master and type, read by column position like
	 * GetGroupDeviceInfo. It returns an empty list on no match or error.
	 */
	private List<DeviceInfo> GetTypeDeviceList(String masterDevUid, int deviceType) {
		List<DeviceInfo> selectDeviceInfoList = new ArrayList<DeviceInfo>();
		String devTypeStr = String.valueOf(deviceType);
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor cursor;
		try {
			cursor = db.query("DeviceBaseInfo", null,
					"masterUid=? and deviceType=?",
					new String[] { masterDevUid, devTypeStr }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					String masterUid = cursor.getString(0);
					byte deviceNum = (byte) cursor.getInt(1);
					byte devType = (byte) cursor.getInt(2);
					String deviceName = cursor.getString(3);
					byte isAvailable = (byte) cursor.getInt(4);
					byte lockStatus = (byte) cursor.getInt(5);
					String updateTime = cursor.getString(6);
					String ipAddress = cursor.getString(7);

					deviceInfo.setMasterUid(masterUid);
					deviceInfo.setDeviceNum(deviceNum);
					deviceInfo.setDeviceType(devType);
					deviceInfo.setDeviceName(deviceName);
					deviceInfo.setIsAvailable(isAvailable == 1);
					deviceInfo.setIsLocked(lockStatus == 1);
					deviceInfo.setUpdateTime(updateTime);
					deviceInfo.setIpAddress(ipAddress);

					selectDeviceInfoList.add(deviceInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return selectDeviceInfoList;
	}
	
	/**
	 * Collects the device numbers of the group's current members. These are handed to the edit
	 * panel's adapter.
	 */
	private Set<Integer> GetHasGroupDeviceNumSet(List<DeviceInfo> hasGroupDeviceList){
		Set<Integer> deviceNumSet = new HashSet<Integer>();
		for(DeviceInfo devInfo: hasGroupDeviceList){
			int deviceNum = devInfo.getDeviceNum();
			deviceNumSet.add(deviceNum);
		}
		
		return deviceNumSet;
	}

	/**
	 * Reloads the add panel's devices for the chosen type and mSelectMasterDeviceUid. It needs the
	 * type spinner to have a selected item.
	 */
	private void UpdateDeviceTypeSpinnerData() {
		int selectDeviceType = ((DeviceItem) mDeviceTypeSpinner
				.getSelectedItem()).GetDeviceType();
		List<DeviceInfo> deviceInfoList = GetTypeDeviceList(mSelectMasterDeviceUid,
				selectDeviceType);
		mSelectDeviceAdapter.setDeviceList(deviceInfoList);
		mSelectDeviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Packs the target IP and packet string under the keys "IpAddress" and "Content", with what
	 * set to 262144, and posts them to the client's revHandler. The send then happens on the
	 * client's thread rather than here.
	 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);

		mUdpClient.revHandler.sendMessage(sendMsg);
	}

	class SpinnerMasterDeviceSelectedListener implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// Updates both the master filter and the send target, so later taps in the add panel
			// check devices through this master.
			mSelectMasterDeviceUid = ((DeviceItem) mMasterDeviceSpinner
					.getSelectedItem()).GetMasterUid();
			mDeviceIpAddr = GetDeviceIpAddress(mSelectMasterDeviceUid);
			// An address shorter than three characters, such as the empty string returned when
			// none is stored, only triggers a warning toast. The device list is still reloaded.
			if (mDeviceIpAddr.length() < 3) {
				Common.showToast("不存在可用主机设备IP", mActivity);
			}
			UpdateDeviceTypeSpinnerData();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	class SpinnerDeviceTypeSelectedListener implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// Reloads the device list for the new type under the master already chosen.
			UpdateDeviceTypeSpinnerData();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Handles a packet from the UDP client. Packets are dropped unless they are valid and carry a
	 * comm flag this fragment stamped on a request. Reply flags 0x04 and 0x05 show the device
	 * fault and device busy strings. Otherwise every SlaveGroupNum object is decoded, and a
	 * membership row is inserted for each reported group number.
	 */
	private void RecUdpData(String senderIp, String recData) {
		try {
			if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {

				ProtocolParse dataParse = new ProtocolParse(
						ByteDeal.byteStringTobyte(recData));
				int commFlag = dataParse.getCommFlag();

				if (mCommFlagSet.contains(commFlag)) {
					int replyFlag = dataParse.getReplyFlag();
					if (replyFlag == 0x04) {
						Common.showToast(
								mActivity.getResources().getString(
										R.string.device_fault), mActivity);
					} else if (replyFlag == 0x05) {
						Common.showToast(
								mActivity.getResources().getString(
										R.string.device_busy), mActivity);
					} else {
						ArrayList<ProtocolBodyInfo> ojbectList = dataParse
								.getObjectList(true);
						// The device number comes from the packet's device flag. A value of 0xff
						// makes the group numbers be skipped, so no rows are written.
						int deviceNum = dataParse.getDeviceFlag();

						for (int i = 0; i < ojbectList.size(); i++) {
							ProtocolBodyInfo bodyInfo = ojbectList.get(i);
							if (Arrays.equals(bodyInfo.getObjectId(),
									ParamObject.SlaveGroupNum)) {
								String groupNumStr = bodyInfo
										.getObjectContent();
								Integer[] groupNumArray = Common
										.GetSlaveGroupNumList(groupNumStr);
								// update group num to db
								if (deviceNum != 0xff) {

									for (int k = 0; k < groupNumArray.length; k++) {
										int groupNum = groupNumArray[k];
										SelectDeviceGroupInfo selectDeviceGroupInfo = new SelectDeviceGroupInfo();
										selectDeviceGroupInfo
												.setMasterUid(dataParse
														.getMasterUid());
										selectDeviceGroupInfo
												.setDeviceNum((byte) dataParse.getDeviceFlag());

										// The packet carries no device type, so it is looked up in
										// the database from the master UID and device number.
										int deviceType = DataCommon
												.GetDeviceType(
														mSqldata,
														dataParse
																.getMasterUid(),
														dataParse
																.getDeviceFlag());
										selectDeviceGroupInfo
												.setDeviceType(deviceType);
										selectDeviceGroupInfo
												.setGroupNum(groupNum);
										// Uses the name from the most recent add dialog, so a
										// reply arriving after another dialog may get that later
										// name.
										if(!mNewGroupName.trim().equals("")){
											selectDeviceGroupInfo.setGroupName(mNewGroupName);
										}else{
											selectDeviceGroupInfo.setGroupName("分组"+String.valueOf(groupNum));
										}

										UpdateSelectSlaveDeviceInfo(selectDeviceGroupInfo);
									}
								}
							}
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 使用弱引用 防止内存泄露
	private static class ExHandler extends Handler {
		private final WeakReference<DeviceGroupManageFragment> mActivity;

		public ExHandler(DeviceGroupManageFragment activity) {
			mActivity = new WeakReference<DeviceGroupManageFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceGroupManageFragment activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// This message carries the received text under "RecData" and the sender under
				// "SenderIp". Every other what value is ignored.
				case 291:
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);
					break;
				default:
					break;
				}

			}
		}
	}

	@Override
	public void onDestroy() {
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
			mUdpClient.close();
		}
		super.onDestroy();
	}
}
