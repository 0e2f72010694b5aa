package org.alrinex.client.ui.svm;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.net.URI;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;

/** MTabManager is the parent of the screen components of the Marketplaces tab.
  *
  * It holds the LoginPane: the markets found by disco, account creation and
  * login, and (state 2) the logged-in market with its Logout button.  A market
  * plugin with screens of its own (ATabManager) extends it and takes over
  * state 2 on; the base manager serves plugins without one (SSMPlugin).
  * Transitions are queued by any thread and run on the Swing event thread,
  * as in the wallet and exchange tab managers.
  *
  */
public class MTabManager extends JPanel
{
    public static final Font M_ButtonFont = new Font( "SansSerif", Font.BOLD, 12 );

    protected WalletClient m_Plugin;
    protected LoginPane m_LoginPane;
    /**
     * The pane that receives the replies of a wallet transfer (REP_wallet_xfer,
     * REP_xfer_confirmed), set by managers whose market does transfers.
     */
    protected WorkPane m_EscrowHandler;
    protected int m_State;
    private ConcurrentLinkedQueue<Integer> m_Transitions;


    public MTabManager( WalletClient plugin )
    {
        m_Plugin = plugin;
        setLayout( new GridLayout( ) );
        m_Transitions = new ConcurrentLinkedQueue<Integer>( );
        m_LoginPane = new LoginPane( m_Plugin );
        // start at the list of markets
        doState( 1 );
    }


   /** Queues a transition to be run by the next makeTransition().
     */
    public void queueTransition( int state )
    {
        m_Transitions.add( state );
    }


   /** Runs every queued transition on the Swing event thread.
     */
    public void makeTransition( )
    {
        Runnable runQueue = new Runnable( ) {
            @Override
            public void run( ) {
                Integer state;
                while( ( state = m_Transitions.poll( ) ) != null ) {
                    doState( state.intValue( ) );
                }
            }
        };
        if( SwingUtilities.isEventDispatchThread( ) ) {
            runQueue.run( );
        }
        else {
            SwingUtilities.invokeLater( runQueue );
        }
    }


   /** Executes the transition specified by the supplied state identifier.
     * Must run on the Swing event thread.
     */
    public void doState( int state )
    {
        switch( state )
        {
        // the markets, PIN and Create account / Log in; (2) the market logged in
        case 1:
        case 2:
            removeAll( );
            add( m_LoginPane );
            m_LoginPane.prepDisplay( );
            break;

        // the tutorials, in a browser or else a popup naming the page; the state stays
        case 4:
            String tutURL = "https://www.tutorials-host.example";
            try {
                Desktop.getDesktop( ).browse( new URI( tutURL ) );
            }
            catch( Exception e ) {
                Log.error( "Could not invoke browser on tutorials page", e );
                JFrame tutPop = new JFrame( "Market Tutorials" );
                tutPop.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
                JEditorPane tutViewer = new JEditorPane( "text/html", "<html><body><center><br/><p>For tutorials "
                    + "help, paste the following URL into your browser:</p><br/>" + tutURL + "</center></body></html>" );
                tutViewer.setBackground( Color.LIGHT_GRAY );
                tutPop.add( tutViewer );
                tutPop.setSize( new Dimension( 400, 200 ) );
                tutPop.setLocationRelativeTo( this );
                tutPop.setVisible( true );
                m_Plugin.registerPopup( tutPop );
            }
            return;

        // log out of the market (the LoginPane goes back to state 1)
        case 5:
            if( m_LoginPane.getSessionId( ).isEmpty( ) ) {
                m_LoginPane.restoreDefault( );
            }
            else {
                m_LoginPane.sendLogout( m_Plugin.getLoginSecrets( ).getSVMId( ) );
            }
            break;

        default:
            Log.error( "Unsupported SVM UI state " + state );
            return;
        }
        m_State = state;
        revalidate( );
        repaint( );
    }


   /** The home pane of a manager with market screens; the base manager shows
     * its LoginPane directly and has none.
     */
    public MHomePane getHomePane( )
    {
        return null;
    }


   /** The work pane shown, or null when the manager has no home pane.
     */
    public WorkPane getWorkPane( )
    {
        MHomePane home = getHomePane( );
        return( home == null ? null : home.getWorkPane( ) );
    }


    public LoginPane getLoginPane( )
    {
        return( m_LoginPane );
    }


   /** Hands the logged-in LoginPane over to this manager (a plugin's manager
     * taking over from the base one).
     */
    public void setLoginPane( LoginPane login )
    {
        m_LoginPane = login;
    }


    public WorkPane getEscrowHandler( )
    {
        return( m_EscrowHandler );
    }


    public void showError( String err )
    {
        showPopup( "Market Error", "Error: " + err );
    }


    public void showError( String err, String reason )
    {
        showPopup( "Market Error", "Error: " + err + "\n\nReason: " + reason );
    }


    public void showError( String err, String reason, String remedy )
    {
        showPopup( "Market Error", "Error: " + err + "\n\nReason: " + reason + "\n\nTry: " + remedy );
    }


    public void showInfo( String info )
    {
        showPopup( "Market Information", info );
    }


    public void showWarning( String warning )
    {
        showPopup( "Market Warning", "Warning: " + warning );
    }


   /** Opens a small popup on the Swing thread, registered so logout closes it.
     */
    private void showPopup( final String title, final String text )
    {
        SwingUtilities.invokeLater( new Runnable( ) {
            @Override
            public void run( ) {
                JFrame pop = new JFrame( title );
                pop.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
                JTextArea msg = new JTextArea( 6, 30 );
                msg.setEditable( false );
                msg.setLineWrap( true );
                msg.setWrapStyleWord( true );
                msg.setFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
                msg.setText( "\n" + text + "\n" );
                pop.add( msg );
                pop.setSize( new Dimension( 320, 160 ) );
                pop.setLocationRelativeTo( MTabManager.this );
                pop.setVisible( true );
                m_Plugin.registerPopup( pop );
            }
        } );
    }


    /** Preparation work done before this component is destroyed.
      */
    public void deallocatePanes( )
    {
        removeAll( );
        if( m_LoginPane != null ) {
            m_LoginPane.removeAll( );
            m_LoginPane = null;
        }
    }
}
