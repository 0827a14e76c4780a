/*
 * Checks the two send buttons end to end. Pressing one must put a UDP packet on the local socket,
 * and that packet's MD5EncoderDecoder items must name the sender, the receiver, the message type
 * and the data byte by byte.
 */
package com.lanrimex.passwordyeti;

import static com.lanrimex.passwordyeti.App.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.common.base.Charsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** Sends reach a socket on this machine: WLAN is connected and the multicast address is 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {
    private DatagramSocket m_Socket;

    @Before
    public void setUp() throws Exception {
        context().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
                .putString("MulticastAddress", "127.0.0.1").putString("RemoteDeviceID", "PC-1").commit();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected WIFI network is reported so that sending goes ahead over WLAN.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        m_Socket = new DatagramSocket(null);
        m_Socket.setReuseAddress(true);
        m_Socket.bind(new InetSocketAddress("127.0.0.1", 55325));
        // The 10-second timeout makes a missing packet fail receive with an exception instead of
        // blocking the test.
        m_Socket.setSoTimeout(10000);
        store(item("Mitchell", URL, LOGIN));
    }

    @After
    public void tearDown() {
        m_Socket.close();
    }

    @Test
    public void sendUrlSendsTheItemsUrl() throws Exception {
        MainActivity activity = start();
        tapRow(activity, 0);
        detail(activity, 0).findViewById(R.id.imageViewButtonSendURL).performClick();
        assertReceived(activity, "URL", URL);
    }

    @Test
    public void sendLoginAndPasswordSendsBothAfterTheMasterPassword() throws Exception {
        MainActivity activity = start();
        tapRow(activity, 0);
        detail(activity, 0).findViewById(R.id.imageViewButtonSendLoginAndPassword).performClick();
        idle();
        enterMasterpassword(MASTER);
        // The login and password are sent as one value: login, tab, password, tab, carriage
        // return.
        assertReceived(activity, "LoginPassword", LOGIN + "\t" + DEMO_PASSWORD + "\t\r");
    }

    private void assertReceived(MainActivity activity, String type, String data) throws Exception {
        String wlan = activity.getString(R.string.send_multicast_wlan);
        // The WLAN toast marks the send as done, and by then no WiFi lock may still be held.
        waitFor(() -> ShadowToast.showedToast(wlan));
        assertEquals(0, shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        m_Socket.receive(packet);
        // The packet is trimmed to its received length before decoding.
        byte[] buffer = Arrays.copyOf(packet.getData(), packet.getLength());
        String[] localDeviceID = new String[1];
        // The local device ID arrives through a callback and is captured in a one-element array so
        // the lambda can set it.
        activity.GetSettings().GetLocalDeviceID(id -> localDeviceID[0] = id);

        MD5EncoderDecoder decoder = new MD5EncoderDecoder();
        assertEquals(0, decoder.InitDecode(buffer));
        assertEquals(0, decoder.FindItem(0, "[S]" + localDeviceID[0]));
        assertEquals(0, decoder.FindItem(1, "[R]PC-1"));
        // Item order is fixed: 0 is the sender, 1 the receiver, 2 the type and 3 the data length
        // in UTF-8 bytes, followed by one item per byte.
        assertEquals(0, decoder.FindItem(2, "[T]" + type));
        byte[] bytes = data.getBytes(Charsets.UTF_8);
        assertEquals(0, decoder.FindItem(3, "[L]" + bytes.length));
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are compared as unsigned values. For the URL send, the length item is "[L]21"
            // and the first byte item is "[P]0[C]109", the letter m.
            assertEquals(0, decoder.FindItem(4 + i, "[P]" + i + "[C]" + (bytes[i] & 0xFF)));
        }
    }
}
