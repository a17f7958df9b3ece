package com.tellabex.easytrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.tellabex.easytrack.model.DbHelper;
import com.tellabex.easytrack.plugins.PluginService;
import com.tellabex.easytrack.util.FilePaths;
import com.tellabex.easytrack.plugins.weather.UpdateReceiver;
import com.tellabex.easytrack.plugins.weather.WeatherProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part under Robolectric, which records started and bound services but runs none and
 * installs no other app. Host runs each started service (the app's own and the weather plugin
 * stand-in's), hands bindService the service's real binder, runs AsyncTasks in place, lets the
 * loopers finish, and installs the weather plugin's stand-in.
 */
public final class Host {
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static Application app;

	/**
	 * Starts a fresh host for this test and returns the application.
	 */
	public static Application start() {
		return start(System.currentTimeMillis());
	}

	/**
	 * Starts a fresh host whose phone clock shows the given time and returns the application.
	 */
	static Application start(long clock) {
		app = RuntimeEnvironment.getApplication();
		services.clear();
		// A new process: the database helper and the wake lock of an earlier test are gone.
		clearStatic(DbHelper.class, "instance");
		clearStatic(AlertReceiver.class, "wakeLock");
		// A new phone's external storage is empty, and it stays where the app's FilePaths put it
		// when its class was first loaded.
		File storage = new File(FilePaths.baseDir).getParentFile();
		deleteTree(storage);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// The phone's clock shows the real (or given) time, not Robolectric's start at 1970.
		SystemClock.setCurrentTimeMillis(clock);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bind(PluginService.class);
		bind(EasyTrackService.class);
		return app;
	}

	private static void clearStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> c = services.get(type.getName());
		if (c == null) {
			c = Robolectric.buildService(type).create();
			services.put(type.getName(), c);
		}
		return (T) c.get();
	}

	private static void bind(Class<? extends Service> type) {
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), service(type).onBind(intent));
	}

	/**
	 * Binds the service as an app does and returns the binder its connection receives.
	 */
	static IBinder bindService(Class<? extends Service> type) {
		final IBinder[] bound = new IBinder[1];
		app.bindService(new Intent(app, type), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		return bound[0];
	}

	/**
	 * Runs the pending work until none is left: main-looper messages, the services' worker
	 * loopers and the started services, each started with its intent as the system would.
	 */
	public static void idle() {
		int startId = 0;
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				if (shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				}
				continue;
			}
			try {
				Service service = service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(next, 0, ++startId);
			} catch (ClassNotFoundException e) {
				// A service of an app that is not installed: the system starts nothing.
			}
		}
	}

	/**
	 * Installs the weather plugin's stand-in as the system would: its provider answers, its
	 * receiver listens, its package exists, and the package-added broadcast goes out.
	 */
	public static void installWeatherPlugin() {
		Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
		app.registerReceiver(new UpdateReceiver(), new IntentFilter("com.tellabex.easytrack.manualupdate"));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tellabex.easytrack.plugins.weather";
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Weather";
		shadowOf(app.getPackageManager()).installPackage(info);
		broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
	}

	/**
	 * Delivers a system broadcast to the receivers whose manifest filters match it, data scheme
	 * included (Robolectric registers manifest receivers by action only).
	 */
	static void broadcastToManifest(Intent intent) {
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
						.onReceive(app, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}
}
