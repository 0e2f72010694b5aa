package org.alrinex.client.ui.wallet;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.alrinex.client.WalletClient;

/** ConnectPane is shown on the Wallet tab while there is no OFS connection
  * (state 21), or after a logout for inactivity (state 18).  Its button
  * runs the WalletClient's Connect action.
  *
  */
public final class ConnectPane extends JPanel
{
    private WalletClient m_Plugin;
    private JLabel m_StatusLabel;
    // made at first display: the Connect action is built after us
    private JButton m_ConnectButton;


    public ConnectPane( WalletClient plugin )
    {
        m_Plugin = plugin;
        setLayout( new GridBagLayout( ) );
        GridBagConstraints gbc = new GridBagConstraints( );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        m_StatusLabel = new JLabel( " " );
        m_StatusLabel.setFont( new Font( "SansSerif", Font.BOLD, 14 ) );
        add( m_StatusLabel, gbc );
        add( Box.createVerticalStrut( 20 ), gbc );
    }


   /** Says why the wallet is not available.
     *
     * @param inactive true if the wallet was logged out for inactivity
     */
    public void prepDisplay( boolean inactive )
    {
        if( m_ConnectButton == null ) {
            m_ConnectButton = new JButton( m_Plugin.getConnectAction( ) );
            m_ConnectButton.setFont( m_Plugin.M_ButtonFont );
            m_ConnectButton.setToolTipText( "Connect to the OFS gateway" );
            GridBagConstraints gbc = new GridBagConstraints( );
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add( m_ConnectButton, gbc );
        }
        if( inactive ) {
            m_StatusLabel.setText( "You were logged out after "
                + m_Plugin.getUserPreferences( ).getInactivity( ) + " minutes of inactivity" );
        }
        else {
            m_StatusLabel.setText( "You are not connected to an OFS gateway" );
        }
    }
}
