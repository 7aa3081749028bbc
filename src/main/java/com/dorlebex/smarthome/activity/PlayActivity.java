/*
 * Shows a camera's live picture for as long as the screen is visible. onCreate reads the CamerInfo
 * passed in the intent. onStart registers this activity as BridgeService's play callback and then
 * starts the stream for that camera id; onStop undoes both in reverse order. Frames arrive on an
 * SDK thread in callBackPictureData, get decoded there to a Bitmap and are posted to ExHandler,
 * which sets the image on the UI thread.
 */
package com.dorlebex.smarthome.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.util.BridgeService;

import java.lang.ref.WeakReference;

import vstc2.nativecaller.NativeCaller;

/**
 * 摄像机实时画面. Opened by DeviceCamerFragment for an online camera (extra "CamerInfo"); shows
 * the pictures the SDK delivers through BridgeService while the screen is visible.
 */
public class PlayActivity extends FragmentActivity implements BridgeService.PlayInterface {
	/**
	 * The value ExHandler checks in msg.what to recognise a decoded frame.
	 */
	private static final int MSG_PICTURE = 2060;
	private CamerInfo mCamerInfo;
	private ImageView mPlayImage;
	/**
	 * Built during activity construction on the main thread, so its messages are handled on the UI
	 * thread.
	 */
	private final ExHandler mHandler = new ExHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play);
		// The intent must carry extras holding a CamerInfo under this key; without them this line
		// or the name lookup below throws.
		mCamerInfo = (CamerInfo) getIntent().getExtras().getSerializable("CamerInfo");
		TextView nameText = (TextView) findViewById(R.id.textViewCameraName);
		nameText.setText(mCamerInfo.getCamerName());
		mPlayImage = (ImageView) findViewById(R.id.imageViewPlay);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers before starting the stream so the first delivered frames already have a
		// receiver.
		BridgeService.setPlayInterface(this);
		NativeCaller.StartPPPPLivestream(mCamerInfo.getCamerId());
	}

	@Override
	protected void onStop() {
		// Stops the stream before unregistering, so no frame arrives with the callback half torn
		// down.
		NativeCaller.StopPPPPLivestream(mCamerInfo.getCamerId());
		BridgeService.setPlayInterface(null);
		super.onStop();
	}

	// SDK线程回调: 解码后交给UI线程显示
	@Override
	public void callBackPictureData(String did, byte[] data, int len) {
		// The SDK callback carries the camera id; frames for any other camera are ignored.
		if (!mCamerInfo.getCamerId().equals(did))
			return;
		// decodeByteArray returns null for bytes it cannot decode; such frames are dropped instead
		// of posted.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, len);
		if (bitmap != null)
			mHandler.obtainMessage(MSG_PICTURE, bitmap).sendToTarget();
	}

	/**
	 * Static with a weak reference, so queued frame messages do not keep a finished activity
	 * alive.
	 */
	private static class ExHandler extends Handler {
		private final WeakReference<PlayActivity> mActivity;

		private ExHandler(PlayActivity activity) {
			mActivity = new WeakReference<PlayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayActivity activity = mActivity.get();
			// After the activity is collected, pending frames are dropped.
			if (activity != null && msg.what == MSG_PICTURE)
				activity.mPlayImage.setImageBitmap((Bitmap) msg.obj);
		}
	}
}
