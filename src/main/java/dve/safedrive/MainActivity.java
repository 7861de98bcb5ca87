/*
 * Shows a gauge of the peak g-force reported by RemoteService and a button that starts or stops
 * that service. Whether the service runs is persisted in the "Service" preferences, so a new
 * instance of the screen restores the red button and binds again. Once bound,
 * RemoteServiceConnection stores the remote interface in remoteService. A timer then polls it
 * every 12 seconds on the main thread, turning the reading into an arrow angle and text. Each poll
 * resets the service's peak, so every reading covers only the interval since the previous poll.
 */
package dve.safedrive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	Button StartStop;
	DecimalFormat formatGForce;
	Intent i;
	ImageView img;
	
	/**
	 * The file name and key hold whether the user started the service; startService writes true,
	 * stopService writes false, and onCreate and the click handler read it back.
	 */
	public final String SETTINGS_NAME = "Service";
	public final String SERVICE_RUNNING_STATE = "isServiceRunningState";
	
	SharedPreferences settings;
	
	/**
	 * Mirrors the stored flag; onResume uses it to decide whether to bind again.
	 */
	boolean serviceFlag;
	
	private IMyRemoteService remoteService;
	private RemoteServiceConnection conn = null;
	
	private Timer timer = new Timer();
	final Handler handler = new Handler();
	TimerTask scanTask;
	
	/**
	 * startDeg is the angle the arrow currently rests at and endDeg the target of the next
	 * animation, both in degrees between 0 and MAX_DEGREES.
	 */
	float startDeg = 0;
	float endDeg = 235;
	private final float MAX_DEGREES = 235;
	
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		formatGForce = new DecimalFormat("0.##");
		
		img = (ImageView) findViewById(R.id.ImageViewStrelka);
		StartStop = (Button) findViewById(R.id.ButtonStartStopService);
		
		settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		serviceFlag = settings.getBoolean(SERVICE_RUNNING_STATE, false);
		
		if (serviceFlag){
			bindService();
			StartStop.setBackgroundResource(R.drawable.button_red);
		}
			
		// The flag is reread before toggling so the button acts on the stored state rather than on
		// a value left from an earlier screen.
		StartStop.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
							serviceFlag = settings.getBoolean(SERVICE_RUNNING_STATE, false);
							
							startService();

						} catch (NullPointerException e) {
							
						} catch (RuntimeException e) {

						}
					}
				});
		
		// TimerTask runs on the timer's own thread, so the work is posted to the Handler created
		// on the main thread, where views may be touched.
		scanTask = new TimerTask() {
			  public void run() {
			  	  handler.post(new Runnable() {
			  		  public void run() {
			  			  if (conn != null)
							invokeService();
			  		  }
			  	  });
			    }};
		// The first poll comes after 2 seconds, then one every 12 seconds until onDestroy cancels
		// the timer.
		timer.schedule(scanTask, 2000, 12000);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemConfigure:
			i = new Intent(this, Preferences.class);
			startActivity(i);
			makeToast(getString(R.string.ToastKonfiguracija));
			break;
			
		case R.id.itemHelp:
			i = new Intent(this, Help.class);
			startActivity(i);
		break;
		
		case R.id.itemAbout:
			i = new Intent(this, About.class);
			startActivity(i);
		break;
	
		}
		
		// Returns true for every item, including ones not matched above.
		return true;
	}
	
	/**
	 * Builds a long, vertically centred toast from the custom toast layout, with the app icon next
	 * to the given text.
	 */
	public void makeToast(String toastText) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.ic_launcher_safedrive);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(toastText);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

	}
	
	
	/**
	 * Acts as a toggle: a running service is stopped; otherwise it is started first and then
	 * bound, so it keeps running when the activity unbinds in onPause.
	 */
	private void startService(){
		try{
			if(serviceFlag){
				stopService();
				makeToast(getString(R.string.ToastStopService));
			}else{
				Intent i = new Intent();
				i.setClass(MainActivity.this, RemoteService.class);
				
				startService(i);
				
				settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean(SERVICE_RUNNING_STATE, true);
				serviceFlag = true;
				edit.commit();
				StartStop.setBackgroundResource(R.drawable.button_red);
				
				bindService();
				
				makeToast(getString(R.string.ToastStartService));
			}
		} catch(NullPointerException e){
			makeToast(getString(R.string.ToastGreskaPriStartuvanjeServis));
		} catch(RuntimeException e){

		}
	}
	
	/**
	 * Stops the service, stores false, turns the button green and finally unbinds, in that order.
	 */
	private void stopService(){
		try{
			Intent i = new Intent();
			i.setClass(MainActivity.this, RemoteService.class);
			
			stopService(i);
			
			settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(SERVICE_RUNNING_STATE, false);
			serviceFlag = false;
			edit.commit();
			StartStop.setBackgroundResource(R.drawable.button_green);
			
			releaseService();
		} catch(NullPointerException e){

		} catch(RuntimeException e){
			
		}
	}

	/**
	 * Also a toggle: it binds only when no connection exists, and a second call releases the
	 * existing one instead.
	 */
	private void bindService() {
		try {
			if (conn == null) {
				conn = new RemoteServiceConnection();
				Intent i = new Intent();
				i.setClass(MainActivity.this, RemoteService.class);
				bindService(i, conn, Context.BIND_AUTO_CREATE);
			} else {
				releaseService();			
			}
		} catch (Exception e) {
			
		}
	}
	
	private void releaseService() {
		try {
			if (conn != null) {
				unbindService(conn);
				conn = null;
			}
		} catch (Exception e) {

		}
	}
	
	private void invokeService() {
		if (conn != null) {
			try{
				// Until onServiceConnected has set remoteService, this throws
				// NullPointerException, which is caught, so that tick changes nothing.
				double value = remoteService.getGForce();
				getDegRotation(value);
				rotateGaugeArrow();
				TextView t = (TextView) findViewById(R.id.TextViewGforceMeasurement);
				t.setText(formatGForce.format(value));
				
				// Clears the service's peak so the next poll reports only the maximum reached
				// after this one.
				remoteService.resetMaxG();
			}catch(RemoteException | NullPointerException e){
				
			}
			
		}
	}

	
	public void rotateGaugeArrow(){
		Interpolator i = new AccelerateDecelerateInterpolator();
		Animation anim = new RotateAnimation(startDeg, endDeg, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		// Fill-after keeps the arrow drawn at the end angle once the 2-second animation finishes.
		anim.setFillAfter(true);
		anim.setDuration(2000);
		anim.setInterpolator(i);
		anim.setRepeatCount(0);
		img.startAnimation(anim);
		// The next animation then starts from where this one stopped instead of from zero.
		startDeg = endDeg;
	}
	
	// Maps the g value (0..5 g) onto the gauge angle, capped at MAX_DEGREES
	public void getDegRotation(double gValue){
		// For 2.5 g, deg is 0.5 and endDeg is 117.5; for 6 g, deg is 1.2, so endDeg is capped at
		// 235.
		float deg = (float) (gValue / 5);
		
		if(deg > 1){
			
			endDeg = MAX_DEGREES;
		}else
			endDeg = deg * MAX_DEGREES;
		
	}
	   
	@Override
	public void onPause() {
		
		// unbind from the service when the screen is not visible
		releaseService();
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		releaseService();
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause unbinds, so a running service is bound again when the screen comes back.
		if (serviceFlag && conn == null)
			bindService();
	}
	
	/**
	 * A disconnect clears remoteService but leaves conn set, so polling continues and the
	 * resulting NullPointerException is caught in invokeService.
	 */
	class RemoteServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			remoteService = IMyRemoteService.Stub.asInterface(boundService);
		}
		
		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
		}
	}
}
