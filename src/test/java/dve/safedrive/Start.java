/*
 * Launches the app the way a phone launcher would, using the launch intent, and prints the started
 * screen's title and view tree to standard output. print walks the tree depth first, indenting two
 * spaces per level, and adds the id's resource name when a view has one and the text of any
 * TextView, which includes buttons and edit fields.
 */
package dve.safedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): does the phone launcher's part under Robolectric and no more. It takes the
 * app's launcher intent from the package manager, starts that activity and prints what its screen
 * shows. Not a test: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Context phone = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage gives null when the manifest has no launcher activity, and the
		// next line would then throw.
		Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		// asSubclass throws ClassCastException if the launcher target is not an Activity.
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(screen, launcher).setup().get();
		System.out.println(started.getTitle() + " (" + screen.getSimpleName() + ")");
		// android.R.id.content is the frame that holds the layout given to setContentView.
		print(started.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// Views with no id have -1, so only positive ids are looked up as resource names.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
