package org.alrinex.client;

import java.net.InetSocketAddress;
import java.security.PublicKey;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/** This class looks up public keys (of wallets, markets and exchanges) at the PKS.
 * It keeps its own anonymous TLS connection to the first PKS node of the login
 * secrets that answers, opened on the first lookup and closed at logout.
 */
public final class PKSListener
{// PKSListener class
    // members
    private WalletClient m_PluginPtr;
    private XMPPConnection m_PKSConn;


    // method definitions
    public PKSListener(WalletClient plugin)
    {// constructor
        m_PluginPtr = plugin;
        return;
    }// constructor



    /** Fetches a public key from the PKS, waiting up to the client's timeout.
     * @param id wallet number, market id or exchange id
     * @return the key, or null if the PKS is unreachable, the id is unknown or the key is bad
     */
    public synchronized PublicKey getKey(String id)
    {// getKey
        if ((id == null) || id.isEmpty())
            return null;
        XMPPConnection conn = openPKSConnection();
        if (conn == null)
            return null;

        PKSMessage req = new PKSMessage();
        req.setType(IQ.Type.GET);
        req.setFrom(conn.getUser());
        req.setTo(conn.getServiceName());
        VscState state = m_PluginPtr.getVscState();
        req.setPacketID("pks_"+state.getNextPKSid());
        req.setOpcode("REQ_get_key");
        req.setId(id);
        PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
        conn.sendPacket(req);
        state.setLastActivity(req);
        Object rep = repColl.nextResult(m_PluginPtr.getTimeout());
        repColl.cancel();

        if (!(rep instanceof PKSMessage))
        {// timeout or garbage
            Log.error("No key reply from PKS for "+id);
            return null;
        }// timeout or garbage
        PKSMessage keyRep = (PKSMessage)rep;
        if (keyRep.getType() == IQ.Type.ERROR)
        {// refused
            Log.error("PKS error code "+keyRep.getErrcode()+", "+keyRep.getErrmsg()+" for "+id);
            return null;
        }// refused
        return EncodingUtils.getPublicKey(keyRep.getKey());
    }// getKey



    // returns the PKS connection, opening one to the first PKS node that accepts if needed
    private XMPPConnection openPKSConnection()
    {// openPKSConnection
        if ((m_PKSConn != null) && m_PKSConn.isConnected())
            return m_PKSConn;
        VsSecrets secrets = m_PluginPtr.getLoginSecrets();
        String pksDomain = secrets.getPKSDomain();
        for (InetSocketAddress pksAddr : secrets.getPKSNodes())
        {// try each node in order
            ConnectionConfiguration cc = new ConnectionConfiguration(pksAddr.getHostString(),
                    pksAddr.getPort(), pksDomain);
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            cc.setCompressionEnabled(true);
            cc.setNotMatchingDomainCheckEnabled(true);
            cc.setSelfSignedCertificateEnabled(false);
            cc.setRosterLoadedAtLogin(false);
            cc.setSendPresence(false);
            XMPPConnection pksConn = new XMPPConnection(cc);
            try
            {// connect and log in anonymously
                pksConn.connect();
                pksConn.loginAnonymously();
                m_PKSConn = pksConn;
                return m_PKSConn;
            }// connect and log in anonymously
            catch (XMPPException xe)
            {// try the next one
                Log.error("Could not connect to PKS "+pksDomain+" at "+pksAddr.getHostString()+":"
                        +pksAddr.getPort(), xe);
                pksConn.disconnect();
            }// try the next one
        }// try each node in order
        Log.error("No PKS node reachable");
        return null;
    }// openPKSConnection



    /** Closes the PKS connection, if any.
     */
    public synchronized void closePKSConnection()
    {// closePKSConnection
        if (m_PKSConn != null)
            m_PKSConn.disconnect();
        m_PKSConn = null;
        return;
    }// closePKSConnection

}// PKSListener class
