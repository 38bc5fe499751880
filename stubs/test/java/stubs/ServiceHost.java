/*
 * Stand-in for Android's part in running LocationService, which Robolectric leaves out: it
 * creates the service when it is started, hands its binder to the bind, and unbinds and
 * destroys it when the client unbinds.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.symelin.pinpointgis.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceHost {
    private final Application app;
    private final ServiceController<LocationService> controller;
    private boolean running = false;

    /** Call before the service is started and bound. */
    public ServiceHost(Application app) {
        this.app = app;
        Intent intent = new Intent(app, LocationService.class);
        controller = Robolectric.buildService(LocationService.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), controller.get().onBind(intent));
    }

    /** Runs what the app asked for since the last call: a start, a bind, an unbind. */
    public void run() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && !running) {
            controller.create().startCommand(0, 1);
            running = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (running && !shadowOf(app).getUnboundServiceConnections().isEmpty()) {
            controller.unbind().destroy();
            running = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public LocationService service() {
        return controller.get();
    }
}
