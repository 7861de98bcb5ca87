/*
 * Robolectric tests for the settings screens: the preference list, the phone number list, the
 * contact picker, the SMS text editor and the Help and About texts. Most tests change a screen,
 * then build a fresh activity of the same class to prove what was stored, since the number list
 * and the SMS text are written only on a save or a pause. Confirmation dialogs are answered
 * through the latest AlertDialog, and the contact picker reads from the ContactsProvider stub that
 * a test registers.
 */
package dve.safedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Preferences, ListaPrefTel, PrefSms, Help and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void answerYes() {
		// Idling runs what the positive button posted, so the list is read after the removal or
		// clearing has taken effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins the adapter's items with ';' to show both content and order, for example
	 * "070555666;070111222;".
	 */
	private static String listed(ListaPrefTel screen) {
		ListAdapter numbers = ((ListView) screen.findViewById(R.id.ListView01)).getAdapter();
		StringBuilder listed = new StringBuilder();
		for (int i = 0; i < numbers.getCount(); i++)
			listed.append(numbers.getItem(i)).append(';');
		return listed.toString();
	}

	/** A click on the row of the settings list that shows the preference with this key. */
	private static void clickPreference(Preferences screen, String key) {
		// Matches the row by identity; a key that is not found gives null, which matches no row,
		// so nothing is clicked.
		Preference preference = screen.findPreference(key);
		ListView rows = screen.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) == preference)
				rows.performItemClick(null, i, i);
	}

	@Test
	public void preferencesShowTheSettingsAndOpenTheNumberListAndSmsEditor() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// Runs what setup left queued on the main looper before the preferences are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		for (String key : new String[] { "gforce", "brojPrvaPomosh", "includeLocation", "ringtone" })
			assertNotNull(key, screen.findPreference(key));

		clickPreference(screen, "customNumbers");
		assertEquals(ListaPrefTel.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		clickPreference(screen, "customSmsMessage");
		assertEquals(PrefSms.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void numberListAddsRemovesClearsAndIsKeptInItsFile() {
		ActivityController<ListaPrefTel> controller = Robolectric.buildActivity(ListaPrefTel.class).setup();
		ListaPrefTel screen = controller.get();
		EditText field = screen.findViewById(R.id.EditTextVnesiListaTelBroj);

		field.setText("12");
		screen.findViewById(R.id.ButtonDodadiVoLista).performClick();
		// "12" is rejected with the too-short toast, and the later list proves it was not added.
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.ToastVneseniotBrojEKratok)));
		field.setText("070111222");
		screen.findViewById(R.id.ButtonDodadiVoLista).performClick();
		field.setText("070333444");
		// A DPAD_CENTER press in the field adds the number just as the add button does.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		field.setText("070555666");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		// The newest number is listed first.
		assertEquals("070555666;070333444;070111222;", listed(screen));
		assertEquals("", field.getText().toString());

		((ListView) screen.findViewById(R.id.ListView01)).performItemClick(null, 1, 1);
		answerYes();
		assertEquals("070555666;070111222;", listed(screen));

		// Pausing writes the list to its file, so the reopened screen shows the same two numbers.
		controller.pause();
		ActivityController<ListaPrefTel> reopened = Robolectric.buildActivity(ListaPrefTel.class).setup();
		assertEquals("070555666;070111222;", listed(reopened.get()));
		reopened.get().findViewById(R.id.ButtonIzbrisiLista).performClick();
		answerYes();
		assertEquals("", listed(reopened.get()));
	}

	@Test
	public void pickedContactFillsTheFieldWithItsPrimaryNumber() {
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
		for (String number : new String[] { "070100100", "070200200", "070300300" }) {
			ContentValues phone = new ContentValues();
			phone.put(Contacts.Phones.NUMBER, number);
			contacts.insert(Contacts.Phones.CONTENT_URI, phone);
		}
		Uri second = null;
		// The stub numbers rows from 1, so the phones are 1, 2 and 3, and person 2 (the URI kept
		// in second) has primary phone 3.
		for (long primaryPhone : new long[] { 2, 3 }) {
			ContentValues person = new ContentValues();
			person.put(Contacts.People.PRIMARY_PHONE_ID, primaryPhone);
			second = contacts.insert(Contacts.People.CONTENT_URI, person);
		}

		ListaPrefTel screen = Robolectric.buildActivity(ListaPrefTel.class).setup().get();
		screen.findViewById(R.id.ButtonIzberiOdKontakti).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("content://contacts/people", pick.intent.getDataString());
		// Returns person 2 as the pick; ListaPrefTel follows the person's primary phone id, 3, to
		// its number 070300300.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(second));
		assertEquals("070300300", text(screen, R.id.EditTextVnesiListaTelBroj));
	}

	@Test
	public void smsTextIsCountedSavedClearedAndKept() {
		ActivityController<PrefSms> controller = Robolectric.buildActivity(PrefSms.class).setup();
		PrefSms screen = controller.get();
		String standard = screen.getString(R.string.SmsPrefDefaultMSG);
		assertEquals(standard, text(screen, R.id.EditTextSmsMessagePref));
		// The counter shows the text's length over a limit of 100.
		assertEquals(standard.length() + "/100", text(screen, R.id.TextViewNumberOfChar));

		((EditText) screen.findViewById(R.id.EditTextSmsMessagePref)).setText("Pomosh");
		// "Pomosh" has 6 characters, and the counter is updated as the text changes, without a
		// save.
		assertEquals("6/100", text(screen, R.id.TextViewNumberOfChar));
		screen.findViewById(R.id.ButtonZacuvajPoraka).performClick();
		// Saving writes at once, so a newly built editor already shows the saved text.
		assertEquals("Pomosh", text(Robolectric.buildActivity(PrefSms.class).setup().get(), R.id.EditTextSmsMessagePref));

		screen.findViewById(R.id.ButtonIzbrisiPoraka).performClick();
		assertEquals("", text(screen, R.id.EditTextSmsMessagePref));
		controller.pause();
		// After clearing and pausing, a new editor shows an empty text rather than the default
		// message, so an empty text is kept as it is.
		assertEquals("", text(Robolectric.buildActivity(PrefSms.class).setup().get(), R.id.EditTextSmsMessagePref));
	}

	@Test
	public void helpAndAboutShowTheirTexts() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		assertEquals(help.getString(R.string.helpWork), text(help, R.id.txtHelpView));
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(about.getString(R.string.zaNas), text(about, R.id.txtAbout));
	}
}
