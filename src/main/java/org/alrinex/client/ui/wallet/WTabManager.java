package org.alrinex.client.ui.wallet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.Log;
import org.alrinex.client.SDSMessage;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.PreferencesUI;

/** WTabManager is the parent of all the screen components swapped in and
  * out of view on the Wallet tab.  The disconnected pane, the login pane and
  * the wallet HomePane get added to this one during the course of execution,
  * and the HomePane in turn shows one WorkPane at a time.  This component
  * keeps references to the panes in use so that it can coordinate
  * communication between them as needed.
  *
  * The panes of a wallet are built at each login (the HomePane needs the
  * wallet's publisher key), and released at the next login or at shutdown.
  *
  */
public class WTabManager extends JPanel implements Runnable
{
    // where the tutorials live
    private static final String M_TutorialURL = "https://www.tutorials-host.example";

    private WalletClient m_Plugin;

    // queued state transitions, run by makeTransition()
    private ConcurrentLinkedQueue<Integer> m_Transitions;

    // the state to go back to from preferences
    private int m_PrevState;

    // true from login until the first safe contents have been shown
    private boolean m_LoginInit;

    // panes shown without a HomePane
    private ConnectPane m_ConnectPane;
    private LoginPane m_LoginPane;

    // the wallet's HomePane and its WorkPanes, built at login
    private HomePane m_HomePane;
    private MenuPane m_MenuPane;
    private IncomingPane m_IncomingPane;
    private HousekeepingPane m_HousekeepingPane;
    private VoucherOpPane m_PaymentPane;
    private VoucherOpPane m_ValidatePane;
    private VoucherOpPane m_SplitPane;
    private VoucherOpPane m_MergePane;
    private VoucherOpPane m_ExpiredPane;
    private VoucherOpPane m_BuyTokensPane;
    private PricesPane m_PricesPane;
    private CloseSafePane m_CloseSafePane;


    public WTabManager( WalletClient plugin )
    {
        m_Plugin = plugin;
        m_Transitions = new ConcurrentLinkedQueue<Integer>( );
        setLayout( new GridLayout( ) );
        m_PrevState = 21;
        m_ConnectPane = new ConnectPane( plugin );
        m_LoginPane = new LoginPane( plugin, this );
    }


   /** Queues a state transition for the next makeTransition(). */
    public void queueTransition( Integer state )
    {
        if( state != null ) {
            m_Transitions.add( state );
        }
    }


   /** Runs the queued transitions on the Swing event thread. */
    public void makeTransition( )
    {
        if( !SwingUtilities.isEventDispatchThread( ) ) {
            SwingUtilities.invokeLater( this );
            return;
        }
        Integer state;
        while( ( state = m_Transitions.poll( ) ) != null ) {
            doState( state.intValue( ) );
        }
    }


   /** Runnable for makeTransition() off the Swing thread. */
    @Override
    public void run( )
    {
        makeTransition( );
    }


   /** Executes the transition specified by the supplied state identifier.
     * Runs on the Swing event thread.
     */
    public void doState( int state )
    {
        // states past the login need the panes built at login, and the HomePane shown
        boolean loggedIn = m_Plugin.getVscState( ) != null && m_Plugin.getVscState( ).isLoggedIn( );
        if( state != 1 && state != 18 && state != 19 && state != 21 && state != 37 ) {
            if( !loggedIn || m_HomePane == null ) {
                Log.error( "Wallet state " + state + " needs a logged in wallet" );
                return;
            }
            if( getComponentCount( ) == 0 || getComponent( 0 ) != m_HomePane ) {
                removeAll( );
                m_HomePane.updateTitleText( );
                add( m_HomePane );
            }
        }

        switch( state )
        {
         // login: wallet number and passphrase, or home if already in
        case 1:
            if( loggedIn && m_HomePane != null ) {
                doState( 2 );
                return;
            }
            removeAll( );
            add( m_LoginPane );
            m_LoginPane.prepDisplay( );
            break;

         // the wallet overview with its menu
        case 2:
            m_HomePane.setWorkPane( m_MenuPane );
            break;

         // incoming items from a Refresh
        case 10:
            m_HousekeepingPane.processRecords( );
            m_HomePane.setWorkPane( m_IncomingPane );
            break;

        case 16:
            m_HomePane.setWorkPane( m_CloseSafePane );
            break;

         // disconnected, or logged out for inactivity
        case 18:
        case 21:
            removeAll( );
            add( m_ConnectPane );
            m_ConnectPane.prepDisplay( state == 18 );
            break;

         // preferences, with a Done button back to where we were
        case 19:
            PreferencesUI prefUI = (PreferencesUI) m_Plugin.getUserPreferences( ).getGUI( );
            prefUI.buildUI( );
            JPanel prefPane = new JPanel( new BorderLayout( ) );
            prefPane.add( prefUI, BorderLayout.CENTER );
            JButton done = new JButton( "Done" );
            done.setFont( m_Plugin.M_ButtonFont );
            done.addActionListener( new ActionListener( ) {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    queueTransition( new Integer( m_PrevState ) );
                    makeTransition( );
                }
            } );
            JPanel donePane = new JPanel( );
            donePane.add( done );
            prefPane.add( donePane, BorderLayout.SOUTH );
            removeAll( );
            add( prefPane );
            break;

        case 22:
            m_HomePane.setWorkPane( m_PaymentPane );
            break;

        case 23:
            m_HomePane.setWorkPane( m_HousekeepingPane );
            break;

        case 24:
            m_HomePane.setWorkPane( m_ValidatePane );
            break;

        case 25:
            m_HomePane.setWorkPane( m_SplitPane );
            break;

        case 26:
            m_HomePane.setWorkPane( m_MergePane );
            break;

        case 27:
            m_HomePane.setWorkPane( m_PricesPane );
            break;

        case 32:
            m_HomePane.setWorkPane( m_ExpiredPane );
            break;

        case 35:
            m_HomePane.setWorkPane( m_BuyTokensPane );
            break;

         // tutorials: a browser if there is one, else a popup with the URL
        case 37:
            showTutorials( );
            // an immediate answer, leaves the state unchanged
            return;

        default:
            Log.error( "Unsupported wallet UI state " + state );
            return;
        }

        if( state != 19 ) {
            m_PrevState = state;
        }
        revalidate( );
        repaint( );
    }


    // opens the tutorials page in a browser, or shows its URL
    private void showTutorials( )
    {
        boolean needManual = false;
        URI tutURI = null;
        try {
            tutURI = new URI( M_TutorialURL );
        }
        catch( URISyntaxException use ) {
            Log.error( "Bad URI for tutorials" );
            needManual = true;
        }
        if( !needManual && ( !Desktop.isDesktopSupported( )
            || !Desktop.getDesktop( ).isSupported( Desktop.Action.BROWSE ) ) ) {
            needManual = true;
        }
        if( !needManual ) {
            try {
                Desktop.getDesktop( ).browse( tutURI );
                return;
            }
            catch( IOException | UnsupportedOperationException e ) {
                Log.error( "Could not invoke browser on tutorials page", e );
            }
        }
        JFrame tutPop = new JFrame( "Wallet Tutorials" );
        tutPop.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        JEditorPane tutViewer = new JEditorPane( "text/html", null );
        tutViewer.setEditable( false );
        tutViewer.setBackground( Color.LIGHT_GRAY );
        tutViewer.setText( "<html><body bgcolor=\"silver\"><center><br/><br/><p>"
            + "For tutorials help, paste the following URL into your browser:</p><br/><br/>"
            + M_TutorialURL + "<br/></center></body></html>" );
        tutPop.add( tutViewer );
        tutPop.setSize( new Dimension( 400, 200 ) );
        tutPop.setLocationRelativeTo( this );
        tutPop.setVisible( true );
        m_Plugin.registerPopup( tutPop );
    }


   /** Shows the payment view with its fields filled in, on the wallet tab
     * (a market asks the user to pay its wallet).
     */
    public void preparePayment( String payee, String amount, String asset, String memo )
    {
        if( m_PaymentPane == null || !m_Plugin.getVscState( ).isLoggedIn( ) ) {
            showError( "cannot prepare the payment", "not logged in to a wallet", "log in first" );
            return;
        }
        m_PaymentPane.fillPayment( payee, amount, asset, memo );
        m_Plugin.setSelectedTab( this );
        queueTransition( new Integer( 22 ) );
        makeTransition( );
    }


   /** Goes back to the wallet overview. */
    public void goHome( )
    {
        queueTransition( new Integer( 2 ) );
        makeTransition( );
    }


   /** Called by the LoginPane once the secrets and asset config are in:
     * builds the wallet's panes, shows the overview and starts the
     * download of the safe contents.
     */
    public void loginDone( )
    {
        deallocateWalletPanes( );
        m_HomePane = new HomePane( m_Plugin, this );
        m_MenuPane = new MenuPane( m_Plugin, m_HomePane, this );
        m_IncomingPane = new IncomingPane( m_Plugin, m_HomePane, this );
        m_HousekeepingPane = new HousekeepingPane( m_Plugin, m_HomePane, this );
        m_PaymentPane = new VoucherOpPane( m_Plugin, m_HomePane, this, 22 );
        m_ValidatePane = new VoucherOpPane( m_Plugin, m_HomePane, this, 24 );
        m_SplitPane = new VoucherOpPane( m_Plugin, m_HomePane, this, 25 );
        m_MergePane = new VoucherOpPane( m_Plugin, m_HomePane, this, 26 );
        m_ExpiredPane = new VoucherOpPane( m_Plugin, m_HomePane, this, 32 );
        m_BuyTokensPane = new VoucherOpPane( m_Plugin, m_HomePane, this, 35 );
        m_PricesPane = new PricesPane( m_Plugin, m_HomePane, this );
        m_CloseSafePane = new CloseSafePane( m_Plugin, m_HomePane, this );

        m_LoginInit = true;
        queueTransition( new Integer( 2 ) );
        makeTransition( );
        // vouchers and tokens, then the pending payments, all asynchronous
        if( querySafeContents( false ) ) {
            m_HousekeepingPane.queryPayments( false );
        }
        else {
            m_LoginInit = false;
        }
    }


   /** Asks the SDS for the vouchers and tokens of the wallet folder.
     *
     * @param synchronous wait for the reply and record it here; otherwise the
     *        SDSListener records it when it comes
     * @return false if the request could not be sent, or (synchronous) failed
     */
    public boolean querySafeContents( boolean synchronous )
    {
        VscState state = m_Plugin.getVscState( );
        if( !state.isLoggedIn( ) ) {
            Log.error( "Cannot query safe contents while not logged in!" );
            showError( "cannot read wallet contents", "not logged in", "log in first" );
            return false;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        SDSMessage getSafe = new SDSMessage( );
        getSafe.setType( IQ.Type.GET );
        getSafe.setOpcode( "REQ_get_safe" );
        getSafe.setFolder_index( secrets.getSafeIndex( ) );
        getSafe.setReadcap( secrets.getSafeRWCap( ) );
        SDSMessage rep = m_HousekeepingPane.sdsRequest( getSafe, "safe_", synchronous );
        if( rep == null ) {
            return false;
        }
        return !synchronous || recordSafeContents( rep );
    }


   /** Records a REP_safe reply: vouchers into the voucher table, tokens into
     * the token table, then refreshes the overview if it is showing.
     *
     * @return false on an error reply
     */
    public boolean recordSafeContents( SDSMessage rep )
    {
        m_LoginInit = false;
        if( m_HomePane == null ) {
            return false;
        }
        if( rep.getType( ) == IQ.Type.ERROR ) {
            Log.error( "Safe contents error: code " + rep.getErrcode( ) + ", " + rep.getErrmsg( ) );
            showError( "cannot read wallet contents", rep.getErrmsg( ) );
            m_HomePane.setCursor( null );
            return false;
        }
        m_HomePane.recordVouchers( rep.getFiles( ) );
        m_HomePane.rebuildVoucherList( );
        m_HomePane.recordTokens( rep.getTokens( ), rep.getTokenCount( ) );
        if( m_HomePane.getWorkPane( ) == m_MenuPane ) {
            m_HomePane.setWorkPane( m_MenuPane );
        }
        return true;
    }


   /** Rebuilds the WorkPane on show, e.g. after a reply changed its data. */
    public void refreshWorkPane( )
    {
        if( m_HomePane != null && getComponentCount( ) > 0 && getComponent( 0 ) == m_HomePane ) {
            m_HomePane.setWorkPane( m_HomePane.getWorkPane( ) );
        }
    }


   /** Shows an error popup (from any thread).
     *
     * @param err what failed
     * @param reason optional cause
     * @param remedy optional remedy
     */
    public void showError( String err )
    {
        showError( err, null, null );
    }

    public void showError( String err, String reason )
    {
        showError( err, reason, null );
    }

    public void showError( String err, String reason, String remedy )
    {
        String txt = "Error: " + err;
        if( reason != null ) {
            txt += "\nReason: " + reason;
        }
        if( remedy != null ) {
            txt += "\nRemedy: " + remedy;
        }
        popup( "Wallet Error", txt );
    }


   /** Shows an information popup (from any thread). */
    public void showInfo( String info )
    {
        popup( "Wallet Information", info );
    }


    // a small text popup registered with the WalletClient
    private void popup( final String title, final String text )
    {
        if( !SwingUtilities.isEventDispatchThread( ) ) {
            SwingUtilities.invokeLater( new Runnable( ) {
                @Override
                public void run( ) {
                    popup( title, text );
                }
            } );
            return;
        }
        JFrame pop = new JFrame( title );
        pop.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        JTextArea msg = new JTextArea( text );
        msg.setEditable( false );
        msg.setLineWrap( true );
        msg.setWrapStyleWord( true );
        msg.setFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        msg.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        pop.add( msg );
        pop.setSize( new Dimension( 400, 150 ) );
        pop.setLocationRelativeTo( this );
        pop.addWindowListener( new WindowAdapter( ) {
            @Override
            public void windowClosed( WindowEvent we ) {
                m_Plugin.deregisterPopup( pop );
            }
        } );
        pop.setVisible( true );
        m_Plugin.registerPopup( pop );
    }


    public HomePane getHomePane( )
    {
        return m_HomePane;
    }

    public MenuPane getMenuPane( )
    {
        return m_MenuPane;
    }

    public IncomingPane getIncomingPane( )
    {
        return m_IncomingPane;
    }

    public HousekeepingPane getHousekeepingPane( )
    {
        return m_HousekeepingPane;
    }

   /** @return true from login until the first safe contents arrive */
    public boolean getLoginInitState( )
    {
        return m_LoginInit;
    }


    // releases the panes of the last wallet
    private void deallocateWalletPanes( )
    {
        if( m_HomePane != null ) {
            m_MenuPane.closeVoucherPopup( );
            m_HomePane.removeAll( );
        }
        m_HomePane = null;
        m_MenuPane = null;
        m_IncomingPane = null;
        m_HousekeepingPane = null;
        m_PaymentPane = null;
        m_ValidatePane = null;
        m_SplitPane = null;
        m_MergePane = null;
        m_ExpiredPane = null;
        m_BuyTokensPane = null;
        m_PricesPane = null;
        m_CloseSafePane = null;
    }


   /** Preparation work done before this component is destroyed. */
    public void deallocatePanes( )
    {
        deallocateWalletPanes( );
        removeAll( );
        m_LoginPane = null;
        m_ConnectPane = null;
    }
}
