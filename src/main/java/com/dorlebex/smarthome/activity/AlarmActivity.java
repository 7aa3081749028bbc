/*
 * Shows an alarm prompt for the alarm message carried in the launching intent, waking the screen
 * and appearing over the lock screen while a looping notification sound plays. onCreate sets the
 * window flags, starts the sound, reads the AlarmMsgInfo extra and builds a dialog whose title and
 * icon follow the report type and whose text joins device name, alarm kind and time. Both buttons
 * stop and release the player, close this screen and open the message list for the type. The
 * dismiss button first confirms the alarm through MsgTimerService and marks that type's messages
 * as read.
 */
package com.dorlebex.smarthome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.WindowManager;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.MsgTimerService;

public class AlarmActivity extends Activity {
  private DataBaseHelper mSqldata;
  private MediaPlayer alarmMusic;
  /**
   * Set from the report type in StartAlarmDialog and read again by both button handlers when
   * choosing the next screen.
   */
  private int mMsgType = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 锁屏时也点亮屏幕并显示报警界面
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    mSqldata = new DataBaseHelper(this);
    try {
      // Looping keeps the sound repeating until the user presses one of the dialog buttons.
      if (alarmMusic == null) {
        alarmMusic = MediaPlayer.create(this, R.raw.notificationsound);

        if (!alarmMusic.isLooping()) {
          alarmMusic.setLooping(true);
        }
      }
      alarmMusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
      alarmMusic.setOnPreparedListener(new OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          if (mp == alarmMusic) {
            alarmMusic.start();
          }
        }
      });
      // create() hands back an already prepared player, so start it here.
      alarmMusic.start();
    } catch (Exception e) {
      // Any failure while setting up the sound is only printed, so the dialog is still shown, just
      // without sound.
      e.printStackTrace();
    }

    Intent intent = getIntent();
    AlarmMsgInfo msgInfo = new AlarmMsgInfo();
    if (intent != null) {
      msgInfo = (AlarmMsgInfo) intent.getSerializableExtra("AlarmMsgInfo");
    }
    StartAlarmDialog(msgInfo);
  }


  private void StartAlarmDialog(final AlarmMsgInfo msgInfo) {
    mMsgType = msgInfo.getReportType();
    String msgContent = GetAlarmContent(msgInfo);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String msgTitle = "未知类型消息";
    // Type 3 gives the security title and type 4 the care title, each with its own icon; any other
    // value keeps the unknown-type title and no icon.
    switch (mMsgType) {

      case 3:
        msgTitle = "智能安防消息";
        builder.setIcon(R.drawable.protect_48);
        break;
      case 4:
        msgTitle = "智能看护消息";
        builder.setIcon(R.drawable.device_beixi_48);
        break;
      default:
        break;
    }

    builder.setTitle(msgTitle);
    builder.setMessage(msgContent);
    // The back key cannot close the dialog, so the sound only stops through one of the two
    // buttons.
    builder.setCancelable(false);
    builder.setNegativeButton("查看", new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The player is stopped, reset and released before finish() so the sound ends as the next
        // screen opens.
        alarmMusic.stop();
        alarmMusic.reset();
        alarmMusic.release();
        finish();
        ShowTypeActivity(mMsgType, false);
      }
    }).setPositiveButton("解除", new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The alarm is confirmed before the player is stopped and the screen is left.
        SendConfirmMessagList(msgInfo);
        alarmMusic.stop();
        alarmMusic.reset();
        alarmMusic.release();
        finish();
        ShowTypeActivity(mMsgType, true);
      }
    }).show();

  }

  private String GetAlarmContent(AlarmMsgInfo msgInfo) {
    String str;
    // For example, extension device type 9 yields the smoke alarm text, and any unlisted type
    // yields the other-type text.
    switch (msgInfo.getExtDeviceType()) {
      case 4:
        str = "门磁报警";
        break;
      case 5:
        str = "红外感应报警";
        break;
      case 8:
        str = "紧急呼救";
        break;
      case 9:
        str = "烟感报警";
        break;
      case 10:
        str = "气感报警";
        break;
      default:
        str = "其它类型";
        break;
    }

    // The device name is looked up in the local database by master uid and extension device
    // number.
    String deviceName =
        DataCommon.GetDeviceName(mSqldata, msgInfo.getMasterUid(), msgInfo.getExtDeviceNo());

    // Produces three lines separated by CRLF: device name, alarm kind, then alarm time.
    return deviceName + "\r\n" + str + "\r\n" + msgInfo.getAlarmTime();
  }

  /**
   * 解除报警
   */
  private void SendConfirmMessagList(AlarmMsgInfo msgInfo) {
    MsgTimerService.ConfirmAlarmMsg(msgInfo);
  }

  /**
   * iSConfirm is true only from the dismiss button, and only then are messages of this type marked
   * read; FLAG_ACTIVITY_CLEAR_TOP brings an existing list screen forward by clearing activities
   * above it, and types other than 3 and 4 open no screen.
   */
  private void ShowTypeActivity(int msgType, boolean iSConfirm) {
    if (msgType == 4)// BeiXi
    {
      if (iSConfirm) {
        DataCommon.UpdateAlarmMsgReadedStatus(mSqldata, 4);
      }

      Intent beiXiIntent = new Intent(this, BeiXiMsgActivity.class);
      beiXiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(beiXiIntent);
    } else if (msgType == 3) {
      if (iSConfirm) {
        DataCommon.UpdateAlarmMsgReadedStatus(mSqldata, 3);
      }

      Intent AlarmMsgInfoIntent = new Intent(this, AlarmMsgInfoActivity.class);
      AlarmMsgInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(AlarmMsgInfoIntent);
    }
  }

  @Override
  public void onDestroy() {
    alarmMusic.release();
    super.onDestroy();
  }
}
