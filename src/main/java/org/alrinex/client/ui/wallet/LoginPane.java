/*
 * Builds the login form and runs the login when the button is pressed or Enter is hit in the
 * passphrase field. The wallet number and passphrase go to the OFS as one REQ_login, and the code
 * waits for the reply on the calling thread. The reply is accepted only if its secrets decode,
 * load and carry a loadable assets configuration; then the state is marked logged in and
 * WTabManager.loginDone() takes over. Every failure shows an error through the tab manager.
 */
package org.alrinex.client.ui.wallet;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.alrinex.client.EncodingUtils;
import org.alrinex.client.Log;
import org.alrinex.client.OFSMessage;
import org.alrinex.client.VPAssetConfig;
import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;

/** LoginPane is the wallet login screen (state 1): wallet number and
  * passphrase go to the OFS in a REQ_login; its reply carries the wallet's
  * secrets and asset configuration.  A refused login stays on this pane.
  *
  */
public final class LoginPane extends JPanel
{
    private WalletClient m_Plugin;
    private WTabManager m_TabManager;
    private JTextField m_WalletField;
    private JPasswordField m_PassField;
    private JButton m_LoginButton;


    public LoginPane( WalletClient plugin, WTabManager mgr )
    {
        m_Plugin = plugin;
        m_TabManager = mgr;
        // GridBagLayout rows: a cell with gridwidth REMAINDER ends its row, so each label sits
        // left of its field while the title and button take whole rows.
        setLayout( new GridBagLayout( ) );
        GridBagConstraints gbc = new GridBagConstraints( );
        gbc.insets = new Insets( 6, 6, 6, 6 );
        gbc.anchor = GridBagConstraints.WEST;

        JLabel title = new JLabel( "Log in to your wallet" );
        title.setFont( new Font( "SansSerif", Font.BOLD, 16 ) );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        add( title, gbc );

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        add( new JLabel( "Wallet number:" ), gbc );
        m_WalletField = new JTextField( 20 );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add( m_WalletField, gbc );
        gbc.gridwidth = 1;
        add( new JLabel( "Passphrase:" ), gbc );
        m_PassField = new JPasswordField( 20 );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add( m_PassField, gbc );

        m_LoginButton = new JButton( "Log in" );
        m_LoginButton.setFont( m_Plugin.M_ButtonFont );
        m_LoginButton.setToolTipText( "Open your wallet" );
        // One listener serves both the button and Enter in the passphrase field, so either starts
        // the same login.
        ActionListener login = new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                doLogin( );
            }
        };
        m_LoginButton.addActionListener( login );
        m_PassField.addActionListener( login );
        gbc.anchor = GridBagConstraints.CENTER;
        add( m_LoginButton, gbc );
    }


   /** Clears the passphrase and puts the cursor in the first empty field. */
    public void prepDisplay( )
    {
        m_PassField.setText( "" );
        if( m_WalletField.getText( ).isEmpty( ) ) {
            m_WalletField.requestFocusInWindow( );
        }
        else {
            m_PassField.requestFocusInWindow( );
        }
    }


    // sends REQ_login and waits for the secrets
    private void doLogin( )
    {
        final String err = "wallet login failed";
        // Only the wallet number is trimmed; the passphrase is sent exactly as typed.
        String vsNo = m_WalletField.getText( ).trim( );
        String pass = new String( m_PassField.getPassword( ) );
        // Nothing is sent if either is empty; a wallet number of only spaces trims to empty and is
        // refused here.
        if( vsNo.isEmpty( ) || pass.isEmpty( ) ) {
            m_TabManager.showError( err, "wallet number and passphrase are both required" );
            return;
        }
        XMPPConnection conn = m_Plugin.getOFSConnection( );
        if( conn == null || !conn.isConnected( ) ) {
            m_TabManager.showError( err, "not connected to an OFS gateway", "connect first" );
            return;
        }

        VscState state = m_Plugin.getVscState( );
        OFSMessage login = new OFSMessage( );
        login.setType( IQ.Type.SET );
        login.setFrom( conn.getUser( ) );
        login.setTo( conn.getServiceName( ) );
        login.setPacketID( "login_" + state.getNextOFSid( ) );
        login.setOpcode( "REQ_login" );
        login.setVsNumber( vsNo );
        login.setPassphrase( pass );
        // The collector is made before the packet goes out so a quick reply cannot be missed; it
        // matches only this request's packet ID.
        PacketCollector repColl = conn.createPacketCollector( new PacketIDFilter( login.getPacketID( ) ) );
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        conn.sendPacket( login );
        state.setLastActivity( login );
        // Blocks for up to the plugin's timeout, and null means no reply came in time; the
        // collector is cancelled right after either way.
        OFSMessage rep = (OFSMessage) repColl.nextResult( m_Plugin.getTimeout( ) );
        repColl.cancel( );
        setCursor( null );
        // The passphrase field is emptied whatever the outcome, so a retry needs it typed again.
        m_PassField.setText( "" );

        if( rep == null ) {
            Log.error( "Timeout on wallet login" );
            m_TabManager.showError( err, "no answer from the OFS", "try again later" );
            return;
        }
        if( rep.getType( ) == IQ.Type.ERROR ) {
            Log.error( "Wallet login refused: code " + rep.getErrcode( ) + ", " + rep.getErrmsg( ) );
            m_TabManager.showError( err, rep.getErrmsg( ), "check your wallet number and passphrase" );
            return;
        }

        // The secrets come as base64 of UTF-8 XML. The secrets must load, the XML must build an
        // element and its assets child must load into VPAssetConfig; if any step fails,
        // resetSecrets() is called and the login counts as failed.
        String secretsXml = new String( StringUtils.decodeBase64( rep.getSecrets( ) ), StandardCharsets.UTF_8 );
        Element secElt = EncodingUtils.buildElement( secretsXml );
        if( !m_Plugin.getLoginSecrets( ).setFromXML( secretsXml ) || secElt == null
            || !VPAssetConfig.loadConfig( secElt.element( "assets" ) ) ) {
            m_Plugin.resetSecrets( );
            m_TabManager.showError( err, "the wallet secrets from the OFS were bad", "try again later" );
            return;
        }
        // Logged in is set only after secrets and asset config are in place.
        state.setLoggedIn( true );
        m_TabManager.loginDone( );
    }
}
