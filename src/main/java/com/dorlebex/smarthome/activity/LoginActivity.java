/*
 * Runs the login screen. It checks the lengths of the username and password, posts the username
 * and an MD5 hash of the password to CloudApiUrl.UserLoginUrl on a background thread, and reports
 * the result back to the main thread through ExHandler. LoginThread calls loginServer, which
 * writes the parsed reply into the shared field mResponseMsg. The thread then reads that field and
 * sends message code 512, 513 or 514. On success the credentials are cached in AppConfig and the
 * activity finishes with result code 2310. A successful registration in RegisterActivity offers to
 * log in at once with the returned credentials.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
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
import java.security.NoSuchAlgorithmException;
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
import org.apache.http.util.EntityUtils;

public class LoginActivity extends FragmentActivity {

	private AutoCompleteTextView mUserName;
	private EditText mPassword;
	public ProgressDialog mLoginLoading;
	private CheckBox mAutologin;
	private AppConfig mAppConfig;
	private TitleView mTitle;
	/**
	 * Created while the activity is constructed without a Looper argument, so it is bound to the
	 * constructing thread's looper and handleMessage runs there, not on LoginThread.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	/**
	 * Written by loginServer on the worker thread and read afterwards on that same thread by
	 * LoginThread.run.
	 */
	private String mResponseMsg = "";
	/**
	 * Connection timeout and socket read timeout in milliseconds (5 s and 10 s), applied in
	 * getHttpClient.
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;
	private static final int SO_TIMEOUT = 10 * 1000;
	int REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// title
		mTitle = (TitleView) findViewById(R.id.titleViewLogin);
		mTitle.setTitle(R.string.login);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});

		mAppConfig = AppConfig.getAppConfig(this);
		mUserName = (AutoCompleteTextView) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);

		// auto login
		mAutologin = (CheckBox) findViewById(R.id.auto_login);
		mAutologin
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox state is written to AppConfig at once, not only after a
						// successful login.
						if (isChecked)
							mAppConfig.setIsAutoLogin(true);
						else
							mAppConfig.setIsAutoLogin(false);
					}
				});

		boolean autoLogin = mAppConfig.getIsAutoLogin();
		if (autoLogin) {
			mAutologin.setChecked(true);
			String userName = mAppConfig.getUserName();
			String pass = mAppConfig.getPassword();
			// autologin,get username and password from local cache
			if (userName != null && pass != null && userName.length() > 1 && pass.length() > 1) {
				mUserName.setText(userName);
				mPassword.setText(pass);
			}
		} else {
			mAutologin.setChecked(false);
		}

		CheckBox showPass = (CheckBox) findViewById(R.id.show_password);
		showPass
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the password as plain text; unchecked masks it again.
						if (isChecked) {
							mPassword
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							mPassword
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});
		Button resgisterBtn = (Button) findViewById(R.id.btn_register);
		resgisterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent reg = new Intent(LoginActivity.this,
						RegisterActivity.class);
				// Request code 2307 is never checked; onActivityResult switches on the result code
				// instead.
				startActivityForResult(reg, 2307);
			}
		});

		Button loginBtn = (Button) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Loginbtn();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2309 from RegisterActivity is handled; its extras carry "username" and
		// "password".
		switch (resultCode) {
		case 2309:
			Bundle bundle = data.getExtras();
			final String loginUserName = bundle.getString("username");
			final String passwordStr = bundle.getString("password");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.rc_study);
			builder.setTitle("是否立即登陆?");
			builder.setPositiveButton(" 确 定 ",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mUserName.setText(loginUserName);
							mPassword.setText(passwordStr);
							// Filling the fields first sends the registered credentials through
							// the same validation and login path as the button.
							Loginbtn();
						}
					});
			builder.setNegativeButton(" 取消 ", null);
			builder.create();
			builder.show();
		default:
			break;
		}
	}

	public void Loginbtn() {
		// The trimmed username must be 4 to 20 characters long; for example "abc" (3) is rejected
		// with a toast and no request is sent.
		if (mUserName.getText().toString().trim().equals("")
				|| mUserName.getText().toString().trim().length() > 20
				|| mUserName.getText().toString().trim().length() < 4) {
			Common.showToast("用户名错误,用户名长度不能少于4位数且不大于20位数",
					this);
			return;
		}
		// The trimmed password must be 6 to 16 characters long, but LoginThread later reads the
		// untrimmed field text.
		if (mPassword.getText().toString().trim().equals("")
				|| mPassword.getText().toString().trim().length() > 16
				|| mPassword.getText().toString().trim().length() < 6) {
			Common.showToast("密码错误,密码长度不能少于6位数且不大于16位数!",
					this);
			return;
		}
		// password check ok
		mLoginLoading = new ProgressDialog(this);
		mLoginLoading.setTitle("用户登录");
		mLoginLoading.setMessage("正在登录,请稍候!");
		mLoginLoading.setIcon(R.drawable.search);
		mLoginLoading.setIndeterminate(true);
		// Cancelling the dialog does not stop the thread; ShowLoginResponse cancels it again when
		// the result arrives.
		mLoginLoading.setCancelable(true);
		mLoginLoading.show();
		// begin login,In order to avoid jam,so start a new thread to send data
		Thread loginThread = new Thread(new LoginThread());
		loginThread.start();
	}

	/**
	 * login ok,continue to handle
	 */
	private void DealLoginSuccess() {
		// The username goes back in the intent that started this activity, with result code 2310
		// for the caller.
		Bundle bundle = new Bundle();
		bundle.putString("username", mUserName.getText().toString());
		Intent intent = getIntent();
		intent.putExtras(bundle);
		setResult(2310, intent);
		finish();
	}

	/**
	 * show login result
	 */
	private void ShowLoginResponse(String loginMsg) {
		mLoginLoading.cancel();
		Toast.makeText(getApplicationContext(), loginMsg, Toast.LENGTH_SHORT)
				.show();

	}

	/**
	 * Returns true only when the server answers HTTP 200; the response body is reduced by
	 * Common.GetResponseMsg into mResponseMsg. Any exception is printed and the flag keeps the
	 * value it had reached, and the connection manager is shut down in every case.
	 */
	private boolean loginServer(String username, String password) {

		boolean loginValidate = false;
		HttpPost request = new HttpPost(CloudApiUrl.UserLoginUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Form fields are named CustomerID and Pwd and are URL-encoded as UTF-8.
		params.add(new BasicNameValuePair("CustomerID", username));
		params.add(new BasicNameValuePair("Pwd", password));
		HttpClient client = null;
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			client = getHttpClient();
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				loginValidate = true;
			String respXml = EntityUtils.toString(response.getEntity());
			mResponseMsg = Common.GetResponseMsg(respXml);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		return loginValidate;
	}

	/**
	 * 获取http客户端
	 * 
	 * @return http客户端
	 */
	public HttpClient getHttpClient() {
		// A fresh client is built for each login, which is why loginServer shuts down its
		// connection manager afterwards.
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}

	private static class ExHandler extends Handler {
		/**
		 * Held weakly so that pending messages do not keep a finished activity alive;
		 * handleMessage drops messages once it has been collected.
		 */
		private final WeakReference<LoginActivity> mActivity;

		public ExHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = mActivity.get();
			if (activity != null) {
				// 512 means success, 513 means an HTTP 200 reply whose message was not "OK" (the
				// text is in obj), and 514 means a non-200 reply or a failed request.
				if (msg.what == 512) {
					activity.ShowLoginResponse("登录成功！");
					activity.DealLoginSuccess();
				} else if (msg.what == 513) {
					activity.ShowLoginResponse(msg.obj.toString());
				}  else if (msg.what == 514) {
					activity.ShowLoginResponse("服务器连接失败");
				}
			}
		}
	}

	class LoginThread implements Runnable {
		@Override
		public void run() {
			// The view text is read on the worker thread, at the moment the thread runs.
			String username = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			String passwordMd5 = "";
			// If MD5 is unavailable, the exception is only printed and the initial value is sent
			// as the password.
			try {
				passwordMd5 = Common.getMD5(password);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			boolean loginValidate = loginServer(username, passwordMd5);
			Message msg = mHandler.obtainMessage();
			if (loginValidate) {
				// Success needs both HTTP 200 and a reply message equal to "OK" ignoring case. The
				// unhashed password is what gets cached for auto login.
				if (mResponseMsg.equalsIgnoreCase("OK")) {
					mAppConfig.setUserName(username);
					mAppConfig.setPassword(password);
					msg.what = 512;
					mHandler.sendMessage(msg);
				} else {
					msg.what = 513;
					// copy the login error message to display
					msg.obj = mResponseMsg;
					mHandler.sendMessage(msg);
				}
			} else {
				msg.what = 514;
				mHandler.sendMessage(msg);
			}
		}
	}
}
