package com.selberia.radioAcidJazz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part for the runs and tests: bindService gets the real services, and each
 * service that the app starts runs, as a device would run it.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric lists a bind among the started services; Android starts nothing for it. */
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	/** The screen binds the cache service by its class, and the audio service with its START or PLAY intent. */
	AppHost() throws ReflectiveOperationException {
		// The support library keeps one LocalBroadcastManager for the process; each test's app gets its own,
		// so that a screen left by an earlier test hears nothing of this one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Service audio = bind(new Intent("com.selberia.radioAcidJazz.audio.action.START"), AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		bind(new Intent(), AudioCacheService.class);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) services.get(cls);
	}

	private Service bind(Intent intent, Class<? extends Service> cls) {
		Service service = Robolectric.buildService(cls).create().get();
		services.put(cls, service);
		ComponentName name = new ComponentName(app, cls);
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(name), name, service.onBind(intent));
		return service;
	}

	/** Runs the started services, and those they start in turn, until none is left. */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindIntents.stream().anyMatch(intent::filterEquals)) {
				continue;
			}
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
			} else {
				Service service = services.get(cls);
				if (service == null) {
					service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
					services.put(cls, service);
				}
				service.onStartCommand(intent, 0, ++startId);
			}
			idle();
		}
	}

	/** The screen's station list, measured and laid out as on a 1080 x 1920 screen, so its rows can be touched. */
	static RecyclerView stations(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
