/*
 * Shows the settings dialog: the local device ID, an editable remote device name, and the choice
 * of when the master password is asked. onCreateDialog inflates the layout and fills it from
 * Settings, then requests the local device ID, which comes back through ComputeLocalDeviceIDDone.
 * Picking a radio button writes the mode to Settings at once and calls UpdateAskMasterpasswordType
 * to show or hide the master password fields. OK copies the remote name into Settings, plus the
 * master password in save-restore mode, and commits. Cancel or back ends in onCancel, which
 * restores the mode remembered when the dialog was built.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public class DialogFragmentSettings extends DialogFragment implements IComputeLocalDeviceIDDone 
 {
  //private ---------------------------------------------------------------------------------------
  
  private MainActivity m_MainActivity;
  private Settings m_Settings;
  /**
   * Mode read when the dialog was built. onCancel writes it back, so a mode that was picked and
   * then cancelled does not stick.
   */
  private int m_AskMasterpasswordTypeOnOpen;
  
  /**
   * Views found in the inflated layout. The listeners and UpdateAskMasterpasswordType use them, so
   * they are only set once onCreateDialog has run.
   */
  private TextView m_TextViewLocalDeviceNameValue;
  private EditText m_EditTextRemoteDeviceName;
  private EditText m_EditTextMasterpassword;
  private TextView m_TextViewMasterpassword;
  private CheckBox m_CheckBoxMasterpasswordShow;
  
  /* (non-Javadoc)
   * Constructor
   */
  public DialogFragmentSettings()
   {
   }
  
  /**
   * Takes the activity and settings directly. Android rebuilds fragments with the empty
   * constructor, which leaves both null until onCreateDialog fills them.
   */
  public DialogFragmentSettings(MainActivity mainActivity, Settings Settings)
   {
    m_MainActivity=mainActivity;
    m_Settings=Settings;
   }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) 
   {
    // Null means the fragment came from the empty constructor, so the host activity is cast to
    // MainActivity and its settings are used.
    if (m_MainActivity==null)
     {
      m_MainActivity=(MainActivity)getActivity();
      m_Settings=m_MainActivity.GetSettings();
     }
    // Create AlertDialog Builder
    AlertDialog.Builder alertDialogBuilder=
                        new AlertDialog.Builder(m_MainActivity);
    // Layout View from File
    LayoutInflater li=LayoutInflater.from(m_MainActivity);
    // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
    View dialogItemView=li.inflate(R.layout.dialog_settings, null);
    // Set Title
    alertDialogBuilder.setTitle(R.string.dialog_settings_title);
    // Insert Text in EditTexts
    m_TextViewLocalDeviceNameValue=(TextView)dialogItemView.findViewById(R.id.textViewLocalDeviceNameValue);
    m_EditTextRemoteDeviceName=(EditText)dialogItemView.findViewById(R.id.editTextRemoteDeviceName);
    m_TextViewMasterpassword=(TextView)dialogItemView.findViewById(R.id.textViewMasterpassword);
    m_EditTextMasterpassword=(EditText)dialogItemView.findViewById(R.id.editTextMasterpassword);
    m_CheckBoxMasterpasswordShow=(CheckBox)dialogItemView.findViewById(R.id.checkBoxMasterpasswordShow);
    // Shown until the request below answers through ComputeLocalDeviceIDDone, which overwrites it.
    m_TextViewLocalDeviceNameValue.setText("********");
    // Passes this fragment as the IComputeLocalDeviceIDDone callback that receives the ID.
    m_Settings.GetLocalDeviceID(this);
    m_EditTextRemoteDeviceName.setText(m_Settings.GetRemoteDeviceID());
    m_AskMasterpasswordTypeOnOpen=m_Settings.GetAskMasterpasswordType();
    RadioGroup radioGroup=(RadioGroup)dialogItemView.findViewById(R.id.radioGroupMasterpasswordAsk);
    // The button is checked before the change listener is attached, so this first check writes
    // nothing to Settings. A stored mode that matches none of the three leaves every button
    // unchecked.
    if (m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_Always)
     radioGroup.check(R.id.radioMasterpasswordAskAlways);
    else if (m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_Interval)
     radioGroup.check(R.id.radioMasterpasswordAskInterval);
    else if (m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_SaveRestore)
     radioGroup.check(R.id.radioMasterpasswordSaveRestore);
    // Called by hand because the listener was not yet attached and so did not fire for the first
    // check.
    UpdateAskMasterpasswordType();
    radioGroup.setOnCheckedChangeListener
                                (new RadioGroup.OnCheckedChangeListener()
                                  {
                                   @Override
                                   public void onCheckedChanged(RadioGroup group, int checkedId)
                                    {
                                     // The mode is written to settings as soon as a button is
                                     // picked, but it is only persisted on OK through Commit;
                                     // Cancel puts back the mode the dialog opened with.
                                     if (checkedId==R.id.radioMasterpasswordAskAlways)
                                      m_Settings.SetAskMasterpasswordType(Settings.AskMasterpasswordType_Always);
                                     else if (checkedId==R.id.radioMasterpasswordAskInterval)
                                      m_Settings.SetAskMasterpasswordType(Settings.AskMasterpasswordType_Interval);
                                     else if (checkedId==R.id.radioMasterpasswordSaveRestore)
                                      m_Settings.SetAskMasterpasswordType(Settings.AskMasterpasswordType_SaveRestore);
                                     // Switching to save-restore also reloads the stored master
                                     // password into the field, which replaces anything already
                                     // typed there.
                                     UpdateAskMasterpasswordType();
                                    }
                                  }
                                );
    m_CheckBoxMasterpasswordShow.setOnClickListener
                                  (new View.OnClickListener() 
                                    {
                                     @Override 
                                     public void onClick(View arg0) 
                                      {
                                       // Checked shows the master password in clear text and
                                       // unchecked masks it again. Only the input type changes;
                                       // the text stays.
                                       if (m_CheckBoxMasterpasswordShow.isChecked())
                                        m_EditTextMasterpassword.setInputType(InputType.TYPE_CLASS_TEXT|
                                                                              InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                       else
                                        m_EditTextMasterpassword.setInputType(InputType.TYPE_CLASS_TEXT|
                                                                              InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                      }
                                    }
                                  );
    // Setup Dialog to correct View
    alertDialogBuilder.setView(dialogItemView);
    // Set OK-Button
    alertDialogBuilder.setPositiveButton(R.string.dialog_OK, 
                                          new DialogInterface.OnClickListener() 
                                           {
                                             public void onClick(DialogInterface dialog,int id)
                                              {
                                               // The remote name is always saved. The master
                                               // password is saved only if the mode is save-restore
                                               // at the moment OK is pressed, so text typed in that
                                               // mode and then left by switching mode is dropped.
                                               m_Settings.SetRemoteDeviceID(m_EditTextRemoteDeviceName.getText().toString());
                                               if (m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_SaveRestore)
                                                m_Settings.SetMasterpassword(m_EditTextMasterpassword.getText().toString());
                                               // Persists every value set on Settings, including
                                               // the mode written earlier by the radio listener.
                                               m_Settings.Commit();
                                              }
                                           }
                                        )
                                       // Set Cancel-Button
                                       .setNegativeButton(R.string.dialog_Cancel, 
                                                          new DialogInterface.OnClickListener() 
                                                           {
                                                            public void onClick(DialogInterface dialog,int id)
                                                             {
                                                              // Uses cancel() rather than dismiss() so that
                                                              // onCancel runs and restores the opening mode.
                                                              dialog.cancel();
                                                             }
                                                           }
                                                         );
    // Create AlertDialog
    return alertDialogBuilder.create();
   }

  @Override
  public void onCancel(DialogInterface dialog)
   {
    // Cancel button or back: the mode picked in the dialog is dropped
    m_Settings.SetAskMasterpasswordType(m_AskMasterpasswordTypeOnOpen);
    super.onCancel(dialog);
   }

  /**
   * Only touches the text view found in onCreateDialog, so it relies on that method having run
   * first.
   */
  @Override
  public void ComputeLocalDeviceIDDone(String LocalDeviceID)
   {
    m_TextViewLocalDeviceNameValue.setText(LocalDeviceID);
   }

  public void UpdateAskMasterpasswordType()
   {
    // Always and interval hide the master password row, save-restore shows it, and any other value
    // leaves visibility as it was.
    if ((m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_Always)||
        (m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_Interval))
     {
      m_TextViewMasterpassword.setVisibility(View.GONE);
      m_EditTextMasterpassword.setVisibility(View.GONE);
      m_CheckBoxMasterpasswordShow.setVisibility(View.GONE);
     }
    else if (m_Settings.GetAskMasterpasswordType()==Settings.AskMasterpasswordType_SaveRestore)
     {
      m_TextViewMasterpassword.setVisibility(View.VISIBLE);
      m_EditTextMasterpassword.setVisibility(View.VISIBLE);
      m_CheckBoxMasterpasswordShow.setVisibility(View.VISIBLE);
      // Reloaded each time the mode becomes save-restore, which overwrites any input not yet
      // saved.
      m_EditTextMasterpassword.setText(m_Settings.GetMasterpassword());
     }
   }  
 }
