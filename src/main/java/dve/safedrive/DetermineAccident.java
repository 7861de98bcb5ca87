/*
 * Checks whether the car is still moving before raising the alarm. About 0.5 s after creation the
 * timer starts GPS updates, and on the next tick, 6 s later, it stops them and looks at how many
 * fixes were fast and accurate. With more than one such fix it clears the "hasInvokedDetermine"
 * flag and closes. Otherwise it starts Accident with the last coordinates and speed. The manual
 * button starts Accident at once without extras, and onResume and onPause start and stop listening
 * as well.
 */
package dve.safedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class DetermineAccident extends Activity implements LocationListener  {
	Button prekin;
	Button kopceNesrekja;

	private String xCoord = null;
	private String yCoord = null;
	private String speed = null;
	/**
	 * Counts fixes with speed above 5 m/s and accuracy better than 10 m; each one is taken as
	 * evidence that the vehicle is still driving.
	 */
	private int brojspeednad = 0;
	private double spd=0;
	/**
	 * Counts timer ticks: tick 0 (at 500 ms) starts listening, and tick 1 (at 6500 ms) makes the
	 * decision.
	 */
	private int counter = 0;

	final Handler handler = new Handler();
	private Timer timer = new Timer();
	TimerTask scanTask;
	SharedPreferences settings;

	
	private LocationManager myManager;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.determine_accident);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		prekin = (Button) findViewById(R.id.ButtonPrekinDetermineAccident);
		kopceNesrekja = (Button) findViewById(R.id.ButtonStartuvajNesrekja);
		
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake); 
		
		/*
		 * Prekinuvanje na servisot
		 */
		prekin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetInvokedService();
				finish();
			}
		});

		/*
		 * Rachno startuvanje na alarmot za nesrekja
		 */
		kopceNesrekja.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent accidentIntent = new Intent(
						DetermineAccident.this, Accident.class);
				
				// No extras are attached here, so Accident gets null extras and sends its message
				// without coordinates.
				stopListening();
				timer.cancel();
				startActivity(accidentIntent);
				finish();

			}
		});

		
		myManager= (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		

		scanTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {

						if (counter == 0) {
							startListening();
						} else if (counter == 1) {
							stopListening();
							timer.cancel();

							// Example: three qualifying fixes give brojspeednad 3 > 1, so no alarm
							// is raised; one fix or none starts Accident.
							if (brojspeednad > 1) {
								resetInvokedService();
								timer.cancel();
								finish();
							} else {
								Intent accidentIntent = new Intent(DetermineAccident.this, Accident.class);
								accidentIntent.putExtra("xCoord", xCoord);
								accidentIntent.putExtra("yCoord", yCoord);
								accidentIntent.putExtra("speed", String.valueOf(spd));
								startActivity(accidentIntent);
								timer.cancel();
								finish();
							}
						}
						counter++;
					}
				});
			}
		};
		timer.schedule(scanTask, 500, 6000);

	}
	
	protected void onDestroy(){
		stopListening();
		timer.cancel();
		resetInvokedService();
		super.onDestroy();
			
		
	}
	protected void onPause(){
		
		stopListening();
		// The check's timer runs on while the screen is paused; onDestroy cancels it.
		super.onPause();
	}
	protected void onResume(){
		
		startListening();
		super.onResume();
	}
	

	private void startListening(){
		// Zero minimum time and zero minimum distance deliver every GPS fix to onLocationChanged.
		myManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}
	private void stopListening(){
		if(myManager!=null)
			myManager.removeUpdates(this);
	}
	

	@Override
	public void onLocationChanged(Location location) {
		// Every fix overwrites these values, so Accident receives the last one. xCoord holds the
		// latitude and yCoord the longitude, and both end up in the SMS.
		xCoord = String.valueOf(location.getLatitude());
		yCoord = String.valueOf(location.getLongitude());
		speed = String.valueOf(location.getSpeed());
		spd= location.getSpeed();
		if ((spd > 5) && (location.getAccuracy() < 10)) {
			brojspeednad += 1;
		}

	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Clears the same "hasInvokedDetermine" flag in the default preferences that Accident clears.
	 */
	public void resetInvokedService() {
		SharedPreferences.Editor edit= settings.edit();
		edit.putBoolean("hasInvokedDetermine", false);
		edit.commit();
    }
}
