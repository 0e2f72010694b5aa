/*
 * Serves one OFS voucher operation, chosen by the state number given to the constructor, which
 * sets the title, opcode, packet ID prefix, button text and the input fields that state needs.
 * prepDisplay() lays out an issuer picker, those fields and the shared voucher table.
 * sendRequest() checks the ticked vouchers and fields, packs the vouchers as base64 XML, adds a
 * committed token unless buying tokens, and registers the request with the OFSListener before
 * sending it. In the expired view the issuer's expired vouchers are ticked whenever the view is
 * built or the issuer changes.
 */
package org.alrinex.client.ui.wallet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.Log;
import org.alrinex.client.OFSListener;
import org.alrinex.client.OFSMessage;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;
import org.alrinex.client.XMLVoucher;
import org.alrinex.client.ui.VoucherTableModel;

/** VoucherOpPane is the view of each OFS operation on vouchers picked in
  * the voucher table: payment (state 22), validate (24), split (25),
  * merge (26), expired vouchers (32, revalidated) and buy tokens (35).
  * The request goes out through the OFSListener; its REP_validation reply
  * replaces the picked vouchers through HomePane.processValidateReply().
  *
  */
public final class VoucherOpPane extends WorkPane
{
    // which operation this pane does
    private final int m_State;
    private final String m_Title;
    private final String m_Opcode;
    private final String m_IdPrefix;
    private final String m_SendText;

    // fields of some operations
    private JTextField m_PayeeField;
    private JTextField m_AmountField;
    private JTextField m_MemoField;
    private JTextField m_AmountsField;
    private JTextField m_CountField;

    // the asset asked for by preparePayment(), picks the issuer shown first
    private String m_PaymentAsset;


    public VoucherOpPane( WalletClient plugin, HomePane home, WTabManager mgr, int state )
    {
        super( plugin, home, mgr );
        m_State = state;
        // Each branch must set all the final fields. Every state other than 22, 24, 25, 26 and 32
        // gets the buy-tokens view. Only branches that need input create fields; the others stay
        // null, and prepDisplay() tests them to choose the form rows.
        switch( state )
        {
        case 22:
            m_Title = "Make a Payment";
            m_Opcode = "REQ_payment";
            m_IdPrefix = "pay_";
            m_SendText = "Pay";
            m_UserInstructs = "Tick the vouchers to pay with, then enter the payee's wallet number, the amount "
                + "and a memo.  The change comes back to your wallet as a new voucher.";
            m_PayeeField = new JTextField( 20 );
            m_AmountField = new JTextField( 10 );
            m_MemoField = new JTextField( 20 );
            break;
        case 24:
            m_Title = "Validate Vouchers";
            m_Opcode = "REQ_validate";
            m_IdPrefix = "val_";
            m_SendText = "Validate";
            m_UserInstructs = "Tick the vouchers to revalidate; each is replaced by a new voucher with a new expiration.";
            break;
        case 25:
            m_Title = "Split a Voucher";
            m_Opcode = "REQ_split";
            m_IdPrefix = "split_";
            m_SendText = "Split";
            m_UserInstructs = "Pick one voucher, and enter the amounts of the new vouchers separated "
                + "by colons (e.g. 4:6), in the voucher's units.";
            m_AmountsField = new JTextField( 20 );
            break;
        case 26:
            m_Title = "Merge Vouchers";
            m_Opcode = "REQ_merge";
            m_IdPrefix = "merge_";
            m_SendText = "Merge";
            m_UserInstructs = "Tick two or more vouchers to consolidate them into one.";
            break;
        case 32:
            m_Title = "Expired Vouchers";
            // Uses the same opcode and prefix as plain validation; only the automatic ticking
            // differs.
            m_Opcode = "REQ_validate";
            m_IdPrefix = "val_";
            m_SendText = "Revalidate";
            m_UserInstructs = "The expired vouchers of the issuer are ticked; click Revalidate to "
                + "replace them with valid ones.";
            break;
        default:
            m_Title = "Buy Tokens";
            m_Opcode = "REQ_buy_tokens";
            m_IdPrefix = "buytok_";
            m_SendText = "Buy";
            m_UserInstructs = "Tick the vouchers to pay for the tokens with, and enter how many tokens to buy.  "
                + "The change comes back as a new voucher.";
            m_CountField = new JTextField( 6 );
            break;
        }
    }


   /** Fills the payment fields (payment view only). */
    public void fillPayment( String payee, String amount, String asset, String memo )
    {
        // Only the payment view creates these fields, so in any other view this throws
        // NullPointerException.
        m_PayeeField.setText( payee );
        m_AmountField.setText( amount );
        m_MemoField.setText( memo );
        m_PaymentAsset = asset;
    }


    @Override
    public void prepDisplay( )
    {
        buildValueHeader( );
        buildScreenLabel( m_Title );

        VoucherTableModel vtm = m_ParentHome.getVoucherModel( );
        OFSListener ofsl = m_Plugin.getOFSListener( );
        // Ticks are cleared only when no OFS request is pending, so redisplaying while a request
        // is out keeps its vouchers ticked.
        if( ofsl == null || !ofsl.hasPending( ) ) {
            vtm.deselectAll( );
        }
        // Split takes exactly one voucher; the other operations allow several.
        vtm.setSelectMode( m_State == 25 ? VoucherTableModel.M_SelectSingle : VoucherTableModel.M_SelectMulti );

        // the issuers to pick from; one issuer per operation
        TreeSet<String> issuers = new TreeSet<String>( );
        for( XMLVoucher vouch : vtm.getVoucherList( ).keySet( ) ) {
            issuers.add( vouch.getIssuer( ) );
            // The first voucher met whose asset matches the payment asset selects its issuer, and
            // the asset is then cleared so later vouchers and redisplays leave the choice alone;
            // with no asset set, equalsIgnoreCase(null) is false.
            if( vouch.getAsset( ).equalsIgnoreCase( m_PaymentAsset ) ) {
                vtm.selectIssuer( vouch.getIssuer( ) );
                m_PaymentAsset = null;
            }
        }
        JPanel form = new JPanel( new GridBagLayout( ) );
        if( issuers.isEmpty( ) ) {
            addRow( form, "There are no vouchers in your wallet", null );
        }
        else {
            // A missing issuer, or one with no vouchers left, falls back to the alphabetically
            // first issuer in the TreeSet.
            if( vtm.getSelectedIssuer( ) == null || !issuers.contains( vtm.getSelectedIssuer( ) ) ) {
                vtm.selectIssuer( issuers.first( ) );
            }
            final JComboBox<String> issBox = new JComboBox<String>( issuers.toArray( new String[0] ) );
            issBox.setSelectedItem( vtm.getSelectedIssuer( ) );
            issBox.addActionListener( new ActionListener( ) {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    // Changing issuer clears all ticks first, then reticks expired vouchers in the
                    // expired view.
                    vtm.deselectAll( );
                    vtm.selectIssuer( (String) issBox.getSelectedItem( ) );
                    tickExpired( );
                }
            } );
            addRow( form, "Issuer:", issBox );
        }
        tickExpired( );
        if( m_PayeeField != null ) {
            addRow( form, "Payee wallet:", m_PayeeField );
            XMLVoucher first = vtm.getFirstVoucher( );
            // The label adds the display units of the first voucher's asset, or reads just
            // "Amount:" when there is no voucher.
            addRow( form, "Amount" + ( first == null ? "" : " (" + XMLVoucher.getDisplayUnits( first.getAsset( ) ) + ")" )
                + ":", m_AmountField );
            addRow( form, "Memo:", m_MemoField );
        }
        if( m_AmountsField != null ) {
            addRow( form, "New amounts:", m_AmountsField );
        }
        if( m_CountField != null ) {
            addRow( form, "Number of tokens:", m_CountField );
        }

        JPanel body = new JPanel( new BorderLayout( ) );
        body.add( form, BorderLayout.NORTH );
        body.add( new JScrollPane( m_ParentHome.getVoucherTable( ) ), BorderLayout.CENTER );
        m_WorkArea.setViewportView( body );

        WButton send = new WButton( m_SendText, null );
        send.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                // The button is disabled only once a request was sent, so after rejected input the
                // user can correct it and press again.
                if( sendRequest( ) ) {
                    send.setEnabled( false );
                }
            }
        } );
        send.setEnabled( !issuers.isEmpty( ) );
        buildButtons( send );
    }


    // a label and a field in the form
    private void addRow( JPanel form, String label, Component field )
    {
        GridBagConstraints gbc = new GridBagConstraints( );
        gbc.insets = new Insets( 2, 4, 2, 4 );
        gbc.anchor = GridBagConstraints.WEST;
        // Without a field the label takes the whole row; otherwise the label takes one cell and
        // the field ends the row.
        gbc.gridwidth = ( field == null ) ? GridBagConstraints.REMAINDER : 1;
        form.add( new JLabel( label ), gbc );
        if( field != null ) {
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            form.add( field, gbc );
        }
    }


    // the expired vouchers view ticks the issuer's expired vouchers
    private void tickExpired( )
    {
        if( m_State != 32 ) {
            return;
        }
        ArrayList<XMLVoucher> expired = new ArrayList<XMLVoucher>( );
        for( XMLVoucher vouch : m_ParentHome.getVoucherModel( ).getIssuerVouchers( ).keySet( ) ) {
            if( vouch.isExpired( ) ) {
                expired.add( vouch );
            }
        }
        // Commits the selected issuer's expired vouchers, so sendRequest() gets them from
        // getCommittedVouchers().
        m_ParentHome.getVoucherModel( ).commitVouchers( expired );
    }


    // checks the input and sends the operation to the OFS; false if nothing was sent
    private boolean sendRequest( )
    {
        final String err = "cannot " + m_SendText.toLowerCase( );
        VoucherTableModel vtm = m_ParentHome.getVoucherModel( );
        ArrayList<XMLVoucher> vList = vtm.getCommittedVouchers( );
        // Merge needs at least two vouchers, split exactly one, the rest at least one; a merge
        // with one ticked voucher is refused before anything is built.
        int need = ( m_State == 26 ) ? 2 : 1;
        if( vList.size( ) < need || ( m_State == 25 && vList.size( ) != 1 ) ) {
            showError( err, m_State == 26 ? "pick at least two vouchers" : "pick the voucher(s) first", null );
            return false;
        }

        OFSMessage req = new OFSMessage( );
        req.setType( IQ.Type.SET );
        req.setOpcode( m_Opcode );
        try {
            if( m_State == 22 ) {
                // The amount is checked against the sum of baseUnitValue() over the ticked
                // vouchers: with 3 and 5 the sum is 8, so 6 passes while 10 or 0 is refused.
                // Unparsable text throws NumberFormatException, caught below. The trimmed text,
                // not the parsed number, is sent.
                double amt = Double.parseDouble( m_AmountField.getText( ).trim( ) );
                double sum = 0.0;
                for( XMLVoucher vouch : vList ) {
                    sum += vouch.baseUnitValue( );
                }
                if( amt <= 0.0 || amt > sum || m_PayeeField.getText( ).trim( ).isEmpty( ) ) {
                    showError( err, "a payee and an amount up to the vouchers' total (" + sum + ") are needed", null );
                    return false;
                }
                req.setPayee( m_PayeeField.getText( ).trim( ) );
                req.setAmount( m_AmountField.getText( ).trim( ) );
                // The asset is taken from the first ticked voucher.
                req.setAsset( vList.get( 0 ).getAsset( ) );
                req.setMemo( m_MemoField.getText( ).trim( ) );
            }
            else if( m_State == 25 ) {
                // "4:6" gives 4 and 6, both positive, and is sent as typed. "10" alone fails the
                // two-part test. "4:-1", an empty field or a non-number fails the parse or sign
                // test, and all of these end in the same error.
                String[] parts = m_AmountsField.getText( ).trim( ).split( ":" );
                for( String part : parts ) {
                    if( Double.parseDouble( part ) <= 0.0 ) {
                        throw new NumberFormatException( part );
                    }
                }
                if( parts.length < 2 ) {
                    throw new NumberFormatException( "one part" );
                }
                req.setAmounts( m_AmountsField.getText( ).trim( ) );
            }
            else if( m_State == 35 ) {
                // The count must parse as a positive int; 0 or 2.5 is refused.
                if( Integer.parseInt( m_CountField.getText( ).trim( ) ) <= 0 ) {
                    throw new NumberFormatException( "count" );
                }
                req.setCount( m_CountField.getText( ).trim( ) );
            }
        }
        catch( NumberFormatException nfe ) {
            showError( err, "a number is missing or invalid", null );
            return false;
        }

        // Checked after the input, so input errors are reported first.
        XMPPConnection conn = m_Plugin.getOFSConnection( );
        if( conn == null || !conn.isConnected( ) ) {
            showError( err, "no OFS gateway connection", "connect to OFS first" );
            return false;
        }

        // the picked vouchers with their file names
        Hashtable<XMLVoucher, String> files = vtm.getVoucherList( );
        StringBuilder xml = new StringBuilder( "<voucherList>" );
        for( XMLVoucher vouch : vList ) {
            // Each voucher is written with the file name the voucher table holds for it, inside
            // one voucherList; the whole XML is then base64-encoded from UTF-8.
            xml.append( vouch.toXML( files.get( vouch ) ) );
        }
        xml.append( "</voucherList>" );
        req.setVoucherList( Base64.getEncoder( ).encodeToString( xml.toString( ).getBytes( StandardCharsets.UTF_8 ) ) );

        // one token pays for the operation, except when buying tokens
        if( m_State != 35 ) {
            // The token is committed only after every check above has passed; a null token means
            // nothing is sent.
            XMLToken tok = commitToken( vList.get( 0 ).getIssuer( ) );
            if( tok == null ) {
                return false;
            }
            req.setToken( tok );
        }

        req.setFrom( conn.getUser( ) );
        req.setTo( conn.getServiceName( ) );
        req.setPacketID( m_IdPrefix + m_Plugin.getVscState( ).getNextOFSid( ) );
        // The filter is registered with the OFSListener before sending, so the listener receives
        // the reply with this packet ID.
        m_Plugin.getOFSListener( ).addFilter( req.getPacketID( ), new PacketIDFilter( req.getPacketID( ) ) );
        m_ParentHome.setCursor( M_WaitCursor );
        conn.sendPacket( req );
        m_Plugin.getVscState( ).setLastActivity( req );
        Log.debug( m_Opcode + " sent with " + vList.size( ) + " vouchers" );
        return true;
    }
}
