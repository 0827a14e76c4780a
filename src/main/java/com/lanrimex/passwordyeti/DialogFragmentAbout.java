/*
 * Builds the about dialog, which shows the app's version name and build code from the package
 * manager, followed by a fixed comment string, and has an OK button that only closes it. The
 * activity comes from the constructor or, when the framework recreates the fragment through the
 * no-argument constructor, from the host activity in onCreateDialog.
 */
package com.lanrimex.passwordyeti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DialogFragmentAbout extends DialogFragment
{
	// ***********************************************************************************
	// Members
	// ***********************************************************************************
	private MainActivity m_MainActivity;
	private TextView m_TextViewVersion;
	private TextView m_TextViewComment;

	// ***********************************************************************************
	// Default Constructor
	// ***********************************************************************************
	public DialogFragmentAbout()
	{
		// Nothing to do here
	}

	// ***********************************************************************************
	// Constructor
	// ***********************************************************************************
	public DialogFragmentAbout(MainActivity mainActivity)
	{
		// Only this constructor sets the activity; after a framework rebuild the field is null
		// until onCreateDialog fills it.
		m_MainActivity = mainActivity;
	}

	// ***********************************************************************************
	// About dialogue box
	// ***********************************************************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// A recreated fragment has no activity yet, so the host is used and is assumed to be a
    	// MainActivity by the cast.
    	if (m_MainActivity == null)
    	{
    		m_MainActivity = (MainActivity)getActivity();
    	}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_MainActivity);

		// Set the view
		LayoutInflater li = LayoutInflater.from(m_MainActivity);
		final View dialogItemView = li.inflate(R.layout.dialog_about, null);
		alertDialogBuilder.setTitle(R.string.dialog_about_title);

		// Set all the dialogue interactive elements
		m_TextViewVersion = (TextView) dialogItemView.findViewById(R.id.textViewVersion);
		m_TextViewComment = (TextView) dialogItemView.findViewById(R.id.textViewComment);

		// Set-up version text
    	try
		{
			PackageInfo pinfo = m_MainActivity.getPackageManager().getPackageInfo(m_MainActivity.getPackageName(), 0);
			// For example, versionName "2.1" and versionCode 14 give "2.1 (Build 14)".
			String Version = pinfo.versionName + " (Build " + Integer.toString(pinfo.versionCode) + ")";
			m_TextViewVersion.setText(Version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Lookup of the app's own package failing only logs the trace; the version field keeps
			// its layout text.
			e.printStackTrace();
		}
    	
    	String Comment = m_MainActivity.getString(R.string.dialog_about_comment);
    	m_TextViewComment.setText(Comment);
    	
		// Set the dialogue view
		alertDialogBuilder.setView(dialogItemView);

		// Add "Ok" button
		alertDialogBuilder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener()
		{
			// No action is needed here, because the positive button closes the dialog by itself.
			public void onClick(DialogInterface dialog,int id)
			{
				// Do nothing
			}
		});

		return (alertDialogBuilder.create());
    }
}
