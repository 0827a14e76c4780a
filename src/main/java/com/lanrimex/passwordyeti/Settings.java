/*
 * Holds the app's settings, loading them from SharedPreferences in the constructor and writing
 * them back only when Commit or CommitLayout is called. The local device ID and the saved master
 * password are kept as encoder buffers. They are built from tagged strings: "[L]" plus a length,
 * and "[P]" plus a position with "[C]" plus a byte value. They are read back by probing the
 * decoder with candidate strings. GetLocalDeviceID either decodes the stored buffer or asks
 * MainActivity to compute a new ID, which arrives in ComputeLocalDeviceIDDone. DoGetMasterpassword
 * uses the ask type and elapsed time to decide whether to show the password dialog or hand the
 * remembered password to the caller's runnable.
 */
package com.lanrimex.passwordyeti;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.Time;
import android.widget.Toast;

import com.google.common.base.Charsets;
import com.lambdaworks.codec.Base64;
import com.lanrimex.masterpassword.MPElementType;

/**
 * Implements IComputeLocalDeviceIDDone so it can itself be the callback given to
 * MainActivity.ComputeLocalDeviceID, then pass the result on to whoever called GetLocalDeviceID.
 */
public class Settings implements IComputeLocalDeviceIDDone {

    //**********************************************************************
    // Constants
    //**********************************************************************

    public final static int AskMasterpasswordType_Always = 1;
    /**
     * The three ask types are consecutive, and the range checks in the constructor and
     * SetAskMasterpasswordType rely on Always being the lowest and SaveRestore the highest.
     */
    public final static int AskMasterpasswordType_Interval = 2;
    public final static int AskMasterpasswordType_SaveRestore = 3;

    //**********************************************************************
    // Members
    //**********************************************************************

    private MainActivity m_MainActivity;
    private SharedPreferences m_SharedPreferences;
    /**
     * Encoded buffer holding the device identifiers and the local device ID; decoded from the
     * "LocalDeviceID" preference and replaced in ComputeLocalDeviceIDDone.
     */
    private byte[] m_LocalDeviceID;
    /**
     * Decoded local device ID; it starts empty, and its emptiness is what makes GetLocalDeviceID
     * decode the buffer or request a new ID.
     */
    private String m_LocalDeviceIDAsText;
    private String m_RemoteDeviceID;
    private String m_MulticastAddress;
    private int m_AskMasterpasswordType;
    /**
     * Encoded master password, loaded or set only in SaveRestore mode; null means nothing to save,
     * and Commit then writes an empty string.
     */
    private byte[] m_Masterpassword;
    /**
     * Plain last typed password returned in Always and Interval modes; null until
     * SetInputMasterpassword is called.
     */
    private String m_LastInputMasterpassword;
    /**
     * Column widths; the constructor sets -1 when no width was ever stored.
     */
    private int m_LayoutItemTextViewWidthURL;
    private int m_LayoutItemTextViewWidthLogin;
    private int m_LayoutItemTextViewWidthPassword;
    /**
     * True until the first ask in DoGetMasterpassword, and again after ResetAskMasterpassword;
     * while true, the dialog is shown whatever time has passed.
     */
    private boolean m_IsFirstGetMasterpasswordForSend;
    /**
     * Time of the last dialog shown by DoGetMasterpassword; the re-ask delay is measured from it,
     * not from the last use of the password.
     */
    private Time m_LastGetMasterpasswordForSend;
    /**
     * Callback of the pending GetLocalDeviceID call; cleared once ComputeLocalDeviceIDDone
     * forwards the result, and a second call before then replaces it.
     */
    private IComputeLocalDeviceIDDone m_ExternalComputeLocalDeviceIDDone;

    //**********************************************************************
    // API
    //**********************************************************************

    public String GetRemoteDeviceID() {
        return m_RemoteDeviceID;
    }

    public void SetRemoteDeviceID(String RemoteDeviceID) {
        m_RemoteDeviceID = RemoteDeviceID;
    }

    public String GetMulticastAddress() {
        return m_MulticastAddress;
    }

    public int GetAskMasterpasswordType() {
        return m_AskMasterpasswordType;
    }

    public void SetAskMasterpasswordType(int AskMasterpasswordType) {
        // Out-of-range values are ignored and the current type is kept, so the field stays within
        // 1 to 3.
        if((AskMasterpasswordType>=AskMasterpasswordType_Always)&&
           (AskMasterpasswordType<=AskMasterpasswordType_SaveRestore)) {
            m_AskMasterpasswordType = AskMasterpasswordType;
        }
    }

    public void SetInputMasterpassword(String InputMasterpassword) {
        m_LastInputMasterpassword = InputMasterpassword;
    }

    public int GetLayoutItemTextViewWidthURL() {
        return m_LayoutItemTextViewWidthURL;
    }

    public int GetLayoutItemTextViewWidthLogin() {
        return m_LayoutItemTextViewWidthLogin;
    }

    public int GetLayoutItemTextViewWidthPassword() {
        return m_LayoutItemTextViewWidthPassword;
    }

    public void SetLayoutItemTextViewWidthURL(int width) {
        m_LayoutItemTextViewWidthURL = width;
    }

    public void SetLayoutItemTextViewWidthLogin(int width) {
        m_LayoutItemTextViewWidthLogin = width;
    }

    public void SetLayoutItemTextViewWidthPassword(int width) {
        m_LayoutItemTextViewWidthPassword = width;
    }

    /**
     * Makes the next DoGetMasterpassword in Always or Interval mode show the dialog regardless of
     * elapsed time.
     */
    public void ResetAskMasterpassword() {
        m_IsFirstGetMasterpasswordForSend = true;
    }

    /**
     * Writes only the three column widths, which Commit does not include; Editor.commit writes
     * synchronously.
     */
    public void CommitLayout() {
        SharedPreferences.Editor Editor = m_SharedPreferences.edit();
        Editor.putInt("LayoutItemTextViewWidthURL",m_LayoutItemTextViewWidthURL);
        Editor.putInt("LayoutItemTextViewWidthLogin",m_LayoutItemTextViewWidthLogin);
        Editor.putInt("LayoutItemTextViewWidthPassword",m_LayoutItemTextViewWidthPassword);
        Editor.commit();
    }

    /**
     * Delivers the local device ID to the callback. It answers at once when the ID is cached or
     * can be decoded from the stored buffer, and otherwise later through ComputeLocalDeviceIDDone
     * once MainActivity has computed a new one.
     */
    public void GetLocalDeviceID(IComputeLocalDeviceIDDone ExternalComputeLocalDeviceIDDone) {

        // If we don't have it yet
        if(m_LocalDeviceIDAsText.isEmpty()) {

            // Open MD5Encoder
            MD5EncoderDecoder Decoder = new MD5EncoderDecoder();
            // A zero result from InitDecode is treated as a usable buffer; any other result skips
            // to recomputing the ID.
            if(Decoder.InitDecode(m_LocalDeviceID)==0) {

                // Set flag
                boolean DeviceCheckOK = false;

                // Compare device name
                String CharString = "[I1]"+GetDeviceName();
                // Items 0 to 2 must match this device's name, serial and android id, in the order
                // ComputeLocalDeviceIDDone adds them; a buffer whose identifiers differ fails here
                // and a new ID is computed.
                if(Decoder.FindItem(0, CharString)==0) {

                    // Compare serial number
                    CharString = "[I2]"+GetSerialNumber();
                    if(Decoder.FindItem(1, CharString)==0) {

                        // Compare native device id
                        CharString = "[I3]"+GetAndroidID();
                        if (Decoder.FindItem(2, CharString)==0) {
                            DeviceCheckOK = true;
                        }
                    }
                }

                // If Ok
                if(DeviceCheckOK) {

                    // Compute device id size
                    int ByteLength = 0;
                    // The length is item 3. Probing "[L]0", "[L]1" and so on until one matches
                    // gives the byte count, so an eight-byte ID matches at "[L]8". A match at 0 or
                    // no match leaves ByteLength at 0, which counts as failure.
                    for(int i=0; i<Decoder.GetBufferMaxItems(); i++) {
                        CharString = "[L]" + Integer.toString(i);
                        if(Decoder.FindItem(3,CharString)==0) {
                            ByteLength = i;
                            break;
                        }
                    }

                    // If length is ok
                    if(ByteLength>0) {

                        // Set buffer
                        byte[] LocalDeviceIDBytes = new byte[ByteLength];

                        // Set flag
                        int NbBytesOK = 0;

                        // For each char
                        for(int i=0; i<ByteLength; i++) {

                            // For each possible character
                            for(int j=0; j<255; j++) {

                                // Check character
                                CharString = "[P]" + Integer.toString(i);
                                CharString += "[C]" + Integer.toString(j);
                                // Byte i is item i+4, after the three identifiers and the length;
                                // trying each value j until "[P]i[C]j" matches recovers it, so a
                                // match on "[P]0[C]97" sets the first byte to 97.
                                if(Decoder.FindItem(i+4,CharString)==0) {

                                    // Set character
                                    LocalDeviceIDBytes[i] = (byte)j;
                                    // Counting matches means a position with no matching value
                                    // fails the whole decode instead of leaving a zero byte.
                                    NbBytesOK++;

                                    // Leave loop
                                    break;
                                }
                            }
                        }

                        // If all bytes are OK
                        if(NbBytesOK==ByteLength) {
                            m_LocalDeviceIDAsText = new String(LocalDeviceIDBytes, Charsets.UTF_8);
                        }
                    }
                }
            }
        }

        // If we could not get it
        if(m_LocalDeviceIDAsText.isEmpty()) {

            // Show toast
            if(m_LocalDeviceID != null && m_LocalDeviceID.length>0) {
                // The toast appears only when a stored buffer existed but could not be read, not
                // when nothing was saved yet.
                m_MainActivity.ShowToast(R.string.read_localdeviceid_failed, Toast.LENGTH_LONG);
            }

            // Get current time
            Time CurrentTime = new Time(Time.getCurrentTimezone());
            CurrentTime.setToNow();

            // Store external done
            m_ExternalComputeLocalDeviceIDDone = ExternalComputeLocalDeviceIDDone;

            // Ask for new local device id
            m_MainActivity.ComputeLocalDeviceID(
                    this,
                    Long.toString(CurrentTime.toMillis(false)),
                    "PasswordYeti",
                    GetDeviceName() + "." + GetSerialNumber() + "." + GetAndroidID(),
                    MPElementType.forName("Long"),
                    1);
        }

        // If we have it
        else {

            // Notify we have it
            ExternalComputeLocalDeviceIDDone.ComputeLocalDeviceIDDone(m_LocalDeviceIDAsText);
        }
    }

    //**********************************************************************
    // IComputeLocalDeviceIDDone
    //**********************************************************************

    @Override
    public void ComputeLocalDeviceIDDone(String LocalDeviceID) {

        // Set local device id
        m_LocalDeviceIDAsText = LocalDeviceID;

        // Open MD5Encoder
        m_LocalDeviceID = new byte[MD5EncoderDecoder.BufferSize];
        // A fresh buffer of BufferSize bytes receives the items, and after Finalize the field is
        // replaced by whatever GetBuffer returns.
        MD5EncoderDecoder Encoder = new MD5EncoderDecoder();
        Encoder.InitEncode(m_LocalDeviceID, MD5EncoderDecoder.BufferSize, 0);

        // Get local device id bytes
        byte[] LocalDeviceIDBytes = m_LocalDeviceIDAsText.getBytes(Charsets.UTF_8);

        // Add device to identifiers
        String CharString = "[I1]"+GetDeviceName();
        // Identifiers go in first, as items 0 to 2, which are the indexes GetLocalDeviceID checks.
        Encoder.AddItem(CharString);
        CharString = "[I2]"+GetSerialNumber();
        Encoder.AddItem(CharString);
        CharString = "[I3]"+GetAndroidID();
        Encoder.AddItem(CharString);

        // Add local device id length
        CharString = "[L]" + Integer.toString(LocalDeviceIDBytes.length);
        // The length is item 3, so GetLocalDeviceID can size its byte array before reading the
        // bytes.
        Encoder.AddItem(CharString);

        // Add each byte of local device id together with its position
        for(int i=0; i<LocalDeviceIDBytes.length; i++) {

            // Set character
            CharString = "[P]" + Integer.toString(i);
            // Masking with 255 turns the signed Java byte into 0 to 255, so a UTF-8 byte 0xC3 is
            // stored as 195 rather than -61.
            CharString += "[C]" + Integer.toString(LocalDeviceIDBytes[i]&255);
            Encoder.AddItem(CharString);
        }

        // Finalize and close encoder
        Encoder.Finalize();
        m_LocalDeviceID = Encoder.GetBuffer();

        // Save local device id
        SharedPreferences.Editor Editor = m_SharedPreferences.edit();
        // Persisted at once rather than in Commit; the constructor reads this key back on the next
        // start.
        String LocalDeviceIDBase64 = new String(Base64.encode(m_LocalDeviceID));
        Editor.putString("LocalDeviceID", LocalDeviceIDBase64);
        Editor.commit();

        // Notify we have it
        if(m_ExternalComputeLocalDeviceIDDone != null) {
            m_ExternalComputeLocalDeviceIDDone.ComputeLocalDeviceIDDone(m_LocalDeviceIDAsText);
            // Cleared after use so a later computation with no pending request notifies nobody.
            m_ExternalComputeLocalDeviceIDDone = null;
        }
    }

    //**********************************************************************
    // Master Password
    //**********************************************************************

    public String GetMasterpassword() {

        // By default, no password
        String Masterpassword = "";

        // If the password must be saved and restored
        if(m_AskMasterpasswordType==AskMasterpasswordType_SaveRestore) {

            // Open MD5Encoder
            MD5EncoderDecoder Decoder = new MD5EncoderDecoder();
            // Same layout as the device ID but without identifiers: the length is item 0 and byte
            // i is item i+1. For a password "ab" the items are "[L]2", "[P]0[C]97" and
            // "[P]1[C]98".
            if(Decoder.InitDecode(m_Masterpassword)==0) {

                // Compute password size
                int ByteLength = 0;
                for(int i=0; i<Decoder.GetBufferMaxItems(); i++) {
                    String CharString = "[L]" + Integer.toString(i);
                    if(Decoder.FindItem(0,CharString)==0) {
                        ByteLength = i;
                        break;
                    }
                }

                // If length is ok
                if(ByteLength>0) {

                    // Set buffer
                    byte[] MasterpasswordBytes = new byte[ByteLength];

                    // Set flag
                    int NbBytesOK = 0;

                    // For each char
                    for(int i=0; i<ByteLength; i++) {

                        // For each possible character
                        for(int j=0; j<255; j++) {

                            // Check character
                            String CharString = "[P]" + Integer.toString(i);
                            CharString += "[C]" + Integer.toString(j);
                            if(Decoder.FindItem(i+1,CharString)==0) {

                                // Set character
                                MasterpasswordBytes[i] = (byte)j;
                                NbBytesOK++;

                                // Leave loop
                                break;
                            }
                        }
                    }

                    // If all bytes are OK
                    if(NbBytesOK==ByteLength) {
                        // Reached only when every position matched; otherwise the method returns
                        // an empty string.
                        Masterpassword = new String(MasterpasswordBytes, Charsets.UTF_8);
                    }
                }
            }
        }

        // Else simply use the last one
        else {
            // In Always and Interval modes nothing is decoded, and the plain last input is
            // returned, which is null if none was set.
            Masterpassword = m_LastInputMasterpassword;
        }

        // Return password
        return Masterpassword;
    }

    /**
     * Only SaveRestore mode stores anything; in other modes the call does nothing. An empty
     * password sets the buffer to null, which Commit saves as an empty string.
     */
    public void SetMasterpassword(String Masterpassword) {
        if(m_AskMasterpasswordType==AskMasterpasswordType_SaveRestore) {
            if (!Masterpassword.isEmpty()) {

                // Open MD5Encoder
                m_Masterpassword = new byte[MD5EncoderDecoder.BufferSize];
                MD5EncoderDecoder Encoder = new MD5EncoderDecoder();
                Encoder.InitEncode(m_Masterpassword, MD5EncoderDecoder.BufferSize, 0);

                // Get master password bytes
                byte[] MasterpasswordBytes = Masterpassword.getBytes(Charsets.UTF_8);

                // Add master password length
                String CharString = "[L]" + Integer.toString(MasterpasswordBytes.length);
                // The length goes in first so GetMasterpassword finds it at item 0, with byte i
                // following as item i+1.
                Encoder.AddItem(CharString);

                // Add each byte of master password together with its position
                for(int i=0; i<MasterpasswordBytes.length; i++) {

                    // Set character
                    CharString = "[P]" + Integer.toString(i);
                    CharString += "[C]" + Integer.toString(MasterpasswordBytes[i]&255);
                    Encoder.AddItem(CharString);
                }

                // Finalize and close encoder
                Encoder.Finalize();
                m_Masterpassword = Encoder.GetBuffer();

            } else {
                m_Masterpassword = null;
            }
        }
    }

    /**
     * Persists the remote device ID, ask type and master password; the widths go through
     * CommitLayout, and the local device ID is saved when it is computed.
     */
    public void Commit() {

        // Save Settings
        SharedPreferences.Editor Editor = m_SharedPreferences.edit();
        Editor.putString("RemoteDeviceID", m_RemoteDeviceID);
        Editor.putInt("AskMasterpasswordType",m_AskMasterpasswordType);

        // If the password must be saved and restored, and one was given
        if ((m_AskMasterpasswordType == AskMasterpasswordType_SaveRestore) && (m_Masterpassword != null)) {
            String MasterpasswordBase64 = new String(Base64.encode(m_Masterpassword));
            Editor.putString("Masterpassword",MasterpasswordBase64);
        }

        // Else the password must never be saved
        else {
            // Outside SaveRestore mode an empty string overwrites any saved password, so
            // committing after leaving SaveRestore removes it from storage.
            Editor.putString("Masterpassword","");
        }
        Editor.commit();
    }

    /**
     * Either runs the runnable at once, with or without setting a password on it, or shows the
     * dialog and passes the runnable to DialogFragmentEnterMasterpassword. Because the ask type
     * stays within 1 to 3, one branch always applies.
     */
    public void DoGetMasterpassword(RunnableGetMasterpassword RunnableGetMasterpasswordToRun) {

        // If master password is used
        if (RunnableGetMasterpasswordToRun.UseMasterPassword()) {

            // Depending on the type of ask
            if ((m_AskMasterpasswordType == AskMasterpasswordType_Always) || (m_AskMasterpasswordType == AskMasterpasswordType_Interval)) {

                // Set flag
                boolean AskForMasterpassword = false;

                // First time, always ask
                if (m_IsFirstGetMasterpasswordForSend) {

                    // Set flag
                    AskForMasterpassword = true;
                    // The flag is cleared as soon as the dialog is chosen, whatever then happens
                    // in the dialog.
                    m_IsFirstGetMasterpasswordForSend = false;
                }

                // Ask again after a delay
                else {

                    // Get current time
                    Time CurrentTime = new Time(Time.getCurrentTimezone());
                    CurrentTime.setToNow();

                    // Compute over time
                    long MaxMilliSecondsBeforeNextAsk = 10000;
                    if (m_AskMasterpasswordType == AskMasterpasswordType_Interval) {
                        MaxMilliSecondsBeforeNextAsk = 12 * 60 * 60 * 1000;
                    }

                    // If over time
                    if ((CurrentTime.toMillis(false) - m_LastGetMasterpasswordForSend.toMillis(false)) > MaxMilliSecondsBeforeNextAsk) {
                        AskForMasterpassword = true;
                    }
                }

                // If we need to ask for masterpassword
                if (AskForMasterpassword) {

                    // Update
                    m_LastGetMasterpasswordForSend.setToNow();

                    // Show fragment
                    FragmentManager ActivityFragmentManager = m_MainActivity.getFragmentManager();
                    DialogFragmentEnterMasterpassword FragmentEnterMasterpassword = new DialogFragmentEnterMasterpassword(m_MainActivity, RunnableGetMasterpasswordToRun);
                    FragmentEnterMasterpassword.show(ActivityFragmentManager, "Settings");
                }

                // No ask needed
                else {

                    // Get saved or last masterpassword
                    RunnableGetMasterpasswordToRun.SetMasterpassword(GetMasterpassword());

                    // Run next
                    RunnableGetMasterpasswordToRun.run();
                }
            }

            // If the password must be saved and restored
            else if (m_AskMasterpasswordType == AskMasterpasswordType_SaveRestore) {

                // Get saved or last masterpassword
                RunnableGetMasterpasswordToRun.SetMasterpassword(GetMasterpassword());

                // Run next
                RunnableGetMasterpasswordToRun.run();
            }

        // Master password not used
        } else {
            // The runnable runs without SetMasterpassword being called on it.
            RunnableGetMasterpasswordToRun.run();
        }
    }

    //**********************************************************************
    // Constructor & destructor
    //**********************************************************************

    public Settings(MainActivity OwnerActivity, SharedPreferences SharedPreferences) {

        // Store members
        m_MainActivity = OwnerActivity;
        m_SharedPreferences = SharedPreferences;

        // Reset flag
        m_IsFirstGetMasterpasswordForSend = true;
        m_LastGetMasterpasswordForSend = new Time(Time.getCurrentTimezone());

        // External compute local device id is done
        m_ExternalComputeLocalDeviceIDDone = null;

        // Load local device id
        String LocalDeviceIDBase64 = SharedPreferences.getString("LocalDeviceID", "");
        m_LocalDeviceID = Base64.decode(LocalDeviceIDBase64.toCharArray());
        // Starting empty means the first GetLocalDeviceID call always tries to decode the stored
        // buffer.
        m_LocalDeviceIDAsText = "";

        // Get settings
        m_RemoteDeviceID = SharedPreferences.getString("RemoteDeviceID", "");
        // The multicast address is read only here: it has no setter and Commit does not write it.
        m_MulticastAddress = SharedPreferences.getString("MulticastAddress", "224.0.1.130");

        // Get ask master password type
        m_AskMasterpasswordType = SharedPreferences.getInt("AskMasterpasswordType", 0);
        if((m_AskMasterpasswordType<AskMasterpasswordType_Always)||
           (m_AskMasterpasswordType>AskMasterpasswordType_SaveRestore)) {
            m_AskMasterpasswordType = AskMasterpasswordType_Interval;
        }

        // Get layout
        m_LayoutItemTextViewWidthURL = SharedPreferences.getInt("LayoutItemTextViewWidthURL", -1);
        m_LayoutItemTextViewWidthLogin = SharedPreferences.getInt("LayoutItemTextViewWidthLogin", -1);
        m_LayoutItemTextViewWidthPassword = SharedPreferences.getInt("LayoutItemTextViewWidthPassword", -1);

        // If the password must be saved and restored
        if(m_AskMasterpasswordType==AskMasterpasswordType_SaveRestore) {

            // Load password
            String MasterpasswordBase64 = SharedPreferences.getString("Masterpassword", "");
            m_Masterpassword = Base64.decode(MasterpasswordBase64.toCharArray());
        }
    }

    //**********************************************************************
    // Device Info
    //**********************************************************************

    public String GetDeviceName() {
        String Manufacturer = Build.MANUFACTURER;
        String Model = Build.MODEL;
        // When the model already begins with the manufacturer, only the model is used.
        // Manufacturer "Maker" with model "Maker Tab" gives "Maker Tab", while "maker" with model
        // "Tab 3" gives "Maker Tab 3".
        if (Model.startsWith(Manufacturer)) {
            return Capitalize(Model);
        } else {
            return Capitalize(Manufacturer) + " " + Model;
        }
    }

    public String GetSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * Returns a fixed string, so the third identifier item is the same on every device.
     */
    public String GetAndroidID() {
        return "android_id";
    }

    /**
     * Uppercases only the first character and returns an empty string for null or empty input.
     */
    private String Capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
