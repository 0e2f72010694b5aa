package org.alrinex.client;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.alrinex.client.ui.wallet.WTabManager;

/** This class implements a listener to communicate with the SDS,
 * in order to receive the contents of the wallet's safe folders.
 * Outstanding asynchronous requests are tracked in a map of packet ID
 * filters; the connection listens for replies matching any of them. When a
 * reply is handled, its filter is removed from the map.
 * Synchronous requests wait on their own PacketCollector instead.
 */
public final class SDSListener implements PacketListener
{// SDSListener class
    // members
    private WalletClient m_PluginPtr;
    private XMPPConnection m_SDSConn;
    private Hashtable<String,PacketIDFilter> m_FilterMap;


    // method definitions
    public SDSListener(WalletClient plugin)
    {
        m_PluginPtr = plugin;
        m_FilterMap = new Hashtable<>();
        return;
    }


    // replies are recorded on the Swing thread, since they change the display
    @Override
    public void processPacket(Packet packet)
    {// processPacket
        removeFilter(packet.getPacketID());
        if (!(packet instanceof SDSMessage))
        {// incorrect packet type
            Log.error("Non-SDSMessage packet received, with XML: "+packet.toXML());
            return;
        }// incorrect packet type
        final SDSMessage thisMsg = (SDSMessage)packet;
        m_PluginPtr.getVscState().setLastActivity(thisMsg);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                handleReply(thisMsg);
            }
        });
    }// processPacket



    // hands a reply to the pane that asked for it
    private void handleReply(SDSMessage thisMsg)
    {// handleReply
        WTabManager tm = m_PluginPtr.getWalletTabManager();
        if ((tm == null) || (tm.getHomePane() == null))
            return;
        tm.getHomePane().setCursor(null);
        String opcode = thisMsg.getOpcode();

        if (opcode.equalsIgnoreCase("REP_safe"))
        {// vouchers and tokens (reports its own errors)
            tm.recordSafeContents(thisMsg);
        }// vouchers and tokens
        else if (thisMsg.getType() == IQ.Type.ERROR)
        {// error
            Log.error("Got an SDS error: code "+thisMsg.getErrcode()+", "+thisMsg.getErrmsg());
            tm.showError("SDS error code "+thisMsg.getErrcode()+", "+thisMsg.getErrmsg());
        }// error
        else if (opcode.equalsIgnoreCase("REP_receipts"))
        {// receipt list
            tm.getHousekeepingPane().recordRecords(thisMsg.getReceipt_list(), true);
            tm.getHousekeepingPane().updatePaymentRecords();
        }// receipt list
        else if (opcode.equalsIgnoreCase("REP_payments"))
        {// pending payments
            tm.getHousekeepingPane().recordRecords(thisMsg.getPayment_list(), false);
            tm.getHousekeepingPane().updatePaymentRecords();
        }// pending payments
        else
        {// unknown opcode
            Log.error("Unrecognized SDS reply opcode "+opcode+", XML: "+thisMsg.toXML());
            tm.showError("Bad SDS reply opcode: "+opcode);
        }// unknown opcode
    }// handleReply



    /** Gets the SDS connection, or null.
     *
     * @return  A connection to the SDS, or null if uninitialized or timed out; timeout will disconnect the object
     */
    public XMPPConnection getSDSConnection()
    {// getSDSConnection
        if ((m_SDSConn != null) && (!m_SDSConn.isConnected()))
        {// timeout, disconnect
            m_SDSConn.disconnect();
            m_SDSConn = null;
        }// timeout, disconnect
        return m_SDSConn;
    }// getSDSConnection



    /** Sets the SDS connection, for re-establishing broken connections.
     * Unconnected connections are ignored; any previous connection is disconnected.
     * @param conn Must not be null.
     */
    public void setSDSConnection(XMPPConnection conn)
    {// setSDSConnection
        if (conn.isConnected())
        {// old one must be disconnected
            if (m_SDSConn != null)
                m_SDSConn.disconnect();
            m_SDSConn = conn;
            m_FilterMap.clear();
        }// old one must be disconnected
        return;
    }// setSDSConnection



    /** Disconnects and discards the SDS connection
     *
     */
    public void closeSDSConnection()
    {// closeSDSConnection
        if (m_SDSConn != null)
        {// need to disconnect
            m_SDSConn.disconnect();
            m_SDSConn = null;
        }// need to disconnect
        m_FilterMap.clear();
    }// closeSDSConnection



    /*****************************************************************
     *                         FILTER METHODS                        *
     *****************************************************************/

    /** Adds the filter to the map and starts listening for the appropriate packet ID.
     * This method disregards duplicate packet IDs.
     */
    public void addFilter(String ID, PacketIDFilter filter)
    {// addFilter
        if ((ID != null) && (!ID.isEmpty()) &&
                (filter != null) && (!m_FilterMap.containsKey(ID)))
        {// ok to snapshot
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


    // clobbers and rebuilds
    private synchronized void resetConnFilter()
    {// resetConnFilter
        if (m_SDSConn == null)
            return;
        OrFilter of = new OrFilter();
        for (PacketIDFilter filt : m_FilterMap.values())
            of.addFilter(filt);
        m_SDSConn.removePacketListener(this);
        if (!m_FilterMap.isEmpty())
            m_SDSConn.addPacketListener(this, of);
    }// resetConnFilter
}// SDSListener class
