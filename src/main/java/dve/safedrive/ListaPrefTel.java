/*
 * Edits the list of phone numbers that Accident texts after a crash. The list is loaded on create
 * from the internal SAVENAME file through Java serialization and shown through an ArrayAdapter
 * backed by that same list object. The list is written back on every pause and destroy. Numbers
 * typed in the field are added to the top through the add button or the D-pad centre key. The
 * contact picker only fills the field with the contact's primary number. Tapping a row or the
 * clear button asks for confirmation before deleting one entry or all of them.
 */
package dve.safedrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;

public class ListaPrefTel extends Activity {
	/**
	 * This is the adapter's backing list, so all edits must be made on this same object and
	 * followed by adapter.notifyDataSetChanged().
	 */
	ArrayList<String> phoneNumbers = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	EditText myEditText;
	/**
	 * Holds the tapped row's position until the delete dialog is confirmed, because the dialog
	 * handler runs later.
	 */
	int SelectedItem = 0;
	public static final String SAVENAME="telefonskiBroevi";
	
	public static final int REQUESTCODE_PICKCONTACT = 0;
	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telefoni_list_pref);
		
		final ListView myListView = (ListView)findViewById(R.id.ListView01);
		myEditText = (EditText)findViewById(R.id.EditTextVnesiListaTelBroj);
		
		
		
		// This must run before the adapter is built, because it replaces phoneNumbers with the
		// deserialized list object.
		readVariable();


		
		adapter = new ArrayAdapter<String> (this, 
				android.R.layout.simple_list_item_1, 
				phoneNumbers);
		
		Button PickContactButton = (Button)findViewById(R.id.ButtonIzberiOdKontakti);
		PickContactButton.setOnClickListener(new Button.OnClickListener() {
		 
		@Override
		public void onClick(View v) {
			 // Opens the contacts picker on the people URI; the chosen contact comes back to
			 // onActivityResult with REQUESTCODE_PICKCONTACT (0).
			 Intent i = new Intent(Intent.ACTION_PICK, 
			 Uri.parse("content://contacts/people")); 
			 startActivityForResult(i, REQUESTCODE_PICKCONTACT);
		}
		 
		});
		 
		final Button buttonDodadi = (Button)findViewById(R.id.ButtonDodadiVoLista);

		buttonDodadi.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				// Entries need at least 3 characters: "112" is added, "92" only shows a
        				// toast. Duplicates are not checked, so the same number can appear twice.
        				if (myEditText.getText().length() >= 3) {
        					// Inserting at index 0 puts the newest number at the top of the list.
        					phoneNumbers.add(0, myEditText.getText().toString());
        					adapter.notifyDataSetChanged();
        					myEditText.setText("");
        				}
        				else {
        					Toast.makeText(ListaPrefTel.this, getString(R.string.ToastVneseniotBrojEKratok), Toast.LENGTH_SHORT).show();        					
        				}
        			}
        });
        
		
		Button buttonClear = (Button)findViewById(R.id.ButtonIzbrisiLista);
		buttonClear.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						AlertDialog.Builder adb = new AlertDialog.Builder(ListaPrefTel.this);
						adb.setTitle(getString(R.string.TelPrefDialogTitleAll));
						adb.setMessage(getString(R.string.TelPrefDialogDelListMessage));
						adb.setPositiveButton(getString(R.string.ButtonYes), new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
          						// Removing the list from itself empties it in place, so the
          						// adapter keeps the same reference.
          						phoneNumbers.removeAll(phoneNumbers);   
          						adapter.notifyDataSetChanged();
							}});
						adb.setNegativeButton(getString(R.string.ButtonNo), new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}});
						adb.show();
					}
				});
		
		myListView.setAdapter(adapter);
		myListView.setItemsCanFocus(true);
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position,long id) {
            	SelectedItem = position;
				AlertDialog.Builder adb = new AlertDialog.Builder(ListaPrefTel.this);
				adb.setTitle(getString(R.string.TelPrefDialogTitleAll));
				adb.setMessage(getString(R.string.TelPrefDialogDelItemMessage)+ " " + myListView.getItemAtPosition(position));
				adb.setPositiveButton(getString(R.string.ButtonYes), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							// This is remove(int), so it deletes by index, namely the position
							// saved when the row was tapped.
							phoneNumbers.remove(SelectedItem);   
							adapter.notifyDataSetChanged(); 
							}});
				adb.setNegativeButton(getString(R.string.ButtonNo), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}});
				adb.show();
            }
            	
        });
		


		myEditText.setOnKeyListener(new View.OnKeyListener() {
			// Mirrors the add button for the D-pad centre key-down; returning true consumes only
			// that key, and false lets all other keys reach the field.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the D-pad center button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
							if (myEditText.getText().length() >= 3) {
								// Add the new item to the list adapter
								phoneNumbers.add(0, myEditText.getText().toString());
								adapter.notifyDataSetChanged();
								// Clear the EditText to make way for other entries
								myEditText.setText("");
									}
							else {
									Toast.makeText(ListaPrefTel.this, getString(R.string.ToastVneseniotBrojEKratok), Toast.LENGTH_SHORT).show();        							
								}
											// We've handled this click.
											return true;
									}
									return false;
							}
		});
	}


	/**
	 * Only the contact-pick request is handled. A null intent, a null URI or an empty cursor
	 * leaves the text field unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
				case REQUESTCODE_PICKCONTACT:
					if (data!=null)
					{
					// Get the URI that points to the selected contact
					Uri personUri = data.getData();
					// Retrieve the phone number from the NUMBER column
					// Get the cursor
					if (personUri!=null)
					{
					Cursor c = getContentResolver().query(personUri, null, null, null, null);
					// startManagingCursor ties the cursor to this activity's lifecycle, so it is
					// closed along with the activity.
					startManagingCursor(c);
					if (c!=null && c.moveToFirst())
					{
					// Reads the contact's primary phone id, the id of a row of the phones table, and
					// builds the phones/<id> URI from it.
					long prefferedPhoneID = c.getLong(c.getColumnIndexOrThrow(Contacts.People.PRIMARY_PHONE_ID));
					Uri phoneUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_URI,""+prefferedPhoneID);
					Cursor d = getContentResolver().query(phoneUri, null, null, null, null);
					if (d!=null)
					{
					startManagingCursor(d);
					}
					if (d!=null && d.moveToFirst())
					{
					String num = d.getString(d.getColumnIndexOrThrow(Contacts.Phones.NUMBER));
					// The number only goes into the field; the user still has to add it to the
					// list.
					myEditText.setText(num);
					}
					}
					}
					}
					break;
					}
	}
	
	
	/**
	 * Replaces phoneNumbers with the list stored in the file. On first use the file does not exist
	 * yet; the exception is only logged, and the list stays empty.
	 */
	public void readVariable() {
		FileInputStream fis;
		try {
			fis = openFileInput(SAVENAME);
			ObjectInput ois = new ObjectInputStream(fis);     	// Read in values from file
			phoneNumbers = (ArrayList<String>)ois.readObject(); 
			ois.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
   
	}
	
	/**
	 * Overwrites the whole SAVENAME file with the current list in private mode; Accident reads
	 * this same file.
	 */
	public void writeVaiable() {
		FileOutputStream fos;
		try {
			fos = openFileOutput(SAVENAME, Context.MODE_PRIVATE);
			ObjectOutput oos = new ObjectOutputStream(fos);
			oos.writeObject(phoneNumbers);
			oos.close();
		} catch (IOException e) {
  			e.printStackTrace();
  		}
   
	}
	
	  /**
	   * Saves the list again when the activity is destroyed.
	   */
	  public void onDestroy() {
	        super.onDestroy();
	        writeVaiable();

	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        // Saving on every pause stores edits as soon as this screen leaves the foreground, so
	        // Accident reads the current list.
	        writeVaiable();
	    }


	
}
