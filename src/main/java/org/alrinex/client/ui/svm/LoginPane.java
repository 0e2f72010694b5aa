package org.alrinex.client.ui.svm;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.alrinex.client.EncodingUtils;
import org.alrinex.client.Log;
import org.alrinex.client.SVMBlock;
import org.alrinex.client.SVMClientBlock;
import org.alrinex.client.SVMPlugin;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.WalletClient;

/** LoginPane is the first screen of the Marketplaces tab.
  *
  * Logged out it lists the markets found by disco and takes a PIN; Create
  * account (REQ_create_acct1/2) or Log in (REQ_login_phase1/2) runs the two
  * phases with the default SVM listener: the phase-1 reply carries a challenge
  * sealed to the wallet key, which is opened and sent back, and names the
  * market's plugin class.  After phase 2 the plugin is loaded and installed
  * with its listener and tab manager (which takes this pane over).  Logged in
  * it shows the market and session with a Logout button.
  *
  */
public final class LoginPane extends JPanel
{
    private WalletClient m_Plugin;
    private ArrayList<String> m_SVMList;
    private JComboBox<String> m_MarketBox;
    private JPasswordField m_PINField;
    private String m_WalletId;
    private String m_PIN;
    private String m_PluginClass;
    private String m_SessionId;
    // the default plugin and manager, put back at logout
    private SVMPlugin m_BasePlugin;
    private MTabManager m_BaseManager;


    public LoginPane( WalletClient plugin )
    {
        m_Plugin = plugin;
        m_SVMList = new ArrayList<String>( );
        m_SessionId = "";
        m_PIN = "";
        m_PluginClass = "";
        setLayout( new GridBagLayout( ) );
    }


   /** Builds the logged-out or the logged-in view. */
    public void prepDisplay( )
    {
        removeAll( );
        GridBagConstraints gbc = new GridBagConstraints( );
        gbc.insets = new Insets( 6, 6, 6, 6 );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel title = new JLabel( "Marketplaces" );
        title.setFont( new Font( "SansSerif", Font.BOLD, 14 ) );
        add( title, gbc );
        if( !m_SessionId.isEmpty( ) ) {
            add( new JLabel( "Market: " + m_Plugin.getLoginSecrets( ).getSVMId( ) ), gbc );
            add( new JLabel( "Session: " + m_SessionId ), gbc );
            add( buttonRow( button( "Log out", 5 ), button( "Tutorials", 4 ) ), gbc );
        }
        else {
            m_MarketBox = new JComboBox<String>( m_SVMList.toArray( new String[0] ) );
            m_PINField = new JPasswordField( 10 );
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            add( new JLabel( "Market: " ), gbc );
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add( m_MarketBox, gbc );
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            add( new JLabel( "PIN: " ), gbc );
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add( m_PINField, gbc );
            JButton create = new JButton( "Create account" );
            create.addActionListener( new ActionListener( ) {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    startLogin( true );
                }
            } );
            JButton login = new JButton( "Log in" );
            login.addActionListener( new ActionListener( ) {
                @Override
                public void actionPerformed( ActionEvent ae ) {
                    startLogin( false );
                }
            } );
            add( buttonRow( create, login, button( "Tutorials", 4 ) ), gbc );
            if( m_SVMList.isEmpty( ) ) {
                add( new JLabel( "No markets found; connect to an OFS gateway that offers them." ), gbc );
            }
        }
        revalidate( );
        repaint( );
    }


    private JPanel buttonRow( JButton... buttons )
    {
        JPanel row = new JPanel( );
        for( JButton b : buttons ) {
            b.setFont( MTabManager.M_ButtonFont );
            row.add( b );
        }
        return row;
    }


   /** A button that queues a state of the current market tab manager. */
    private JButton button( String text, final int state )
    {
        JButton b = new JButton( text );
        b.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                MTabManager tm = m_Plugin.getMarketplaceTabManager( );
                tm.queueTransition( state );
                tm.makeTransition( );
            }
        } );
        return b;
    }


   /** Records the markets found by disco. */
    public void recordSVMList( ArrayList<String> svmIds )
    {
        m_SVMList = new ArrayList<String>( svmIds );
        SwingUtilities.invokeLater( new Runnable( ) {
            @Override
            public void run( ) {
                if( m_SessionId.isEmpty( ) ) {
                    prepDisplay( );
                }
            }
        } );
    }


    public String getSessionId( )
    {
        return( m_SessionId );
    }


   /** Phase 1: fetches the market key from the PKS, then sends REQ_create_acct1
     * (wallet number and PIN) or REQ_login_phase1 (account hash).
     */
    private void startLogin( boolean create )
    {
        MTabManager tm = m_Plugin.getMarketplaceTabManager( );
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        String svmId = (String)m_MarketBox.getSelectedItem( );
        String pin = new String( m_PINField.getPassword( ) );
        if( !m_Plugin.getVscState( ).isLoggedIn( ) ) {
            tm.showError( "cannot use a market", "not logged into a wallet", "log into your wallet first" );
            return;
        }
        if( svmId == null ) {
            tm.showError( "no market chosen", "no markets found", "connect to an OFS gateway that offers markets" );
            return;
        }
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        PublicKey svmKey = m_Plugin.getPKSListener( ).getKey( svmId );
        if( svmKey == null ) {
            setCursor( null );
            Log.error( "No PKS key for market " + svmId );
            tm.showError( "cannot get the key of market " + svmId, "the key server did not answer" );
            return;
        }
        secrets.setSVMId( svmId );
        secrets.setSVMKey( svmKey );
        m_WalletId = secrets.getVSnumber( );
        m_PIN = pin;
        SVMClientBlock req = new SVMClientBlock( );
        req.setOpcode( create ? "REQ_create_acct1" : "REQ_login_phase1" );
        req.setWalletId( m_WalletId );
        req.setPIN( m_PIN );
        m_Plugin.getSVMListener( ).sendRequest( req );
        setCursor( null );
    }


   /** Phase 2: opens the challenge with the wallet key and sends it back
     * (REQ_create_acct2 or REQ_login_phase2); keeps the plugin class named.
     */
    public void answerChallenge( SVMBlock reply )
    {
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        XMPPConnection conn = m_Plugin.getOFSConnection( );
        String chal = EncodingUtils.getStrFromBase64PubkeyEnc( reply.getChallenge( ), secrets.getPrivKey( ) );
        if( chal == null || conn == null ) {
            Log.error( "Cannot open the challenge of market " + secrets.getSVMId( ) );
            m_Plugin.getMarketplaceTabManager( ).showError( "cannot answer the market's challenge", "it was not sealed to this wallet" );
            return;
        }
        m_PluginClass = reply.getPluginClass( );
        SVMClientBlock req = new SVMClientBlock( );
        req.setOpcode( reply.getOpcode( ).equalsIgnoreCase( "REP_create_acct1" ) ? "REQ_create_acct2" : "REQ_login_phase2" );
        req.setWalletId( m_WalletId );
        req.setPIN( m_PIN );
        req.setJID( conn.getUser( ) );
        req.setChallengeReply( chal );
        m_Plugin.getSVMListener( ).sendRequest( req );
    }


   /** Logged in: keeps the session, loads the market's plugin and installs its
     * listener, plugin and tab manager, then shows state 2.
     */
    public void completeLogin( SVMBlock reply )
    {
        MTabManager tm = m_Plugin.getMarketplaceTabManager( );
        SVMPlugin plugin;
        m_PIN = "";
        try {
            plugin = Class.forName( m_PluginClass ).asSubclass( SVMPlugin.class )
                .getConstructor( WalletClient.class ).newInstance( m_Plugin );
        }
        catch( ReflectiveOperationException | ClassCastException e ) {
            Log.error( "Cannot load market plugin " + m_PluginClass, e );
            tm.showError( "cannot load the market's plugin", m_PluginClass );
            return;
        }
        m_SessionId = reply.getSessionId( );
        m_BasePlugin = m_Plugin.getSVMPlugin( );
        m_BaseManager = tm;
        m_Plugin.setSVMListener( plugin.getSVMListener( ) );
        m_Plugin.setSVMPlugin( plugin );
        if( plugin.getTabManager( ) != null ) {
            tm = plugin.getTabManager( );
            tm.setLoginPane( this );
            m_Plugin.setSVMTabManager( tm );
        }
        tm.queueTransition( 2 );
        tm.makeTransition( );
    }


   /** Sends REQ_logout for the session (when the market and connection are
     * still there), then goes back to the default plugin and state 1.
     */
    public void sendLogout( String svmId )
    {
        VsSecrets secrets = m_Plugin.getLoginSecrets( );
        XMPPConnection conn = m_Plugin.getOFSConnection( );
        if( svmId.equals( secrets.getSVMId( ) ) && secrets.getSVMKey( ) != null && conn != null && conn.isConnected( ) ) {
            SVMClientBlock req = m_Plugin.getSVMPlugin( ).newClientBlock( );
            if( req != null ) {
                req.setOpcode( "REQ_logout" );
                req.setSessionId( m_SessionId );
                m_Plugin.getSVMListener( ).sendRequest( req );
            }
        }
        else {
            Log.warning( "Market " + svmId + " session dropped without REQ_logout" );
        }
        restoreDefault( );
    }


   /** Drops the session and puts back the default plugin, listener and tab
     * manager, which shows state 1.
     */
    public void restoreDefault( )
    {
        m_SessionId = "";
        m_PIN = "";
        MTabManager tm = m_Plugin.getMarketplaceTabManager( );
        m_Plugin.setSVMListener( null );
        if( m_BasePlugin != null ) {
            m_Plugin.setSVMPlugin( m_BasePlugin );
            if( tm != m_BaseManager ) {
                // the plugin's manager lets go of this pane before it is released
                tm.setLoginPane( null );
                tm.deallocatePanes( );
                m_Plugin.setSVMTabManager( m_BaseManager );
            }
            tm = m_BaseManager;
            m_BasePlugin = null;
        }
        m_Plugin.getLoginSecrets( ).setSVMId( "" );
        m_Plugin.getLoginSecrets( ).setSVMKey( null );
        tm.queueTransition( 1 );
        tm.makeTransition( );
    }
}
