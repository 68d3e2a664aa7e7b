/*
 * Shows the contacts whose IDs are stored as a comma-separated list in MyPreferences. The user can
 * add a contact through the system contact picker and drop the rows they check. onCreate builds
 * the header buttons and the list, and displayDoNotSpeakList turns the stored string into
 * ContactItems by scanning the contacts provider. MyListAdapter reports each contact ID as the row
 * ID, so stored IDs can be matched back to list positions. Picking appends an ID in
 * onActivityResult and onResume rebuilds the list; removal rewrites the string from the unchecked
 * rows.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AllContacts extends ListActivity {
	Button mAddButton;
	Button mRemoveButton;
	TextView mTextView;
	View mHeaderView;
	/**
	 * Any other value makes the stored list read as empty in both getter methods.
	 */
	int mType;//1 = do not speak
	ListView mListView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectedcontacts);
		
		
		mHeaderView = View.inflate(this, R.layout.headerview, null);
		mHeaderView.setVisibility(View.VISIBLE);
		
		mAddButton = (Button) mHeaderView.findViewById(R.id.done_btn);
		mRemoveButton = (Button) mHeaderView.findViewById(R.id.remove_btn);
		mTextView = (TextView) mHeaderView.findViewById(R.id.type);
		
		
		// The launching intent must carry "Type" as a numeric string; a missing or non-numeric
		// extra makes parseInt throw here.
		mType = Integer.parseInt(getIntent().getStringExtra("Type"));
		
		mListView = getListView();
		// The header takes list position 0, so list positions are one ahead of adapter positions,
		// and position 0 carries no ContactItem.
		mListView.addHeaderView(mHeaderView);
		mListView.setVisibility(View.VISIBLE);
		
		displayDoNotSpeakList();
		
		registerListeners();
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Restores check marks: each list position's ID is compared with every stored ID, and a
		// match checks that row. Blank entries are skipped, so an empty preference string checks
		// nothing.
		String []cons =  getSelectedContactList();
		
		for(int i=0;i < mListView.getCount();i++){
			long id = mListView.getItemIdAtPosition(i);
			
			for(int j=0;j<cons.length;j++){
				if(cons[j].trim().length() > 0){
					long selectedId = Long.parseLong(cons[j].trim());
					
					if(id == selectedId){
						
						mListView.setItemChecked(i, true);
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Rebuilds the adapter from the current stored string; it is called on create, on resume and
	 * after removal, and each call replaces the previous adapter.
	 */
	private void displayDoNotSpeakList(){
		String consList = getSelectedContactsCommaDelimited();
		ArrayList<ContactItem> contacts = getContacts(consList);
		
		MyListAdapter adapter = new MyListAdapter(AllContacts.this,android.R.layout.simple_list_item_multiple_choice,contacts);
		setListAdapter(adapter);
	}
	
	
	/**
	 * Returns, in localized name order, the visible contacts whose _ID appears in the comma list
	 * cons; the order comes from the query, not from the stored string. A contact is added at most
	 * once, because the inner loop breaks on the first match even if its ID is stored twice.
	 */
	private ArrayList<ContactItem> getContacts(String cons){
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
		
	    Uri uri = ContactsContract.Contacts.CONTENT_URI;
	    String[] projection = new String[] {
	            ContactsContract.Contacts.DISPLAY_NAME,
	            ContactsContract.Contacts._ID
	    };
	    String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
	    String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
	            + " COLLATE LOCALIZED ASC";
	    
	    Cursor cur = getContentResolver().query(uri,projection,selection,null,sortOrder);
	    
	    if(cur.moveToFirst()){
	    	 // split drops trailing empty strings, so "12,34," gives ["12","34"]; an empty cons
	    	 // gives [""], which the length check below skips.
	    	 String []selectedContacts = cons.split(",");
		    do{
		    	int colIndex = cur.getColumnIndex("_id");
		    	
		    	for(int i=0;i<selectedContacts.length;i++){
		    		long id = cur.getLong(colIndex);
		    		
		    		if(selectedContacts[i].length() > 0 && id == Long.parseLong(selectedContacts[i])){
		    			ContactItem item = new ContactItem();
		    			// Indexes follow the projection order: 0 is DISPLAY_NAME and 1 is _ID.
		    			item.Name = cur.getString(0);
		    			item.ID = cur.getLong(1);
		    			
		    			contacts.add(item);
		    			
		    			break;
		    		}
		    	}
		    }while(cur.moveToNext());
	    }
	    cur.close();
	    
	    return contacts;
	}
	
	private void pickContact(){
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);  
	    pickContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
	    // Request code 1 ties the picker result to the check in onActivityResult.
	    startActivityForResult(pickContactIntent, 1); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1){
			if(resultCode == Activity.RESULT_OK){
				Uri contactUri = data.getData();
				
				 String[] projection = new String[] {
				            ContactsContract.Contacts.DISPLAY_NAME,
				            ContactsContract.Contacts._ID
				    };
				
				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
				
				if (cursor.moveToFirst()) {
					
				    int columnId = cursor.getColumnIndex("_id");
				    long id = cursor.getLong(columnId);
				    
				    // Appends the picked ID with its trailing comma, which keeps the format that
				    // getContacts and getSelectedContactList split on; picking a contact already
				    // stored adds a second copy.
				    MyPreferences.getInstance().setDontSpeakContacts(MyPreferences.getInstance().getDontSpeakContacts() + String.valueOf(id) + ",");
				    
				}
				cursor.close();
			}
		}
	}
	
	private void registerListeners(){
		mAddButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pickContact();
			}
		});
		
		mRemoveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String con = "";
				
				// Rebuilds the stored string from the unchecked rows only, so every checked row is
				// removed; the header row yields null from getItemAtPosition and is skipped.
				// Example: A(12) checked and B(34) unchecked leaves "34,".
				for(int i = 0;i < mListView.getCount();i++){
					boolean checked = mListView.isItemChecked(i);
					
					if(!checked){
						ContactItem conItem = (ContactItem) mListView.getItemAtPosition(i);
						
						if(conItem != null){
							con += String.valueOf(conItem.ID) + ",";
						}
					}
				}
				
				// Overwrites the whole list; if every row is checked, the stored string becomes
				// empty.
				MyPreferences.getInstance().setDontSpeakContacts(con);
				
				displayDoNotSpeakList();
			}
		});
	}
	
	/**
	 * Returns the stored IDs split on commas for type 1, and an empty array otherwise.
	 */
	private String[]  getSelectedContactList(){
		String cons[] = new String[0];
		
		if(mType == 1){
			String con = MyPreferences.getInstance().getDontSpeakContacts();
			cons = con.split(",");
		}
		
		return cons;
	}
	
	private String  getSelectedContactsCommaDelimited(){
		String cons = "";
		
		if(mType == 1){
			cons = MyPreferences.getInstance().getDontSpeakContacts();
		}
		
		return cons;
	}
	
	public class ContactItem{
		public String Name;
		public long ID;
	}
	
	/**
	 * Reuses recycled rows, sets only the name, and keeps the item as the text view's tag. Item
	 * IDs are the contact IDs.
	 */
	class MyListAdapter extends ArrayAdapter<ContactItem>{

		public MyListAdapter(Context context, int textViewResourceId,
				List<ContactItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public long getItemId(int position) {
			// Returning the contact ID here is what lets onCreate compare getItemIdAtPosition with
			// the stored IDs.
			return getItem(position).ID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ContactItem item = getItem(position);
			
			
			if(row == null){
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(android.R.layout.simple_list_item_multiple_choice,parent,false);
			}
			
			TextView nameText = (TextView)row.findViewById(android.R.id.text1);
			nameText.setText(item.Name);
			nameText.setTag(item);
			
			return row;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshes after the contact picker returns, because onActivityResult has already stored
		// the new ID by the time onResume runs.
		displayDoNotSpeakList();
	}
}
