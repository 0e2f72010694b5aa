package org.alrinex.client.ui.wallet;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.DHTMessage;
import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;
import org.alrinex.client.ui.TokenTableModel;

/** IncomingPane lists what the last Refresh received from the DHT and what
  * became of each item (state 10): payments stored in the safe and their
  * receipts sent back to the payer, receipts filed.
  *
  */
public final class IncomingPane extends WorkPane
{
    private static final String[] M_Columns = { "Item", "Details", "Status" };

    // the rows shown: item, details, status
    private ArrayList<String[]> m_Items;

    // receipt uploads awaiting REP_receipt_stored, by packet ID: token and row
    private Hashtable<String, XMLToken> m_UploadTokens;
    private Hashtable<String, String[]> m_UploadRows;


    public IncomingPane( WalletClient plugin, HomePane home, WTabManager mgr )
    {
        super( plugin, home, mgr );
        m_Items = new ArrayList<String[]>( );
        m_UploadTokens = new Hashtable<String, XMLToken>( );
        m_UploadRows = new Hashtable<String, String[]>( );
        m_UserInstructs = "These items arrived with your last Refresh.  Received vouchers are now "
            + "in your wallet, and receipts are in your payment history.";
    }


    @Override
    public void prepDisplay( )
    {
        buildValueHeader( );
        buildScreenLabel( "Incoming Items" );
        DefaultTableModel model = new DefaultTableModel( M_Columns, 0 ) {
            @Override
            public boolean isCellEditable( int row, int col ) {
                return false;
            }
        };
        if( m_Items.isEmpty( ) ) {
            model.addRow( new String[] { "", "No new incoming items", "" } );
        }
        for( String[] item : m_Items ) {
            model.addRow( item );
        }
        JTable tab = new JTable( model );
        tab.setFillsViewportHeight( true );
        tab.getColumnModel( ).getColumn( 0 ).setPreferredWidth( 60 );
        tab.getColumnModel( ).getColumn( 1 ).setPreferredWidth( 240 );
        tab.getColumnModel( ).getColumn( 2 ).setPreferredWidth( 200 );
        m_WorkArea.setViewportView( tab );
        buildButtons( );
    }


   /** Starts a new list for a new Refresh. */
    public void clearItems( )
    {
        m_Items = new ArrayList<String[]>( );
    }


   /** Adds an item to the list.
     * @return its row, for setStatus()
     */
    public int addItem( String item, String details, String status )
    {
        m_Items.add( new String[] { item, details, status } );
        return m_Items.size( ) - 1;
    }


   /** Changes the status text of an item. */
    public void setStatus( int row, String status )
    {
        if( row >= 0 && row < m_Items.size( ) ) {
            m_Items.get( row )[2] = status;
        }
    }


   /** Remembers a receipt upload to the DHT and the token it carries. */
    public void addUpload( String packetId, XMLToken token, int row )
    {
        m_UploadTokens.put( packetId, token );
        m_UploadRows.put( packetId, m_Items.get( row ) );
    }


   /** Records the DHT's answer to a receipt upload: the token is spent on
     * success, released on error, and the item's status says which.
     */
    public void recordReceiptUpload( final DHTMessage rep )
    {
        if( !SwingUtilities.isEventDispatchThread( ) ) {
            SwingUtilities.invokeLater( new Runnable( ) {
                @Override
                public void run( ) {
                    recordReceiptUpload( rep );
                }
            } );
            return;
        }
        XMLToken tok = m_UploadTokens.remove( rep.getPacketID( ) );
        String[] item = m_UploadRows.remove( rep.getPacketID( ) );
        if( tok == null ) {
            Log.warning( "Receipt upload reply with unknown ID " + rep.getPacketID( ) );
            return;
        }
        ArrayList<XMLToken> toks = new ArrayList<XMLToken>( );
        toks.add( tok );
        TokenTableModel ttm = m_ParentHome.getTokenModel( );
        if( rep.getType( ) == IQ.Type.ERROR ) {
            ttm.uncommitTokens( toks );
            item[2] = "vouchers stored, receipt failed: " + rep.getErrmsg( );
            showError( "could not send a receipt to the payer", rep.getErrmsg( ), null );
        }
        else {
            ttm.spendTokens( toks );
            item[2] = "vouchers stored, receipt sent";
        }
        if( m_ParentHome.getWorkPane( ) == this ) {
            m_ParentHome.setWorkPane( this );
        }
    }
}
