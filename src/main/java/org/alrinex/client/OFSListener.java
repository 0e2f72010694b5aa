package org.alrinex.client;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.client.ui.wallet.WTabManager;

/** This class implements a listener for the replies to the wallet's
 * asynchronous OFS requests (validate, split, merge, payment, buy tokens,
 * close safe).  Outstanding requests are tracked in a map of packet ID
 * filters; the OFS connection listens for replies matching any of them.
 * When a reply is handled, its filter is removed from the map.
 */
public final class OFSListener implements PacketListener
{// OFSListener class
    // members
    private WalletClient m_PluginPtr;
    private XMPPConnection m_FilterConn;
    private Hashtable<String,PacketIDFilter> m_FilterMap;


    // method definitions
    public OFSListener(WalletClient plugin)
    {
        m_PluginPtr = plugin;
        m_FilterMap = new Hashtable<>();
        return;
    }


    // replies are handled on the Swing thread, since they change the display
    @Override
    public void processPacket(Packet packet)
    {// processPacket
        removeFilter(packet.getPacketID());
        if (!(packet instanceof OFSMessage))
        {// incorrect packet type
            Log.error("Non-OFSMessage packet received, with XML: "+packet.toXML());
            return;
        }// incorrect packet type
        final OFSMessage thisMsg = (OFSMessage)packet;
        m_PluginPtr.getVscState().setLastActivity(thisMsg);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                handleReply(thisMsg);
            }
        });
    }// processPacket



    // applies a reply to the wallet display
    private void handleReply(OFSMessage thisMsg)
    {// handleReply
        WTabManager tm = m_PluginPtr.getWalletTabManager();
        if ((tm == null) || (tm.getHomePane() == null))
            return;
        HomePane hp = tm.getHomePane();
        hp.setCursor(null);
        String opcode = thisMsg.getOpcode();
        String id = thisMsg.getPacketID();
        boolean isError = (thisMsg.getType() == IQ.Type.ERROR);
        if (isError)
        {// error
            Log.error("Got an OFS error: code "+thisMsg.getErrcode()+", "+thisMsg.getErrmsg());
            tm.showError("OFS error code "+thisMsg.getErrcode()+", "+thisMsg.getErrmsg());
        }// error

        if (opcode.equalsIgnoreCase("REP_validation"))
        {// validate, split, merge, payment or buy tokens
            hp.processValidateReply(thisMsg);
            if (!isError && id.startsWith("pay_"))
            {// a pending payment now sits in the safe
                tm.getHousekeepingPane().queryPayments(false);
                tm.showInfo("Payment sent");
            }// a pending payment now sits in the safe
            else if (!isError && id.startsWith("buytok_"))
            {// the new tokens are in the safe
                tm.querySafeContents(false);
            }// the new tokens are in the safe
            tm.refreshWorkPane();
        }// validate, split, merge, payment or buy tokens
        else if (opcode.equalsIgnoreCase("REP_safe_closed") && !isError)
        {// the safe is gone, so is the login
            m_PluginPtr.doLogout();
            tm.showInfo("Your safe has been closed");
            tm.queueTransition(new Integer(1));
            tm.makeTransition();
        }// the safe is gone
        else if (!isError)
        {// unknown opcode
            Log.error("Unrecognized OFS reply opcode "+opcode+", XML: "+thisMsg.toXML());
            tm.showError("Bad OFS reply opcode: "+opcode);
        }// unknown opcode
    }// handleReply



    /** @return true while a request on the current OFS connection awaits its reply */
    public boolean hasPending()
    {// hasPending
        return (m_FilterConn == m_PluginPtr.getOFSConnection()) && !m_FilterMap.isEmpty();
    }// hasPending



    /*****************************************************************
     *                         FILTER METHODS                        *
     *****************************************************************/

    /** Adds the filter to the map and starts listening for the appropriate packet ID
     * on the current OFS connection.  This method disregards duplicate packet IDs.
     */
    public void addFilter(String ID, PacketIDFilter filter)
    {// addFilter
        if ((ID != null) && (!ID.isEmpty()) &&
                (filter != null) && (!m_FilterMap.containsKey(ID)))
        {// ok to snapshot
            // requests sent on a connection since closed will never be answered
            if (m_FilterConn != m_PluginPtr.getOFSConnection())
                m_FilterMap.clear();
            m_FilterMap.put(ID, filter);
            resetConnFilter();
        }// ok to snapshot
        return;
    }// addFilter


    /** Removes the filter associated with the packet ID and stops listening for it.
     */
    public void removeFilter(String ID)
    {// removeFilter
        if ((ID != null) && (!ID.isEmpty()) &&
                (m_FilterMap.containsKey(ID)))
        {// ok to remove
            m_FilterMap.remove(ID);
            resetConnFilter();
        }// ok to remove
        return;
    }// removeFilter


    // clobbers and rebuilds, following the OFS connection if it was replaced
    private synchronized void resetConnFilter()
    {// resetConnFilter
        if (m_FilterConn != null)
            m_FilterConn.removePacketListener(this);
        m_FilterConn = m_PluginPtr.getOFSConnection();
        if ((m_FilterConn == null) || m_FilterMap.isEmpty())
            return;
        OrFilter of = new OrFilter();
        for (PacketIDFilter filt : m_FilterMap.values())
            of.addFilter(filt);
        m_FilterConn.addPacketListener(this, of);
    }// resetConnFilter
}// OFSListener class
