/*
 * Stand-in for the camera vendor's native SDK (a JNI library, vstc2.nativecaller.NativeCaller,
 * that cannot load on a JVM). It has the static calls the app makes and answers them for a plain
 * list of cameras given to it with AddCamera, calling back through BridgeService's static
 * CallBack* entry points on its own background thread, as the native library would.
 *
 * Answers:
 * - StartSearch: one search result per online camera.
 * - StartPPPP(did, user, pwd): returns 1, then P2P status (message type 0): 2 online when the
 *   camera is known, online and the password matches, 8 wrong password, 6 camera offline,
 *   5 invalid id (unknown camera).
 * - PPPPGetSystemParams(did, type), for a known online camera (no answer otherwise):
 *   4 user params, 20 Wi-Fi scan (one result per network, then one with bEnd = 1),
 *   22 current Wi-Fi params.
 * - PPPPWifiSetting: stores the settings and reports 1 (type 22), or 0 when the camera is
 *   unknown or offline.
 * - StartPPPPLivestream: a small solid-colour JPEG every 200 ms until StopPPPPLivestream,
 *   StopPPPP or Free.
 */
package vstc2.nativecaller;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorlebex.smarthome.util.BridgeService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class NativeCaller {

	private static final int PARAM_USER = 4;
	private static final int PARAM_WIFI_SCAN = 20;
	private static final int PARAM_WIFI = 22;
	private static final int[] FRAME_COLORS = { Color.rgb(0x30, 0x60, 0xC0),
			Color.rgb(0x30, 0xA0, 0x50), Color.rgb(0xC0, 0x80, 0x20) };

	/** One Wi-Fi network a camera sees. */
	public static class WifiNet {
		public final String ssid;
		public final String mac;
		public final int security; // 0 open, 1 WEP, other WPA
		public final int dbm0; // signal strength 0..100
		public final int channel;

		public WifiNet(String ssid, String mac, int security, int dbm0, int channel) {
			this.ssid = ssid;
			this.mac = mac;
			this.security = security;
			this.dbm0 = dbm0;
			this.channel = channel;
		}
	}

	/** A camera the stand-in knows; the wifi* fields are its current Wi-Fi settings. */
	public static class Camera {
		public String did, name, mac, ip, user, pwd;
		public int port;
		public volatile boolean online;
		public final List<WifiNet> networks = new ArrayList<WifiNet>();
		public volatile String wifiSsid, wifiKey1, wifiWpaPsk;
		public volatile int wifiChannel, wifiAuthtype;
		public volatile int reboots;
	}

	private static final List<Camera> mCameras = new ArrayList<Camera>();
	private static final Map<String, ScheduledFuture<?>> mStreams = new HashMap<String, ScheduledFuture<?>>();
	private static volatile boolean mSearching;
	private static final ScheduledExecutorService mCallbackThread = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "NativeCaller-callback");
					t.setDaemon(true);
					return t;
				}
			});

	/******************** for the start and the tests ********************/

	/**
	 * Adds (or replaces) a camera. Its current Wi-Fi is wifiSsid with authtype 0 open, 1 WEP
	 * (wifiKey is key1), other WPA (wifiKey is wpa_psk); networks are what a Wi-Fi scan finds.
	 */
	public static synchronized Camera AddCamera(String did, String name, String mac, String ip,
			int port, String user, String pwd, boolean online, String wifiSsid, int wifiAuthtype,
			String wifiKey, WifiNet... networks) {
		Camera camera = new Camera();
		camera.did = did;
		camera.name = name;
		camera.mac = mac;
		camera.ip = ip;
		camera.port = port;
		camera.user = user;
		camera.pwd = pwd;
		camera.online = online;
		camera.networks.addAll(Arrays.asList(networks));
		camera.wifiSsid = wifiSsid;
		camera.wifiAuthtype = wifiAuthtype;
		camera.wifiKey1 = wifiAuthtype == 1 ? wifiKey : "";
		camera.wifiWpaPsk = wifiAuthtype > 1 ? wifiKey : "";
		for (WifiNet net : networks) {
			if (net.ssid.equals(wifiSsid))
				camera.wifiChannel = net.channel;
		}
		mCameras.remove(GetCamera(did));
		mCameras.add(camera);
		return camera;
	}

	public static synchronized Camera GetCamera(String did) {
		for (Camera camera : mCameras) {
			if (camera.did.equals(did))
				return camera;
		}
		return null;
	}

	/**
	 * Forgets all cameras, ends streams and searches, and waits (outside the lock, a few seconds at
	 * most) for the callbacks already posted, so none of them is delivered after this returns.
	 */
	public static void ClearCameras() {
		synchronized (NativeCaller.class) {
			Free();
			mCameras.clear();
		}
		try {
			mCallbackThread.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("camera callbacks still running", e);
		}
	}

	public static synchronized boolean IsStreaming(String did) {
		return mStreams.containsKey(did);
	}

	/******************** SDK calls ********************/

	public static void Init() {
	}

	public static synchronized void Free() {
		mSearching = false;
		for (ScheduledFuture<?> stream : mStreams.values())
			stream.cancel(false);
		mStreams.clear();
	}

	public static void PPPPInitial(String svr) {
	}

	public static int PPPPNetworkDetect() {
		return 0;
	}

	public static synchronized void StartSearch() {
		mSearching = true;
		for (final Camera camera : mCameras) {
			if (!camera.online)
				continue;
			post(new Runnable() {
				@Override
				public void run() {
					if (mSearching)
						BridgeService.CallBackSearchResult(0, camera.mac, camera.name, camera.did,
								camera.ip, camera.port);
				}
			});
		}
	}

	public static void StopSearch() {
		mSearching = false;
	}

	public static synchronized int StartPPPP(final String did, String user, String pwd) {
		Camera camera = GetCamera(did);
		final int status;
		if (camera == null)
			status = 5;
		else if (!camera.online)
			status = 6;
		else if (!camera.pwd.equals(pwd))
			status = 8;
		else
			status = 2;
		post(new Runnable() {
			@Override
			public void run() {
				BridgeService.CallBackPPPPMsgNotify(did, 0, status);
			}
		});
		return 1;
	}

	public static int StopPPPP(String did) {
		StopPPPPLivestream(did);
		return 0;
	}

	public static synchronized int PPPPGetSystemParams(final String did, int type) {
		final Camera camera = GetCamera(did);
		if (camera == null || !camera.online)
			return 0;
		switch (type) {
		case PARAM_USER:
			post(new Runnable() {
				@Override
				public void run() {
					BridgeService.CallBackUserParams(did, camera.user, camera.pwd, "", "", "", "");
				}
			});
			break;
		case PARAM_WIFI_SCAN:
			final List<WifiNet> networks = new ArrayList<WifiNet>(camera.networks);
			post(new Runnable() {
				@Override
				public void run() {
					for (WifiNet net : networks)
						BridgeService.CallBackWifiScanResult(did, net.ssid, net.mac, net.security,
								net.dbm0, 0, 0, net.channel, 0);
					BridgeService.CallBackWifiScanResult(did, "", "", 0, 0, 0, 0, 0, 1);
				}
			});
			break;
		case PARAM_WIFI:
			post(new Runnable() {
				@Override
				public void run() {
					BridgeService.CallBackWifiParams(did, 1, camera.wifiSsid, camera.wifiChannel, 0,
							camera.wifiAuthtype, 0, 0, 0, camera.wifiKey1, "", "", "", 0, 0, 0, 0,
							camera.wifiWpaPsk);
				}
			});
			break;
		default:
			break;
		}
		return 1;
	}

	public static synchronized int PPPPWifiSetting(final String did, int enable, String ssid,
			int channel, int mode, int authtype, int encryp, int keyformat, int defkey,
			String key1, String key2, String key3, String key4, int key1_bits, int key2_bits,
			int key3_bits, int key4_bits, String wpa_psk) {
		Camera camera = GetCamera(did);
		final int result;
		if (camera == null || !camera.online) {
			result = 0;
		} else {
			camera.wifiSsid = ssid;
			camera.wifiChannel = channel;
			camera.wifiAuthtype = authtype;
			camera.wifiKey1 = key1;
			camera.wifiWpaPsk = wpa_psk;
			result = 1;
		}
		post(new Runnable() {
			@Override
			public void run() {
				BridgeService.CallBackSetSystemParamsResult(did, PARAM_WIFI, result);
			}
		});
		return result;
	}

	public static synchronized int PPPPRebootDevice(String did) {
		Camera camera = GetCamera(did);
		if (camera == null || !camera.online)
			return 0;
		camera.reboots++;
		return 1;
	}

	public static synchronized int StartPPPPLivestream(final String did) {
		Camera camera = GetCamera(did);
		if (camera == null || !camera.online)
			return 0;
		if (!mStreams.containsKey(did)) {
			mStreams.put(did, mCallbackThread.scheduleAtFixedRate(new Runnable() {
				private int mFrame = 0;

				@Override
				public void run() {
					try {
						byte[] jpeg = MakeFrame(FRAME_COLORS[mFrame++ % FRAME_COLORS.length]);
						BridgeService.CallBackPictureData(did, jpeg, jpeg.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 100, 200, TimeUnit.MILLISECONDS));
		}
		return 1;
	}

	public static synchronized int StopPPPPLivestream(String did) {
		ScheduledFuture<?> stream = mStreams.remove(did);
		if (stream != null)
			stream.cancel(false);
		return 0;
	}

	private static byte[] MakeFrame(int color) {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	private static void post(final Runnable callback) {
		mCallbackThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					callback.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
