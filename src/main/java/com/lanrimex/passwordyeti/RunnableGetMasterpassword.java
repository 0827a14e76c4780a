/*
 * Carries out one action on a stored password item, chosen by the integer type given to the
 * constructor: sending its URL, login, password, or login plus password to the paired device,
 * showing the plain-text password in a text view, or storing a new classic password. run starts
 * the action, and for the four send types it only asks Settings for the local device ID. The work
 * then goes on in ComputeLocalDeviceIDDone, which either sends the URL or login at once or asks
 * the item for its plain-text password, and that path ends in ComputePasswordDone. The master
 * password and text view must be set through the setters before run for the types that use them.
 */
package com.lanrimex.passwordyeti;

import android.text.InputType;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrimex.passwordyeti.database.Item;

public class RunnableGetMasterpassword implements IComputeLocalDeviceIDDone, IComputePasswordDone, Runnable {
    /**
     * Action codes passed to the constructors; run and both callbacks compare against them, and
     * any other value makes run do nothing.
     */
    public static final int RunnableGetMasterpasswordType_SendURL = 1;
    public static final int RunnableGetMasterpasswordType_SendLogin = 2;
    public static final int RunnableGetMasterpasswordType_SendPassword = 3;
    public static final int RunnableGetMasterpasswordType_SendLoginAndPassword = 4;
    public static final int RunnableGetMasterpasswordType_SetTextView = 5;
    public static final int RunnableGetMasterpasswordType_SaveClassicPassword = 6;

    private MainActivity m_MainActivity;
    private Settings m_Settings;
    private int m_RunnableSendMessageType;
    private MulticastMessage m_MulticastMessage;
    /**
     * Written by ComputeLocalDeviceIDDone and read again in ComputePasswordDone, so password
     * messages carry the ID delivered by the first callback.
     */
    private String m_LocalDeviceID;
    /**
     * Stays null until SetMasterpassword is called; it is passed on unchanged to the item's
     * password methods.
     */
    private String m_Masterpassword;
    private Item m_Item;
    private TextView m_TextView;
    /**
     * Set only by the four-argument constructor and read only by the SaveClassicPassword action.
     */
    private String m_ClassicPassword;

    /**
     * Leaves m_ClassicPassword null, so the SaveClassicPassword action needs the other
     * constructor.
     */
    public RunnableGetMasterpassword(MainActivity mainActivity, int runnableSendMessageType, Item item) {
        m_MainActivity = mainActivity;
        // One message object per runnable; each send action encodes into it once before handing it
        // to SendMulticast.
        m_MulticastMessage = new MulticastMessage(m_MainActivity);
        m_Settings = m_MainActivity.GetSettings();
        m_RunnableSendMessageType = runnableSendMessageType;
        m_Item = item;
        m_TextView = null;
    }

    public RunnableGetMasterpassword(MainActivity mainActivity, int runnableSendMessageType, Item item, String ClassicPassword) {
        m_MainActivity = mainActivity;
        m_MulticastMessage = new MulticastMessage(m_MainActivity);
        m_Settings = m_MainActivity.GetSettings();
        m_RunnableSendMessageType = runnableSendMessageType;
        m_Item = item;
        m_ClassicPassword = ClassicPassword;
        m_TextView = null;
    }

    public void SetMasterpassword(String Masterpassword) {
        m_Masterpassword = Masterpassword;
    }

    public void SetTextView(TextView textView) {
        m_TextView = textView;
    }

    public boolean UseMasterPassword() { return true; }

    @Override
    public void run() {
        // All four send types begin the same way, passing this object as the callback; the
        // type-specific work happens in ComputeLocalDeviceIDDone.
        if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendURL) {
            m_MainActivity.GetSettings().GetLocalDeviceID(this);
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendLogin) {
            m_MainActivity.GetSettings().GetLocalDeviceID(this);
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendPassword) {
            m_MainActivity.GetSettings().GetLocalDeviceID(this);
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendLoginAndPassword) {
            m_MainActivity.GetSettings().GetLocalDeviceID(this);
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SetTextView) {
            // Without a text view nothing is requested; otherwise the plain-text password is
            // delivered later to ComputePasswordDone.
            if (m_TextView != null) {
                m_Item.GetPasswordAsPlainText(m_MainActivity, this, m_Masterpassword);
            }
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SaveClassicPassword) {
            // Changes the item first, then persists it through the data source, and only then
            // refreshes the adapter so the list shows the saved state.
            m_Item.SetClassicPasswordFromText(m_Masterpassword, m_ClassicPassword);
            m_MainActivity.GetExpandableListAdapter().collapseAll();
            m_MainActivity.GetItemsDataSource().updateItem(m_Item);
            m_MainActivity.GetExpandableListAdapter().update();
        }
    }

    @Override
    public void ComputeLocalDeviceIDDone(String LocalDeviceID) {
        m_LocalDeviceID = LocalDeviceID;

        // URL and login are sent as they are stored; if Encode returns false, no SendMulticast
        // task is started and the action ends silently.
        if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendURL) {
            if (m_MulticastMessage.Encode(m_LocalDeviceID,
                    m_Settings.GetRemoteDeviceID(), "URL", m_Item.GetURL())) {
                new SendMulticast(m_MainActivity, m_MulticastMessage).execute();
            }
        } else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendLogin) {
            if (m_MulticastMessage.Encode(m_LocalDeviceID,
                    m_Settings.GetRemoteDeviceID(), "Login", m_Item.GetLogin())) {
                new SendMulticast(m_MainActivity, m_MulticastMessage).execute();
            }
        } else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendPassword) {
            // Password types need the plain text first, so sending is deferred until
            // ComputePasswordDone receives it.
            m_Item.GetPasswordAsPlainText(m_MainActivity, this, m_Masterpassword);
        } else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendLoginAndPassword) {
            m_Item.GetPasswordAsPlainText(m_MainActivity, this, m_Masterpassword);
        }
    }

    @Override
    public void ComputePasswordDone(String Password) {
        // In the demo version each character is replaced by the first one, keeping the length:
        // "k9x2" becomes "kkkk". An empty password stays empty and the loop does not run.
        if (m_MainActivity.GetIsDemoVersion()) {
            String DemoPassword = "";
            for (int g = 0; g < Password.length(); g++) {
                DemoPassword += Password.charAt(0);
            }
            Password = DemoPassword;
            m_MainActivity.ShowToast(R.string.password_is_demo, Toast.LENGTH_LONG);
        }

        if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendPassword) {
            if (m_MulticastMessage.Encode(m_LocalDeviceID,
                    m_Settings.GetRemoteDeviceID(), "Password", Password)) {
                new SendMulticast(m_MainActivity, m_MulticastMessage).execute();
            }
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SendLoginAndPassword) {
            if (m_MulticastMessage.Encode(m_LocalDeviceID,
                    m_Settings.GetRemoteDeviceID(), "LoginPassword", m_Item.GetLogin() + "\t" + Password + "\t\r")) {
                new SendMulticast(m_MainActivity, m_MulticastMessage).execute();
            }
        }
        else if (m_RunnableSendMessageType == RunnableGetMasterpasswordType_SetTextView) {
            // An empty password leaves the text view unchanged; postInvalidate only asks for a
            // redraw, which the view performs on the UI thread.
            if ((m_TextView != null) && (!Password.isEmpty())) {
                m_TextView.setInputType(InputType.TYPE_NULL);
                m_TextView.setText(Password);
                m_TextView.setSingleLine(false);
                m_TextView.postInvalidate();
            }
        }
    }
}
