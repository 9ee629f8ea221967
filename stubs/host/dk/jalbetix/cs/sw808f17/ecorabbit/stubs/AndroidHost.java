// Stand-in for the parts of the Android system that Robolectric, the host here, leaves to its
// caller: it runs the main looper in step with real time, creates and starts the services that the
// app starts, destroys those it stops, lists the running ones in ActivityManager, and binds
// AuthenticationService.
package dk.jalbetix.cs.sw808f17.ecorabbit.stubs;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dk.jalbetix.cs.sw808f17.ecorabbit.AuthenticationService;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    /** Builds the real AuthenticationService and hands its binder to every bind. */
    public static void bindAuthentication() {
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<AuthenticationService> service = Robolectric.buildService(AuthenticationService.class).create();
        ComponentName name = new ComponentName(application, AuthenticationService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
    }

    /** Runs the host for the given real time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the host until the condition holds; false if it did not within the given real time. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        boolean changed = false;
        while ((intent = application.getNextStartedService()) != null) {
            ServiceController<? extends Service> service = running.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                running.put(intent.getComponent().getClassName(), service);
                changed = true;
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                changed = true;
            }
        }
        if (changed) {
            listRunningServices();
        }
    }

    /** Whether the app's service of that class runs. */
    public static boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    /** Destroys every running service, as the end of the process does. */
    public static void stopAll() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        listRunningServices();
    }

    private static void listRunningServices() {
        Application application = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application.getPackageName(), name);
            services.add(info);
        }
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
