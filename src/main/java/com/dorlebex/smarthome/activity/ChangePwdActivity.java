/*
 * Changes the logged-in user's account password on the cloud service. The confirm button checks
 * AppConfig for a login and a non-empty user name, shows mLoading and starts UpdatePwdThread on a
 * new thread. That thread hashes both typed passwords with Common.getMD5, posts them through
 * UpdateUserPwd and sends ExHandler code 512, 513 or 514. ExHandler, bound to the thread that
 * built the activity, dismisses the dialog and shows a toast, and on 512 also finishes the
 * activity. mUserId is set on the UI thread before the worker starts, while mResponseMsg is
 * written and read only within the worker.
 */
package com.dorlebex.smarthome.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class ChangePwdActivity extends FragmentActivity {

	private EditText mOldPassword;
	private EditText mNewPassword;
	private String mResponseMsg = "";
	private String mUserId = "";
	private ProgressDialog mLoading;
	private AppConfig mAppConfig;
	private Context mContext = ChangePwdActivity.this;
	private TitleView mTitle;
	/**
	 * Connection timeout in milliseconds (5 s); SO_TIMEOUT is the 10 s wait for data once
	 * connected.
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;
	private static final int SO_TIMEOUT = 10 * 1000;

	private final ExHandler mHandler = new ExHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changepwd);
		mTitle = (TitleView) findViewById(R.id.titleViewChangePwd);
		mTitle.setTitle(R.string.change_password);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {

					@Override
					public void onClick(View button) {
						finish();// 结束自己
					}
				});

		mAppConfig = AppConfig.getAppConfig(this);
		mOldPassword = (EditText) findViewById(R.id.old_password);
		mNewPassword = (EditText) findViewById(R.id.new_password);

		InitProgressLoading();

		CheckBox showPass = (CheckBox) findViewById(R.id.password_can_see);
		showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mOldPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					mNewPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					mOldPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					mNewPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});

		Button updateBtn = (Button) findViewById(R.id.update_password_confirm);
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is only sent when logged in with a non-empty stored user name, which
				// becomes the CustomerID field.
				if (!mAppConfig.getIsLogin())
					Common.showToast("用户未登陆", mContext);
				else {
					mUserId = mAppConfig.getUserName();
					if (mUserId.length() < 1)
						Common.showToast("用户不存在", mContext);
					else {
						if (mLoading != null) {
							mLoading.show();
						}
						// Each click starts a fresh thread for the network call, and results come
						// back only through mHandler.
						new Thread(new UpdatePwdThread()).start();
					}
				}
			}
		});
	}

	private void InitProgressLoading() {
		mLoading = new ProgressDialog(this);
		mLoading.setTitle("用户登陆密码修改");
		mLoading.setMessage("正在修改密码,请稍候!");
		mLoading.setIcon(R.drawable.search);
		mLoading.setIndeterminate(true);
		// Cancelable, so back closes the dialog while the request keeps running.
		mLoading.setCancelable(true);
	}

	/**
	 * Builds a new client on each call with the timeouts above. UpdateUserPwd shuts its connection
	 * manager down when done, so a client is never reused.
	 */
	public HttpClient getHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}

	/**
	 * Returns true only for HTTP 200. The reason phrase is stored in mResponseMsg for any response
	 * received, but an exception such as a timeout leaves it unchanged and returns false.
	 */
	private boolean UpdateUserPwd(String userId, String oldPwd, String newPwd) {
		boolean loginValidate = false;
		String url = CloudApiUrl.UpdteRegisterPwd;
		HttpPost request = new HttpPost(url);
		// 添加用户名和密码
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("CustomerID", userId));
		params.add(new BasicNameValuePair("OldPwd", oldPwd));
		params.add(new BasicNameValuePair("NewPwd", newPwd));
		HttpClient client = getHttpClient();
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 获取响应
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				loginValidate = true;
			mResponseMsg = response.getStatusLine().getReasonPhrase();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when the request throws, so the client's connections are released.
			client.getConnectionManager().shutdown();
		}

		return loginValidate;
	}

	private void DealRegisterSuccess() {
		finish();
	}

	private void ShowRegisterResponse(String str) {
		if (mLoading != null)
			mLoading.dismiss();
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}

	private static class ExHandler extends Handler {
		private final WeakReference<ChangePwdActivity> mActivity;

		public ExHandler(ChangePwdActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			ChangePwdActivity activity = mActivity.get();
			if (activity != null) {
				// 512 shows a fixed success toast and then finishes, 513 shows the server's reason
				// phrase carried in msg.obj, and 514 shows a fixed connection-failure toast. Any
				// other code leaves the dialog open.
				if (msg.what == 512) {
					activity.ShowRegisterResponse("修改成功");
					activity.DealRegisterSuccess();
				} else if (msg.what == 513) {
					activity.ShowRegisterResponse(msg.obj.toString());
				} else if (msg.what == 514) {
					activity.ShowRegisterResponse("服务器连接失败!");
				}
			}
		}
	}

	private class UpdatePwdThread implements Runnable {
		@Override
		public void run() {

			try {
				// Both inputs are hashed before sending, so the server receives only digests; the
				// plain new password is used only for the local store below.
				String oldPwd = Common.getMD5(mOldPassword.getText().toString());
				String newPwd = Common.getMD5(mNewPassword.getText().toString());
				boolean res = UpdateUserPwd(mUserId, oldPwd, newPwd);

				Message msg = mHandler.obtainMessage();

				// 512 needs both a 200 status and a reason phrase exactly equal to OK. For
				// example, 200 with the phrase Success gives 513 showing Success, and a non-200
				// status or an exception gives 514.
				if (res) {
					msg.obj = mResponseMsg;
					if (mResponseMsg.equals("OK")) {
						// Stored as LoginActivity stores it, for the next auto-login.
						mAppConfig.setPassword(mNewPassword.getText().toString());
						msg.what = 512;
						mHandler.sendMessage(msg);
					} else {
						msg.what = 513;
						mHandler.sendMessage(msg);
					}
				} else {
					msg.what = 514;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
