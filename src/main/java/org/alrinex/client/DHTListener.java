package org.alrinex.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.client.ui.wallet.WTabManager;

/** This class implements a listener to communicate with the DHT,
 * in order to send and receive receipts and records.
 * Outstanding requests are tracked in a map of packet ID filters; the
 * connection listens for replies matching any of them. When a reply is
 * handled, its filter is removed from the map.
 */
public final class DHTListener implements PacketListener,Runnable
{// DHTListener class
    // members
    private WalletClient m_PluginPtr;
    private XMPPConnection m_DHTConn;
    /**
     * These are record IDs to record text, merged from REP_records replies and removed only when a
     * mark is confirmed.
     */
    private ConcurrentHashMap<Integer,String> m_DHTrecords;
    private Hashtable<String,PacketIDFilter> m_FilterMap;
    /**
     * Mark requests awaiting REP_records_marked. push() puts the newest at the head.
     */
    private ArrayDeque<DHTMessage> m_RecordMarks;
        
    
    // method definitions
    public DHTListener(WalletClient plugin)
    {
        m_PluginPtr = plugin;
        m_DHTrecords = new ConcurrentHashMap<>();
        m_FilterMap = new Hashtable<>();
        m_RecordMarks = new ArrayDeque<>();
        return;
    }
    
    
    // the heart of the inner workings
    @Override
    public void processPacket(Packet packet) 
    {// processPacket
        if (packet instanceof DHTMessage)
        {// correct packet type
            DHTMessage thisMsg = (DHTMessage)packet;
            String opcode = thisMsg.getOpcode();
            VscState stateObj = m_PluginPtr.getVscState();
            // Activity is recorded for every DHT message, including errors.
            stateObj.setLastActivity(thisMsg);
            WTabManager tm = m_PluginPtr.getWalletTabManager();
            HomePane hp = tm.getHomePane();

            // error check first
            if (thisMsg.getType() == IQ.Type.ERROR)
            {// error
                // The error path returns early, so it unwinds the filter and resets the cursor
                // itself.
                Log.error("Got an error: code "+thisMsg.getErrcode()+
                        ", "+thisMsg.getErrmsg());
                // receipt pane error reporting handling
                if (opcode.equalsIgnoreCase("REP_receipt_stored"))
                    tm.getIncomingPane().recordReceiptUpload(thisMsg);
                else
                    tm.showError("DHT error code "+thisMsg.getErrcode()+", "+thisMsg.getErrmsg());
                // unwind filter
                removeFilter(packet.getPacketID());
                hp.setCursor(null);
                return;
            }// error
            
            
            // add the received records to the store map and kick off the receipts displayer
            if (opcode.equalsIgnoreCase("REP_records"))
            {// got some data back
                // store the received records
                m_DHTrecords.putAll(thisMsg.getRecordList());
                hp.setCursor(null);
                tm.queueTransition(new Integer(10));
                // Display updates run on a separate thread so processPacket returns quickly.
                new Thread(this).start();
            }// got some data back
            else if (opcode.equalsIgnoreCase("REP_receipt_stored"))
            {// receipt confirmation
                // receipt confirmation is an error reporter only, errors will be reported in the upper logic block
                tm.getIncomingPane().recordReceiptUpload(thisMsg);
                hp.setCursor(null);
            }// receipt confirmation
            else if (opcode.equalsIgnoreCase("REP_records_marked"))
            {// got records-marked confirmation
                // This return happens before the trailing removeFilter, so it unwinds the filter
                // itself.
                if (m_RecordMarks.isEmpty())
                {// log the potential problem
                    Log.warning("REP_records_marked received from DHT with no extant mark requests");
                    removeFilter(packet.getPacketID());
                    hp.setCursor(null);
                    return;
                }// log the potential problem
                else
                {// check for this packet's ID
                    // The scan starts at the newest request. Non-matching requests are logged and
                    // left queued.
                    Iterator<DHTMessage> recIt = m_RecordMarks.iterator();
                    DHTMessage lastMark;
                    while (recIt.hasNext())
                    {// try to match
                        lastMark = recIt.next();
                        if (!thisMsg.getPacketID().equals(lastMark.getPacketID()))
                        {// no match
                            Log.warning("Reply ID "+lastMark.getPacketID()+" received"+
                                    " out of order, expected "+thisMsg.getPacketID());
                            continue;
                        }// no match
                        else
                        {// match, process
                            ArrayList<Integer> marklist = lastMark.getMarkList();
                            Iterator<Integer> markit = marklist.iterator();
                            Integer recId;
                            while (markit.hasNext())
                            {// process the marklist
                                recId = markit.next();
                                // Local records are dropped only once the DHT confirms the mark.
                                m_DHTrecords.remove(recId);
                            }// process the marklist
                            // unwind
                            recIt.remove();
                            tm.queueTransition(new Integer(10));
                            new Thread(this).start();
                            break;
                        }// match, process
                    }// try to match
                    hp.setCursor(null);
                }// check for this packet's ID
            }// got records-marked confirmation
            else
            {// unknown opcode
                Log.error("Unrecognized DHT reply opcode "+opcode+", XML: "+
                        packet.toXML());
                tm.showError("Bad DHT reply opcode: "+opcode);
            }// unknown opcode
        }// correct packet type
        else
        {// incorrect packet type
            Log.error("Non-DHTMessage packet received, with XML: "+packet.toXML());
        }// incorrect packet type
        // unwind filter
        removeFilter(packet.getPacketID());
    }// processPacket
    
    
    
    /** Gets the map of DHT records as of last fetch (upstream data may change)
     * 
     * @return the map of record IDs to records
     */
    public ConcurrentHashMap<Integer,String> getDHTrecs()
    {// getDHTrecs
        // Returns the live map, not a copy.
        return m_DHTrecords;
    }// getDHTrecs

    
    
    /** This queues up a mark request for confirmation so we can remove records as expected.
     * @param request Ignored if null or if its opcode is not REQ_mark_records.
     */
    public void recordMarkReq(DHTMessage request)
    {// recordMarkReq
        // getOpcode is never null, since DHTMessage starts with "" and its setter ignores null.
        if ((request != null) && 
                (request.getOpcode().equalsIgnoreCase("REQ_mark_records")))
        {// record the request
            m_RecordMarks.push(request);
        }// record the request
        return;
    }// recordMarkReq

    
    
    
    /** Gets the DHT connection, or null.
     * 
     * @return  A connection to the DHT, or null if uninitialized or timed out; timeout will disconnect the object
     */
    public XMPPConnection getDHTConnection()
    {// getDHTConnection
        // A connection found disconnected is dropped, so callers get null and must set a new one.
        if ((m_DHTConn != null) && (!m_DHTConn.isConnected()))
        {// timeout, disconnect
            m_DHTConn.disconnect();
            m_DHTConn = null;
        }// timeout, disconnect
        return m_DHTConn;
    }// getDHTConnection

    
    
    
    
    
    /** Sets the value of the DHTConnection, for re-establishing broken connections.
     * comm state is not transitioned or changed, that's up to the communications
     * provider construction sequence.
     * Unconnected connections are ignored; any previous connection is disconnected.
     * @param conn Must not be null.
     */
    public void setDHTConnection(XMPPConnection conn)
    {// setDHTConnection
        // Throws on null. An unconnected argument is ignored and leaves the current connection in
        // place.
        if (conn.isConnected())
        {// old one must be disconnected
            if (m_DHTConn != null)
                m_DHTConn.disconnect();
            m_DHTConn = conn;
        }// old one must be disconnected
        return;
    }// setDHTConnection
    
    
        
    
    /** Disconnects and discards the DHT connection
     * 
     */
    public void closeDHTConnection()
    {// closeDHTConnection
        if (m_DHTConn != null)
        {// need to disconnect
            m_DHTConn.disconnect();
            m_DHTConn = null;
        }// need to disconnect
    }// closeDHTConnection




    // run is for updating the display. This has to execute separately from processPacket
    // to allow for that method to exit quickly.
    @Override
    public void run()
    {// run
        m_PluginPtr.getWalletTabManager().makeTransition();
    }// run

    
    
    
    
    
    /*****************************************************************
     *                         FILTER METHODS                        *
     *****************************************************************/
    
    /** Adds the filter to the map and starts listening for the appropriate packet ID.
     * This method disregards duplicate packet IDs.
     * 
     * @param ID
     * @param filter 
     */
    public void addFilter(String ID, PacketIDFilter filter)
    {// addFilter
        // For a duplicate ID, the first filter is kept and the connection listener is not rebuilt.
        if ((ID != null) && (!ID.isEmpty()) && 
                (filter != null) && (!m_FilterMap.containsKey(ID)))
        {// ok to snapshot
            m_FilterMap.put(ID, filter);
            resetConnFilter();
        }// ok to snapshot
        return;
    }// addFilter
    
    
    /** Removes the filter associated with the packet ID and stops listening for it.
     * 
     * @param ID 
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
        // Rebuilt from the whole map on every change. A DHT connection must be set, since
        // m_DHTConn is dereferenced.
        OrFilter of = new OrFilter();
        for (String packetId : m_FilterMap.keySet())
        {// build the Or expr
            of.addFilter(m_FilterMap.get(packetId));
        }// build the Or expr
        
        // set it
        m_DHTConn.removePacketListener(this);
        // With no outstanding IDs, the listener stays removed and receives nothing.
        if (!m_FilterMap.isEmpty())
        {// we still have some things to listen for
            m_DHTConn.addPacketListener(this, of);
        }// we still have some things to listen for
    }// resetConnFilter
}// DHTListener class
