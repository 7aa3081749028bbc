/*
 * Builds the settings screen: onCreateView only inflates the layout, and onActivityCreated wires
 * the title bar, the account row, the share service and one click handler per settings row. The
 * AppConfig login flag decides whether the account text shows the stored user name with a visible
 * logout button or the login prompt. Logging out and a successful login result both flip that flag
 * and the two widgets together. Backup and restore run on a worker thread started by
 * StartDataHandleThread, which shows the shared progress dialog that InitProgressDialog created
 * earlier in onActivityCreated. The worker dismisses that dialog when it ends and restarts the app
 * after a successful restore.
 */
package com.dorlebex.smarthome.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.AppInfoActivity;
import com.dorlebex.smarthome.activity.ChangePwdActivity;
import com.dorlebex.smarthome.activity.FaqActivity;
import com.dorlebex.smarthome.activity.HelpActivity;
import com.dorlebex.smarthome.activity.LoginActivity;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

public class SettingsFragment extends Fragment {
	
	/**
	 * Root view of this fragment, taken in onActivityCreated, when getView no longer returns null
	 * because onCreateView has returned.
	 */
	private View mParent;
	private FragmentActivity mActivity;
	private FeedbackAgent mFbAgent;
	private AppConfig mAppConfig;
	private UMSocialService mController;
	/**
	 * One dialog reused by both upload and download; its title, message and icon are rewritten
	 * before each show.
	 */
	private ProgressDialog mProgressLoading;
	
	/** widget controls */
	private TitleView mTitle;
	/**
	 * Shows either the user name or the login prompt, always switched together with the visibility
	 * of mLogout.
	 */
	private TextView mAccoutText;
	private Button mLogout;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View view = inflater.inflate(R.layout.fragment_settings, container, false);
    	
        return view;
    }     
    
	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {  
		super.onActivityCreated(savedInstanceState);  
    	mParent = getView();
		mActivity = getActivity(); 
		
		/** initial UM feedback agent */
		mFbAgent = new FeedbackAgent(mActivity);
		// Starts syncing feedback data early, so the feedback screen opened from the question row
		// has it.
		mFbAgent.sync();
		
		// Must run before the upload and download rows are wired, since their clicks show
		// mProgressLoading.
		InitProgressDialog();
		
		mAppConfig = AppConfig.getAppConfig(mActivity);
		/** set title and relative click listener */
	    mTitle = (TitleView) mParent.findViewById(R.id.titleViewRemoteControl);
	    mTitle.setTitle(R.string.title_settings);
	    mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {  
	           
	            @Override  
	            public void onClick(View button) {  
             
	            }  
	        });  
	    // Both title buttons are configured and then hidden, so this screen shows a plain title.
	    mTitle.hiddenLeftButton();
	    /** set right help button */
	    mTitle.setRightButton(R.string.help, new TitleView.OnRightButtonClickListener() {  
	           
	            @Override  
	            public void onClick(View button) {  
	                Intent helpIntent = new Intent(mActivity,HelpActivity.class );  
	                startActivity(helpIntent);  
	            }  
	        });  
	    
	    mTitle.hiddenRightButton();
	    
	    // These lookups go through the activity's view tree, which includes this fragment's view
	    // once it is attached.
	    mAccoutText = (TextView)mActivity.findViewById(R.id.account_number);
	    mLogout = (Button)mActivity.findViewById(R.id.logout);
	    mLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // logout
				mAppConfig.setIsLogin(false);
		    	// Only the login flag is cleared here; the text and button return to the same
		    	// state as a logged-out start below.
		    	mAccoutText.setText("点击登陆");
		    	mLogout.setVisibility(View.INVISIBLE);
			}
		});

	    // Restores the account row from the stored login state each time the fragment's activity
	    // is created.
	    if (mAppConfig.getIsLogin()){
	    	mAccoutText.setText(mAppConfig.getUserName());
	    	mLogout.setVisibility(View.VISIBLE);
	    }else{
	    	mAccoutText.setText("点击登陆");
	    	mLogout.setVisibility(View.INVISIBLE);
	    }

		/** set social share service */
	    mController = UMServiceFactory.getUMSocialService("com.umeng.share"); 
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		// The share text comes from a remote config parameter read through the analytics agent,
		// not from resources.
		String shareContent = MobclickAgent.getConfigParams(mActivity, "share_content");
		mController.setShareContent(shareContent);
		
		UMImage localImage = new UMImage(getActivity(), R.drawable.eqlink_share);
		mController.setShareMedia(localImage);
		
		
		/** global quick share setting by SMS */
		SmsHandler smsHandler = new SmsHandler();
		// Registering the SMS, email and QZone handlers adds them as targets in the share panel
		// opened by openShare.
		smsHandler.addToSocialSDK();
		
		/** global quick share setting by Email */
		EmailHandler emailHandler = new EmailHandler();
		emailHandler.addToSocialSDK();
		
		/** global quick share setting by QZone */
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(getActivity(), "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
		 qZoneSsoHandler.addToSocialSDK();
		
		
		
		RelativeLayout loginLy = (RelativeLayout)mActivity.findViewById(R.id.my_account);
		loginLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				boolean isLogin = mAppConfig.getIsLogin();
				// The account row only acts when logged out; when logged in a tap does nothing and
				// logout goes through mLogout.
				if (isLogin == false){
					Intent loginIntent = new Intent(mActivity,LoginActivity.class);
					// login request code
					startActivityForResult(loginIntent,2308);
				}
			}
		});	
		
		RelativeLayout updatePasswordLy = (RelativeLayout)mActivity.findViewById(R.id.update_password);
		updatePasswordLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
	   		    Intent i = new Intent(mActivity,ChangePwdActivity.class);
	   		    startActivity(i);
			}
		});	
		
		RelativeLayout faqLy = (RelativeLayout)mActivity.findViewById(R.id.FAQ_setting);
		faqLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				Intent faqIntent = new Intent(mActivity,FaqActivity.class);
				startActivity(faqIntent);
			}
		});	
		
		
		RelativeLayout feedbackLy = (RelativeLayout)mActivity.findViewById(R.id.question);
		feedbackLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				mFbAgent.startFeedbackActivity();
			}
		});	
		
		RelativeLayout appInfoLy = (RelativeLayout)mActivity.findViewById(R.id.soft_info);
		appInfoLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				Intent infoIntent = new Intent(mActivity,AppInfoActivity.class);
				startActivity(infoIntent);
			}
		});	
		
		RelativeLayout socalShareLy = (RelativeLayout)mActivity.findViewById(R.id.social_share);
		socalShareLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				 // Opens the share panel for the content and image set above on mController.
				 mController.openShare(mActivity, false);
			}
		});	
		
		
		
		RelativeLayout uploadDataLy = (RelativeLayout)mActivity.findViewById(R.id.upload_data);
		uploadDataLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				boolean isLogin = mAppConfig.getIsLogin();
				// Backup and restore both need a login because the stored user name selects the
				// cloud file; otherwise only a toast is shown.
				if (isLogin == true){
					StartDataHandleThread(true);
				}else{
					Common.showToast("请先登录个人账号!", mActivity);
				}
			}

		});	

		
		RelativeLayout downloadDataLy = (RelativeLayout)mActivity.findViewById(R.id.download_data);
		downloadDataLy.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				boolean isLogin = mAppConfig.getIsLogin();
				if (isLogin == true){
					StartDataHandleThread(false);
				}else{
					Common.showToast("请先登录个人账号!", mActivity);
				}
			}

		});	
		
			
		
	}

	/**
	 * Switches on resultCode rather than requestCode. For 2310 the returned intent must carry a
	 * "username" extra, which becomes the account text while the flag and logout button switch to
	 * the logged-in state.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		  // login succeeded
		  case 2310: 
		     String loginUserName = data.getExtras().get("username").toString();
	    	 mAccoutText.setText(loginUserName);
	    	 mAppConfig.setIsLogin(true);
	    	 mLogout.setVisibility(View.VISIBLE);
		     break;
		  default:break;
		}
	}

	
    /**
     * One upload or download run for the current user. mStatus keeps the boolean the helper
     * returned and stays false if the helper throws.
     */
    private class DataHandleThread implements Runnable{
    	private boolean mIsUploadData = false;
    	private boolean mStatus = false;
    	
        public DataHandleThread(boolean isUploadData){
        	this.mIsUploadData = isUploadData;
        }
        
        @Override
		public void run(){
        	try{
             String loginUser = mAppConfig.getUserName();
             
        	 if (mIsUploadData){
                 mStatus = Common.UploadData(loginUser,mActivity,CloudApiUrl.UploadDataUrl);         		 
        	 }else{
        		 // The restore file is named after the user, e.g. user "alice" downloads
        		 // DownloadDataUrl followed by "alice.zip".
        		 String downloadUrl = CloudApiUrl.DownloadDataUrl + loginUser+".zip";
                 mStatus =  Common.DownloadData(mActivity,downloadUrl);
        	 }
          }catch(Exception es){
        	  es.printStackTrace();
        	  // The failure message depends on direction: backup failed for upload, restore failed
        	  // for download.
        	  Common.showToast(mIsUploadData ? "数据备份失败!" : "数据恢复失败!", mActivity);
          }finally{
        	  // The dialog is dismissed whatever the outcome; the app restarts only after a
        	  // download that returned true, so a failed or thrown restore keeps the app running.
        	  mProgressLoading.dismiss(); 
        	  if(mIsUploadData == false && mStatus == true){
        		  Common.RestartApp(mActivity);
        	  }
          }
        }
    }
    
    
    /**
     * Sets the dialog text and icon for the chosen direction, shows it, then starts one new worker
     * thread per call.
     */
    private void StartDataHandleThread(boolean isUpload){
    		if(isUpload){
    			mProgressLoading.setTitle("上传备份");
    			mProgressLoading.setMessage("正在备份数据,请稍候!");
    			mProgressLoading.setIcon(R.drawable.cloud_upload);
    		}else{
    			mProgressLoading.setTitle("下载恢复");
    			mProgressLoading.setMessage("正在恢复数据,请稍候!");
    			mProgressLoading.setIcon(R.drawable.cloud_download);	
    		}
            // Shows the dialog only if it is not already up, so a dialog that is still visible is
            // not shown twice.
            if(!mProgressLoading.isShowing()) mProgressLoading.show();
            Thread configThread = new Thread(new DataHandleThread(isUpload));
            configThread.start();
            // run already catches Exception, so this handler is left with throwables outside that
            // catch, such as Errors or failures in the finally block; it only prints their
            // message.
            configThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    System.out.println(ex.getLocalizedMessage());
                }
            });
    }
    
    /**
     * The spinner cannot be dismissed by back or an outside touch, only by the Cancel button,
     * whose listener closes the dialog without stopping the worker thread.
     */
    private void InitProgressDialog(){
    	mProgressLoading = new ProgressDialog(mActivity);
    	mProgressLoading.setIndeterminate(true);
    	mProgressLoading.setCancelable(false);
    	mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) 
                    {  
                        /** click the cancel to dismiss */
                    	dialog.dismiss();
                    }
                });
    }
}
