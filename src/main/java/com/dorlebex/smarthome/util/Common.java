/*
 * Static helpers the app uses for its framed device protocol, its cloud HTTP calls, file transfer
 * and timer settings. Frames are byte arrays or hex strings bounded by 0x7E and 0x7F.
 * IsLegalProtocolData checks those delimiters, DealExtDeviceReport turns an incoming report into
 * an AlarmMsgInfo, and GetReplyReportInfo and GetApplianceSetPkgInfo build outgoing frames. Each
 * CloudSend helper POSTs one form field through a fresh client and returns a CloudRes instead of
 * throwing. The upgrade helpers form a chain: GetUpgradefileInfo reads version|name from an XML
 * reply via GetResponseMsg, DownloadUpgradeFileData refills the eqlink/upgrade folder, and
 * GetUpgradeBytesFromFile reads that file back.
 */
package com.dorlebex.smarthome.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.GeneralMsgActivity;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.UpgradefileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Has no fields, so every method works only from its arguments, a passed Context, the network,
 * external storage or the database helper, and calls share no state inside this class.
 */
public class Common {

    /**
     * 是否是合法的数据包
     */
    public static boolean IsLegalProtocolData(byte[] protocolData) {
        // A frame must be at least 21 bytes long, start with 0x7E and end with 0x7F. A null or
        // shorter array is rejected before any index is read. Nothing between the two delimiter
        // bytes is examined, so a frame with a wrong length field or checksum still passes this
        // test.
        if (protocolData == null || protocolData.length < 21)
            return false;

        byte startByte = protocolData[0];
        byte endByte = (byte) protocolData[protocolData.length - 1];
        if (startByte != 0x7E || endByte != 0x7F)
            return false;

        return true;
    }

    /**
     * 获取MD5加密字符串
     *
     * @throws NoSuchAlgorithmException
     */
    public static String getMD5(String val) throws NoSuchAlgorithmException {
        // Hashes the string's bytes in the platform default charset, so non-ASCII input can hash
        // differently on devices with different defaults. The digest is then rendered by
        // getString, not as hex.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(val.getBytes());
        byte[] m = md5.digest();// 加密
        return getString(m);
    }

    /**
     * Appends each byte as its signed decimal value with no separator or padding, so {0x0F, (byte)
     * 0xF0} becomes "15-16". The result is not hex, and its length varies with the byte values.
     */
    private static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(b[i]);
        }
        return sb.toString();
    }

    /**
     * Null, empty and whitespace-only strings all count as empty; for example, "  " returns true.
     */
    public static boolean isEmpty(String s) {
        if (s == null || s.length() == 0 || s.trim().length() == 0)
            return true;
        else
            return false;
    }

    public static void showToast(final String toast, final Context context) {
        // Posting to the main looper lets callers on background threads, such as UploadData and
        // DownloadData, show a toast. The toast appears later, so the context must still be usable
        // when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isConnected(Context context) {
        // Returns false when there is no active network or it is not connected. Only the device's
        // connectivity is checked, not whether any server can be reached.
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getImei(Context context, String imei) {
        // The imei argument is only a fallback: it comes back unchanged when the lookup throws,
        // for example a SecurityException when the phone-state permission is missing. A call that
        // succeeds replaces it, even when getDeviceId yields null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imei;
    }

    /**
     * 获取当前系统时间yyyy-MM-dd HH:mm:ss格式
     */
    public static String GetNowDateTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Output
        // uses the local time zone and the default locale.
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return bartDateFormat.format(date);
    }

    /**
     * 获取分机使能编号列表
     */
    public static SparseBooleanArray GetSlaveDeviceNoList(String masterSlaveNo) {
        // Reads the string two hex characters at a time, skips each "00" pair, and adds every
        // other pair as a key whose value starts false; for "0A0003" the keys are 10 and 3. The
        // input must be non-empty with an even length, otherwise substring throws. Byte.parseByte
        // with radix 16 also throws for pairs above "7F".
        SparseBooleanArray slaveDeviceNumPairArray = new SparseBooleanArray();
        int index = 0;
        // The loop ends after handling the pair that starts at length - 2; index only advances
        // while another full pair remains after the current one.
        while (true) {
            String subStr = masterSlaveNo.substring(index, index + 2);
            if (subStr.equals("00")) {
                if (index < masterSlaveNo.length() - 2) {
                    index += 2;
                    continue;
                } else {
                    break;
                }
            }
            int pairDeviceNUm = Byte.parseByte(subStr, 16);
            slaveDeviceNumPairArray.put(pairDeviceNUm, false);
            if (index < masterSlaveNo.length() - 2) {
                index += 2;
            } else {
                break;
            }
        }

        return slaveDeviceNumPairArray;
    }


    /**
     * 获取应用模块的分机编号列表
     */
    public static Integer[] GetSlaveGroupNumList(String slaveGroupNum) {
        // Same two-character scan as GetSlaveDeviceNoList, but Integer.valueOf also accepts "80"
        // to "FF", and numbers keep their order and duplicates; "01000C0C" gives [1, 12, 12]. An
        // empty or odd-length string makes substring throw.
        List<Integer> slaveDeviceNumList = new ArrayList<Integer>();
        int index = 0;
        while (true) {
            String subStr = slaveGroupNum.substring(index, index + 2);
            if (subStr.equals("00")) {
                if (index < slaveGroupNum.length() - 2)
                    index += 2;
                else
                    break;
            } else {
                slaveDeviceNumList.add(Integer.valueOf(subStr, 16));
                if (index < slaveGroupNum.length() - 2)
                    index += 2;
                else
                    break;
            }

        }
        return slaveDeviceNumList.toArray(new Integer[slaveDeviceNumList.size()]);
    }


    /**
     * 获取发送控制数据结果
     */
    public static CloudRes CloudSendControlData(String sendData) {
        // Posts the frame as the form field EventData to CloudApiUrl.ControlUrl with 15-second
        // connect and read timeouts, and reports the outcome in a CloudRes instead of throwing.
        CloudRes controlRes = new CloudRes();
        HttpClient httpClient = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            httpClient = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(CloudApiUrl.ControlUrl);
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            BasicNameValuePair param = new BasicNameValuePair("EventData",
                    sendData);
            paramList.add(param);
            post.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
            HttpResponse httpResponse = httpClient.execute(post);
            // The server's status code and reason are stored first, so a non-200 reply returns
            // them with no receive data.
            controlRes
                    .setStatusCode(httpResponse.getStatusLine().getStatusCode());
            controlRes.setStatusReason(httpResponse.getStatusLine()
                    .getReasonPhrase());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                // The body is searched as text for the first "7E" and the last "7F". endPos + 2
                // keeps both characters of the end marker, so "ok7E0102037Fend" yields
                // "7E0102037F".
                int startPos = result.indexOf("7E");
                int endPos = result.lastIndexOf("7F");
                if (startPos >= 0 && endPos >= 0) {
                    String reciveData = result.substring(startPos, endPos + 2);
                    controlRes.setReciveData(reciveData);
                } else {
                    // A 200 reply without both markers becomes status 1 with the raw body as the
                    // reason, which lets callers tell it apart from a real HTTP status.
                    controlRes.setStatusCode(1);
                    controlRes.setStatusReason(result);
                }
            }

        } catch (Exception e) {
            // On any failure, including a timeout, the status code stays as CloudRes set it on
            // creation (or the HTTP code, if the reply arrived), and the exception message becomes
            // the reason.
            e.printStackTrace();
            controlRes.setStatusReason(e.getLocalizedMessage());
        } finally {
            // Shutting down the connection manager in finally releases this call's own
            // DefaultHttpClient on every path, whether the request succeeded, failed or threw.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return controlRes;
    }


    /**
     * 获取发送APP处理数据结果
     */
    public static CloudRes CloudSendAppData(String sendData, String url) {
        // Same request and marker extraction as CloudSendControlData, but to a URL the caller
        // gives, with a 10-second connect timeout and a 15-second read timeout.
        CloudRes controlRes = new CloudRes();
        HttpClient httpClient = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            httpClient = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(url);
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            BasicNameValuePair param = new BasicNameValuePair("EventData",
                    sendData);
            paramList.add(param);
            post.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
            HttpResponse httpResponse = httpClient.execute(post);
            controlRes
                    .setStatusCode(httpResponse.getStatusLine().getStatusCode());
            controlRes.setStatusReason(httpResponse.getStatusLine()
                    .getReasonPhrase());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                int startPos = result.indexOf("7E");
                int endPos = result.lastIndexOf("7F");
                if (startPos >= 0 && endPos >= 0) {
                    String reciveData = result.substring(startPos, endPos + 2);
                    controlRes.setReciveData(reciveData);
                } else {
                    controlRes.setStatusCode(1);
                    controlRes.setStatusReason(result);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            controlRes.setStatusReason(e.getLocalizedMessage());
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return controlRes;
    }

    /**
     * 根据升级类型获取升级文件名称、版本等信息
     */
    public static UpgradefileInfo GetUpgradefileInfo(String url, int upgradeType) {
        // Posts the upgrade type as the UpType field and expects the XML reply's text in the form
        // version|name.
        UpgradefileInfo fileInfo = new UpgradefileInfo();
        HttpClient httpClient = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            httpClient = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(url);
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            BasicNameValuePair param = new BasicNameValuePair("UpType", String.valueOf(upgradeType));
            paramList.add(param);
            post.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
            HttpResponse httpResponse = httpClient.execute(post);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                String resMsg = GetResponseMsg(result);
                // The text is split at the first "|": "1.2|fw.bin" gives version "1.2" and name
                // "fw.bin". Without a "|", indexOf returns -1, substring throws, and the catch
                // stores the message in resInfo. A non-200 reply sets none of the three fields.
                int pos = resMsg.indexOf("|");
                String fileVer = resMsg.substring(0, pos);
                String fileName = resMsg.substring(pos + 1, resMsg.length());

                fileInfo.setUpgradefileVer(fileVer);
                fileInfo.setUpgradefileName(fileName);
            }

        } catch (Exception e) {
            e.printStackTrace();
            fileInfo.setResInfo(e.getMessage());
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return fileInfo;
    }

    /**
     * download upgrade data
     */
    public static boolean DownloadUpgradeFileData(String urlServer,
                                                  String fileName) throws ClientProtocolException, IOException {

        // Returns false at once when external storage is not mounted. Otherwise downloadRes stays
        // true unless a URL, I/O or close failure clears it.
        boolean downloadRes = true;
        InputStream input = null;
        OutputStream output = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String folderPath = Environment.getExternalStorageDirectory()
                    + File.separator + "eqlink" + File.separator + "upgrade"
                    + File.separator;
            File fileDir = new File(folderPath);
            // Deleting the whole eqlink/upgrade folder before recreating it leaves at most the new
            // download there, which GetUpgradeBytesFromFile depends on when it reads the first
            // file of that folder.
            DeleteFile(fileDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            File upgradeFile = new File(folderPath + fileName);
            try {
                // The name is checked before any network traffic. A fileName such as "../x.bin"
                // resolves outside the folder, so the method returns false without opening the
                // URL.
                if (!isInsideFolder(fileDir, upgradeFile)) {
                    return false;
                }
                URL url = new URL(urlServer);

                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // The response stream is copied in 1 KB chunks until read returns -1, then
                // flushed; both streams are closed in finally, output first.
                input = conn.getInputStream();
                // Any existing file of the same name is replaced; createNewFile then makes an
                // empty file for the stream to fill.
                if (upgradeFile.exists())
                    upgradeFile.delete();
                upgradeFile.createNewFile();
                output = new FileOutputStream(upgradeFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.flush();
            } catch (MalformedURLException e) {
                downloadRes = false;
                e.printStackTrace();
            } catch (IOException e) {
                downloadRes = false;
                e.printStackTrace();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    downloadRes = false;
                    e.printStackTrace();
                }
            }
        } else {
            downloadRes = false;
        }
        return downloadRes;
    }

    /**
     * The separator is appended before the prefix test, so a sibling path such as .../upgrade2/x
     * is not taken for a file inside .../upgrade. Canonical paths resolve ".." and symbolic links
     * before the comparison.
     */
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    // 删除文件和文件夹
    public static void DeleteFile(File file) {
        // Deletes depth first: children go before their directory, because File.delete fails on a
        // directory that is not empty. A null from listFiles, returned when the directory cannot
        // be read, is handled like an empty directory. Exceptions are printed and swallowed.
        try {
            if (file.isFile()) {
                file.delete();
                return;
            }

            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles == null || childFiles.length == 0) {
                    file.delete();
                    return;
                }

                for (int i = 0; i < childFiles.length; i++) {
                    DeleteFile(childFiles[i]);
                }
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送后端需要的数据和结果
     */
    public static CloudRes CloudSendDeviceInfoData(String url,
                                                   String paramName, String sendData) {
        // Same POST pattern as the other cloud helpers, but the caller picks the field name. On a
        // 200 reply the whole body is stored as receive data with no frame extraction, so the
        // status code is never rewritten to 1.
        CloudRes controlRes = new CloudRes();
        HttpClient httpClient = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            httpClient = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(url);
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            BasicNameValuePair param = new BasicNameValuePair(paramName,
                    sendData);
            paramList.add(param);
            post.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
            HttpResponse httpResponse = httpClient.execute(post);
            controlRes
                    .setStatusCode(httpResponse.getStatusLine().getStatusCode());
            controlRes.setStatusReason(httpResponse.getStatusLine()
                    .getReasonPhrase());
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                controlRes.setReciveData(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            controlRes.setStatusReason(e.getLocalizedMessage());
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return controlRes;
    }

    /**
     * Uploads the app's eqlink.db database as a multipart form with action fileUp and the user id,
     * and returns true only for a 200 reply. Unlike the cloud helpers, exceptions here reach the
     * caller.
     */
    public static boolean UploadData(String userId, Context mContext,
                                     String urlServer) throws ClientProtocolException, IOException,
            JSONException {
        boolean uploadRes = false;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlServer);
        File file = mContext.getDatabasePath("eqlink.db");
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(file);
        mpEntity.addPart("dbFile", cbFile);
        mpEntity.addPart("action", new StringBody("fileUp"));
        mpEntity.addPart("userId", new StringBody(userId));
        httppost.setEntity(mpEntity);
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity resEntity = response.getEntity();
        // The reason phrase and then the body are shown as toasts. The body is read before
        // consumeContent, which releases the entity's stream.
        showToast(response.getStatusLine().getReasonPhrase(), mContext);
        if (resEntity != null) {
            showToast(EntityUtils.toString(resEntity, "utf-8"), mContext);
        }
        if (resEntity != null) {
            resEntity.consumeContent();
        }
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            uploadRes = true;
        }
        httpclient.getConnectionManager().shutdown();

        return uploadRes;
    }

    public static boolean DownloadData(Context mContext, String urlServer)
            throws ClientProtocolException, IOException {
        // The connection is opened before the database file is touched, so a bad URL or a failed
        // connect leaves the existing eqlink.db in place. Once the stream is open, the old file is
        // deleted and refilled, and downloadRes becomes true only after the full copy and flush.
        boolean downloadRes = false;
        InputStream input = null;
        OutputStream output = null;

        File file = mContext.getDatabasePath("eqlink.db");
        try {

            URL url = new URL(urlServer);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            input = conn.getInputStream();
            if (file.exists()) {
                showToast("eqlink.db存在!", mContext);
                if (file.delete()) {
                    showToast("删除当前数据成功!", mContext);
                } else {
                    showToast("删除当前数据失败!", mContext);
                }

            }
            file.createNewFile();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            downloadRes = true;
        } catch (MalformedURLException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                // A failed close turns a finished download back into a failure. The toast below
                // then reports whichever result stands.
                downloadRes = false;

                e.printStackTrace();
            }
            if (downloadRes)
                showToast("数据恢复成功!", mContext);
            else
                showToast("数据恢复失败!", mContext);
        }
        return downloadRes;
    }

    /**
     * 重启程序
     */
    public static void RestartApp(Context mContext) {
        // The launch intent comes from the package manager, so the app needs a launcher activity.
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above it when it is already in the task.
        Intent i = mContext.getPackageManager()
                .getLaunchIntentForPackage(mContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(i);
    }


    /**
     * 过滤双引号
     */
    public static String RemoveDoubleMark(String str) {
        // Strips at most one leading and one trailing double quote, so the text abc wrapped in
        // quotes becomes abc. The length check covers a lone quote: after the first step the
        // string is empty, lastIndexOf returns -1, which equals length - 1, and substring(0, -1)
        // would throw.
        if (str.indexOf("\"") == 0)
            str = str.substring(1, str.length());
        if (str.length() > 0 && str.lastIndexOf("\"") == str.length() - 1)
            str = str.substring(0, str.length() - 1);
        return str;
    }

    /**
     * 获取应用版本名称
     */
    public static String getVersionName(Context mContext) {
        // 获取packagemanager的实例
        String version = "";
        // Returns an empty string when the package lookup fails, and otherwise the manifest's
        // versionName.
        try {
            PackageManager packageManager = mContext.getPackageManager();

            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(),
                    0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;

    }

    /**
     * ip字符串转换
     */
    public static String byteStringToIp(String byteStr) {
        // Uses the first four decoded bytes. Each & 0xFF turns Java's signed byte into 0 to 255,
        // so byte 0xC8, which is -56 as a signed byte, prints as 200. Fewer than four bytes make
        // the array access throw.
        byte[] ipArray = ByteDeal.byteStringTobyte(byteStr);
        return new StringBuffer().append(ipArray[0] & 0xFF).append('.')
                .append(ipArray[1] & 0xFF).append('.').append(ipArray[2] & 0xFF)
                .append('.').append(ipArray[3] & 0xFF).toString();
    }


    /**
     * bitmap转换为byte字节数组
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        // Returns null for a null bitmap or when compress throws. PNG is lossless, so the quality
        // argument of 100 has no effect.
        byte[] bs = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bs = baos.toByteArray();
            }
        } catch (Exception e) {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ei) {
                }
            }
        }
        return bs;
    }

    /**
     * 获取定时器星期重复值
     */
    public static byte GetWeekDayRepeat(boolean[] selectStatus) {
        // Sets bit i for each selected index from 0 to 6, so [true, false, true, false, false,
        // false, true] gives 0x01 | 0x04 | 0x40 = 0x45. Bit 7 is never set, so the byte stays
        // non-negative. The array needs at least seven entries.
        byte dayRepeat = 0;
        if (selectStatus[0]) {
            dayRepeat = 0x01;
        }
        if (selectStatus[1]) {
            dayRepeat = (byte) (0x02 | dayRepeat);
        }
        if (selectStatus[2]) {
            dayRepeat = (byte) (0x04 | dayRepeat);
        }
        if (selectStatus[3]) {
            dayRepeat = (byte) (0x08 | dayRepeat);
        }

        if (selectStatus[4]) {
            dayRepeat = (byte) (0x10 | dayRepeat);
        }
        if (selectStatus[5]) {
            dayRepeat = (byte) (0x20 | dayRepeat);
        }

        if (selectStatus[6]) {
            dayRepeat = (byte) (0x40 | dayRepeat);
        }

        return dayRepeat;
    }

    /**
     * 定时器repeat重复值
     */
    public static boolean[] GetWeekDayRepeatValue(byte repeatValue) {
        // Inverse of GetWeekDayRepeat: bit i sets index i, so 0x45 marks indices 0, 2 and 6. The
        // byte is widened to int before masking, but each mask keeps one low bit, so negative
        // input still tests correctly and bit 7 is ignored. Zero returns all false.
        boolean[] weekDayStatus = new boolean[7];
        if (repeatValue != 0) {

            if ((repeatValue & 0x01) > 0) {
                weekDayStatus[0] = true;
            }

            if ((repeatValue & 0x02) > 0) {
                weekDayStatus[1] = true;
            }

            if ((repeatValue & 0x04) > 0) {
                weekDayStatus[2] = true;
            }

            if ((repeatValue & 0x08) > 0) {
                weekDayStatus[3] = true;
            }

            if ((repeatValue & 0x10) > 0) {
                weekDayStatus[4] = true;
            }

            if ((repeatValue & 0x20) > 0) {
                weekDayStatus[5] = true;
            }

            if ((repeatValue & 0x40) > 0) {
                weekDayStatus[6] = true;
            }
        }
        return weekDayStatus;
    }

    /**
     * 获取重复数据
     */
    public static String GetWeekDayRepeatText(boolean[] dayStatus) {
        // Joins the labels of the selected days with the list mark, then deletes the final mark.
        // Index 0 takes the Monday label and index 6 the Sunday label, in the same order as
        // GetWeekDayRepeatValue's flags. No selection gives an empty string, and more than seven
        // entries overrun the label array.
        String[] arrayWeekDay = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < dayStatus.length; i++) {
            if (dayStatus[i]) {
                stringBuilder.append(arrayWeekDay[i] + "、");
            }
        }
        if (stringBuilder.length() > 0)
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    /**
     * 获取重复数据
     */
    public static String GetWeekDayRepeatShow(boolean[] dayStatus) {
        // The two-character prefix comes first, so a length above 2 means at least one day was
        // added, and only then is the trailing separator removed. [true, false, true, false,
        // false, false, false] gives the prefix followed by the labels for indices 0 and 2. With
        // no selection, only the prefix is returned.
        String[] arrayWeekDay = {"一", "二", "三", "四", "五", "六", "日"};
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("星期");
        for (int i = 0; i < dayStatus.length; i++) {
            if (dayStatus[i]) {
                stringBuilder.append(arrayWeekDay[i] + "、");
            }
        }
        if (stringBuilder.length() > 2)
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }


    /**
     * 显示通知消息
     */
    public static void ShowNoticeMessage(Context mContext, String message, String extras) {
        //消息主题，消息内容，发送时间
        String ns = Context.NOTIFICATION_SERVICE;
        // Builds a legacy notification, then rebuilds it through recoverBuilder to add the title,
        // the text and a tap intent for GeneralMsgActivity; the message serves as both ticker and
        // title. The defaults and flags set after build replace the builder's, giving the default
        // sound and removal on tap. The fixed id 1 makes each new notice replace the previous one.
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
        int icon = R.drawable.icon;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        Context context = mContext.getApplicationContext();
        CharSequence contentTitle = message;
        CharSequence contentText = extras;
        Intent notificationIntent = new Intent(mContext, GeneralMsgActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
        notification.defaults = Notification.DEFAULT_SOUND;// 默认声音
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        //发动通知
        mNotificationManager.notify(1, notification);
    }

    /**
     * 获取子设备列表
     */
    public static String GetSlaveDeviceNumPkgInfo(List<DeviceInfo> deviceInfoList) {
        // Device i's number goes into slot i of a fixed 32-byte array, and unused slots stay zero.
        // A list longer than 32 makes the write throw ArrayIndexOutOfBoundsException.
        byte[] slaveDeviceNumArray = new byte[32];
        for (int i = 0; i < deviceInfoList.size(); i++) {
            slaveDeviceNumArray[i] = deviceInfoList.get(i).getDeviceNum();
        }
        return ByteDeal.byteTobyteString(slaveDeviceNumArray, false);
    }

    /**
     * 解析远端设备信息
     */
    public static AlarmMsgInfo DealExtDeviceReport(DataBaseHelper sqldata, String protocolData, boolean isCloudMsg) {
        // Parses the hex frame and returns an AlarmMsgInfo only for a report with command 1 from a
        // known master. Any other reply flag or command, an unknown master, or report type 1
        // returns null.
        ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(protocolData));
        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
        ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
        String masterUid = dataParse.getMasterUid();

        int commFlag = dataParse.getCommFlag();
        int replyFlag = dataParse.getReplyFlag();
        AlarmMsgInfo alarmMsgInfo = null;
        // Only frames whose reply flag is 255 are handled as device reports; any other value
        // returns null before the command is read.
        if (replyFlag != 255)
            return null;

        byte commandFlag = (byte) dataParse.getCommandFlag(); // 命令号

        if (commandFlag == 1) {

            alarmMsgInfo = new AlarmMsgInfo();
            alarmMsgInfo.setAlarmMsgReaded(false);
            alarmMsgInfo.setCommFlag(commFlag);
            alarmMsgInfo.setMasterUid(masterUid);

            // The master must already be stored. isDeviceExist marks any entry with this UID,
            // compared without case, and the entry with device number 0 supplies the master's
            // name. No match returns null.
            deviceInfoList = DataCommon.GetDeviceInfoList(sqldata);
            boolean isDeviceExist = false;
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo.getMasterUid().equalsIgnoreCase(masterUid)) {
                    isDeviceExist = true;
                }

                if (deviceInfo.getMasterUid().equalsIgnoreCase(masterUid)
                        && deviceInfo.getDeviceNum() == 0x00) {
                    alarmMsgInfo
                            .setMasterDeviceName(deviceInfo.getDeviceName());
                }
            }
            if (!isDeviceExist) {
                return null;
            }


            int reportType = 0;
            int deviceType = 0;
            int updateRestult = 0;
            String anFangStatus = "";
            // Each object's content is a hex string, and its ID picks the field it fills;
            // unrecognised IDs are ignored. A later object with the same ID overwrites an earlier
            // one.
            for (int i = 0; i < ojbectList.size(); i++) {
                // 每个ObjectID循环
                ProtocolBodyInfo bodyInfo = ojbectList.get(i);

                // 定义属性ID
                if (Arrays.equals(bodyInfo.getObjectId(),
                        ParamObject.ReportType)) {
                    reportType = Integer.valueOf(bodyInfo.getObjectContent(),
                            16);
                    alarmMsgInfo.setReportType((byte) reportType);
                } else if (Arrays.equals(bodyInfo.getObjectId(),
                        ParamObject.DeviceType)) {
                    deviceType = Integer.valueOf(bodyInfo.getObjectContent(),
                            16);
                    alarmMsgInfo.setExtDeviceType((byte) deviceType);
                } else if (Arrays.equals(bodyInfo.getObjectId(),
                        ParamObject.DeviceNo)) {
                    int deviceNo = Integer.valueOf(
                            bodyInfo.getObjectContent(), 16);
                    alarmMsgInfo.setExtDeviceNo((byte) deviceNo);
                } else if (Arrays
                        .equals(bodyInfo.getObjectId(), ParamObject.UpdateResult)) {
                    updateRestult = Integer.valueOf(bodyInfo.getObjectContent(),
                            16);
                    // An update-result object resets the extension device number and type to 0.
                    // This also overrides any DeviceNo or DeviceType object read before it, though
                    // not one read after it.
                    alarmMsgInfo.setExtDeviceNo((byte) 0);
                    alarmMsgInfo.setExtDeviceType((byte) 0);
                } else if (Arrays.equals(bodyInfo.getObjectId(),
                        ParamObject.SecurityAlarm)) {
                    String timeStr = bodyInfo.getObjectContent();
                    // Only a 14-character timestamp in the form yyyyMMddHHmmss is reformatted to
                    // yyyy-MM-dd HH:mm:ss; other lengths are ignored.
                    if (timeStr.length() == 14) {
                        StringBuilder resBuilder = new StringBuilder("");
                        resBuilder.append(timeStr.substring(0, 4));
                        resBuilder.append("-");
                        resBuilder.append(timeStr.substring(4, 6));
                        resBuilder.append("-");
                        resBuilder.append(timeStr.substring(6, 8));
                        resBuilder.append(" ");
                        resBuilder.append(timeStr.substring(8, 10));
                        resBuilder.append(":");
                        resBuilder.append(timeStr.substring(10, 12));
                        resBuilder.append(":");
                        resBuilder.append(timeStr.substring(12, 14));

                        alarmMsgInfo.setAlarmTime(resBuilder.toString());
                    }
                } else if (Arrays
                        .equals(bodyInfo.getObjectId(), ParamObject.Protect)) {
                    anFangStatus = bodyInfo.getObjectContent();
                }
            }
            // An alarm time shorter than five characters, as when no valid timestamp object
            // arrived, is replaced by the phone's current time.
            if (alarmMsgInfo.getAlarmTime().length() < 5) {
                alarmMsgInfo.setAlarmTime(GetNowDateTime());
            }


            // In the branches for report types 2, 3, 4 and 6, the extension's stored name is
            // preferred for the alarm info. When that name is empty, a fixed label is used, or for
            // types 2 (device types 4 and 5) and 3 the device number as two hex digits plus a zone
            // suffix, so device 10 shows as 0A.
            String deviceName = DataCommon.GetExtDeviceName(sqldata, masterUid, alarmMsgInfo.getExtDeviceNo());

            // 判断上报类型
            if (reportType == 2) {
                if (deviceType == 2) {
                    alarmMsgInfo.setAlarmName("智能门铃");
                    if (deviceName.length() > 0)
                        alarmMsgInfo.setAlarmInfo(deviceName);
                    else
                        alarmMsgInfo.setAlarmInfo("智能门铃");
                } else if (deviceType == 4) {
                    alarmMsgInfo.setAlarmName("门磁报警从机");
                    if (deviceName.length() > 0)
                        alarmMsgInfo.setAlarmInfo(deviceName);
                    else
                        alarmMsgInfo.setAlarmInfo(String.format("%02X",
                                alarmMsgInfo.getExtDeviceNo()) + "防区");
                } else if (deviceType == 5) {
                    alarmMsgInfo.setAlarmName("红外感应报警从机");
                    if (deviceName.length() > 0)
                        alarmMsgInfo.setAlarmInfo(deviceName);
                    else
                        alarmMsgInfo.setAlarmInfo(String.format("%02X",
                                alarmMsgInfo.getExtDeviceNo()) + "防区");
                }
            } else if (reportType == 4) {
                alarmMsgInfo.setAlarmName("宝宝看护上报");
                if (deviceName.length() > 0)
                    alarmMsgInfo.setAlarmInfo(deviceName);
                else
                    alarmMsgInfo.setAlarmInfo("智能看护上报");
            } else if (reportType == 3) {
                alarmMsgInfo.setAlarmName("安防告警上报");
                if (deviceName.length() > 0)
                    alarmMsgInfo.setAlarmInfo(deviceName);
                else
                    alarmMsgInfo.setAlarmInfo(String.format("%02X",
                            alarmMsgInfo.getExtDeviceNo()) + "防区");
            } else if (reportType == 6) {
                alarmMsgInfo.setAlarmName("安防切换上报");
                String anfangInfo;
                if (deviceName.length() > 0)
                    anfangInfo = deviceName;
                else
                    anfangInfo = "安防切换上报";

                // Status "01" appends the armed-success text. Any other value, including the empty
                // default when no protect object came, appends the disarmed-success text.
                if (anFangStatus.equals("01"))
                    anfangInfo += " 布防成功";
                else
                    anfangInfo += " 撤防成功";
                alarmMsgInfo.setAlarmInfo(anfangInfo);
            } else if (reportType == 1) {
                return null;
            } else if (reportType == 5) {
                alarmMsgInfo.setAlarmName("固件升级上报");
                // An update result of 0, which is also the value when no update-result object was
                // sent, gives the success text; any other value gives the failure text.
                if (updateRestult == 0)
                    alarmMsgInfo.setAlarmInfo("主机固件升级成功");
                else
                    alarmMsgInfo.setAlarmInfo("主机固件升级失败");
            }


            // The info gets a prefix that tells whether the report arrived through the cloud or
            // the local network. Report types outside 1 to 6 reach this point with the info as
            // AlarmMsgInfo left it.
            String msgInfo = alarmMsgInfo.getAlarmInfo();
            if (isCloudMsg)
                alarmMsgInfo.setAlarmInfo("云服务消息:" + msgInfo);
            else
                alarmMsgInfo.setAlarmInfo("局域网消息:" + msgInfo);
        }
        return alarmMsgInfo;
    }

    /**
     * 获取响应数据包内容
     */
    public static String GetReplyReportInfo(String protocolData) {
        // Rebuilds a received frame as a reply. The inner bytes from index 1 are kept without the
        // start byte and the last three bytes, a new CRC16 is computed, and then 0x7E, the inner
        // bytes, the CRC and 0x7F are written in that order. Input under 12 characters, or any
        // exception, gives an empty string.
        String replyData = "";
        try {
            if (protocolData.length() < 12) {
                return "";
            }
            byte[] data = ByteDeal.byteStringTobyte(protocolData);

            byte[] subData = ByteDeal.byteSub(data, 1, data.length - 4);
            //将协议0xFF替换成0x00
            if (subData[16] == (byte) 0xFF) {
                subData[16] = 0x0;
            }
            short crcRes = ByteDeal.CRC16(subData);
            ByteDeal deal = new ByteDeal();

            // 起始符
            deal.writeByte((byte) 0x7E);

            // 包数据
            deal.writeByteArr(subData);

            // CRC校验
            deal.writeShort(crcRes);

            // 结束符
            deal.writeByte((byte) 0x7F);
            replyData = ByteDeal.byteTobyteString(deal.getByte(), false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return replyData;
    }


    /**
     * 获取应用模块控制数据包
     */
    public static String GetApplianceSetPkgInfo(ApplianceInfo applianceInfo, int commFlag, byte[] paramObject, String setValue) {
        // Head
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        // 主机编号
        String masterUid = applianceInfo.getMasterUid();
        // 编码主机UID
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        // Builds a command-3 set packet for one appliance with a single body object. The master
        // UID goes through ByteDeal.byteStringInvert before it enters the header.
        headInfo.setMasterUid(uidPackStr);

        // 分机编码
        headInfo.setDeviceNum((byte) applianceInfo.getDeviceNum());

        // 命令号和回复标识
        headInfo.setCommandNum((byte) 3);
        // 通讯标识
        headInfo.setCommFlag((short) commFlag);
        // As a byte, -1 is 0xFF. commFlag is narrowed to short, so only its low 16 bits are kept.
        headInfo.setReplyFlag((byte) -1);

        // Body
        headInfo.setbodyLength((short) 4);
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        ProtocolBodyInfo bodyInfo = new ProtocolBodyInfo();
        // The body length and the object length are both fixed at 4, whatever paramObject and
        // setValue hold.
        bodyInfo.setObjectLength(4);
        bodyInfo.setObjectId(paramObject);
        bodyInfo.setObjectContent(setValue);

        ojbectList.add(bodyInfo);

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    /**
     * 获取升级文件数据
     */
    public static byte[] GetUpgradeBytesFromFile() {
        // Reads the first entry listFiles returns from eqlink/upgrade. listFiles promises no
        // order, so this depends on DownloadUpgradeFileData leaving a single file there. Returns
        // null when storage is not mounted, the folder is missing or empty, or reading fails.
        byte[] ret = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String folderPath = Environment.getExternalStorageDirectory()
                    + File.separator + "eqlink" + File.separator + "upgrade"
                    + File.separator;
            File fileDir = new File(folderPath);
            if (fileDir.isDirectory()) {
                File[] fileArray = fileDir.listFiles();
                if (fileArray.length > 0) {
                    File upgradeFile = fileArray[0];
                    // try-with-resources closes the input even when a read throws. The explicit
                    // closes inside only repeat that, and closing a ByteArrayOutputStream does not
                    // stop toByteArray from working.
                    try (FileInputStream in = new FileInputStream(upgradeFile)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(
                                4096);
                        byte[] b = new byte[4096];
                        int n;
                        while ((n = in.read(b)) != -1) {
                            out.write(b, 0, n);
                        }

                        in.close();
                        out.close();
                        ret = out.toByteArray();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }
        return ret;
    }


    /**
     * 解析XML,获取里面的内容
     */
    public static String GetResponseMsg(String respXml) {
        // Parses the reply as XML and returns the text content of the document's first child,
        // normally the root element, which includes the text of all its descendants;
        // "<string>1.2|fw.bin</string>" gives "1.2|fw.bin". Parse and I/O errors are printed and
        // leave an empty string.
        String resMsg = "";

        // 获取DOM实例
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE声明，防止外部实体注入
        try {
            // With disallow-doctype-decl set, the parser rejects any document that has a DOCTYPE,
            // so no external entities are resolved. If the parser does not support the feature,
            // the exception is printed and parsing goes ahead without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {

            e.printStackTrace();
        }
        // 解析XML文件
        InputStream is = new ByteArrayInputStream(respXml.getBytes());
        Document doc = null;
        try {
            doc = builder.parse(is);
            Node firstNode = doc.getFirstChild();
            resMsg = firstNode.getTextContent();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resMsg;

    }


    /**
     * 获取摄像头的工作状态信息
     */
    public static String GetCameraWiFiResult(Context context, int msgParam) {
        // Maps status codes 0 to 8 to string resources and any other value to the unknown-status
        // string. The text comes from the context's resources, so it follows the current locale.
        int resid = 0;
        switch (msgParam) {
            case 0:
                resid = R.string.pppp_status_connecting;
                break;
            case 1:
                resid = R.string.pppp_status_initialing;
                break;
            case 2:
                resid = R.string.pppp_status_online;
                break;
            case 3:
                resid = R.string.pppp_status_connect_failed;
                break;
            case 4:
                resid = R.string.pppp_status_disconnect;
                break;
            case 5:
                resid = R.string.pppp_status_invalid_id;
                break;
            case 6:
                resid = R.string.device_not_on_line;
                break;
            case 7:
                resid = R.string.pppp_status_connect_timeout;
                break;
            case 8:
                resid = R.string.pppp_status_pwd_error;
                break;
            default:
                resid = R.string.pppp_status_unknown;
                break;
        }

        Resources resources = context.getResources();
        String strPPPPStatus = resources.getString(resid);
        return strPPPPStatus;
    }

}
