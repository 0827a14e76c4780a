/*
 * Builds the dialog that adds a new item or edits an existing one: name, URL, login and either
 * master-password settings (a type spinner and a counter) or a classic password, chosen with a
 * radio group. The item comes from the constructor, or from saved state after the framework
 * recreates the fragment. onCreateDialog fills the controls from it, and the radio group writes
 * the type straight into it. The OK handler installed in onStart validates the input, copies the
 * fields in, inserts new items to get an id, then updates the database and refreshes the list.
 * Classic passwords are loaded and saved through RunnableGetMasterpassword objects passed to the
 * settings' DoGetMasterpassword.
 */
package com.lanrimex.passwordyeti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrimex.passwordyeti.database.Item;
import com.lanrimex.passwordyeti.database.ItemsDataSource;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentItemEdit extends DialogFragment
{
	// ***********************************************************************************
	// Members
	// ***********************************************************************************
	private Item m_EditItem;
	/**
	 * True when the item already has a database row. It picks the dialog title and decides whether
	 * OK inserts before updating.
	 */
	private boolean m_IsExistingItem;
	private MainActivity m_MainActivity;
	private EditText m_EditTextName;
	private EditText m_EditTextURL;
	private EditText m_EditTextLogin;
	private TextView m_TextViewMasterpasswordType;
	private TextView m_TextViewMasterpasswordCount;
	private Spinner m_SpinnerMasterpasswordType;
	private EditText m_EditTextMasterpasswordCount;
	private TextView m_TextViewClassicPassword;
	private EditText m_EditTextClassicPassword;
	private CheckBox m_CheckBoxClassicPasswordShow;

	// ***********************************************************************************
	// Members - Database
	// ***********************************************************************************
	private ItemsDataSource m_Datasource;

	// ***********************************************************************************
	// Members - GUI
	// ***********************************************************************************
	private ItemExpandableListAdapter m_ExpandableListAdapter;

	// ***********************************************************************************
	// Default Constructor
	// ***********************************************************************************
	public DialogFragmentItemEdit()
	{
		// Nothing to do here
	}
	
	// ***********************************************************************************
	// Constructor
	// ***********************************************************************************
	public DialogFragmentItemEdit(MainActivity mainActivity, ItemsDataSource datasource, ItemExpandableListAdapter expandableListAdapter, Item editItem)
	{
		m_MainActivity = mainActivity;
		m_Datasource = datasource;
		m_ExpandableListAdapter = expandableListAdapter;
		m_EditItem = editItem;
		// A non-null item is treated as already stored; the null case below switches to add mode.
		m_IsExistingItem = true;
		
		if (m_EditItem == null)
		{
			// A null editItem means "add": an empty Item is created and flagged as new, so OK will
			// insert it first.
			m_EditItem = new Item();
			m_IsExistingItem = false;
		}
	}
	
	// ***********************************************************************************
	// Save dialog on config change
	// ***********************************************************************************
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateDialog. The parcel carries the item as it
		// stands, including a password type already changed through the radio group.
		outState.putParcelable("editItem", m_EditItem);		
		outState.putBoolean("isExistingItem", m_IsExistingItem);
	}
	
	// ***********************************************************************************
	// Add-item dialogue box
	// ***********************************************************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		// If creating from a fragment manager, the data is not populated
    	if (m_MainActivity == null)
    	{
    		// The no-argument constructor left every reference null, so the data source and list
    		// adapter are fetched from the host activity.
    		m_MainActivity = (MainActivity) getActivity();
    		m_Datasource = m_MainActivity.GetItemsDataSource();
    		m_ExpandableListAdapter = m_MainActivity.GetExpandableListAdapter();

    		if (savedInstanceState != null)
    		{
    			m_EditItem = savedInstanceState.getParcelable("editItem");
    		}
    		// Without saved state the item counts as new, whatever the restored item holds.
    		m_IsExistingItem = (savedInstanceState != null) && savedInstanceState.getBoolean("isExistingItem");

    		// Falls back to a fresh item and add mode, as the constructor does for a null item.
    		if (m_EditItem == null)
    		{
    			m_EditItem = new Item();
    			m_IsExistingItem = false;
    		}
    	}
    	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_MainActivity);

		// Set the view
		LayoutInflater li = LayoutInflater.from(m_MainActivity);
		final View dialogItemView = li.inflate(R.layout.dialog_item, null);
		alertDialogBuilder.setView(dialogItemView);
		if (m_IsExistingItem)
		{
			alertDialogBuilder.setTitle(R.string.dialog_item_title_edit);
		}
		else
		{
			alertDialogBuilder.setTitle(R.string.dialog_item_title_add);
		}

		// Set all dialogue controls
		m_EditTextName = (EditText) dialogItemView.findViewById(R.id.editName);
		m_EditTextURL = (EditText) dialogItemView.findViewById(R.id.editURL);
		m_EditTextLogin = (EditText) dialogItemView.findViewById(R.id.editLogin);
		m_TextViewMasterpasswordType = (TextView)dialogItemView.findViewById(R.id.textViewMasterpasswordType);
		m_TextViewMasterpasswordCount = (TextView)dialogItemView.findViewById(R.id.textViewMasterpasswordCount);
		m_SpinnerMasterpasswordType = (Spinner)dialogItemView.findViewById(R.id.spinnerMasterpasswordType);
		m_EditTextMasterpasswordCount = (EditText) dialogItemView.findViewById(R.id.editTextMasterpasswordCount);
		m_TextViewClassicPassword = (TextView)dialogItemView.findViewById(R.id.textViewClassicPassword);
		m_EditTextClassicPassword = (EditText) dialogItemView.findViewById(R.id.editTextClassicPassword);
		m_CheckBoxClassicPasswordShow = (CheckBox)dialogItemView.findViewById(R.id.checkBoxClassicPasswordShow);

		// Fill the controls with the data of the item being edited
		m_EditTextName.setText(m_EditItem.GetName());
		m_EditTextURL.setText(m_EditItem.GetURL());
		m_EditTextLogin.setText(m_EditItem.GetLogin());
		// The radio button is checked before its listener is installed further down, so this
		// initial check does not call back and rewrite the item's type.
		RadioGroup radioGroup = (RadioGroup)dialogItemView.findViewById(R.id.radioGroupPasswordType);
		if (m_EditItem.GetPasswordType() == Item.PasswordType_Master)	// Master password
		{
			radioGroup.check(R.id.radioUseMasterpassword);
		}
		else if (m_EditItem.GetPasswordType() == Item.PasswordType_Classic)	// Classic password
		{
			radioGroup.check(R.id.radioUseClassicPassword);
	    	// A classic item's password is not set directly. A runnable of the SetTextView kind is
	    	// given the item and the classic password field, then handed to the settings'
	    	// DoGetMasterpassword.
	    	RunnableGetMasterpassword runnableGetMasterpassword = new RunnableGetMasterpassword(m_MainActivity, RunnableGetMasterpassword.RunnableGetMasterpasswordType_SetTextView, m_EditItem);
	    	runnableGetMasterpassword.SetTextView(m_EditTextClassicPassword);
	    	m_MainActivity.GetSettings().DoGetMasterpassword(runnableGetMasterpassword);
		}
		// UpdatePasswordType needs the views found above, so it must come after them. It shows
		// only the controls for the current type.
		UpdatePasswordType();
		
		// The order of this list defines spinner positions 0 to 5, which both switches rely on.
		// Reordering it requires changing both switches.
		List<String> MasterpasswordTypeList = new ArrayList<String>();
		MasterpasswordTypeList.add(getString(R.string.masterpassword_type_max));
		MasterpasswordTypeList.add(getString(R.string.masterpassword_type_long));
		MasterpasswordTypeList.add(getString(R.string.masterpassword_type_medium));
		MasterpasswordTypeList.add(getString(R.string.masterpassword_type_basic));
		MasterpasswordTypeList.add(getString(R.string.masterpassword_type_short));
		MasterpasswordTypeList.add(getString(R.string.masterpassword_type_pin));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(m_MainActivity, android.R.layout.simple_spinner_item, MasterpasswordTypeList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_SpinnerMasterpasswordType.setAdapter(dataAdapter);
		// Map the master password type (1..6) to its spinner position
		switch (m_EditItem.GetMasterPasswordType())
		{
		case Item.MasterPasswordType_Max:
			m_SpinnerMasterpasswordType.setSelection(0);
			break;
		case Item.MasterPasswordType_Long:
			m_SpinnerMasterpasswordType.setSelection(1);
			break;
		case Item.MasterPasswordType_Medium:
			m_SpinnerMasterpasswordType.setSelection(2);
			break;
		case Item.MasterPasswordType_Basic:
			m_SpinnerMasterpasswordType.setSelection(3);
			break;
		case Item.MasterPasswordType_Short:
			m_SpinnerMasterpasswordType.setSelection(4);
			break;
		case Item.MasterPasswordType_Pin:
			m_SpinnerMasterpasswordType.setSelection(5);
			break;
		// Any value not matched above selects position 1, so pressing OK writes it back as
		// MasterPasswordType_Long.
		default:
			m_SpinnerMasterpasswordType.setSelection(1);	// Default to long
			break;
		}
		// The counter is shown as decimal text and parsed back with Integer.parseInt when OK is
		// pressed.
		m_EditTextMasterpasswordCount.setText(Integer.toString(m_EditItem.GetMasterPasswordCount()));

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
	        public void onCheckedChanged(RadioGroup group, int checkedId)
	        {
	        	// Only the password type is written to the item at once; the text fields are
	        	// copied only on a successful OK.
	        	if (checkedId == R.id.radioUseMasterpassword)
	        	{
	        		m_EditItem.SetPasswordType(Item.PasswordType_Master);
	        	}
	        	else if (checkedId == R.id.radioUseClassicPassword)
	        	{
	        		m_EditItem.SetPasswordType(Item.PasswordType_Classic);
	        	}
	        	
	        	UpdatePasswordType();
	        }
	    });
		
		m_CheckBoxClassicPasswordShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(m_CheckBoxClassicPasswordShow.isChecked())
				{
					// setInputType replaces the whole input type, so the text class is repeated
					// together with each variation.
					m_EditTextClassicPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else
				{
					m_EditTextClassicPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
        
		// Add "Ok" button
		alertDialogBuilder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				// Do nothing. - We will reset this later so the dialog does not auto-close
			}
		});
		
		// Add "Cancel" button
		alertDialogBuilder.setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				// Cancelling writes nothing to the database and does not refresh the list.
				dialog.cancel();
			}
		});
		
		return (alertDialogBuilder.create());
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
		// By onStart the dialog has been shown, so getButton returns a real button. Replacing its
		// click listener stops the builder's automatic dismiss, which keeps the dialog open on
		// invalid input.
		AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null)
		{
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only save the item when all required fields are filled in
					boolean CanSaveItem = true;
					// Every check below only clears the flag, so all failures end in the same
					// single toast.
					int MasterPasswordCount = 0;
					
					// Name, URL, login and counter are always required; the classic password is
					// required only for type 2.
					if (m_EditTextName.getText().toString().isEmpty())
					{
						CanSaveItem = false;	// Item name cannot be empty
					}
					if (m_EditTextURL.getText().toString().isEmpty())
					{
						CanSaveItem = false;	// Item URL cannot be empty
					}
					if (m_EditTextLogin.getText().toString().isEmpty())
					{
						CanSaveItem = false;	// Item Login cannot be empty
					}
					// The classic password is required only when the item uses the classic type; a
					// master-type item may leave it empty.
					if ((m_EditItem.GetPasswordType() == Item.PasswordType_Classic) && m_EditTextClassicPassword.getText().toString().isEmpty())
					{
						CanSaveItem = false;	// Classic password cannot be empty
					}
					try
					{
						// For example, "12" gives 12, while "", "1.5" or "x" throw and block the
						// save. "0" or "-3" parse and are accepted.
						MasterPasswordCount = Integer.parseInt(m_EditTextMasterpasswordCount.getText().toString());
					}
					catch (NumberFormatException e)
					{
						CanSaveItem = false;	// Counter must be a number
					}
					
					if (CanSaveItem)
					{
						// Holds the row id returned when a new item is inserted.
						long ItemID;
						
						// Set data from dialog controls
						m_EditItem.SetName(m_EditTextName.getText().toString());
						m_EditItem.SetURL(m_EditTextURL.getText().toString());
						m_EditItem.SetLogin(m_EditTextLogin.getText().toString());
						
						// Save to database
						if (! m_IsExistingItem)
						{
							// Insert will define the item in the database and return the id
							ItemID = m_Datasource.createItem(m_EditItem);
							
							m_EditItem.SetId(ItemID);
						}
						
						// Save the classic password
						if (m_EditItem.GetPasswordType() == Item.PasswordType_Master)
						{
							// With the master type chosen, the stored classic password is cleared
							// with empty strings, so a password from an earlier classic setting is
							// not kept.
							m_EditItem.SetClassicPasswordFromText("", "");
						}
						if (m_EditItem.GetPasswordType() == Item.PasswordType_Classic)
						{
							// The entered text goes into a runnable of the SaveClassicPassword
							// kind, so storing it is tied to DoGetMasterpassword rather than done
							// here.
							RunnableGetMasterpassword runnableGetMasterpassword = new RunnableGetMasterpassword(m_MainActivity, RunnableGetMasterpassword.RunnableGetMasterpasswordType_SaveClassicPassword, m_EditItem, m_EditTextClassicPassword.getText().toString());
							m_MainActivity.GetSettings().DoGetMasterpassword(runnableGetMasterpassword);
						}
						
						// Map the spinner position to the master password type (1..6)
						switch (m_SpinnerMasterpasswordType.getSelectedItemPosition())
						{
						// Reverses the mapping used in onCreateDialog. Any other position, such as
						// -1 when nothing is selected, leaves the stored type unchanged.
						case 0:
							m_EditItem.SetMasterPasswordType(Item.MasterPasswordType_Max);
							break;
						case 1:
							m_EditItem.SetMasterPasswordType(Item.MasterPasswordType_Long);
							break;
						case 2:
							m_EditItem.SetMasterPasswordType(Item.MasterPasswordType_Medium);
							break;
						case 3:
							m_EditItem.SetMasterPasswordType(Item.MasterPasswordType_Basic);
							break;
						case 4:
							m_EditItem.SetMasterPasswordType(Item.MasterPasswordType_Short);
							break;
						case 5:
							m_EditItem.SetMasterPasswordType(Item.MasterPasswordType_Pin);
							break;
						}
						// The counter is applied whatever the password type, so a classic item
						// also keeps the parsed number.
						m_EditItem.SetMasterPasswordCount(MasterPasswordCount);
						
						// Collapse all groups before the list is updated
						m_ExpandableListAdapter.collapseAll();
						
						// Update item in database by updating class members
						m_Datasource.updateItem(m_EditItem);
						
						// The list is refreshed after the database write so it shows the saved
						// values; the groups were collapsed before the write.
						m_ExpandableListAdapter.update();
						
						// The dialog is dismissed only after a successful save; invalid input
						// reaches the toast below and the dialog stays open.
						DialogFragmentItemEdit.this.dismiss();	// Dismiss the add item dialogue box
					}
					else
					{
						// One long toast covers every failed check, including a counter that is
						// not a number.
						m_MainActivity.ShowToast(R.string.dialog_item_warn_empty, Toast.LENGTH_LONG);
					}
				}
			});
		}
    }

    // ***********************************************************************************
	// Update dialogue based on password type
	// ***********************************************************************************
	public void UpdatePasswordType()
	{
		// Unwanted controls are hidden with GONE, which also removes their space from the layout.
		// A type matching neither branch leaves visibility as it was.
		if (m_EditItem.GetPasswordType() == Item.PasswordType_Master)	// Master password
		{
			m_CheckBoxClassicPasswordShow.setVisibility(View.GONE);
			m_EditTextClassicPassword.setVisibility(View.GONE);
			m_TextViewClassicPassword.setVisibility(View.GONE);
			
			m_TextViewMasterpasswordType.setVisibility(View.VISIBLE);
			m_TextViewMasterpasswordCount.setVisibility(View.VISIBLE);
			m_SpinnerMasterpasswordType.setVisibility(View.VISIBLE);
			m_EditTextMasterpasswordCount.setVisibility(View.VISIBLE);
		}
		else if (m_EditItem.GetPasswordType() == Item.PasswordType_Classic)	// Classic password
		{
			m_CheckBoxClassicPasswordShow.setVisibility(View.VISIBLE);
			m_EditTextClassicPassword.setVisibility(View.VISIBLE);	
			m_TextViewClassicPassword.setVisibility(View.VISIBLE);
			
			m_TextViewMasterpasswordType.setVisibility(View.GONE);
			m_TextViewMasterpasswordCount.setVisibility(View.GONE);
			m_SpinnerMasterpasswordType.setVisibility(View.GONE);
			m_EditTextMasterpasswordCount.setVisibility(View.GONE);
		}
	}
}
