package dve.safedrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

/**
 * Samples the accelerometer and tracks the peak g-force for bound clients. It opens
 * DetermineAccident once the configured threshold is passed.
 */
public class RemoteService extends Service {
	
	float xKon, yKon, zKon;
	private float MAX_G_FORCE;
	
	/**
	 * Peak since the last resetMaxG. MainActivity reads it and then resets it.
	 */
	double maxValueGforce = 0;
	double gforce = 0;

	
	SharedPreferences settings;
	
	/**
	 * Latch so that one crossing of the threshold launches DetermineAccident only once, until
	 * resethasInvoked or a write to the "hasInvokedDetermine" preference.
	 */
	boolean hasInvokedDetermine = false;
	
	private List<Sensor> sensors;
	private SensorManager myManager;
	private Sensor accSensor;
	
	private NotificationManager nm;
	boolean isServiceStarted;
	
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	// SharedPreferences holds its listeners weakly, so this field keeps the one registered in onCreate.
	private SharedPreferences.OnSharedPreferenceChangeListener hasInvokedListener;
	
	// Its stub overrides its methods following .aidl file
	private IMyRemoteService.Stub myRemoteServiceStub = new IMyRemoteService.Stub() {
			
			@Override
			public void resetMaxG() throws RemoteException {
				maxValueGforce = 0;
			}

			@Override
			public boolean isServiceStarted() throws RemoteException {
				return isServiceStarted;
			}

			@Override
			public double getGForce() throws RemoteException {
				return maxValueGforce;
			}

			@Override
			public void resethasInvoked() {
				hasInvokedDetermine = false;
			}
		};
	
		
	@Override
	public IBinder onBind(Intent arg0) {
		// Hand the stub to the bound client
		Log.d(getClass().getSimpleName(), "onBind()");
		return myRemoteServiceStub;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag"); 
		// Held from onCreate to onDestroy, where it is released.
		wl.acquire();
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The threshold is a string preference and defaults to 3 g. It is read only here, so a
		// change takes effect only when the service is created again. Non-numeric text throws
		// NumberFormatException.
		MAX_G_FORCE = Float.valueOf(settings.getString("gforce", "3"));
		
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("hasInvokedDetermine", false);
		edit.commit();
		
		settings
				.registerOnSharedPreferenceChangeListener(hasInvokedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						// Any change of this key re-arms the latch, whatever the new value. The
						// write above comes before registration, so it does not trigger this.
						if (key.equals("hasInvokedDetermine"))
							hasInvokedDetermine = false;

					}
				});

		
		myManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification();

		isServiceStarted = true;
		
		// If the device has no accelerometer, accSensor stays null.
		if (sensors.size() > 0) {
			accSensor = sensors.get(0);
		}
		myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);

	}
		
	private void showNotification(){
	    // In this sample, we'll use the same text for the ticker and the expanded notification
	    CharSequence text = getText(R.string.ServiceStartedId);

	    // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	            new Intent(this, MainActivity.class), 0);

	    // Set the icon, scrolling text and timestamp, and the info for the views that show in the
	    // notification panel.
	    Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher_safedrive)
	            .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(getText(R.string.ServiceTitle))
	            .setContentText(getText(R.string.ServiceSum)).setContentIntent(contentIntent).build();
	    
	    // Send the notification.
	    // We use a string id because it is a unique number.  We use it later to cancel.
	    nm.notify(R.string.ServiceStartedId, notification);
	}
		
	private void updateGForce(float x, float y, float z) {
		
		// Gravity is included, so a device at rest reads about 1 g. For example, (0, 0, 9.81)
		// gives 1.0, and a magnitude of 29.4 m/s² gives about 3 g.
		gforce = (Math.sqrt(x*x + y*y + z*z) / SensorManager.GRAVITY_EARTH);
		
			if(gforce > maxValueGforce){
				maxValueGforce = gforce;
			}
			 
	        
	        // The test is strictly greater than, so with the default 3 the magnitude must exceed
	        // about 29.4 m/s².
	        if (gforce > MAX_G_FORCE && !hasInvokedDetermine) {
				// Stored as true as well, so that the false written later is a change: writing the value a
				// key already holds notifies no listener. The write re-arms, so the latch is set after it.
				settings.edit().putBoolean("hasInvokedDetermine", true).commit();
				hasInvokedDetermine = true;
				
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// A service has no task of its own, so starting an activity from it needs
				// NEW_TASK.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setClass(RemoteService.this, DetermineAccident.class);
				startActivity(callIntent);
	        }
	}
	
	// Sensor listeners
	private final SensorEventListener mySensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			xKon = event.values[0];
			yKon = event.values[1];
			zKon = event.values[2];
			updateGForce(event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				switch (accuracy) {
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:

					break;
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		isServiceStarted = false;
		myManager.unregisterListener(mySensorListener);
		// Same id as in showNotification, so this removes that notification.
		nm.cancel(R.string.ServiceStartedId);
		wl.release();
		Log.d(getClass().getSimpleName(), "onDestroy()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isServiceStarted = true;
	}

	
}
