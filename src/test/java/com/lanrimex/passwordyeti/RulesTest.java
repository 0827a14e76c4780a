/*
 * Tests two rules that sit below the screens: the MD5EncoderDecoder buffer format, and how
 * Settings.DoGetMasterpassword decides whether to ask for the master password.
 */
package com.lanrimex.passwordyeti;

import static com.lanrimex.passwordyeti.App.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanrimex.passwordyeti.database.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void md5EncoderDecoderRoundTripsAndRefusesAChangedByte() {
        byte[] buffer = new byte[MD5EncoderDecoder.BufferSize];
        MD5EncoderDecoder encoder = new MD5EncoderDecoder();
        // Items are added in order and read back by index; Finalize completes the buffer before it
        // is decoded.
        encoder.InitEncode(buffer, MD5EncoderDecoder.BufferSize, 7);
        encoder.AddItem("[A]one");
        encoder.AddItem("[B]two");
        encoder.Finalize();

        MD5EncoderDecoder decoder = new MD5EncoderDecoder();
        assertEquals(0, decoder.InitDecode(encoder.GetBuffer()));
        assertEquals(0, decoder.FindItem(0, "[A]one"));
        assertEquals(0, decoder.FindItem(1, "[B]two"));
        // A result of 0 means the item at that index matches, and -3 means it does not.
        assertEquals(-3, decoder.FindItem(0, "[A]two"));

        buffer[100] ^= 1;
        // A single flipped bit makes InitDecode refuse the whole buffer with -3.
        assertEquals(-3, new MD5EncoderDecoder().InitDecode(buffer));

        byte[] again = new byte[MD5EncoderDecoder.BufferSize];
        // Both the encoder and the decoder are reused for a second buffer, so InitEncode and
        // InitDecode must reset any earlier state.
        encoder.InitEncode(again, MD5EncoderDecoder.BufferSize, 8);
        encoder.AddItem("[C]three");
        encoder.Finalize();
        assertEquals(0, decoder.InitDecode(again));
        assertEquals(0, decoder.FindItem(0, "[C]three"));
    }

    @Test
    public void doGetMasterpasswordAsksFirstReusesItAndNeverAsksInSaveRestore() {
        MainActivity activity = start();
        Settings settings = activity.GetSettings();
        Item item = item("Old", "old.example", "olduser");
        item.SetPasswordType(Item.PasswordType_Classic);
        item.SetClassicPasswordFromText("right", "secret");

        TextView first = new TextView(activity);
        // On the first request no master password is known yet, so a dialog opens and the TextView
        // stays empty until it is answered.
        settings.DoGetMasterpassword(show(activity, item, first));
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("", first.getText().toString());
        enterMasterpassword("right");
        assertEquals("ssssss", first.getText().toString());

        TextView second = new TextView(activity);
        // The second request reuses the entered master password without opening another dialog.
        settings.DoGetMasterpassword(show(activity, item, second));
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("ssssss", second.getText().toString());

        settings.SetAskMasterpasswordType(Settings.AskMasterpasswordType_SaveRestore);
        settings.SetMasterpassword("right");
        settings.SetInputMasterpassword("wrong");
        // In save and restore mode, after ResetAskMasterpassword, the saved master password
        // "right" wins over the input "wrong", and still no dialog opens.
        settings.ResetAskMasterpassword();
        TextView third = new TextView(activity);
        settings.DoGetMasterpassword(show(activity, item, third));
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("ssssss", third.getText().toString());
    }

    /**
     * Builds a request whose result is written into the given TextView.
     */
    private static RunnableGetMasterpassword show(MainActivity activity, Item item, TextView textView) {
        RunnableGetMasterpassword runnable = new RunnableGetMasterpassword(activity,
                RunnableGetMasterpassword.RunnableGetMasterpasswordType_SetTextView, item);
        runnable.SetTextView(textView);
        return runnable;
    }
}
