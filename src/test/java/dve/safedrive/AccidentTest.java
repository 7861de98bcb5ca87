/*
 * Robolectric tests that drive DetermineAccident and Accident through simulated GPS fixes, button
 * clicks, the vibrator and media player shadows, and the SMS manager shadow. Before each test a
 * default ringtone and an isms binder are registered, and hasInvokedDetermine is set to true, so a
 * test can see a screen write false to re-arm detection. Every screen opened through open is kept
 * in opened and destroyed after the test. Timed behaviour is checked by sleeping real time and
 * then running whatever the main looper has queued, which makes these tests take several seconds
 * each.
 */
package dve.safedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** DetermineAccident and Accident. */
@RunWith(RobolectricTestRunner.class)
public class AccidentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's default preferences, read by the screens under test: hasInvokedDetermine,
	 * ringtone, includeLocation and brojPrvaPomosh are all set or checked through this object.
	 */
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private final Vibrator vibrator = app.getSystemService(Vibrator.class);

	/**
	 * Controllers in the order the screens were opened; tests use opened.get(1) to reach the
	 * second screen, so this order matters.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** The phone's parts: a default ringtone, and the SMS service that SmsManager asks for a subscription. */
	@Before
	public void ringtoneAndSmsServiceAndAnInvokedDetermine() {
		// Robolectric's MediaPlayer shadow must have media info registered for a data source
		// before it can play it, so the default ringtone is registered before any Accident opens.
		ring(Settings.System.DEFAULT_RINGTONE_URI.toString());
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new SmsService()));
		smsManager().clearLastSentMultipartTextMessageParams(); // SmsManager.getDefault() outlives a test
		// Starts each test armed as true, so a later false can only come from a screen re-arming
		// detection.
		settings.edit().putBoolean("hasInvokedDetermine", true).commit();
	}

	/**
	 * Delegate behind the isms proxy: only asBinder is given, returning a fresh Binder on each
	 * call.
	 */
	public static class SmsService {
		public IBinder asBinder() {
			return new Binder();
		}
	}

	/** Closes the screens, so that no timer of theirs runs on into the next test. */
	@After
	public void destroyOpenedScreens() {
		for (ActivityController<?> controller : opened)
			controller.destroy();
	}

	/**
	 * setup takes the screen through create, start and resume, and recording the controller lets
	 * destroyOpenedScreens close it afterwards.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	private static void ring(String uri) {
		// Registers a 3000 ms clip with no preparation delay, so a MediaPlayer given this URI
		// reaches STARTED at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Sleeps real time so the screens' timers can expire, then runs everything they have posted to
	 * the main looper.
	 */
	private static void waitForTimers(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Accident openAccident(Intent intent) {
		return open(Accident.class, intent);
	}

	/**
	 * Longitude is always 21.43 and the time is now; tests vary the latitude so the asserts can
	 * tell which fix ended up in an Intent.
	 */
	private static Location fix(double latitude, float speed, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(21.43);
		fix.setSpeed(speed);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/**
	 * Delivers each fix to the registered location listeners, then idles the main looper so their
	 * callbacks have run before the test continues.
	 */
	private void gps(Location... fixes) {
		for (Location fix : fixes)
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void movingClosesAndReArmsStoppedOpensAccidentWithTheLastFix() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DetermineAccident moving = open(DetermineAccident.class, null);
		// The first screen hears two fast, accurate fixes, which this test expects to make it
		// close without opening Accident.
		gps(fix(41.1, 20, 5), fix(41.2, 20, 5));
		DetermineAccident stopped = open(DetermineAccident.class, null);
		// The second activity hears only these: one fast but inaccurate, one slow.
		gps(fix(41.3, 20, 50), fix(41.4, 1.5f, 5));
		opened.get(1).pause(); // the screen locks; the check goes on
		// 7.5 s of real time is, as this test expects, enough for the paused second screen's check
		// to finish on its own.
		waitForTimers(7500);

		assertTrue(moving.isFinishing());
		assertTrue(stopped.isFinishing());
		assertFalse(settings.getBoolean("hasInvokedDetermine", true));
		// The next started activity must be Accident carrying the last fix: latitude 41.4,
		// longitude 21.43 and speed 1.5f, which arrive as the strings "41.4", "21.43" and "1.5";
		// the fast fix with accuracy 50 is not the one used.
		Intent accident = shadowOf(app).getNextStartedActivity();
		assertEquals(Accident.class.getName(), accident.getComponent().getClassName());
		assertEquals("41.4", accident.getStringExtra("xCoord"));
		assertEquals("21.43", accident.getStringExtra("yCoord"));
		assertEquals("1.5", accident.getStringExtra("speed"));
		// getNextStartedActivity consumes intents in order, so null here proves only one Accident
		// was started: the moving screen opened none.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void determineButtonsCancelOrOpenAccidentAtOnce() {
		DetermineAccident cancelled = open(DetermineAccident.class, null);
		cancelled.findViewById(R.id.ButtonPrekinDetermineAccident).performClick();
		assertTrue(cancelled.isFinishing());
		assertFalse(settings.getBoolean("hasInvokedDetermine", true));

		DetermineAccident confirmed = open(DetermineAccident.class, null);
		confirmed.findViewById(R.id.ButtonStartuvajNesrekja).performClick();
		Intent accident = shadowOf(app).getNextStartedActivity();
		assertEquals(Accident.class.getName(), accident.getComponent().getClassName());
		// Confirmed by hand, Accident is started with no extras at all, so it has no coordinates
		// to send.
		assertNull(accident.getExtras());
		assertTrue(confirmed.isFinishing());
	}

	@Test
	public void alarmVibratesAndLoopsTheDefaultOrChosenRingtone() {
		Accident alarm = openAccident(null);
		assertTrue(shadowOf(vibrator).isVibrating());
		// A repeat index of 0 makes the vibration pattern loop from its start until it is
		// cancelled.
		assertEquals(0, shadowOf(vibrator).getRepeat());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarm.mp).getState());
		assertTrue(alarm.mp.isLooping());

		String chosen = "content://media/internal/audio/media/7";
		// The chosen ringtone is registered with the shadow before its screen opens, or the player
		// could not be given it as a data source.
		ring(chosen);
		settings.edit().putString("ringtone", chosen).commit();
		Accident chosenAlarm = openAccident(null);
		assertEquals(DataSource.toDataSource(chosen), shadowOf(chosenAlarm.mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(chosenAlarm.mp).getState());
	}

	@Test
	public void cancelButtonReArmsAndCloses() {
		Accident alarm = openAccident(null);
		alarm.findViewById(R.id.ButtonPrekinNaAlert).performClick();
		assertTrue(alarm.isFinishing());
		assertFalse(settings.getBoolean("hasInvokedDetermine", true));
	}

	@Test
	public void callButtonCallsTheEmergencyNumberAndStopsAlarmAndSms() throws Exception {
		// Built outside open, with no numbers saved yet, so the click must only show the no-number
		// toast and start nothing.
		ActivityController<Accident> noNumber = Robolectric.buildActivity(Accident.class).setup();
		noNumber.get().findViewById(R.id.ButtonJaviSeItniSluzbi).performClick();
		assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.ToastNemaTelefonskiBrojVoPref), R.id.text));
		assertNull(shadowOf(noNumber.get()).getNextStartedActivity());
		// Destroyed here because it is not in opened, so destroyOpenedScreens would not close it.
		noNumber.pause().stop().destroy();

		saveNumbers("070111222");
		settings.edit().putString("brojPrvaPomosh", "194").commit();
		Accident alarm = openAccident(null);
		alarm.findViewById(R.id.ButtonJaviSeItniSluzbi).performClick();
		Intent call = shadowOf(alarm).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to brojPrvaPomosh, 194, and not to the saved list number 070111222.
		assertEquals("tel:194", call.getDataString());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(alarm.mp).getState());
		// 16 s is past the 15 s at which the SMS would go out, so null proves the call button
		// cancelled it.
		waitForTimers(16000);
		assertNull(smsManager().getLastSentMultipartTextMessageParams());
	}

	@Test
	public void after15SecondsTheSavedTextGoesToEveryNumberWithOrWithoutLocation() throws Exception {
		// The list shows the newest number first (see SettingsTest), so sending in list order ends
		// with 070111222, the one checked as last sent.
		saveNumbers("070111222", "070333444");
		ActivityController<PrefSms> editor = Robolectric.buildActivity(PrefSms.class).setup();
		((EditText) editor.get().findViewById(R.id.EditTextSmsMessagePref)).setText("Pomosh");
		editor.get().findViewById(R.id.ButtonZacuvajPoraka).performClick();
		// The extras DetermineAccident would pass, all as strings.
		Intent withFix = new Intent().putExtra("xCoord", "41.99").putExtra("yCoord", "21.43").putExtra("speed", "0.0");

		openAccident(withFix);
		waitForTimers(16000);
		assertTrue(ShadowToast.showedToast("poraka do 070333444"));
		assertTrue(ShadowToast.showedToast("poraka do 070111222"));
		ShadowSmsManager.TextMultipartParams sent = smsManager().getLastSentMultipartTextMessageParams();
		assertEquals("070111222", sent.getDestinationAddress());
		// The saved text is followed by " X:" with the x coordinate and " Y:" with the y
		// coordinate; the parts are joined because the multipart send may split the message.
		assertEquals("Pomosh X:41.99 Y:21.43", String.join("", sent.getParts()));

		settings.edit().putBoolean("includeLocation", false).commit();
		openAccident(withFix);
		// Index 1 is the second Accident; pausing it shows the countdown and the send still run
		// while the screen is not in front.
		opened.get(1).pause(); // the screen locks before the 15 s are up
		waitForTimers(16000);
		// With includeLocation false only the saved text is sent, with no coordinates.
		assertEquals("Pomosh", String.join("", smsManager().getLastSentMultipartTextMessageParams().getParts()));
	}

	/** Saves the number list as the app does: through ListaPrefTel, which writes it on pause. */
	private void saveNumbers(String... numbers) {
		ActivityController<ListaPrefTel> list = Robolectric.buildActivity(ListaPrefTel.class).setup();
		for (String number : numbers) {
			((EditText) list.get().findViewById(R.id.EditTextVnesiListaTelBroj)).setText(number);
			list.get().findViewById(R.id.ButtonDodadiVoLista).performClick();
		}
		// The list is written only on pause, so without this step Accident would find no numbers.
		list.pause();
	}

	private static ShadowSmsManager smsManager() {
		// SmsManager.getDefault() is one object for all tests, which is why setup clears its last
		// sent message.
		return shadowOf(SmsManager.getDefault());
	}
}
