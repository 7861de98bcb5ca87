/*
 * Raises the crash alarm. It vibrates and loops the chosen ringtone, then 15 seconds after
 * creation texts every stored phone number unless the timer has been cancelled first. Coordinates
 * and speed come in as string extras from the launching intent. The message text comes from a
 * private preferences file, and the numbers come from the serialized list kept by ListaPrefTel.
 * The cancel and dial buttons, onPause and onDestroy all clear the "hasInvokedDetermine" flag in
 * the default preferences. The dial button also stops the alarm and the timer, then calls the
 * first-aid number from preferences.
 */
package dve.safedrive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Accident extends Activity {
	Vibrator vib;
	private final String PREFS_NAME = "defaultSmsMessagePrefs";
	private final String DEFAULT_SMS_SAVE = "defaultSmsMessage";
	SharedPreferences settings;
	String msg = null;
	String num = null;
	ArrayList<String> phoneNumbers = new ArrayList<String>();
	/**
	 * This must name the same internal file as ListaPrefTel.SAVENAME, because this class reads the
	 * list that the other one writes.
	 */
	public static final String SAVENAME = "telefonskiBroevi";

	/**
	 * These are filled through String.valueOf, so a missing extra becomes the text "null" rather
	 * than a null reference; SendSms checks for both.
	 */
	String xCoord = null;
	String yCoord = null;
	Double speed =null;

	/**
	 * The handler is created with the activity on the main thread, so runnables posted from the
	 * Timer thread can touch views, toasts and the player.
	 */
	final Handler handler = new Handler();

	private Timer timer = new Timer();

	TimerTask scanTask;
	MediaPlayer mp = new MediaPlayer();

	boolean includeLocation;
	SharedPreferences hasinvokedSettings;
	String ringtonUri ;

	Button dial;
	String inputNumber;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accident);
                
        vib=(Vibrator) getSystemService(VIBRATOR_SERVICE);

        hasinvokedSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // When no ringtone has been chosen in preferences, the system default ringtone URI is
        // used.
        ringtonUri = hasinvokedSettings.getString("ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString());
        
        Button prekiniUzbuna= (Button) findViewById(R.id.ButtonPrekinNaAlert);
        
        // The pattern waits 1000 ms and then vibrates for 300 ms; repeat index 0 below restarts it
        // from the beginning until vib.cancel().
        long[] vibrationPattern= {1000,300};
              
        prekiniUzbuna.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				resetInvokedService();
    				finish();
    			}
        });
        
        
        
        Bundle extras = getIntent().getExtras();

		if (extras != null) 
		{
			xCoord = String.valueOf(extras.getString("xCoord"));
			yCoord = String.valueOf(extras.getString("yCoord"));
			speed = Double.valueOf(extras.getString("speed"));
		}
        
        
        // Media failures are only logged, so the vibration that has already started and the SMS
        // countdown still go ahead without sound.
        try {
        	vib.vibrate(vibrationPattern,0);
        	/*Alarm za vozacot; po 15 sekundi ke se isprati sms*/
        	mp.setDataSource(ringtonUri);
        	mp.prepare();
        	mp.setLooping(true);
        	mp.start();	
        	
        } 
        catch (IllegalArgumentException e) {
        	e.printStackTrace();
        } 
        catch (IllegalStateException e) {
        	e.printStackTrace();
        } 
        catch (IOException e) {
        	e.printStackTrace();
        }

        // Each timer tick is moved onto the main thread; the posted runnable cancels the timer, so
        // in practice only the first tick, 15000 ms after scheduling, sends the messages.
        scanTask= new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {						
						
						SendSms();	
						vib.cancel();
						mp.stop();
						timer.cancel();
					}
				});
			}
		};
		timer.schedule(scanTask, 15000,1000);
		
        dialANumber();
    }
    /**
     * The number is read once, when the activity is created; an empty string means no first-aid
     * number is configured, and pressing the button then only shows a toast.
     */
    private void dialANumber() {

    	try {
	    	dial = (Button) findViewById(R.id.ButtonJaviSeItniSluzbi);
	    	
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			inputNumber = settings.getString("brojPrvaPomosh", "");
			
	    	dial.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if(!inputNumber.equals("")) {
		    			Intent dialNumber = new Intent();
	
		    			resetInvokedService();
		    			vib.cancel();
		    			mp.stop();
		    			vib.cancel();
		    			timer.cancel();
		    			// ACTION_CALL places the call directly instead of opening the dialer with
		    			// the number filled in.
		    			dialNumber.setAction(Intent.ACTION_CALL);
		    			dialNumber.setData(Uri.parse("tel:"+ inputNumber));
		    			try {
		    				startActivity(dialNumber);
		    			} catch (ActivityNotFoundException anfe) {
		    				Log.e("DialANumber", "Dialing the number failed", anfe);
		    			}
	    			}
	    			else {
	    				makeToast(getString(R.string.ToastNemaTelefonskiBrojVoPref));
	    			}
	    		}
	    	});
    	} catch (ActivityNotFoundException anfe) {
    		Log.e("DialANumber", "Dialing the number failed", anfe);
    	}
    }
    
    /**
     * Builds the message text, sends it to each stored number, and toasts the count and each
     * recipient. Example: stored text "Help", includeLocation true (its default), xCoord "41.9",
     * yCoord "21.4" gives "Help X:41.9 Y:21.4". If either coordinate is null or "null", the text
     * is sent alone.
     */
    private void SendSms() {
    	includeLocation = PreferenceManager.getDefaultSharedPreferences(Accident.this).getBoolean("includeLocation", true);
	    msg = getMsg();
        if(msg.equals(null)) {
        	msg = "";
        }
        if(includeLocation){
        	if(xCoord != null && !xCoord.equals("null") && yCoord != null && !yCoord.equals("null")){
        		msg += " X:"+ xCoord + " Y:"+ yCoord;
        	}
        }
        // getNumbers replaces phoneNumbers. If the file is missing or unreadable, the list stays
        // as it was (empty at first), and nothing is sent.
        getNumbers();
    	Toast.makeText(getBaseContext(), "Size: " + String.valueOf(phoneNumbers.size()), Toast.LENGTH_SHORT).show();
    	if (! phoneNumbers.equals(null)) {
	    	
	        for (int i = 0; i < phoneNumbers.size(); i++) {
	        	// Each send has its own try, so a failure for one number still lets the remaining
	        	// numbers be sent.
	        	try {
	        	sendSMS(phoneNumbers.get(i), msg);
	        	Toast.makeText(getBaseContext(), "poraka do " + phoneNumbers.get(i), Toast.LENGTH_SHORT).show();
	        	}
	        	catch (Exception e) {
		        	Toast.makeText(getBaseContext(), "Greska pri isprakajeto na poraka do " + phoneNumbers.get(i), Toast.LENGTH_SHORT).show();
	        	}
	        }
    	}
    }
    
    /**
     * divideMessage splits the text into SMS-sized parts, which are sent together as one multipart
     * message with no sent or delivery callbacks.
     */
    private void sendSMS(String num, String msg) {
    	SmsManager sm = SmsManager.getDefault();
    	ArrayList<String> smstext = sm.divideMessage(msg);    
    	sm.sendMultipartTextMessage(num, null, smstext, null, null);
    }
  
    
    private void getNumbers() {
    	FileInputStream fis;
		try {
			fis = openFileInput(SAVENAME);
	    	ObjectInput ois = new ObjectInputStream(fis);     	
	    	// The file holds an ArrayList<String> written with ObjectOutputStream by
	    	// ListaPrefTel.writeVaiable.
	    	phoneNumbers = (ArrayList<String>)ois.readObject(); 
	    	ois.close();
	    	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * The text is read from the private PREFS_NAME file, not from the default preferences, and
     * falls back to the SmsPrefDefaultMSG string resource.
     */
    private String getMsg() {
    	settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	return settings.getString(DEFAULT_SMS_SAVE, getString(R.string.SmsPrefDefaultMSG));
    }
    
    /**
     * Shows a long toast centred vertically, using the custom toast layout with the app icon and
     * the given text.
     */
    public void makeToast(String toastText) {    
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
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
    @Override
    public void onDestroy() {
        resetInvokedService();
		vib.cancel();
		mp.stop();
		// Once released, the player cannot be used again, so this must stay the last call on mp.
		mp.release();
		vib.cancel();
		timer.cancel();
        
        super.onDestroy();  
    }
    
    @Override
    public void onPause() {
        // The SMS countdown runs on while the screen is paused, for example locked; onDestroy
        // cancels it.
        resetInvokedService();
		mp.stop();
		vib.cancel();
		super.onPause();
    }    
    
    /**
     * Writes false to "hasInvokedDetermine" in the default preferences; commit writes it
     * synchronously before returning.
     */
    public void resetInvokedService() {
		SharedPreferences.Editor edit= hasinvokedSettings.edit();
		edit.putBoolean("hasInvokedDetermine", false);
		edit.commit();
    }
    
    @Override
    public void onResume() {
		mp.start();
		super.onResume();
    }


}
