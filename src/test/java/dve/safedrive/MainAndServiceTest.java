/*
 * Robolectric tests for MainActivity's start/stop button, g-meter and menu, and for
 * RemoteService's accelerometer handling, binder, notification and wake lock. A fake accelerometer
 * is added before each test, and accelerate sends one reading to every listener registered on the
 * SensorManager, so a service must be created first for a reading to reach it. Readings reach
 * MainActivity only through the service binder, which its timer polls; the gauge test therefore
 * binds a real service, sleeps and idles the main looper. The threshold test follows the re-arm
 * rule: after one DetermineAccident start, further readings start nothing until
 * hasInvokedDetermine is set false or resethasInvoked is called.
 */
package dve.safedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** MainActivity and RemoteService. */
@RunWith(RobolectricTestRunner.class)
public class MainAndServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = app.getSystemService(SensorManager.class);
	/**
	 * A sensor Robolectric creates; it exists for the service only after deviceHasAnAccelerometer
	 * adds it.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void deviceHasAnAccelerometer() {
		shadowOf(sensors).addSensor(accelerometer);
	}

	/** One reading of the given g, split over x and z so that only the magnitude gives it. */
	private void accelerate(double g) {
		// 9.80665 m/s² is one standard g, and 0.6² + 0.8² = 1 keeps the magnitude at a; for 2.5 g,
		// a ≈ 24.52, x ≈ 14.71 and z ≈ 19.61.
		float a = (float) (g * 9.80665);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.6f * a, 0, 0.8f * a }).build());
	}

	private String nextStartedActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Gives null when nothing was started, so a test can assert that no screen opened.
		return next == null ? null : next.getComponent().getClassName();
	}

	private boolean toastShown(int text) {
		// MainActivity's toasts are custom views, found here by their text in the view with id
		// text.
		return ShadowToast.showedCustomToast(app.getString(text), R.id.text);
	}

	@Test
	public void startStopButtonStartsBindsStopsAndUnbindsTheService() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button startStop = main.findViewById(R.id.ButtonStartStopService);
		// Private preferences file "Service", where isServiceRunningState records whether the
		// button last started the service.
		SharedPreferences state = app.getSharedPreferences("Service", 0);

		startStop.performClick();
		assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertTrue(state.getBoolean("isServiceRunningState", false));
		assertEquals(R.drawable.button_red, shadowOf(startStop.getBackground()).getCreatedFromResId());
		assertTrue(toastShown(R.string.ToastStartService));

		startStop.performClick();
		assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		assertFalse(state.getBoolean("isServiceRunningState", true));
		assertEquals(R.drawable.button_green, shadowOf(startStop.getBackground()).getCreatedFromResId());
		assertTrue(toastShown(R.string.ToastStopService));

		// Written by hand with no service running: a new MainActivity trusts this flag, binds and
		// shows the red button.
		state.edit().putBoolean("isServiceRunningState", true).commit();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(R.drawable.button_red,
				shadowOf(again.get().findViewById(R.id.ButtonStartStopService).getBackground()).getCreatedFromResId());

		// Back from another screen, the gauge is bound again; once destroyed, its poll stops.
		again.pause().resume();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// The scheduled time of the poll's latest run; if the task still ran during the 2.5 s
		// sleep after destroy, this value would change.
		long lastPoll = again.get().scanTask.scheduledExecutionTime();
		again.pause().stop().destroy();
		Thread.sleep(2500);
		assertEquals(lastPoll, again.get().scanTask.scheduledExecutionTime());
	}

	@Test
	public void gMeterShowsThePeakTurnsTheNeedleAndResetsThePeak() throws Exception {
		RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
		// Registering the real service's binder lets MainActivity's bindService connect to it, so
		// the gauge reads real readings.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), service.onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ButtonStartStopService).performClick();
		// Runs the queued connection callback, so MainActivity holds the binder before readings
		// arrive.
		shadowOf(Looper.getMainLooper()).idle();

		accelerate(1);
		accelerate(2.5);
		accelerate(2);
		// Three seconds of real time let MainActivity's poll run at least once against the service
		// before the looper is idled.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("2.5", ((TextView) main.findViewById(R.id.TextViewGforceMeasurement)).getText().toString());
		// The peak 2.5 g, not the last reading 2 g, is shown and turns the needle to 117.5
		// degrees.
		assertEquals(117.5f, main.endDeg, 0.01f);
		assertNotNull(main.findViewById(R.id.ImageViewStrelka).getAnimation());
		// The peak is back at 0 after the poll, so reading the gauge also resets the service's
		// maximum.
		assertEquals(0, IMyRemoteService.Stub.asInterface(service.onBind(null)).getGForce(), 0);
		main.getDegRotation(6);
		// 6 g turns the needle to 235 degrees.
		assertEquals(235f, main.endDeg, 0);
	}

	@Test
	public void menuOpensPreferencesHelpAndAbout() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu that the action bar would hand to onCreateOptionsMenu.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.ButtonStartStopService)).getMenu();
		// true means the menu inflated into this PopupMenu's menu is to be shown.
		assertTrue(main.onCreateOptionsMenu(menu));

		main.onOptionsItemSelected(menu.findItem(R.id.itemConfigure));
		assertEquals(Preferences.class.getName(), nextStartedActivity());
		assertTrue(toastShown(R.string.ToastKonfiguracija));
		main.onOptionsItemSelected(menu.findItem(R.id.itemHelp));
		assertEquals(Help.class.getName(), nextStartedActivity());
		main.onOptionsItemSelected(menu.findItem(R.id.itemAbout));
		assertEquals(About.class.getName(), nextStartedActivity());
	}

	@Test
	public void binderGivesThePeakSinceTheLastReset() throws Exception {
		IMyRemoteService binder = IMyRemoteService.Stub
				.asInterface(Robolectric.buildService(RemoteService.class).create().get().onBind(null));
		accelerate(2);
		accelerate(1.5);
		// The peak of 2 g and 1.5 g is 2; the 1e-4 tolerance covers the float rounding in
		// accelerate.
		assertEquals(2, binder.getGForce(), 1e-4);
		binder.resetMaxG();
		accelerate(1.2);
		// After resetMaxG the next reading, 1.2 g, becomes the peak even though it is below the
		// old 2 g.
		assertEquals(1.2, binder.getGForce(), 1e-4);
	}

	@Test
	public void notificationAndWakeLockLastWhileTheServiceRuns() throws Exception {
		ServiceController<RemoteService> controller = Robolectric.buildService(RemoteService.class).create();
		IMyRemoteService binder = IMyRemoteService.Stub.asInterface(controller.get().onBind(null));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

		// The notification is posted under the id R.string.ServiceStartedId while the service
		// lives and is gone after destroy.
		assertNotNull(shadowOf(notifications).getNotification(R.string.ServiceStartedId));
		assertTrue(wakeLock.isHeld());
		assertTrue(binder.isServiceStarted());
		controller.destroy();
		assertNull(shadowOf(notifications).getNotification(R.string.ServiceStartedId));
		assertFalse(wakeLock.isHeld());
		assertFalse(binder.isServiceStarted());
	}

	@Test
	public void overTheThresholdDetermineAccidentOpensOnceUntilReArmed() throws Exception {
		ServiceController<RemoteService> controller = Robolectric.buildService(RemoteService.class).create();
		accelerate(2.9);
		// With no gforce setting saved, 2.9 g opens nothing but 3.5 g opens DetermineAccident.
		assertNull(nextStartedActivity());
		accelerate(3.5);
		assertEquals(DetermineAccident.class.getName(), nextStartedActivity());
		accelerate(4);
		// Once DetermineAccident has been started, 4 g opens nothing until detection is re-armed.
		assertNull(nextStartedActivity());

		System.gc();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// Re-arming through the shared preference is enough for the next reading to open the
		// screen again.
		settings.edit().putBoolean("hasInvokedDetermine", false).commit();
		accelerate(4);
		assertEquals(DetermineAccident.class.getName(), nextStartedActivity());
		// Re-arming through the binder call works the same way as through the preference.
		IMyRemoteService.Stub.asInterface(controller.get().onBind(null)).resethasInvoked();
		accelerate(4);
		assertEquals(DetermineAccident.class.getName(), nextStartedActivity());
		controller.destroy();

		// The threshold is saved as a string and read when a service is created, so a new service
		// is built after saving; 2 g is now above 1.5 g and opens the screen.
		settings.edit().putString("gforce", "1.5").commit();
		Robolectric.buildService(RemoteService.class).create();
		accelerate(2);
		assertEquals(DetermineAccident.class.getName(), nextStartedActivity());
	}
}
