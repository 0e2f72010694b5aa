package org.alrinex.client.ui.svm;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

import org.alrinex.client.Log;
import org.alrinex.client.SVMBlock;
import org.alrinex.client.WalletClient;

/** WorkPane is the base of every view shown inside a market's MHomePane.
  *
  * From top to bottom it holds a screen label, the user instructions, a
  * scrollable work area and a row of buttons ending with the main button.
  * Derived classes fill these in prepDisplay().
  *
  */
public class WorkPane extends JPanel
{
    // everybody has a WalletClient, a parent home pane and a tab manager
    protected WalletClient m_Plugin;
    protected MHomePane m_ParentHome;
    protected MTabManager m_TabManager;

    // the button that returns to the market's main view, set by derived classes
    protected JButton m_MainButton;

    // the scrollable body, the button row, the layout constraints and a field border
    protected JScrollPane m_WorkArea;
    protected JPanel m_ButtonPane;
    protected GridBagConstraints m_GBC;
    protected Border m_InsetBorder;

    // html text shown above the work area
    protected String m_UserInstructs;

    // title and instruction labels
    private JLabel m_ScreenLabel;
    private JLabel m_InstructLabel;


    public WorkPane( WalletClient plugin, MHomePane home, MTabManager mgr )
    {
        m_Plugin = plugin;
        m_ParentHome = home;
        m_TabManager = mgr;
        m_UserInstructs = "";
        m_GBC = new GridBagConstraints( );
        m_InsetBorder = BorderFactory.createEmptyBorder( 2, 6, 2, 6 );

        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        m_ScreenLabel = new JLabel( " " );
        m_ScreenLabel.setFont( home.M_HeaderFont );
        m_ScreenLabel.setAlignmentX( CENTER_ALIGNMENT );
        m_InstructLabel = new JLabel( " " );
        m_InstructLabel.setAlignmentX( CENTER_ALIGNMENT );

        m_WorkArea = new JScrollPane( );
        m_WorkArea.setPreferredSize( new Dimension( 480, 240 ) );
        m_ButtonPane = new JPanel( );
        m_ButtonPane.setLayout( new BoxLayout( m_ButtonPane, BoxLayout.X_AXIS ) );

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
        m_InstructLabel.setText( "<html><div style=\"width:400px\">" + m_UserInstructs + "</div></html>" );
    }


   /** Puts a button row: the given buttons, then the main button. */
    protected void buildButtons( JButton... buttons )
    {
        m_ButtonPane.removeAll( );
        m_ButtonPane.add( Box.createHorizontalGlue( ) );
        for( JButton b : buttons ) {
            b.setFont( MTabManager.M_ButtonFont );
            m_ButtonPane.add( b );
            m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
        }
        if( m_MainButton != null ) {
            m_ButtonPane.add( m_MainButton );
        }
        m_ButtonPane.add( Box.createHorizontalGlue( ) );
    }


   /** A table in a scroll pane sized to leave room for a form under it. */
    protected JScrollPane tableView( JTable table )
    {
        JScrollPane view = new JScrollPane( table );
        view.setPreferredSize( new Dimension( 460, 130 ) );
        return view;
    }


   /** Takes a market reply meant for this pane (the escrow handler gets the
     * transfer replies); panes that handle replies override this. */
    public void recordReply( SVMBlock reply )
    {
        Log.error( "No reply handling in " + getClass( ).getName( ) + " for " + reply.getOpcode( ) );
    }
}
