package org.alrinex.client.ui.svm.abc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.alrinex.client.ABCClientBlock;
import org.alrinex.client.ABCListener;
import org.alrinex.client.Log;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.svm.MHomePane;
import org.alrinex.client.ui.svm.MTabManager;
import org.alrinex.client.ui.svm.WorkPane;

/** ATabManager inherits MTabManager.
  *
  * It is the parent of all the screen components swapped in and out of view
  * for SVM integration of ABC digital vouchers.  The login panel, home panel,
  * and other top-level panes get added to this one during the course of
  * execution.  That allows the application to have only one primary task pane
  * to work with.  This component also has many references to the panes in use
  * so that it can coordinate communication between them as needed.
  *
  * This class is specialized to run as the SVM for ABC digital vouchers.
  *
  */
public class ATabManager extends MTabManager
{
    // enum to define extra pane states we want to supply
    public static final int M_GO_TRANSFERS = 6;
    /**
     * The extra states continue after the literal values 1 to 5 that doState() handles directly,
     * so a new value must not reuse 1 through 5; reusing 4 would also skip the state update.
     */
    public static final int M_GO_CONFIG = 7;
    public static final int M_GO_PLAY = 8;
    public static final int M_GO_MARKET = 9;
    public static final int M_GO_STATS = 10;

    /**
     * Work panes stay null until state 2 builds them, and deallocatePanes() sets them back to
     * null, so the pane getters return null outside that span.
     */
    private HoldingsPane m_HoldingsPane;
    private TransfersPane m_TransfersPane;
    private ConfigPane m_ConfigPane;
    private PlayPane m_PlayPane;
    private MarketPane m_MarketPane;
    private StatsPane m_StatsPane;

    /**
     * Built in the constructor rather than in state 2, so it already exists while the app sits at
     * the login pane.
     */
    private AHomePane m_HomePane;


    /**
     * The home pane is created once here and reused by every later pass through state 2.
     */
    public ATabManager(WalletClient plugin)
    {
        super(plugin);

        // do some very basic, boot-time initialization
    	m_HomePane = new AHomePane(m_Plugin, this);
    }

   /** Executes the transition specified by the supplied state identifier.
     *
     * This method is generally only called internally by the makeTransition()
     * method after it has dequeued a transition from the queue.  Furthermore,
     * this assumes that the Swing event thread is in control so that UI
     * widgets can be worked on without a lock.
     *
     */
    @Override
    public void doState( int state )
    {
        // States 1 to 5 are matched as literals and 6 to 10 through the M_GO_ constants; every
        // case except 4 reaches the code after the switch that records m_State and refreshes the
        // layout.
        switch( state )
        {
         // initial state where the app is locked and needs the user to
         // provide an access credential before proceeding... the pointer
         // has probably just reverted to this state from a later one
        case 1:
            // first remove everything but the lock pane so only it can
            // be seen...
            removeAll( );
            // add the lock pane
            add( m_LoginPane );
            // now tell the lock pane to do whatever else it needs done
            // to prepare itself for display
            m_LoginPane.prepDisplay( );
            break;

         // the app has been unlocked and the user has edited her basic
         // login credentials... let her off at the workpane
        case 2:
            // first remove everything so we get only the pieces we want
            removeAll( );
            // next add the app's main view of data as the home pane
            m_HomePane.updateTitleText( );
            add( m_HomePane );
            // now create the work panes
            m_HoldingsPane = new HoldingsPane( m_Plugin, m_HomePane, this );
            m_TransfersPane = new TransfersPane( m_Plugin, m_HomePane, this );
            // The escrow handler must be reassigned with every new TransfersPane, or it keeps
            // pointing at the pane from the previous login.
            m_EscrowHandler = m_TransfersPane;
            m_ConfigPane = new ConfigPane( m_Plugin, m_HomePane, this );
            m_PlayPane = new PlayPane( m_Plugin, m_HomePane, this );
            m_MarketPane = new MarketPane( m_Plugin, m_HomePane, this );
            // All panes must exist before queryAcctData() runs below, because it calls
            // m_ConfigPane.queryAcctConfig() and, on success, queues state 3, which shows
            // m_HoldingsPane.
            m_StatsPane = new StatsPane( m_Plugin, m_HomePane, this );
            // after these panes get added, try to query (we need to get them
            // fairly promptly)
            queryAcctData( true );
            break;

         // the home pane's main panel is being re-selected
        case 3:
            // Relies on state 2 having run; before that m_HoldingsPane is null.
            m_HomePane.setWorkPane( m_HoldingsPane );
            break;

         // try to launch the ABC tutorials... we will look for a supported
         // desktop browser to open a web link, but we won't presume
         // a web browser is even available
        case 4:
            // form a URI, then get a handle to the host desktop if we can
            URI tutURI = null;
            // Set by any failure below; when true the tutorial URL is shown in a popup window
            // instead of a browser.
            boolean needManual = false;
            try {
                tutURI = new URI( "https://www.tutorials-host.example" );
            }
            catch( URISyntaxException use ) {
                Log.error( "Bad URI for tutorials" );
                needManual = true;
            }
            Desktop browser = null;
            try {
                // Desktop.getDesktop() throws UnsupportedOperationException on platforms without
                // desktop support, and that case switches to the popup.
                browser = Desktop.getDesktop( );
            }
            catch( UnsupportedOperationException uoe ) {
                needManual = true;
            }
            finally {
                // The BROWSE check is only reached when both earlier steps succeeded, so browser
                // is non-null here and tutURI is set.
                if( !needManual ) {
                    if( !browser.isSupported( Desktop.Action.BROWSE) ) {
                        needManual = true;
                    }
                }
            }
            // if Swing can't call for this desktop browser, just show popup
            if( needManual ) {
                JFrame tutPop = new JFrame( "ABC Tutorials" );
                // DISPOSE_ON_CLOSE releases only this popup when the user closes it, leaving the
                // application running.
                tutPop.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
                // The text/html content type makes the pane render the markup built below instead
                // of showing the tags.
                JEditorPane tutViewer = new JEditorPane( "text/html", null );
                tutViewer.setBackground( Color.LIGHT_GRAY );
                StringBuilder content = new StringBuilder( 512 );
                content.append("<html><body bgcolor=\"silver\">");
                content.append("<center><br/><br/><p>");
                content.append("For tutorials help, paste the following URL ");
                content.append("into your browser:</p><br/><br/>");
                content.append("https://www.tutorials-host.example<br/>");
                content.append("</center></body></html>");
                tutViewer.setText( content.toString( ) );
                tutPop.add( tutViewer );
                tutPop.setSize( new Dimension( 400, 200 ) );
                tutPop.setLocationRelativeTo( this );
                tutPop.setVisible( true );
                m_Plugin.registerPopup( tutPop );
            }
            // otherwise launch the main tutorials page
            else {
                try {
                    // An IOException here, such as from having no default browser, falls back to
                    // an error dialog giving the same URL.
                    browser.browse( tutURI );
                }
                catch( IOException ioe ) {
                    Log.error( "Could not invoke browser on tutorials page", ioe );
                    showError( "Could not display tutorials",
                        "Error opening default browser",
                        "Point your browser to: https://www.tutorials-host.example" );
                }
            }
            // since this is supposed to be an immediate answer, leave the
            // recorded UI state unchanged
            return;

         // log out of the ABC and go back to the login pane
        case 5:
            // stop the timer running on this home pane
            m_HomePane.stopCountdown( );
            // get the current session id and see if it's worth sending
            String sessId = m_LoginPane.getSessionId( );
            // With no session id there is nothing to log out of, so the client goes straight back
            // to the login pane.
            if( sessId.isEmpty( ) ) {
                // it's not worth sending, so just queue up the transition
                Runnable goLogin = new Runnable( ) {
                    @Override
                    public void run( ) {
                        doState( 1 );
                    }
                };
                // doState(1) is deferred so it runs after this call has stored m_State = 5; a
                // direct call would end with m_State at 5 while the login pane is on screen.
                SwingUtilities.invokeLater( goLogin );
            }
            else {
                // it's got some length, so do the logout dance
                VsSecrets secrets = m_Plugin.getLoginSecrets( );
                // This branch only sends the logout request and queues no transition; the state
                // recorded below is 5.
                m_LoginPane.sendLogout( secrets.getSVMId( ) );
            }
            break;

         // play with the transfers and coins
        case M_GO_TRANSFERS:
            m_HomePane.setWorkPane( m_TransfersPane );
            break;

         // configure various bits of your ABC account
        case M_GO_CONFIG:
            // A config request is sent on every visit, before the pane is shown.
            m_ConfigPane.queryAcctConfig( true );
            m_HomePane.setWorkPane( m_ConfigPane );
            break;

         // go to the play pane
        case M_GO_PLAY:
            m_HomePane.setWorkPane( m_PlayPane );
            break;

         // go find some stuff for sale
        case M_GO_MARKET:
            // if we don't have enough config info, just load another round
            if( m_ConfigPane.getSalePolicies( ).isEmpty( ) ) {
                // Config is requested again only while no sale policies are loaded; open orders
                // are requested on every visit.
                m_ConfigPane.queryAcctConfig( true );
            }
            // now try to load up the most recent open orders you know about
            m_MarketPane.queryOrders( true );
            // turn to the marketplace panel
            m_HomePane.setWorkPane( m_MarketPane );
            break;

         // go see some stats about ABC's global state
        case M_GO_STATS:
            m_HomePane.setWorkPane( m_StatsPane );
            break;

         // this should never happen
        default:
            // An unknown value is only logged here; it still reaches the code below and is stored
            // as m_State.
            Log.error( "Unsupported ABC UI state " + state );
            break;
        }

        // the tutorials state never gets here; it must not update the
        // state value, as that would leave the UI state out of sync
        if( state != 4 ) {
            // Recorded only after the case has switched panes; revalidate() comes before repaint()
            // so the layout is recomputed for the new panes before painting.
            m_State = state;

            // only after all of this work is finished should we lengthen our
            // perspective to consider any new information added to the pane
            revalidate( );
            repaint( );
        }
    }


   /** Retrieves the MHomePane this coordinator is working with.
     * Method required to override implementation in MTabManager.
     */
    @Override
    public MHomePane getHomePane( )
    {
        return m_HomePane;
    }


   /** Retrieves the WorkPane this coordinator is working with.
     * Method required to override implementation in MTabManager.
     */
    @Override
    public WorkPane getWorkPane( )
    {
        // m_HomePane is null only after deallocatePanes() has run.
        if( m_HomePane == null ) {
            return null;
        }
        return m_HomePane.getWorkPane( );
    }


   /** Calls for a query to refresh voucher holdings and economic data.
     *
     * Method broken out so the callback can query data without first doing
     * a major-ish transition from login to main pane.
     */
    public void queryAcctData( boolean synchronous )
    {
        // if the XMPP connection is no good, warn and bail now
        XMPPConnection conn = m_Plugin.getOFSConnection( );
        if( ( conn == null )||( !conn.isConnected( ) ) ) {
            Log.error( "Cannot query ABC account data without OFS gateway connection" );
            showError( "cannot query ABC account data", "no OFS gateway connection",
                "connect to OFS first" );
            return;
        }

        // check to ensure that we are logged into ABC
        VscState state = m_Plugin.getVscState( );
        String sessId = m_LoginPane.getSessionId( );
        String abcId = m_Plugin.getLoginSecrets( ).getSVMId( );
        // All three must hold: a logged-in VSC state, a non-empty session id and a non-empty SVM
        // id.
        if( ( !state.isLoggedIn( ) )||( sessId.isEmpty( ) )||( abcId.isEmpty( ) ) ) {
            Log.error( "Cannot obtain ABC account data while not logged in!" );
            showError( "cannot obtain ABC account data while not logged in" );
            return;
        }

        // since we think we have a shot, drive it to final
        boolean gotOk = true;
        // Requests go out in the order balances, tranches, stats, config, each only if the one
        // before was sent; the first failed send stops the rest, and the cursor is restored on
        // every path that returns normally.
        m_HomePane.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

        // fire off a request to get the account balances now
        if( queryBalances( synchronous ) ) {

            // balances got off ok, so try sending tranches one now
            if( queryTranches( synchronous ) ) {
                // if this one worked, get some stats, too
                if( queryStats( synchronous ) ) {
                    // looks good, now try to get the main config info
                    if( !m_ConfigPane.queryAcctConfig( synchronous ) ) {
                        // send of config info failed
                        gotOk = false;
                    }
                }
                else {
                    // stats request failed to send
                    gotOk = false;
                }
            }
            else {
                // tranches request failed to send
                gotOk = false;
            }
        }
        else {
            // balances request failed to send
            gotOk = false;
        }

        // done and done, put the cursor back
        m_HomePane.setCursor( null );

        // query has been sent (not necessarily answered yet), so call to
        // actually transition the UI onto the main pane
        if( gotOk ) {
            // doState(3) is queued rather than called, so when this runs from state 2 it takes
            // effect after m_State = 2 is stored, leaving m_State at 3.
            Runnable goMain = new Runnable( ) {
                @Override
                public void run( ) {
                    doState( 3 );
                }
            };
            SwingUtilities.invokeLater( goMain );
        }
    }


   /** Use SVM listener thread to send off a balances query.
     *
     * Method broken out so the query can be called from other panes for refresh.
     */
    public boolean queryBalances( boolean synchronous )
    {
        // get the needed login data from the login panel and local secrets
        String sessId = m_LoginPane.getSessionId( );
        // abcId is used only in error messages; the request itself carries just the opcode and
        // session id.
        String abcId = m_Plugin.getLoginSecrets( ).getSVMId( );

        // form the request for the account's balances
        ABCClientBlock balBlock = new ABCClientBlock( );
        balBlock.setOpcode( "REQ_balances" );
        balBlock.setSessionId( sessId );

        // now that the request is formatted properly, send it on the
        // activated ABC listener
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener( );
        // The cast throws ClassCastException if the plugin's SVM listener is not an ABCListener;
        // the flag chooses sendRequest() or sendAsyncRequest(), and a false result shows an error
        // and returns false.
        if( synchronous ) {
            if( !abcListener.sendRequest( balBlock ) ) {
                Log.error( "Account balances request failed to ABC Id " + abcId );
                showError( "cannot get account balances at ABC " + abcId,
                    "failure sending balances request message" );
                return false;
            }
        }
        else {
            if( !abcListener.sendAsyncRequest( balBlock ) ) {
                Log.error( "Account balances request failed to ABC Id " + abcId );
                showError( "cannot get account balances at ABC " + abcId,
                    "failure sending balances request message" );
                return false;
            }
        }

        // if we got to here, the send must have worked
        return true;
    }


   /** Use SVM listener thread to send off a tranches query.
     *
     * Method broken out so the query can be called from other panes for refresh.
     */
    public boolean queryTranches( boolean synchronous )
    {
        // get the needed login data from the login panel and local secrets
        String sessId = m_LoginPane.getSessionId( );
        String abcId = m_Plugin.getLoginSecrets( ).getSVMId( );

        // form the request for the account's tranches
        ABCClientBlock traBlock = new ABCClientBlock( );
        traBlock.setOpcode( "REQ_tranches" );
        traBlock.setSessionId( sessId );

        // now that the request is formatted properly, send it on the
        // activated ABC listener
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener( );
        // Same send rules as queryBalances(): the flag picks the send method, and a failed send
        // shows an error and returns false.
        if( synchronous ) {
            if( !abcListener.sendRequest( traBlock ) ) {
                Log.error( "Account tranches request failed to ABC Id " + abcId );
                showError( "cannot get account tranches at ABC " + abcId,
                    "failure sending tranches request message" );
                return false;
            }
        }
        else {
            if( !abcListener.sendAsyncRequest( traBlock ) ) {
                Log.error( "Account tranches request failed to ABC Id " + abcId );
                showError( "cannot get account tranches at ABC " + abcId,
                    "failure sending tranches request message" );
                return false;
            }
        }

        // if we got to here, the send must have worked
        return true;
    }


   /** Use SVM listener thread to send off a stats query.
     *
     * Method broken out so the query can be called from other panes for refresh.
     */
    public boolean queryStats( boolean synchronous )
    {
        // get the needed login data from the login panel and local secrets
        String sessId = m_LoginPane.getSessionId( );
        String abcId = m_Plugin.getLoginSecrets( ).getSVMId( );

        // form the request for the account's stats
        ABCClientBlock statsBlock = new ABCClientBlock( );
        statsBlock.setOpcode( "REQ_stats" );
        statsBlock.setSessionId( sessId );

        // now that the request is formatted properly, send it on the
        // activated ABC listener
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener( );
        // Same send rules as queryBalances(), with stats-specific messages.
        if( synchronous ) {
            if( !abcListener.sendRequest( statsBlock ) ) {
                Log.error( "Stats request failed to ABC Id " + abcId );
                showError( "cannot get global stats at ABC " + abcId,
                    "failure sending stats request message" );
                return false;
            }
        }
        else {
            if( !abcListener.sendAsyncRequest( statsBlock ) ) {
                Log.error( "Stats request failed to ABC Id " + abcId );
                showError( "cannot get global stats at ABC " + abcId,
                    "failure sending stats request message" );
                return false;
            }
        }

        // if we got to here, the send must have worked
        return true;
    }


   /** Gets the current HoldingsPane.
     *
     * Handy method for components needing to update it directly instead of
     * just having an action button that can push to it automatically.
     */
    public HoldingsPane getHoldingsPane( )
    {
        // Like the other pane getters, returns null before state 2 and after deallocatePanes().
        return m_HoldingsPane;
    }


   /** Gets the current TransfersPane.
     *
     * Handy method for components needing to update it directly instead of
     * just having an action button that can push to it automatically.
     */
    public TransfersPane getTransfersPane( )
    {
        return m_TransfersPane;
    }


   /** Gets the current ConfigPane.
     *
     * Handy method for components needing to update it directly instead of
     * just having an action button that can push to it automatically.
     */
    public ConfigPane getConfigPane( )
    {
        return m_ConfigPane;
    }


   /** Gets the current PlayPane.
     *
     * Handy method for components needing to update it directly instead of
     * just having an action button that can push to it automatically.
     */
    public PlayPane getPlayPane( )
    {
        return m_PlayPane;
    }


   /** Gets the current MarketPane.
     *
     * Handy method for components needing to update it directly instead of
     * just having an action button that can push to it automatically.
     */
    public MarketPane getMarketPane( )
    {
        return m_MarketPane;
    }


   /** Gets the current StatsPane.
     *
     * Handy method for components needing to update it directly instead of
     * just having an action button that can push to it automatically.
     */
    public StatsPane getStatsPane( )
    {
        return m_StatsPane;
    }


    /** Preparation work done before this component is destroyed.
      *
      * Releases every pane this class allocates.
      *
      */
     @Override
    public void deallocatePanes( )
    {
        // The null checks let this run more than once; afterwards the getters and getHomePane()
        // return null.
        if( m_LoginPane != null ) {
            m_LoginPane.removeAll( );
            m_LoginPane = null;
        }

        // m_HomePane was built in the constructor, so it is non-null here on the first call even
        // if state 2 never ran.
        if( m_HomePane != null ) {
            m_HomePane.removeAll( );
            m_HomePane = null;
        }

        if( m_HoldingsPane != null ) {
            m_HoldingsPane.removeAll( );
            m_HoldingsPane = null;
        }

        if( m_TransfersPane != null ) {
            m_TransfersPane.removeAll( );
            m_TransfersPane = null;
        }

        if( m_ConfigPane != null ) {
            m_ConfigPane.removeAll( );
            m_ConfigPane = null;
        }

        if( m_PlayPane != null ) {
            m_PlayPane.removeAll( );
            m_PlayPane = null;
        }

        if( m_MarketPane != null ) {
            m_MarketPane.removeAll( );
            m_MarketPane = null;
        }

        if( m_StatsPane != null ) {
            m_StatsPane.removeAll( );
            m_StatsPane = null;
        }
    }
}
