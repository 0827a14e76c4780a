/*
 * Sends the encoded message bytes to UDP port 55325 from a background thread. When Wi-Fi is
 * connected it sends one multicast packet to the address from Settings; otherwise it scans the up,
 * multicast-capable interfaces and sends a unicast packet to each reachable client found in the
 * kernel ARP table, which covers devices joined to this phone's hotspot. A Wi-Fi multicast lock is
 * held for the whole attempt and released in the finally block. The outcome is reported with a
 * toast posted to the UI thread.
 */
package com.lanrimex.passwordyeti;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class SendMulticast extends AsyncTask<Void, byte[], Boolean> {
    private MainActivity m_MainActivity;
    private MulticastMessage m_MulticastMessage;

    public SendMulticast(MainActivity mainActivity, MulticastMessage multicastMessage) {
        m_MainActivity = mainActivity;
        m_MulticastMessage = multicastMessage;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean MessageSendOK = false;
        boolean MessageSendWLAN = false;
        boolean MessageSendHotspot = false;
        // Declared outside the try so the finally block can release it whichever path was taken.
        WifiManager.MulticastLock lock = null;

        try {
            WifiManager wifiManager = (WifiManager) m_MainActivity.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                lock = wifiManager.createMulticastLock("PasswordYeti");
                // Without this lock Wi-Fi may filter multicast traffic to save power.
                lock.acquire();

                ConnectivityManager connManager = (ConnectivityManager) m_MainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wlan = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((wlan != null) && (wlan.isConnected())) {
                    InetAddress broadcastAddress = InetAddress.getByName(m_MainActivity.GetSettings().GetMulticastAddress());
                    // The socket is bound to the same port number it sends to.
                    MulticastSocket multicastSocket = new MulticastSocket(55325);
                    try {
                        DatagramPacket packet = new DatagramPacket(m_MulticastMessage.GetBuffer(), m_MulticastMessage.GetBufferSize(), broadcastAddress, 55325);
                        // A TTL of 5 lets the packet cross at most five routers.
                        multicastSocket.setTimeToLive(5);
                        multicastSocket.send(packet);
                    } finally {
                        multicastSocket.close();
                    }
                    MessageSendOK = true;
                    MessageSendWLAN = true;
                }

                // let's try to send with a socket to the hotspot client
                if (!MessageSendOK) {
                    Enumeration<NetworkInterface> eni = null;
                    try {
                        eni = NetworkInterface.getNetworkInterfaces();
                    } catch (SocketException e1) {
                        // If interfaces cannot be listed, the task ends here without a toast; the
                        // finally block still releases the lock.
                        return null;
                    }

                    while (eni.hasMoreElements()) {
                        NetworkInterface ni = eni.nextElement();
                        if (ni.isUp()) {
                            boolean hasAddresses = false;
                            String IPAddr = "unknown";
                            InetAddress ipaddr = null;
                            // When an interface has several IPv4 addresses, the last one wins;
                            // IPAddr is used only for the log line.
                            for (Enumeration enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                hasAddresses = true;
                                InetAddress inetAddress = ((InetAddress) enumIpAddr.nextElement());
                                int ipLength = inetAddress.getAddress().length;
                                if (ipLength == 4) {
                                    // Masking with 255 turns Java's signed bytes into 0 to 255, so
                                    // byte -64 prints as 192.
                                    IPAddr = Integer.toString(inetAddress.getAddress()[0] & 255) + "." +
                                            Integer.toString(inetAddress.getAddress()[1] & 255) + "." +
                                            Integer.toString(inetAddress.getAddress()[2] & 255) + "." +
                                            Integer.toString(inetAddress.getAddress()[3] & 255);
                                    ipaddr = inetAddress;
                                }
                            }
                            // An interface must have at least one address and support multicast
                            // before clients are sent to through it.
                            if (hasAddresses && ni.supportsMulticast()) {
                                Log.i("PasswordYeti", "found iface " + ni.toString() + ", has IP " + IPAddr);

                                // The ARP scan is repeated for each qualifying interface, and
                                // every reachable client gets its own packet.
                                ArrayList<ClientScanResult> clients = getClientsConnected();
                                for (int i = 0; i < clients.size(); i++) {
                                    if (clients.get(i).isReachable()) {
                                        InetAddress broadcastAddress = InetAddress.getByName(clients.get(i).getIpAddr());
                                        // Binds to the interface's last IPv4 address; if it had
                                        // none, ipaddr is null and Java binds to the wildcard
                                        // address.
                                        DatagramSocket datagramSocket = new DatagramSocket(55325, ipaddr);
                                        try {
                                            datagramSocket.setBroadcast(true);
                                            DatagramPacket packet = new DatagramPacket(m_MulticastMessage.GetBuffer(), m_MulticastMessage.GetBufferSize(), broadcastAddress, 55325);
                                            datagramSocket.send(packet);
                                        } finally {
                                            datagramSocket.close();
                                        }
                                        MessageSendOK = true;
                                        MessageSendHotspot = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i("PasswordYeti", "failed to get get WifiManager");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Whatever path was taken, the multicast mode is left
            if (lock != null)
                lock.release();
        }

        final String ShowToastMessage;
        String ToastMessage = "";
        // Checked in order of failure, then Wi-Fi, then hotspot; a successful send always sets one
        // of the two mode flags, so a message is always chosen.
        if (!MessageSendOK)
            ToastMessage = m_MainActivity.getString(R.string.send_multicast_failed);
        else if (MessageSendWLAN)
            ToastMessage = m_MainActivity.getString(R.string.send_multicast_wlan);
        else if (MessageSendHotspot)
            ToastMessage = m_MainActivity.getString(R.string.send_multicast_hotspot);

        if (ToastMessage != "") {
            ShowToastMessage = ToastMessage;
            // Toasts must be shown on the UI thread, but doInBackground runs on a worker thread.
            m_MainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(m_MainActivity, ShowToastMessage, Toast.LENGTH_LONG).show();
                }
            });

        }
        return null;
    }

    /**
     * Reads four bytes big-endian: {0x01, 0x02, 0x03, 0x04} gives 16909060. It returns -1 for a
     * null array or fewer than four bytes after offset, and bytes FF FF FF FF also decode to -1.
     */
    public static final int byteArrayToInt(byte[] arr, int offset) {
        if (arr == null || arr.length - offset < 4)
            return -1;

        int r0 = (arr[offset] & 0xFF) << 24;
        int r1 = (arr[offset + 1] & 0xFF) << 16;
        int r2 = (arr[offset + 2] & 0xFF) << 8;
        int r3 = arr[offset + 3] & 0xFF;
        return r0 + r1 + r2 + r3;
    }

    /**
     * Reads the kernel ARP table line by line. Lines whose fourth column is not MAC-shaped, such
     * as the header, are skipped, and each remaining IP is probed with a 5-second reachability
     * timeout, so the scan can block for several seconds per entry.
     */
    public ArrayList<ClientScanResult> getClientsConnected() {
        BufferedReader br = null;
        boolean onlyReachables = true;
        int timeout = 5000;
        ArrayList<ClientScanResult> result = new ArrayList<ClientScanResult>();
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces, so any number of spaces counts as one
                // separator.
                String[] splitted = line.split(" +");

                // Basic sanity check
                if (splitted != null && splitted.length >= 4) {
                    String mac = splitted[3];

                    if (mac.matches("..:..:..:..:..:..")) {
                        boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(timeout);
                        if (!onlyReachables || isReachable) {
                            // Stores the IP address, the MAC address, and the sixth column, which
                            // in this table names the network device.
                            result.add(new ClientScanResult(splitted[0], splitted[3], splitted[5], isReachable));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the scan, and the clients collected so far are returned.
            Log.e(this.getClass().toString(), e.toString());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(this.getClass().toString(), e.getMessage());
            }
        }
        return result;
    }
}
