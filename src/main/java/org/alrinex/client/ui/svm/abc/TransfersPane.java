/*
 * Runs a two-step escrow transfer between the wallet and the ABC account. A request records the
 * direction and amount and sends REQ_wallet_xfer; the reply, delivered to recordReply, supplies
 * the transfer id and turns on Confirm. For an "in" transfer the reply also opens the wallet tab's
 * payment screen. Confirm sends that id, and the confirming reply turns Confirm off, shows the new
 * balance and queries balances again.
 */
package org.alrinex.client.ui.svm.abc;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.alrinex.client.ABCClientBlock;
import org.alrinex.client.ABCListener;
import org.alrinex.client.SVMBlock;
import org.alrinex.client.VPAssetConfig;
import org.alrinex.client.WalletClient;

/**
 * Work pane for escrow transfers between the wallet and the ABC account.
 * REQ_wallet_xfer opens one: "in" names the market's wallet, which the user
 * pays with the wallet's payment screen; "out" has the market pay this
 * wallet.  Confirm sends REQ_confirm_xfer, answered with the new balance.
 * It is the tab manager's escrow handler, so the transfer replies come here.
 */
public final class TransfersPane extends AWorkPane
{
    private JComboBox<String> m_DirectionBox;
    private JComboBox<String> m_AssetBox;
    private JTextField m_AmountField;
    private JButton m_ConfirmButton;
    private JLabel m_Status;
    /**
     * The transfer id from the latest REP_wallet_xfer; Confirm sends it.
     */
    private int m_TransId;
    /**
     * Direction and amount of the latest request, kept because the reply carries neither and
     * recordReply needs both.
     */
    private String m_Direction;
    /**
     * Kept as the trimmed text the user typed, not the parsed number, because it is handed to the
     * wallet's payment screen.
     */
    private String m_Amount;


    public TransfersPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "Transfer in: request it, pay the market's wallet on the Wallet tab's payment screen "
            + "that opens, then come back and Confirm.  Transfer out: request it, Confirm, and Refresh your wallet "
            + "to receive the market's payment.";
        m_DirectionBox = new JComboBox<String>( new String[] { "in", "out" } );
        m_AssetBox = new JComboBox<String>( );
        m_AmountField = new JTextField( 10 );
        m_Status = new JLabel( "No transfer pending." );
        JButton request = new JButton( "Request transfer" );
        request.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                requestTransfer( );
            }
        } );
        m_ConfirmButton = new JButton( "Confirm" );
        // Stays off until a REP_wallet_xfer has set the transfer id.
        m_ConfirmButton.setEnabled( false );
        m_ConfirmButton.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                confirmTransfer( );
            }
        } );
        buildButtons( request, m_ConfirmButton );
    }


    @Override
    public void prepDisplay( )
    {
        buildScreenLabel( "Transfer value to or from your wallet" );
        // The asset list is filled once, on the first display; later displays keep the same items.
        if( m_AssetBox.getItemCount( ) == 0 ) {
            for( String asset : VPAssetConfig.getAllAssets( ) ) {
                m_AssetBox.addItem( asset );
            }
        }
        // Four label and field rows in two columns, with 6-pixel gaps.
        JPanel form = new JPanel( new GridLayout( 4, 2, 6, 6 ) );
        form.add( new JLabel( "Direction:" ) );
        form.add( m_DirectionBox );
        form.add( new JLabel( "Asset:" ) );
        form.add( m_AssetBox );
        form.add( new JLabel( "Amount:" ) );
        form.add( m_AmountField );
        form.add( new JLabel( "Status:" ) );
        form.add( m_Status );
        JPanel body = new JPanel( );
        body.add( form );
        m_WorkArea.setViewportView( body );
        revalidate( );
        repaint( );
    }


    private void requestTransfer( )
    {
        double amount;
        try {
            // A parse failure becomes 0.0 and is refused by the check below.
            amount = Double.parseDouble( m_AmountField.getText( ).trim( ) );
        }
        catch( NumberFormatException nfe ) {
            amount = 0.0;
        }
        // The selected asset is null while the asset box is still empty.
        if( amount <= 0.0 || m_AssetBox.getSelectedItem( ) == null ) {
            m_TabManager.showError( "cannot request the transfer", "it needs an asset and an amount above 0" );
            return;
        }
        // Recorded before sending because the reply is read against them; a second request
        // replaces them, so the reply is matched with the newest request.
        m_Direction = (String)m_DirectionBox.getSelectedItem( );
        m_Amount = m_AmountField.getText( ).trim( );
        ABCClientBlock req = new ABCClientBlock( );
        req.setOpcode( "REQ_wallet_xfer" );
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        req.setDirection( m_Direction );
        req.setSeriesId( (String)m_AssetBox.getSelectedItem( ) );
        // The send result is not checked; the status label changes only when a reply comes back.
        req.setQuantity( amount );
        ( (ABCListener)m_Plugin.getSVMListener( ) ).sendRequest( req );
    }


    private void confirmTransfer( )
    {
        ABCClientBlock req = new ABCClientBlock( );
        req.setOpcode( "REQ_confirm_xfer" );
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        // Confirm is enabled only after a REP_wallet_xfer, so this id comes from the latest opened
        // transfer.
        req.setTransId( m_TransId );
        ( (ABCListener)m_Plugin.getSVMListener( ) ).sendRequest( req );
    }


   /** REP_wallet_xfer opens the transfer (an "in" goes to the wallet's
     * payment screen); REP_xfer_confirmed closes it with the new balance.
     */
    @Override
    public void recordReply( SVMBlock reply )
    {
        // Any reply other than REP_wallet_xfer goes to the confirmation branch.
        if( reply.getOpcode( ).equalsIgnoreCase( "REP_wallet_xfer" ) ) {
            m_TransId = reply.getTransId( );
            m_ConfirmButton.setEnabled( true );
            if( m_Direction.equals( "in" ) ) {
                m_Status.setText( "Transfer " + m_TransId + ": pay " + reply.getWalletId( ) + ", then Confirm." );
                // The payment uses the recorded amount, the asset now selected and a memo built
                // from the id, for example "ABC transfer 42" for transfer 42.
                m_Plugin.getWalletTabManager( ).preparePayment( reply.getWalletId( ), m_Amount,
                    (String)m_AssetBox.getSelectedItem( ), "ABC transfer " + m_TransId );
            }
            else {
                m_Status.setText( "Transfer " + m_TransId + " from " + reply.getWalletId( ) + ": Confirm." );
            }
        }
        else {
            // Turned off so a confirmed transfer cannot be confirmed again until a new one is
            // opened.
            m_ConfirmButton.setEnabled( false );
            // Shows the balance to four decimals, so 1.5 appears as "1.5000".
            m_Status.setText( "Transfer " + reply.getTransId( ) + " confirmed, balance "
                + new DecimalFormat( "0.0000" ).format( reply.getNewBal( ) ) + "." );
            ( (ATabManager)m_TabManager ).queryBalances( false );
        }
        revalidate( );
    }
}
