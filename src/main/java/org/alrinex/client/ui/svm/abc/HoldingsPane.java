/*
 * Shows the account summary and the tranches held by the parent AHomePane. The table is built on
 * the home pane's tranche model, and prepDisplay puts eight summary labels above it. The
 * constructor replaces the inherited button row with three buttons. Refresh sends two asynchronous
 * queries to the manager. Tutorials and Log out queue states 4 and 5 and run them at once through
 * the manager's transition queue.
 */
package org.alrinex.client.ui.svm.abc;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.svm.MTabManager;

/**
 * Work pane of the ABC home: the account balances from AHomePane and the
 * tranche table, with Refresh, Tutorials and Log out.
 */
public final class HoldingsPane extends AWorkPane
{
    private JTable m_TrancheTable;


    public HoldingsPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "Your ABC account and its tranches.  Columns: T tranche, Start BTC, "
            + "BTC chips, IB, Value % of start, M iteration, Incr bet increment, L losses, Ord order, B subsidized.";
        // The table shares the home pane's tranche model, so changes to that model show up here
        // without rebuilding the table.
        m_TrancheTable = new JTable( home.getTrancheModel( ) );
        // Clearing the row drops whatever the superclass built there, and this pane adds no main
        // button.
        m_ButtonPane.removeAll( );
        m_ButtonPane.add( Box.createHorizontalGlue( ) );
        m_ButtonPane.add( stateButton( "Refresh", 0 ) );
        m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
        m_ButtonPane.add( stateButton( "Tutorials", 4 ) );
        m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
        m_ButtonPane.add( stateButton( "Log out", 5 ) );
        m_ButtonPane.add( Box.createHorizontalGlue( ) );
    }


   /** A button queueing a tab state; state 0 refreshes the account data. */
    private JButton stateButton( String text, final int state )
    {
        JButton b = new JButton( text );
        b.setFont( MTabManager.M_ButtonFont );
        b.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                ATabManager atm = (ATabManager)m_TabManager;
                // State 0 is not a tab state. It sends asynchronous balance and tranche queries
                // instead, and the refreshed data appears through the home pane.
                if( state == 0 ) {
                    atm.queryBalances( false );
                    atm.queryTranches( false );
                }
                else {
                    // The state is queued and then run by makeTransition, which runs it directly
                    // on the Swing event thread or posts it there from any other thread.
                    atm.queueTransition( state );
                    atm.makeTransition( );
                }
            }
        } );
        return b;
    }


    @Override
    public void prepDisplay( )
    {
        buildScreenLabel( "ABC Holdings" );
        AHomePane ahp = (AHomePane)m_ParentHome;
        // Amounts show four decimals, for example 0.5 becomes "0.5000".
        DecimalFormat df = new DecimalFormat( "0.0000" );
        // A grid of 2 rows by 4 columns is filled row by row by the eight labels below, with
        // 8-pixel column gaps and 2-pixel row gaps.
        JPanel sums = new JPanel( new GridLayout( 2, 4, 8, 2 ) );
        sums.add( new JLabel( "Bettor: " + ahp.getBettorId( ) ) );
        sums.add( new JLabel( "BTC: " + df.format( ahp.getAccountBTC( ) ) ) );
        sums.add( new JLabel( "Available: " + df.format( ahp.getAvailSBC( ) ) ) );
        sums.add( new JLabel( "IB: " + df.format( ahp.getAccountIB( ) ) ) );
        sums.add( new JLabel( "Tranches: " + ahp.getTrancheModel( ).getRowCount( ) ) );
        sums.add( new JLabel( "Start: " + df.format( ahp.getTrancheModel( ).getBTCStartTotal( ) ) ) );
        sums.add( new JLabel( "Chips: " + df.format( ahp.getTrancheModel( ).getBTCTotal( ) ) ) );
        sums.add( new JLabel( "Tranche IB: " + df.format( ahp.getTrancheModel( ).getIBTotal( ) ) ) );
        JPanel body = new JPanel( new BorderLayout( ) );
        body.add( sums, BorderLayout.NORTH );
        body.add( tableView( m_TrancheTable ), BorderLayout.CENTER );
        m_WorkArea.setViewportView( body );
        revalidate( );
        repaint( );
    }
}
