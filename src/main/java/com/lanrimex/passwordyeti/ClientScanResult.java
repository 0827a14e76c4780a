package com.lanrimex.passwordyeti;

/**
 * One client of the hotspot, as read from a line of /proc/net/arp.
 */
public class ClientScanResult {
    private String m_IpAddr;
    private boolean m_IsReachable;

    public ClientScanResult(String IpAddr, String HWAddr, String Device, boolean IsReachable) {
        m_IpAddr = IpAddr;
        m_IsReachable = IsReachable;
    }

    /**
     * The address exactly as given to the constructor, with no parsing or checks.
     */
    public String getIpAddr() {
        return m_IpAddr;
    }

    public boolean isReachable() {
        return m_IsReachable;
    }
}
