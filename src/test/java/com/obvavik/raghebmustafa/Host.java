package com.obvavik.raghebmustafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: one running instance of each
 * service, created when first started or bound (the bound ones at once); started intents handed to
 * onStartCommand; binds answered with the service's binder; every looper run until nothing is left
 * to do. Each Host is a new process: the app's static state starts empty.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host() {
		// A new process: what an earlier test left in static fields is gone.
		clear(LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "cacheMaps");
		clear(AudioService.class, "instance");
		clear(Podcast_1595042605_4ddeb0ef8e_PlaylistManager.class, "loadedPlaylist");
		clear(Audioplayer_1595042605_921961a4cb_PlaylistManager.class, "currentPlaylist");
		clear(Audioplayer_1595042598_4430ebc77e_PlaylistManager.class, "currentPlaylist");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cache service first: AudioService binds it in onCreate.
		bindable(AudioCacheService.class, "com.obvavik.raghebmustafa.AudioCache.action.START");
		bindable(AudioService.class, "com.obvavik.raghebmustafa.audio.action.START");
		bindable(AudioService.class, "com.obvavik.raghebmustafa.audio.action.PLAY");
	}

	/**
	 * The running instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	private static void clear(Class<?> owner, String field) {
		try {
			java.lang.reflect.Field staticField = owner.getDeclaredField(field);
			staticField.setAccessible(true);
			staticField.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Answers binds with this action and service as Android does.
	 */
	private void bindable(Class<? extends Service> serviceClass, String action) {
		Intent intent = new Intent(action, null, app, serviceClass);
		system.setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
	}

	/**
	 * Delivers every started intent and runs every looper until all is idle.
	 */
	void idle() {
		for (int round = 0; round < 100; round++) {
			boolean busy = false;
			Intent intent;
			while ((intent = system.getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
				ShadowLooper.idleMainLooper();
			}
			if (!busy && system.peekNextStartedService() == null) {
				return;
			}
		}
	}

	/**
	 * Hands an intent to its service as startService does.
	 */
	void start(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
