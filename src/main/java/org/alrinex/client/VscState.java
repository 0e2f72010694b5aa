package org.alrinex.client;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Packet;

/** This class holds the client's session state: whether a wallet is logged in,
 * the counters used to make unique packet IDs for each service, and the time of
 * the last network activity (for the inactivity logout).
 */
public final class VscState
{// VscState class
    // members
    private volatile boolean    m_LoggedIn;
    private volatile long       m_LastActivity;
    private AtomicInteger       m_OFSid;
    private AtomicInteger       m_SDSid;
    private AtomicInteger       m_DHTid;
    private AtomicInteger       m_PKSid;


    // method definitions
    public VscState()
    {// constructor
        m_OFSid = new AtomicInteger();
        m_SDSid = new AtomicInteger();
        m_DHTid = new AtomicInteger();
        m_PKSid = new AtomicInteger();
        m_LastActivity = System.currentTimeMillis();
        return;
    }// constructor



    public boolean isLoggedIn()
    {// isLoggedIn
        return m_LoggedIn;
    }// isLoggedIn



    /** Sets the login flag; a login also counts as activity.
     */
    public void setLoggedIn(boolean stat)
    {// setLoggedIn
        m_LoggedIn = stat;
        if (stat)
            m_LastActivity = System.currentTimeMillis();
        return;
    }// setLoggedIn



    public int getNextOFSid()
    {// getNextOFSid
        return m_OFSid.incrementAndGet();
    }// getNextOFSid



    public int getNextSDSid()
    {// getNextSDSid
        return m_SDSid.incrementAndGet();
    }// getNextSDSid



    public int getNextDHTid()
    {// getNextDHTid
        return m_DHTid.incrementAndGet();
    }// getNextDHTid



    public int getNextPKSid()
    {// getNextPKSid
        return m_PKSid.incrementAndGet();
    }// getNextPKSid



    /** Records network activity (a packet sent or received) as of now.
     * @param packet the packet; null still counts as activity
     */
    public void setLastActivity(Packet packet)
    {// setLastActivity
        m_LastActivity = System.currentTimeMillis();
        return;
    }// setLastActivity



    /** Tells whether the session has been idle longer than the given time.
     * @param seconds allowed idle time; zero or less never expires
     * @return true if the last activity is more than that long ago
     */
    public boolean isExpired(int seconds)
    {// isExpired
        if (seconds <= 0)
            return false;
        return (System.currentTimeMillis() - m_LastActivity) > seconds * 1000L;
    }// isExpired

}// VscState class
