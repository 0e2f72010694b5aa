/*
 * Lets the user put a BTC stake on a new tranche or stop the tranche selected in the table. The
 * table shares the home pane's tranche model, and the stake is checked against the home pane's
 * available balance. Each button builds an ABCClientBlock with the login session id and sends it
 * through the ABC listener. Balances are queried again only when that send reports success.
 */
package org.alrinex.client.ui.svm.abc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.alrinex.client.ABCClientBlock;
import org.alrinex.client.ABCListener;
import org.alrinex.client.ABCTranche;
import org.alrinex.client.WalletClient;

/**
 * Work pane to start game play (a new tranche staked with BTC from the
 * account) or stop it (the selected tranche).
 */
public final class PlayPane extends AWorkPane
{
    /**
     * Uses the home pane's tranche model, so its rows follow that model; its selected row is a
     * view index and is converted to a model index before lookup.
     */
    private JTable m_TrancheTable;
    private JTextField m_StakeField;


    public PlayPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "To start play, enter the BTC to stake on a new tranche and click Start.  "
            + "To stop play, select a tranche and click Stop; its chips return to your account.";
        m_TrancheTable = new JTable( home.getTrancheModel( ) );
        m_StakeField = new JTextField( 10 );
        JButton start = new JButton( "Start" );
        start.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                startTranche( );
            }
        } );
        JButton stop = new JButton( "Stop" );
        stop.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                stopTranche( );
            }
        } );
        // Start is passed first and Stop second.
        buildButtons( start, stop );
    }


    @Override
    public void prepDisplay( )
    {
        // Rebuilds the body on each display: the stake row on top and the tranche table filling
        // the centre.
        buildScreenLabel( "Start or stop game play" );
        JPanel stake = new JPanel( );
        stake.add( new JLabel( "BTC to stake: " ) );
        stake.add( m_StakeField );
        JPanel body = new JPanel( new BorderLayout( ) );
        body.add( stake, BorderLayout.NORTH );
        body.add( tableView( m_TrancheTable ), BorderLayout.CENTER );
        // Replaces whatever the scroll area showed, so revalidate and repaint are needed for the
        // new body to appear.
        m_WorkArea.setViewportView( body );
        revalidate( );
        repaint( );
    }


    private void startTranche( )
    {
        double stake;
        try {
            // Text that does not parse becomes 0.0, which the range check below rejects, so one
            // message covers both cases; for example "abc" becomes 0.0 and is refused.
            stake = Double.parseDouble( m_StakeField.getText( ).trim( ) );
        }
        catch( NumberFormatException nfe ) {
            stake = 0.0;
        }
        // The stake must lie in (0, available]; a stake equal to the available BTC is allowed, and
        // 0.5 against an available 0.3 is refused.
        if( stake <= 0.0 || stake > ( (AHomePane)m_ParentHome ).getAvailSBC( ) ) {
            m_TabManager.showError( "cannot start a tranche", "the stake must be above 0 and within your available BTC",
                "transfer value in first, or enter a smaller stake" );
            return;
        }
        ABCClientBlock req = new ABCClientBlock( );
        req.setOpcode( "REQ_start_tranche" );
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        req.setQuantity( stake );
        // The stake field is cleared and balances queried only if the send succeeds, so a failed
        // send leaves the typed stake in place for a retry.
        if( ( (ABCListener)m_Plugin.getSVMListener( ) ).sendRequest( req ) ) {
            m_StakeField.setText( "" );
            ( (ATabManager)m_TabManager ).queryBalances( false );
        }
    }


    private void stopTranche( )
    {
        // Returns -1 when nothing is selected, which gives a null tranche and the error below.
        int row = m_TrancheTable.getSelectedRow( );
        ABCTranche tra = ( row < 0 ) ? null : ( (AHomePane)m_ParentHome ).getTrancheModel( )
            .getTrancheAtRow( m_TrancheTable.convertRowIndexToModel( row ) );
        // Also catches a row for which the model has no tranche.
        if( tra == null ) {
            m_TabManager.showError( "no tranche selected", "select the tranche to stop in the table" );
            return;
        }
        ABCClientBlock req = new ABCClientBlock( );
        req.setOpcode( "REQ_stop_tranche" );
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        req.setTrancheId( tra.getTrancheId( ) );
        // As with Start, balances are queried again only after a successful send.
        if( ( (ABCListener)m_Plugin.getSVMListener( ) ).sendRequest( req ) ) {
            ( (ATabManager)m_TabManager ).queryBalances( false );
        }
    }
}
