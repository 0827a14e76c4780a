/*
 * Models one saved login entry, which gets its password in one of two ways: derived from the
 * master password, or a "classic" password kept encoded in a byte buffer. For master mode,
 * GetPasswordAsPlainText maps the stored type code to an MPElementType and hands login, URL, type
 * and counter to MainActivity.ComputePassword. For classic mode, SetClassicPasswordFromText writes
 * tagged strings into an MD5EncoderDecoder buffer, and GetClassicPasswordAsText rebuilds the text
 * by probing that buffer with candidate strings in the same positions. The parcel form carries
 * every field except the classic password buffer, so a copy made from a parcel has it null.
 */
package com.lanrimex.passwordyeti.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.common.base.Charsets;
import com.lanrimex.masterpassword.MPElementType;
import com.lanrimex.passwordyeti.IComputePasswordDone;
import com.lanrimex.passwordyeti.MD5EncoderDecoder;
import com.lanrimex.passwordyeti.MainActivity;
import com.lanrimex.passwordyeti.R;

public class Item implements Parcelable {
    /**
     * Password mode codes, stored as they are in the database type column.
     */
    public static final int PasswordType_Master = 1;
    public static final int PasswordType_Classic = 2;
    /**
     * Output-style codes for master mode; GetPasswordAsPlainText turns each of the six into an
     * MPElementType name.
     */
    public static final int MasterPasswordType_Max = 1;
    public static final int MasterPasswordType_Long = 2;
    public static final int MasterPasswordType_Medium = 3;
    public static final int MasterPasswordType_Basic = 4;
    public static final int MasterPasswordType_Short = 5;
    public static final int MasterPasswordType_Pin = 6;

    private long m_Id;
    private String m_Name;
    private String m_URL;
    private String m_Login;

    private int m_PasswordType;
    private int m_MasterPasswordType;
    private int m_MasterPasswordCount;
    /**
     * Encoded buffer from SetClassicPasswordFromText, or null when no classic password has been
     * set.
     */
    private byte[] m_ClassicPassword;

    /**
     * A new item starts in master mode with the Long style and counter 1, and the setters below
     * fall back to these values.
     */
    public Item() {
        m_PasswordType = PasswordType_Master;
        m_MasterPasswordType = MasterPasswordType_Long;
        m_MasterPasswordCount = 1;
    }

    public long GetId() {
        return m_Id;
    }

    public void SetId(long Id) {
        m_Id = Id;
    }

    public String GetName() {
        return m_Name;
    }

    public void SetName(String Name) {
        m_Name = Name;
    }

    public String GetURL() {
        return m_URL;
    }

    public void SetURL(String URL) {
        m_URL = URL;
    }

    public String GetLogin() {
        return m_Login;
    }

    public void SetLogin(String Login) {
        m_Login = Login;
    }

    public int GetPasswordType() {
        return m_PasswordType;
    }

    /**
     * Any code other than 1 or 2 is ignored and the previous value stays, so an unknown value read
     * from the database leaves the default master mode.
     */
    public void SetPasswordType(int PasswordType) {
        if (PasswordType == PasswordType_Master) {
            m_PasswordType = PasswordType_Master;
        } else if (PasswordType == PasswordType_Classic) {
            m_PasswordType = PasswordType_Classic;
        }
    }

    public int GetMasterPasswordType() {
        return m_MasterPasswordType;
    }

    /**
     * Codes outside 1 to 6 are ignored and the current style is kept.
     */
    public void SetMasterPasswordType(int MasterPasswordType) {
        if (MasterPasswordType == MasterPasswordType_Max) {
            m_MasterPasswordType = MasterPasswordType_Max;
        } else if (MasterPasswordType == MasterPasswordType_Long) {
            m_MasterPasswordType = MasterPasswordType_Long;
        } else if (MasterPasswordType == MasterPasswordType_Medium) {
            m_MasterPasswordType = MasterPasswordType_Medium;
        } else if (MasterPasswordType == MasterPasswordType_Basic) {
            m_MasterPasswordType = MasterPasswordType_Basic;
        } else if (MasterPasswordType == MasterPasswordType_Short) {
            m_MasterPasswordType = MasterPasswordType_Short;
        } else if (MasterPasswordType == MasterPasswordType_Pin) {
            m_MasterPasswordType = MasterPasswordType_Pin;
        }
    }

    public int GetMasterPasswordCount() {
        return m_MasterPasswordCount;
    }

    /**
     * No range check; the value goes straight to the site counter used by ComputePassword.
     */
    public void SetMasterPasswordCount(int MasterPasswordCount) {
        m_MasterPasswordCount = MasterPasswordCount;
    }

    public byte[] GetClassicPassword() {
        return m_ClassicPassword;
    }

    public void SetClassicPassword(byte[] ClassicPassword) {
        m_ClassicPassword = ClassicPassword;
    }

    /**
     * Returns the empty string if any step fails: the buffer does not decode, the master password
     * does not match, no length is found, or any byte position has no match.
     */
    public String GetClassicPasswordAsText(String masterPassword) {
        String ClassicPassword = "";

        MD5EncoderDecoder encoder = new MD5EncoderDecoder();
        if (encoder.InitDecode(m_ClassicPassword) == 0) {
            // Item 0 must be the master password with its tag, so a wrong master password stops
            // the decode here and gives "".
            String CharString = "[M]" + masterPassword;
            if (encoder.FindItem(0, CharString) == 0) {
                int ByteLength = 0;
                // Tries lengths from 0 upward until "[L]g" matches item 1; for a three-byte
                // password stored as "[L]3", the loop stops at g = 3.
                for (int g = 0; g < encoder.GetBufferMaxItems(); ++g) {
                    CharString = "[L]" + Integer.toString(g);
                    if (encoder.FindItem(1, CharString) == 0) {
                        ByteLength = g;
                        break;
                    }
                }

                // A length of 0, or no match at all, leaves ByteLength at 0 and the result empty.
                if (ByteLength > 0) {
                    byte[] ClassicPasswordBytes = new byte[ByteLength];

                    int NbBytesOK = 0;
                    for (int s = 0; s < ByteLength; ++s) {
                        // Byte s is found by trying every value 0 to 254 as "[P]s[C]g" against
                        // item s + 2; 255 is never tried, and it never occurs in UTF-8 text.
                        for (int g = 0; g < 0xFF; ++g) {
                            CharString = "[P]" + Integer.toString(s);
                            CharString += "[C]" + Integer.toString(g);

                            if (encoder.FindItem(s + 2, CharString) == 0) {
                                // The cast turns probe values above 127 back into signed bytes,
                                // e.g. 195 becomes -61.
                                ClassicPasswordBytes[s] = (byte) g;

                                ++NbBytesOK;
                                break;
                            }
                        }
                    }

                    // Text is produced only when every position matched, so a partial decode still
                    // yields "".
                    if (NbBytesOK == ByteLength) {
                        ClassicPassword = new String(ClassicPasswordBytes, Charsets.UTF_8);
                    }
                }
            }
        }

        return ClassicPassword;
    }

    /**
     * Requires a non-null ClassicPassword; empty text clears the stored buffer to null instead of
     * encoding it.
     */
    public void SetClassicPasswordFromText(String masterPassword, String ClassicPassword) {
        String CharString;

        if (!ClassicPassword.isEmpty()) {
            m_ClassicPassword = new byte[MD5EncoderDecoder.BufferSize];

            MD5EncoderDecoder encoder = new MD5EncoderDecoder();
            // Items must be added in the order the decoder expects: master password at 0, length
            // at 1, then one item per byte at 2 onward.
            encoder.InitEncode(m_ClassicPassword, MD5EncoderDecoder.BufferSize, 0);

            byte[] ClassicPasswordBytes = ClassicPassword.getBytes(Charsets.UTF_8);

            CharString = "[M]" + masterPassword;
            encoder.AddItem(CharString);

            // For "ab", the items are "[M]" plus the master password, "[L]2", "[P]0[C]97" and
            // "[P]1[C]98".
            CharString = "[L]" + Integer.toString(ClassicPasswordBytes.length);
            encoder.AddItem(CharString);

            for (int s = 0; s < ClassicPasswordBytes.length; ++s) {
                CharString = "[P]" + Integer.toString(s);
                // Masking with 0xFF gives 0 to 255 instead of a signed byte, matching the unsigned
                // numbers the decoder probes.
                CharString += "[C]" + Integer.toString(ClassicPasswordBytes[s] & 0xFF);

                encoder.AddItem(CharString);
            }

            encoder.Finalize();

            // The stored field is whatever buffer the encoder returns after Finalize, which
            // replaces the array allocated above.
            m_ClassicPassword = encoder.GetBuffer();
        } else {
            m_ClassicPassword = null;
        }
    }

    /**
     * Sends the result through computePasswordDone: in master mode by way of
     * MainActivity.ComputePassword, in classic mode directly. On missing input or a failed decode
     * it only shows a toast, and the callback is not called.
     */
    public void GetPasswordAsPlainText(MainActivity mainActivity, IComputePasswordDone computePasswordDone, String masterPassword) {
        if (m_PasswordType == PasswordType_Master) {
            String userName = m_Login;
            String siteName = m_URL;

            // Maximum stays when the code matches none of the six, which can happen for a value
            // read straight from a parcel, since that path skips the setter check.
            MPElementType siteType = MPElementType.forName("Maximum");

            if (m_MasterPasswordType == MasterPasswordType_Max) {
                siteType = MPElementType.forName("Maximum");
            } else if (m_MasterPasswordType == MasterPasswordType_Long) {
                siteType = MPElementType.forName("Long");
            } else if (m_MasterPasswordType == MasterPasswordType_Medium) {
                siteType = MPElementType.forName("Medium");
            } else if (m_MasterPasswordType == MasterPasswordType_Basic) {
                siteType = MPElementType.forName("Basic");
            } else if (m_MasterPasswordType == MasterPasswordType_Short) {
                siteType = MPElementType.forName("Short");
            } else if (m_MasterPasswordType == MasterPasswordType_Pin) {
                siteType = MPElementType.forName("Pin");
            }

            int siteCounter = m_MasterPasswordCount;

            // Login, URL and master password must be non-null; if any is empty, nothing is
            // computed.
            if (userName.isEmpty() || masterPassword.isEmpty() || siteName.isEmpty()) {
                mainActivity.ShowToast(R.string.password_compute_missing_input, Toast.LENGTH_LONG);
            } else {
                mainActivity.ComputePassword(computePasswordDone, userName, masterPassword, siteName, siteType, siteCounter);
            }
        } else if (m_PasswordType == PasswordType_Classic) {
            String PasswordAsPlainText = GetClassicPasswordAsText(masterPassword);

            // An empty result means the decode failed, most likely from a wrong master password,
            // so the setting that asks for the master password is reset before the error toast.
            if (PasswordAsPlainText.isEmpty()) {
                mainActivity.GetSettings().ResetAskMasterpassword();
                mainActivity.ShowToast(R.string.password_decode_classic_failed, Toast.LENGTH_LONG);
            } else {
                computePasswordDone.ComputePasswordDone(PasswordAsPlainText);
            }
        }
    }

    @Override
    public String toString() {
        // The list display shows the item's name.
        return m_Name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(m_Id);
        out.writeString(m_Name);
        out.writeString(m_URL);
        out.writeString(m_Login);
        out.writeInt(m_PasswordType);
        out.writeInt(m_MasterPasswordType);
        out.writeInt(m_MasterPasswordCount);
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Values are assigned directly, not through the setters, so type codes are not checked here.
     */
    private Item(Parcel in) {
        m_Id = in.readLong();
        m_Name = in.readString();
        m_URL = in.readString();
        m_Login = in.readString();
        m_PasswordType = in.readInt();
        m_MasterPasswordType = in.readInt();
        m_MasterPasswordCount = in.readInt();
    }
}
