/*
 * Checks the plugin lifecycle: installing the weather plugin writes a JSON description and a PNG
 * icon under FilePaths, PluginService returns that JSON through its binder interface, and package
 * broadcasts remove or rewrite the files. The service is called both in-process and through a
 * proxy, and a long label checks that the listed text comes back whole.
 */
package com.tellabex.easytrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tellabex.easytrack.plugins.IPluginList;
import com.tellabex.easytrack.plugins.PluginService;
import com.tellabex.easytrack.plugins.PluginServiceStub;
import com.tellabex.easytrack.util.FilePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginJobTest {
	private static final String WEATHER = "com.tellabex.easytrack.plugins.weather";

	private static Intent packageIntent(String action) {
		// Package broadcasts carry the package name in a package: URI.
		return new Intent(action, Uri.parse("package:" + WEATHER));
	}

	@Test
	public void installedPluginIsStartedListedAndRemoved() throws Exception {
		Application app = Host.start();
		Host.installWeatherPlugin();
		File json = new File(FilePaths.baseDir, WEATHER + ".json");
		File png = new File(FilePaths.pngPath(WEATHER));
		assertTrue(json.exists());
		assertTrue(png.exists());

		// Bound as the main screen binds it; called in-process and, through a binder that is not
		// local, by the proxy's transaction.
		final IBinder bound = Host.bindService(PluginService.class);
		assertNotNull(bound);
		String[] text = { new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8) };
		assertTrue(text[0].contains("\"pluginname\":\"Weather\""));
		assertArrayEquals(text, PluginServiceStub.asInterface(bound).listPlugins());
		// This Binder attaches no local interface and only forwards transact, so asInterface
		// builds a proxy that sends the call through Parcels, as the next check confirms.
		IPluginList remote = PluginServiceStub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return bound.transact(code, data, reply, flags);
			}
		});
		assertFalse(remote instanceof PluginServiceStub);
		assertArrayEquals(text, remote.listPlugins());

		// Clearing earlier broadcasts lets widgetsUpdated see only what the removal sent.
		shadowOf(app).clearBroadcastIntents();
		Host.broadcastToManifest(packageIntent(Intent.ACTION_PACKAGE_REMOVED));
		assertFalse(json.exists());
		assertFalse(png.exists());
		assertTrue(EventProviderTest.widgetsUpdated(app));

		// A replace writes the description file again.
		Host.broadcastToManifest(packageIntent(Intent.ACTION_PACKAGE_REPLACED));
		assertTrue(json.exists());
	}

	@Test
	public void longPluginFileInWideCharactersIsListedWhole() throws Exception {
		Application app = Host.start();
		Host.installWeatherPlugin();
		// A name of 400 three-byte characters takes the plugin's file past 1024 bytes.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(WEATHER).applicationInfo.nonLocalizedLabel = "\u5929".repeat(400);
		Host.broadcastToManifest(packageIntent(Intent.ACTION_PACKAGE_REPLACED));
		File json = new File(FilePaths.baseDir, WEATHER + ".json");
		String[] text = { new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8) };
		assertTrue(text[0].contains("\u5929\u5929\u5929") && json.length() > 1024);
		// The list must hold the file's full text.
		assertArrayEquals(text, PluginServiceStub.asInterface(Host.bindService(PluginService.class)).listPlugins());
	}
}
