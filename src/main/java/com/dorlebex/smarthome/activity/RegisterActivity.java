/*
 * Validates a registration form and sends it to a server on a worker thread, reporting the outcome
 * through a handler. The click handler accepts the form only when every local check passes, then
 * RegisterUser shows a progress dialog and starts UserRegisterThread. The thread calls
 * registerServer, which stores the HTTP reason phrase in mResponseMsg. The thread then posts code
 * 512, 513 or 514 to ExHandler. On 512 the typed username and password are returned to the caller
 * with result code 2309 and the activity closes.
 */
package com.dorlebex.smarthome.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RegisterActivity extends FragmentActivity {
	
	private TitleView mTitle;
	private EditText mUserName;
	private EditText mPassword;
	private EditText mConfirmPassword;
    private final ExHandler mHandler = new ExHandler(this);
    private ProgressDialog mRegisterLoading;
    /**
     * Written by registerServer on the worker thread and read there afterwards. It holds the
     * server's HTTP reason phrase.
     */
    private String mResponseMsg = "";
    private Context mActivity = this;
	
	/**
	 * 5000 ms to connect and 10000 ms to read, both applied in getHttpClient.
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;// 请求超时 
	private static final int SO_TIMEOUT = 10 * 1000;// 读取数据超时 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去除默认Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.register);	
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
		mTitle = (TitleView) findViewById(R.id.titleViewRegister);
		mTitle.setTitle(R.string.registername);
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				RegisterActivity.this.finish();
			}
		});

		mUserName = (EditText)findViewById(R.id.user_name_edit);
		mPassword = (EditText)findViewById(R.id.password_edit);
		mConfirmPassword = (EditText)findViewById(R.id.confirm_password_edit);
		Button onclick = (Button) findViewById(R.id.register_button);
		onclick.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Checks run in order and only the first failure is shown: a trimmed username of
				// 4–20 characters, a password of 6–16, a matching confirmation, then the email
				// pattern. For example, "ab@c" passes the length check but fails the email check.
				if(mUserName.getText().toString().trim().equals("")||mUserName.getText().toString().trim().length()>20 ||mUserName.getText().toString().trim().length()<4){
					Common.showToast("用户名长度不对,请检查!", mActivity);
				}
				else if(mPassword.getText().toString().trim().equals("") || mPassword.getText().toString().trim().length()>16||mPassword.getText().toString().trim().length()<6){
					Common.showToast("密码长度不对,请检查!", mActivity);
				}							
				else if(mPassword.getText().toString().trim().equals(mConfirmPassword.getText().toString().trim()) == false){
					Common.showToast("密码输入不一致!", mActivity);
				}
				else if(!(CheckMail(mUserName.getText().toString().trim()))){
					Common.showToast("请输入合法的邮箱地址!", mActivity);
				}
				else{
					RegisterUser();
				}							
			}
		});
	} 
	
	/*
	 * E-Mail格式检验
	 */
	private boolean CheckMail(String mail){
		// The whole string must match. The local part is alphanumeric runs, each optionally
		// followed by one '-', '|' or '.', ending in an alphanumeric character. The domain is
		// labels with an optional single hyphen segment, ending in 2 or more letters. So
		// "a.b@x-y.com" matches.
		String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"; 
		boolean res = mail.matches(regex);    
		return res;
	}
	
	private void DealRegisterSuccess(){
        Bundle bundle = new Bundle();
        // Returns the typed values rather than the hashed password sent to the server; the
        // username is not trimmed.
        bundle.putString("username",mUserName.getText().toString());
        bundle.putString("password", mPassword.getText().toString());

        Intent intent = new Intent();
    	intent.putExtras(bundle);
    	setResult(2309,intent);  
    	finish();
    }
	
	private void ShowRegisterResponse(String message){
		// Closes the progress dialog before the toast, on every result path.
		mRegisterLoading.cancel();
		Toast.makeText(getApplicationContext(), message,
	            Toast.LENGTH_SHORT).show();
	}
	
	
	private void RegisterUser(){
		
		//show loading
	    mRegisterLoading = new ProgressDialog( this );
	    mRegisterLoading.setTitle( "用户注册" );
	    mRegisterLoading.setMessage("正在注册用户,请稍候!");
	    mRegisterLoading.setIcon( R.drawable.search );
	    mRegisterLoading.setIndeterminate(true);
	    mRegisterLoading.setCancelable( true );
	    mRegisterLoading.show();
	    
	    // Keeps the blocking HTTP call off the main thread.
	    new Thread( new UserRegisterThread() ).start();
	}
	
   public HttpClient getHttpClient() 
    {
        BasicHttpParams httpParams = new BasicHttpParams(); 
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT); 
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT); 
 
        HttpClient client = new DefaultHttpClient(httpParams);        
 
        return client; 
    }
   /**
    * Posts CustomerID, Pwd and a fixed CellPhone as a UTF-8 form and returns true only for status
    * 200. The reason phrase is saved for any response. An exception returns false and leaves
    * mResponseMsg unchanged. Each call builds its own client and shuts it down in finally.
    */
   private boolean registerServer(String username, String password) {
       boolean loginValidate = false;
       HttpPost request = new HttpPost(CloudApiUrl.UserRegisterUrl);
       List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("CustomerID", username));
       params.add(new BasicNameValuePair("Pwd", password));
       params.add(new BasicNameValuePair("CellPhone", "5550123"));
       HttpClient client = getHttpClient();
       try {
           // set encoding format
           request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));        
           // execute request and obtain response object
           HttpResponse response = client.execute(request);
           if (response.getStatusLine().getStatusCode() == 200)
           {
               // verify response code
               loginValidate = true;
           }
           mResponseMsg = response.getStatusLine().getReasonPhrase();
       }catch (Exception e) {
           e.printStackTrace();
       } finally {
           client.getConnectionManager().shutdown();
       }
       
       return loginValidate;
   }
   
   private class UserRegisterThread implements Runnable{
		@Override
		public void run(){
	    	try {
	    		String username = mUserName.getText().toString();
				// The server receives the output of Common.getMD5 rather than the typed password.
				String password = Common.getMD5(mPassword.getText().toString()); 
				boolean registerValidate = registerServer(username, password);
				Message msg = mHandler.obtainMessage();
				if(registerValidate){
					msg.obj = mResponseMsg; 
					// Status 200 with reason phrase "OK" gives 512; status 200 with another phrase
					// gives 513, which shows that phrase; no 200 gives 514.
					if(mResponseMsg.equals("OK")){
						msg.what = 512; 
						mHandler.sendMessage(msg);
					}			
					else{
						msg.what = 513;
						mHandler.sendMessage(msg);
				    }
				}
				else{
					msg.what = 514;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
   
   private static class ExHandler extends Handler{
       private final WeakReference<RegisterActivity> mActivity;
       public ExHandler(RegisterActivity activity){
           mActivity = new WeakReference<RegisterActivity>(activity);
       }
       @Override
       public void handleMessage(Message msg){
       	  RegisterActivity activity = mActivity.get();
          if (activity != null){
        	  // On 512 the toast is shown first, then DealRegisterSuccess sets the result and
        	  // finishes the activity.
        	  if (msg.what == 512){
        		  activity.ShowRegisterResponse("注册成功!");
        		  activity.DealRegisterSuccess();
        	  }
        	  else if(msg.what == 513){
        		  activity.ShowRegisterResponse(msg.obj.toString());
        	  }
        	  else if(msg.what == 514){
        		  activity.ShowRegisterResponse("服务器连接失败!");
        	  }
          }
       }
   }
}
