package org.alrinex.client.ui.wallet;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.DHTListener;
import org.alrinex.client.DHTMessage;
import org.alrinex.client.EncodingUtils;
import org.alrinex.client.Log;
import org.alrinex.client.SDSMessage;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;
import org.alrinex.client.XMLVoucher;

/** HousekeepingPane keeps the wallet's payment history: receipts filed in
  * the receipts folder and payments still waiting for their receipt
  * (pending payments in the wallet folder).  It shows them as the Receipts
  * view (state 23).
  *
  * It also does the Refresh work: fetch the wallet's DHT records, and once
  * they are in (state 10) process them.  A payment's vouchers are stored in
  * the safe and a receipt goes back to the payer through the DHT; a receipt
  * for one of our payments is filed and its pending payment removed.  The
  * processed records are then marked at the DHT.
  *
  */
public final class HousekeepingPane extends WorkPane
{
    private static final String[] M_Columns = { "Kind", "Date", "From", "To", "Amount", "Asset", "Memo" };
    private static final int[] M_Widths = { 55, 130, 75, 75, 50, 45, 100 };

    // receipts and pending payments by id, as decrypted elements
    private Hashtable<String, Element> m_Receipts;
    private Hashtable<String, Element> m_Payments;

    // set by initProcessing(), the DHT records are processed at the next state 10
    private boolean m_Armed;


    public HousekeepingPane( WalletClient plugin, HomePane home, WTabManager mgr )
    {
        super( plugin, home, mgr );
        m_Receipts = new Hashtable<String, Element>( );
        m_Payments = new Hashtable<String, Element>( );
        m_UserInstructs = "Receipts confirm payments made and received.  Pending payments "
            + "are waiting for the payee's receipt; use Refresh on the overview to collect it.";
    }


    @Override
    public void prepDisplay( )
    {
        buildValueHeader( );
        buildScreenLabel( "Receipts and Pending Payments" );
        DefaultTableModel model = new DefaultTableModel( M_Columns, 0 ) {
            @Override
            public boolean isCellEditable( int row, int col ) {
                return false;
            }
        };
        for( Element rec : m_Receipts.values( ) ) {
            model.addRow( row( "receipt", rec ) );
        }
        for( Element pay : m_Payments.values( ) ) {
            model.addRow( row( "pending", pay ) );
        }
        JTable tab = new JTable( model );
        tab.setAutoCreateRowSorter( true );
        tab.setFillsViewportHeight( true );
        for( int col = 0; col < M_Widths.length; ++col ) {
            tab.getColumnModel( ).getColumn( col ).setPreferredWidth( M_Widths[col] );
        }
        m_WorkArea.setViewportView( tab );
        buildButtons( );
    }


    // a table row from a <receipt> or <payment>
    private Object[] row( String kind, Element rec )
    {
        return new Object[] { kind, rec.elementText( "date" ),
            rec.elementText( "from" ), rec.elementText( "to" ), rec.elementText( "amount" ),
            rec.elementText( "asset" ), rec.elementText( "memo" ) };
    }


    // decrypts and parses an envelope to this wallet; null (logged) if that fails
    private Element openRecord( String blob, String what )
    {
        String xml = EncodingUtils.getStrFromBase64PubkeyEnc( blob, m_Plugin.getLoginSecrets( ).getPrivKey( ) );
        Element elt = ( xml == null ) ? null : EncodingUtils.buildElement( xml );
        if( elt == null ) {
            Log.error( what + " would not decrypt or parse" );
        }
        return elt;
    }


   /** Records the receipts folder's contents (REP_receipts) or the pending
     * payments of the wallet folder (REP_payments), in place of the last ones.
     */
    public void recordRecords( Hashtable<String, String> blobs, boolean receipts )
    {
        Hashtable<String, Element> into = receipts ? m_Receipts : m_Payments;
        into.clear( );
        for( String id : blobs.keySet( ) ) {
            Element rec = openRecord( blobs.get( id ), ( receipts ? "Receipt " : "Pending payment " ) + id );
            if( rec != null ) {
                into.put( id, rec );
            }
        }
    }


   /** Records the pending payments of the wallet folder (the resync's call). */
    public void recordPayments( Hashtable<String, String> payments )
    {
        recordRecords( payments, false );
    }


   /** Drops pending payments that already have a receipt, and shows the
     * records again if this view is up.
     */
    public void updatePaymentRecords( )
    {
        m_Payments.keySet( ).removeAll( m_Receipts.keySet( ) );
        if( m_ParentHome.getWorkPane( ) == this ) {
            m_ParentHome.setWorkPane( this );
        }
    }


   /** Asks the SDS for the pending payments of the wallet folder.
     *
     * @param synchronous wait for the reply; otherwise the SDSListener records it
     * @return the reply (synchronous) or the request sent; null on failure
     */
    public SDSMessage queryPayments( boolean synchronous )
    {
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        SDSMessage req = new SDSMessage( );
        req.setType( IQ.Type.GET );
        req.setOpcode( "REQ_list_payments" );
        req.setFolder_index( secrets.getSafeIndex( ) );
        req.setReadcap( secrets.getSafeRWCap( ) );
        return sdsRequest( req, "plist_", synchronous );
    }


    // sends an SDS request; synchronous: the reply or null (error shown), else the request
    SDSMessage sdsRequest( SDSMessage req, String prefix, boolean synchronous )
    {
        final String err = "SDS request failed";
        XMPPConnection sdsConn = m_Plugin.openSDS( );
        if( sdsConn == null ) {
            Log.error( "No SDS connection for " + req.getOpcode( ) );
            showError( err, "SDS unavailable", "try again later" );
            return null;
        }
        VscState state = m_Plugin.getVscState( );
        req.setFrom( sdsConn.getUser( ) );
        req.setTo( sdsConn.getServiceName( ) );
        req.setPacketID( prefix + state.getNextSDSid( ) );
        PacketIDFilter pFilter = new PacketIDFilter( req.getPacketID( ) );
        if( !synchronous ) {
            m_Plugin.getSDSListener( ).addFilter( req.getPacketID( ), pFilter );
            sdsConn.sendPacket( req );
            state.setLastActivity( req );
            return req;
        }
        PacketCollector repColl = sdsConn.createPacketCollector( pFilter );
        sdsConn.sendPacket( req );
        state.setLastActivity( req );
        SDSMessage rep = (SDSMessage) repColl.nextResult( m_Plugin.getTimeout( ) );
        repColl.cancel( );
        if( rep == null || rep.getType( ) == IQ.Type.ERROR ) {
            String why = ( rep == null ) ? "no answer from SDS" : rep.getErrmsg( );
            Log.error( req.getOpcode( ) + " failed: " + why );
            showError( err, why, "try again later" );
            return null;
        }
        return rep;
    }


   /** Asks the DHT for the wallet's records (payments and receipts).
     *
     * @param synchronous wait and store the records here; otherwise the
     *        DHTListener stores them and goes to state 10
     */
    public void refreshDHT( boolean synchronous )
    {
        XMPPConnection dhtConn = m_Plugin.openDHT( );
        if( dhtConn == null ) {
            Log.error( "Cannot refresh without DHT connection!" );
            m_ParentHome.setCursor( null );
            return;
        }
        VscState state = m_Plugin.getVscState( );
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        DHTMessage req = new DHTMessage( );
        req.setType( IQ.Type.GET );
        req.setFrom( dhtConn.getUser( ) );
        req.setTo( dhtConn.getServiceName( ) );
        req.setPacketID( "records_" + state.getNextDHTid( ) );
        req.setOpcode( "REQ_get_records" );
        req.setRecipient_hash( EncodingUtils.sha256Hex( secrets.getVSnumber( ) ) );
        req.setSecret_hash( EncodingUtils.sha256Hex( secrets.getReceiptRWCap( ) ) );
        PacketIDFilter pFilter = new PacketIDFilter( req.getPacketID( ) );
        if( !synchronous ) {
            m_Plugin.getDHTListener( ).addFilter( req.getPacketID( ), pFilter );
            dhtConn.sendPacket( req );
            state.setLastActivity( req );
            return;
        }
        PacketCollector repColl = dhtConn.createPacketCollector( pFilter );
        dhtConn.sendPacket( req );
        state.setLastActivity( req );
        DHTMessage rep = (DHTMessage) repColl.nextResult( m_Plugin.getTimeout( ) );
        repColl.cancel( );
        m_ParentHome.setCursor( null );
        if( rep == null || rep.getType( ) == IQ.Type.ERROR ) {
            showError( "cannot refresh", rep == null ? "no answer from DHT" : rep.getErrmsg( ), null );
            return;
        }
        m_Plugin.getDHTListener( ).getDHTrecs( ).putAll( rep.getRecordList( ) );
    }


   /** Arms the processing of the DHT records for when they arrive. */
    public void initProcessing( )
    {
        m_Armed = true;
    }


   /** Processes the fetched DHT records if a Refresh armed it, listing each
     * in the IncomingPane, then marks the processed ones at the DHT.
     */
    public void processRecords( )
    {
        if( !m_Armed ) {
            return;
        }
        m_Armed = false;
        IncomingPane inc = m_TabManager.getIncomingPane( );
        inc.clearItems( );
        DHTListener dhtl = m_Plugin.getDHTListener( );
        ConcurrentHashMap<Integer, String> recs = dhtl.getDHTrecs( );
        ArrayList<Integer> done = new ArrayList<Integer>( );
        m_ParentHome.setCursor( M_WaitCursor );
        for( Integer id : recs.keySet( ) ) {
            Element rec = openRecord( recs.get( id ), "DHT record " + id );
            if( rec == null ) {
                inc.addItem( "record " + id, "", "could not be read" );
            }
            else if( rec.getName( ).equals( "payment" ) && acceptPayment( rec, inc ) ) {
                done.add( id );
            }
            else if( rec.getName( ).equals( "receipt" ) && fileReceipt( rec, recs.get( id ), inc ) ) {
                done.add( id );
            }
        }
        m_ParentHome.setCursor( null );
        if( !done.isEmpty( ) ) {
            markRecords( done );
        }
    }


    // stores a payment's vouchers in the safe and sends the payer a receipt
    private boolean acceptPayment( Element pay, IncomingPane inc )
    {
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        String payer = pay.elementText( "from" );
        String details = pay.elementText( "amount" ) + " " + pay.elementText( "asset" ) + " from " + payer
            + ", " + pay.elementText( "memo" );
        int row = inc.addItem( "payment", details, "processing" );

        // the vouchers, each sealed to ourselves for the safe
        SDSMessage store = new SDSMessage( );
        store.setType( IQ.Type.SET );
        store.setOpcode( "REQ_store_vouchers" );
        store.setFolder_index( secrets.getSafeIndex( ) );
        store.setWritecap( secrets.getSafeRWCap( ) );
        Hashtable<XMLVoucher, String> vouchers = new Hashtable<XMLVoucher, String>( );
        Element vList = pay.element( "voucherList" );
        for( Element vElt : ( vList == null ) ? new ArrayList<Element>( ) : vList.elements( "voucher" ) ) {
            try {
                XMLVoucher vouch = XMLVoucher.getVoucherRep( vElt );
                String fname = vElt.attributeValue( "filename" );
                vouchers.put( vouch, fname );
                store.addFile( fname, EncodingUtils.getBase64PubkeyEnc( vouch.toXML( ), secrets.getPubKey( ) ) );
            }
            catch( DocumentException de ) {
                Log.error( "Voucher parse error in payment", de );
            }
        }
        if( vouchers.isEmpty( ) || sdsRequest( store, "vstore_", true ) == null ) {
            inc.setStatus( row, "vouchers could not be stored" );
            return false;
        }
        for( XMLVoucher vouch : vouchers.keySet( ) ) {
            m_ParentHome.addVoucher( vouch, vouchers.get( vouch ) );
        }

        // the receipt: our own copy is filed, the payer's goes through the DHT
        Element rcpt = new DefaultElement( "receipt" );
        rcpt.addAttribute( "id", pay.attributeValue( "id" ) );
        rcpt.addElement( "from" ).setText( payer );
        rcpt.addElement( "to" ).setText( secrets.getVSnumber( ) );
        for( String f : new String[] { "amount", "asset", "memo" } ) {
            rcpt.addElement( f ).setText( pay.elementText( f ) == null ? "" : pay.elementText( f ) );
        }
        rcpt.addElement( "date" ).setText( new SimpleDateFormat( XMLVoucher.M_DateFmt, Locale.US ).format( new Date( ) ) );
        String rXml = rcpt.asXML( );
        SDSMessage file = new SDSMessage( );
        file.setType( IQ.Type.SET );
        file.setOpcode( "REQ_file_receipt" );
        file.setFolder_index( secrets.getReceiptIndex( ) );
        file.setWritecap( secrets.getReceiptRWCap( ) );
        file.setReceipt( EncodingUtils.getBase64PubkeyEnc( rXml, secrets.getPubKey( ) ) );
        sdsRequest( file, "rfile_", true );

        PublicKey payerKey = m_Plugin.getPKSListener( ).getKey( payer );
        XMPPConnection dhtConn = m_Plugin.openDHT( );
        XMLToken tok = ( payerKey == null || dhtConn == null ) ? null : commitToken( null );
        if( tok == null ) {
            inc.setStatus( row, "vouchers stored, receipt not sent" );
            return true;
        }
        DHTMessage up = new DHTMessage( );
        up.setType( IQ.Type.SET );
        up.setFrom( dhtConn.getUser( ) );
        up.setTo( dhtConn.getServiceName( ) );
        up.setPacketID( "receipt_" + m_Plugin.getVscState( ).getNextDHTid( ) );
        up.setOpcode( "REQ_store_receipt" );
        up.setRecipient_hash( EncodingUtils.sha256Hex( payer ) );
        up.setReceipt_blob( EncodingUtils.getBase64PubkeyEnc( rXml, payerKey ) );
        up.setToken( tok );
        inc.addUpload( up.getPacketID( ), tok, row );
        inc.setStatus( row, "vouchers stored, sending receipt" );
        m_Plugin.getDHTListener( ).addFilter( up.getPacketID( ), new PacketIDFilter( up.getPacketID( ) ) );
        dhtConn.sendPacket( up );
        m_Plugin.getVscState( ).setLastActivity( up );
        return true;
    }


    // files a receipt for one of our payments and removes its pending payment
    private boolean fileReceipt( Element rcpt, String blob, IncomingPane inc )
    {
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        String id = rcpt.attributeValue( "id" );
        int row = inc.addItem( "receipt", rcpt.elementText( "amount" ) + " " + rcpt.elementText( "asset" )
            + " to " + rcpt.elementText( "to" ) + ", " + rcpt.elementText( "memo" ), "filing" );
        SDSMessage file = new SDSMessage( );
        file.setType( IQ.Type.SET );
        file.setOpcode( "REQ_file_receipt" );
        file.setFolder_index( secrets.getReceiptIndex( ) );
        file.setWritecap( secrets.getReceiptRWCap( ) );
        file.setReceipt( blob );
        if( sdsRequest( file, "rfile_", true ) == null ) {
            inc.setStatus( row, "could not be filed" );
            return false;
        }
        m_Receipts.put( id, rcpt );
        SDSMessage remove = new SDSMessage( );
        remove.setType( IQ.Type.SET );
        remove.setOpcode( "REQ_remove_payment" );
        remove.setFolder_index( secrets.getSafeIndex( ) );
        remove.setWritecap( secrets.getSafeRWCap( ) );
        remove.setPayment_id( id );
        if( m_Payments.containsKey( id ) && sdsRequest( remove, "premove_", true ) != null ) {
            m_Payments.remove( id );
        }
        inc.setStatus( row, "filed" );
        return true;
    }


    // tells the DHT these records are processed; DHTListener drops them on its reply
    private void markRecords( ArrayList<Integer> ids )
    {
        XMPPConnection dhtConn = m_Plugin.openDHT( );
        if( dhtConn == null ) {
            return;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        DHTMessage mark = new DHTMessage( );
        mark.setType( IQ.Type.SET );
        mark.setFrom( dhtConn.getUser( ) );
        mark.setTo( dhtConn.getServiceName( ) );
        mark.setPacketID( "mark_" + m_Plugin.getVscState( ).getNextDHTid( ) );
        mark.setOpcode( "REQ_mark_records" );
        mark.setRecipient_hash( EncodingUtils.sha256Hex( secrets.getVSnumber( ) ) );
        mark.setSecret_hash( EncodingUtils.sha256Hex( secrets.getReceiptRWCap( ) ) );
        for( Integer id : ids ) {
            mark.markRecord( id.intValue( ) );
        }
        DHTListener dhtl = m_Plugin.getDHTListener( );
        dhtl.recordMarkReq( mark );
        dhtl.addFilter( mark.getPacketID( ), new PacketIDFilter( mark.getPacketID( ) ) );
        dhtConn.sendPacket( mark );
        m_Plugin.getVscState( ).setLastActivity( mark );
    }
}
