package com.lanrimex.passwordyeti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the master password and hands it to the pending callback; when the framework rebuilds it
 * through the no-argument constructor, the callback is gone and only the password is kept.
 */
public class DialogFragmentEnterMasterpassword extends DialogFragment
{
	// ***********************************************************************************
	// Members
	// ***********************************************************************************
	private MainActivity m_MainActivity;
	private EditText m_EditTextMasterpassword;
	private CheckBox m_CheckBoxMasterpasswordShow;

	// ***********************************************************************************
	// Members - Runnable
	// ***********************************************************************************
	private RunnableGetMasterpassword m_RunnableGetMasterpassword;

	// ***********************************************************************************
	// Default Constructor
	// ***********************************************************************************
	public DialogFragmentEnterMasterpassword()
	{
		// Nothing to do here
	}

	// ***********************************************************************************
	// Constructor
	// ***********************************************************************************
	public DialogFragmentEnterMasterpassword(MainActivity mainActivity, RunnableGetMasterpassword runnableGetMasterpassword)
	{
		m_MainActivity = mainActivity;
		m_RunnableGetMasterpassword = runnableGetMasterpassword;
	}

	// ***********************************************************************************
	// Master-password dialogue box
	// ***********************************************************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		// If creating from a fragment manager, the activity is fetched from the host
		if (m_MainActivity == null)
		{
			m_MainActivity = (MainActivity) getActivity();
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_MainActivity);

		// Set the view
		LayoutInflater li = LayoutInflater.from(m_MainActivity);
		final View dialogItemView = li.inflate(R.layout.dialog_masterpassword, null);
		alertDialogBuilder.setTitle(R.string.dialog_masterpassword_title);
		
		// Set the dialogue interactive elements
		m_EditTextMasterpassword = (EditText) dialogItemView.findViewById(R.id.editTextMasterpassword);
		m_CheckBoxMasterpasswordShow = (CheckBox)dialogItemView.findViewById(R.id.checkBoxMasterpasswordShow);

		m_CheckBoxMasterpasswordShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(m_CheckBoxMasterpasswordShow.isChecked())
				{
					// Switching the input type between visible and hidden password shows or masks
					// the text already typed.
					m_EditTextMasterpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else
				{
					m_EditTextMasterpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
        
		// Set the dialogue view
		alertDialogBuilder.setView(dialogItemView);

		// Add "Ok" button
		alertDialogBuilder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener()
		{
			// This listener is replaced in onStart; the builder's default handling would close the
			// dialog even when the field is empty.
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
				dialog.cancel();
			}
		});
		
		return (alertDialogBuilder.create());
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// The positive button exists only after the dialog is shown, so its listener is replaced
    	// here rather than in onCreateDialog.
    	AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null)
		{
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An empty entry is rejected and the dialog stays open; any length of one or
					// more characters is accepted.
					if (m_EditTextMasterpassword.getText().toString().length() > 0)
					{
						// Store the master password and run the pending GetMasterpassword callback
						m_MainActivity.GetSettings().SetInputMasterpassword(m_EditTextMasterpassword.getText().toString());
						// The settings are updated first, then the runnable gets the same text and
						// runs synchronously before the dialog closes.
						if (m_RunnableGetMasterpassword != null)
						{
							m_RunnableGetMasterpassword.SetMasterpassword(m_EditTextMasterpassword.getText().toString());
							m_RunnableGetMasterpassword.run();
						}
						
						DialogFragmentEnterMasterpassword.this.dismiss();	// Dismiss the enter master password dialogue box
					}
					else
					{
						// Tell the user the master-password cannot be empty
						m_MainActivity.ShowToast(R.string.dialog_masterpassword_warn_empty, Toast.LENGTH_SHORT);
					}
				}
			});
		}
    }
}
