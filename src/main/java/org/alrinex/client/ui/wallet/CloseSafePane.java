/*
 * Shows how many vouchers and tokens the wallet holds and offers a Close Safe button that sends
 * REQ_close_safe to the OFS gateway. The request's packet id is registered as a filter with the
 * OFS listener before sending, so the listener can pick out the reply.
 */
package org.alrinex.client.ui.wallet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.OFSMessage;
import org.alrinex.client.WalletClient;

/** CloseSafePane asks the user to confirm the closing of the wallet's safe
  * (state 16), then sends REQ_close_safe; the OFSListener logs out on the
  * REP_safe_closed reply.
  *
  */
public final class CloseSafePane extends WorkPane
{
    public CloseSafePane( WalletClient plugin, HomePane home, WTabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "Closing the safe ends this wallet for good: you are logged out and the "
            + "wallet can no longer log in.  Pay out or move your vouchers first.";
    }


    @Override
    public void prepDisplay( )
    {
        buildValueHeader( );
        buildScreenLabel( "Close Safe" );
        // Counts the voucher list and all tokens so the user sees what the wallet still holds
        // before closing.
        int vCnt = m_ParentHome.getVoucherModel( ).getVoucherList( ).size( );
        m_WorkArea.setViewportView( new JLabel( "Your wallet holds " + vCnt + " vouchers and "
            + m_ParentHome.getTokenModel( ).getAllTokens( ).size( ) + " tokens.", JLabel.CENTER ) );
        // The button is rebuilt on each display.
        buildButtons( new WButton( "Close Safe", new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                closeSafe( );
            }
        } ) );
    }


    // sends REQ_close_safe
    private void closeSafe( )
    {
        XMPPConnection conn = m_Plugin.getOFSConnection( );
        // Without a live connection nothing is sent and an error is shown.
        if( conn == null || !conn.isConnected( ) ) {
            showError( "cannot close safe", "no OFS gateway connection", "connect to OFS first" );
            return;
        }
        OFSMessage req = new OFSMessage( );
        req.setType( IQ.Type.SET );
        req.setFrom( conn.getUser( ) );
        req.setTo( conn.getServiceName( ) );
        // The next OFS id makes this packet id distinct for each close request.
        req.setPacketID( "close_" + m_Plugin.getVscState( ).getNextOFSid( ) );
        req.setOpcode( "REQ_close_safe" );
        // Registered before sending so the listener already knows the id when the reply arrives.
        m_Plugin.getOFSListener( ).addFilter( req.getPacketID( ), new PacketIDFilter( req.getPacketID( ) ) );
        // Sets the wait cursor on the home pane before the send.
        m_ParentHome.setCursor( M_WaitCursor );
        conn.sendPacket( req );
        // Records this request as the latest activity in the client state.
        m_Plugin.getVscState( ).setLastActivity( req );
    }
}
