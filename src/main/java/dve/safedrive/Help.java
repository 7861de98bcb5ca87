/*
 * An activity whose only work is to inflate the help layout as its whole screen when it is
 * created.
 */
package dve.safedrive;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from MainActivity's menu. Shows how the app works (helpWork).
 */
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
