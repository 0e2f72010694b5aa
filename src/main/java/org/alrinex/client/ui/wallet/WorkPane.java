package org.alrinex.client.ui.wallet;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;
import org.alrinex.client.XMLVoucher;
import org.alrinex.client.ui.TokenTableModel;

/** WorkPane is the base of every view shown inside the wallet HomePane.
  *
  * From top to bottom it holds a value header (wallet number and voucher
  * total), a screen label, the user instructions, a scrollable work area
  * and a row of buttons.  Derived classes fill these in prepDisplay().
  *
  */
public class WorkPane extends JPanel
{
    // cursor shown while a request is outstanding
    public static final Cursor M_WaitCursor = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );

    // everybody has a WalletClient, a parent home pane and a tab manager
    protected WalletClient m_Plugin;
    protected HomePane m_ParentHome;
    protected WTabManager m_TabManager;

    // the parent's work bar (menu toolbar), shown only by the MenuPane
    protected JPanel m_WorkBar;

    // the scrollable body, the button row and the layout constraints
    protected JScrollPane m_WorkArea;
    protected JPanel m_ButtonPane;
    protected GridBagConstraints m_GBC;

    // html text shown above the work area
    protected String m_UserInstructs;

    // header, title and instruction labels
    private JLabel m_ValueHeader;
    private JLabel m_ScreenLabel;
    private JLabel m_InstructLabel;


    public WorkPane( WalletClient plugin, HomePane home, WTabManager mgr )
    {
        m_Plugin = plugin;
        m_ParentHome = home;
        m_TabManager = mgr;
        m_WorkBar = home.getMenuBar( );
        m_UserInstructs = "";
        m_GBC = new GridBagConstraints( );

        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        m_ValueHeader = new JLabel( " " );
        m_ValueHeader.setFont( home.M_HeaderFont );
        m_ValueHeader.setAlignmentX( CENTER_ALIGNMENT );
        m_ScreenLabel = new JLabel( " " );
        m_ScreenLabel.setFont( home.M_TitleFont );
        m_ScreenLabel.setAlignmentX( CENTER_ALIGNMENT );
        m_InstructLabel = new JLabel( " " );
        m_InstructLabel.setFont( home.M_DataFont );
        m_InstructLabel.setAlignmentX( CENTER_ALIGNMENT );

        m_WorkArea = new JScrollPane( );
        m_WorkArea.setPreferredSize( new Dimension( 500, 230 ) );
        m_ButtonPane = new JPanel( );
        m_ButtonPane.setLayout( new BoxLayout( m_ButtonPane, BoxLayout.X_AXIS ) );

        add( m_ValueHeader );
        add( Box.createVerticalStrut( 8 ) );
        add( m_ScreenLabel );
        add( Box.createVerticalStrut( 4 ) );
        add( m_InstructLabel );
        add( Box.createVerticalStrut( 8 ) );
        add( m_WorkArea );
        add( Box.createVerticalStrut( 8 ) );
        add( m_ButtonPane );
    }


   /** Builds the view; derived classes must override this. */
    public void prepDisplay( )
    {
        Log.error( "Base class prepDisplay() should not be called" );
    }


   /** Sets the screen title, and shows the user instructions under it. */
    public void buildScreenLabel( String title )
    {
        m_ScreenLabel.setText( title );
        m_InstructLabel.setText( "<html><div style=\"width:380px\">" + m_UserInstructs + "</div></html>" );
    }


   /** Shows the wallet number and the voucher total of each asset. */
    public void buildValueHeader( )
    {
        Hashtable<String, Double> sums = new Hashtable<String, Double>( );
        for( XMLVoucher vouch : m_ParentHome.getVoucherModel( ).getVoucherList( ).keySet( ) ) {
            Double old = sums.get( vouch.getAsset( ) );
            sums.put( vouch.getAsset( ), ( old == null ? 0.0 : old ) + vouch.baseUnitValue( ) );
        }
        StringBuilder txt = new StringBuilder( "Wallet " + m_Plugin.getLoginSecrets( ).getVSnumber( ) + ":  " );
        if( sums.isEmpty( ) ) {
            txt.append( "no vouchers" );
        }
        DecimalFormat df = new DecimalFormat( "0.0###" );
        for( String asset : sums.keySet( ) ) {
            txt.append( df.format( sums.get( asset ) ) + " " + XMLVoucher.getDisplayUnits( asset ) + "  " );
        }
        m_ValueHeader.setText( txt.toString( ) );
        m_WorkBar.setVisible( this instanceof MenuPane );
    }


   /** Shows an error popup through the tab manager. */
    public void showError( String err, String reason, String remedy )
    {
        m_TabManager.showError( err, reason, remedy );
    }


   /** Commits one free token for an OFS or DHT operation.
     *
     * @param issuer the token's issuer, or null for any issuer
     * @return the token, or null (error shown) if the wallet has none
     */
    protected XMLToken commitToken( String issuer )
    {
        TokenTableModel ttm = m_ParentHome.getTokenModel( );
        for( XMLToken tok : ttm.getAllTokens( ) ) {
            if( issuer == null || tok.getIssuer( ).equalsIgnoreCase( issuer ) ) {
                ArrayList<XMLToken> one = ttm.commitTokens( tok.getIssuer( ), 1 );
                if( one != null ) {
                    return one.get( 0 );
                }
            }
        }
        showError( "no token available", "this operation needs one token"
            + ( issuer == null ? "" : " from " + issuer ), "use Buy Tokens first" );
        return null;
    }


   /** Puts a button row: the buttons, with Back to Overview last. */
    protected void buildButtons( WButton... buttons )
    {
        m_ButtonPane.removeAll( );
        m_ButtonPane.add( Box.createHorizontalGlue( ) );
        for( WButton b : buttons ) {
            m_ButtonPane.add( b );
            m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
        }
        m_ButtonPane.add( new WButton( "Back to Overview", new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                m_TabManager.goHome( );
            }
        } ) );
        m_ButtonPane.add( Box.createHorizontalGlue( ) );
    }


   /** A JButton with the app's button font and an action. */
    protected class WButton extends JButton
    {
        public WButton( String text, ActionListener al )
        {
            super( text );
            setFont( m_Plugin.M_ButtonFont );
            addActionListener( al );
        }
    }
}
