/*
 * A plain holder of one proxy's type, host, port and login, filled in and read field by field.
 */
package com.fenvoro.lemonade;

/**
 * One proxy and the credentials for it. The engine reads these fields by name (see
 * LemonUtilities.getProxyList), so they keep their names and types.
 */
public class ProxySetting {
    private static final String LOGTAG = ProxySetting.class.getCanonicalName();

    /** 1 for an HTTP proxy, 3 for SOCKS. */
    public int mType;
    public String mAddress;
    public int mPort;
    public String mUsername;
    public String mPassword;
}
