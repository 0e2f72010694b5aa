/*
 * Keeps the account's discount policies in a local list, shows them as a read-only table above a
 * form, and sends new ones to the market. The list changes only when recordPolicies receives a
 * reply's policies, and that call also redraws the pane. Adding a policy never touches the local
 * list. It sends the whole current list plus the new entry in a synchronous REQ_acct_config and
 * waits for the reply to come back through recordPolicies. MarketPane reads the list through
 * getPolicies to fill its policy choices and to name the policy of each order.
 */
package org.alrinex.client.ui.svm.abc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.alrinex.client.ABCClientBlock;
import org.alrinex.client.ABCListener;
import org.alrinex.client.DiscountPolicy;
import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;

/**
 * Work pane for the account's discount policies (REQ_acct_config): lists
 * them and adds new ones.  Market orders name one of them.
 */
public final class ConfigPane extends AWorkPane
{
    /**
     * Starts empty, so a display before any reply shows an empty table and gives MarketPane no
     * policies to offer.
     */
    private ArrayList<DiscountPolicy> m_Policies;
    private JComboBox<String> m_TypeBox;
    private JTextField m_NameField;
    private JTextField m_SpecField;


    public ConfigPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "Your discount policies.  A spec lists DISCOUNT:AGE stages joined by ::, "
            + "e.g. 50:3::25:2 is 50% for 3 tosses, then 25% for 2.  Sale policies price sell orders, "
            + "purchase policies buy orders.";
        m_Policies = new ArrayList<DiscountPolicy>( );
        // These two strings are the type values that getPolicies compares against, so they must
        // match what the policies report as their type.
        m_TypeBox = new JComboBox<String>( new String[] { "sale", "purchase" } );
        m_NameField = new JTextField( 10 );
        m_SpecField = new JTextField( 12 );
        JButton add = new JButton( "Add policy" );
        add.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                addPolicy( );
            }
        } );
        // The row holds the Add policy button, then the main button if one has been set.
        buildButtons( add );
    }


    @Override
    public void prepDisplay( )
    {
        buildScreenLabel( "Configure your account" );
        // The table is rebuilt from m_Policies on every call, and the Tosses column is worked out
        // from each policy's spec text.
        DefaultTableModel model = new DefaultTableModel( new String[] { "Id", "Type", "Name", "Spec", "Tosses" }, 0 );
        for( DiscountPolicy pol : m_Policies ) {
            model.addRow( new Object[] { pol.getPolicyId( ), pol.getType( ), pol.getName( ), pol.getSpecification( ),
                DiscountPolicy.policyMaxTosses( pol.getSpecification( ) ) } );
        }
        JTable table = new JTable( model );
        // Disabling the table keeps the cells from being edited, so the table only shows the
        // policies held in the list.
        table.setEnabled( false );
        JPanel form = new JPanel( );
        form.add( m_TypeBox );
        form.add( new JLabel( "Name:" ) );
        form.add( m_NameField );
        form.add( new JLabel( "Spec:" ) );
        form.add( m_SpecField );
        JPanel body = new JPanel( new BorderLayout( ) );
        body.add( tableView( table ), BorderLayout.CENTER );
        body.add( form, BorderLayout.SOUTH );
        m_WorkArea.setViewportView( body );
        revalidate( );
        repaint( );
    }


   /** Sends REQ_acct_config; with policies it sets them, otherwise it
     * queries them.  False (error shown) when the request could not be sent.
     */
    private boolean sendConfig( ArrayList<DiscountPolicy> policies, boolean synchronous )
    {
        ABCClientBlock req = new ABCClientBlock( );
        req.setOpcode( "REQ_acct_config" );
        // The request carries the login pane's current session id.
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        req.setPolicies( policies );
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener( );
        // A synchronous send uses sendRequest and an asynchronous one uses sendAsyncRequest, and
        // either way the listener's boolean is returned unchanged.
        boolean sent = synchronous ? abcListener.sendRequest( req ) : abcListener.sendAsyncRequest( req );
        if( !sent ) {
            Log.error( "Account config request failed to ABC Id " + m_Plugin.getLoginSecrets( ).getSVMId( ) );
        }
        return sent;
    }


   /** Queries the account's policies. */
    public boolean queryAcctConfig( boolean synchronous )
    {
        // A null policy list makes this a query that asks for the account's policies rather than a
        // change.
        return sendConfig( null, synchronous );
    }


    private void addPolicy( )
    {
        // The new id is one above the highest existing id, and 1 when there are none. For example,
        // ids 1 and 4 give 5.
        short pId = 1;
        for( DiscountPolicy pol : m_Policies ) {
            pId = (short)Math.max( pId, pol.getPolicyId( ) + 1 );
        }
        String spec = m_SpecField.getText( ).trim( );
        DiscountPolicy pol = DiscountPolicy.genPolicy( pId, (String)m_TypeBox.getSelectedItem( ),
            m_NameField.getText( ).trim( ), spec );
        // The policy is refused when genPolicy returns null or when the spec yields no tosses, so
        // an empty or malformed spec never reaches the market.
        if( pol == null || DiscountPolicy.policyMaxTosses( spec ) <= 0 ) {
            m_TabManager.showError( "cannot add the policy", "it needs a name and a spec such as 50:3::25:2" );
            return;
        }
        // The copy leaves m_Policies as it was until the reply is recorded.
        ArrayList<DiscountPolicy> policies = new ArrayList<DiscountPolicy>( m_Policies );
        policies.add( pol );
        // The fields are cleared only after a successful send, so after a failure the user's input
        // stays in place to retry.
        if( sendConfig( policies, true ) ) {
            m_NameField.setText( "" );
            m_SpecField.setText( "" );
        }
    }


   /** Records the policies of a REP_acct_config. */
    public void recordPolicies( ArrayList<DiscountPolicy> policies )
    {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this pane.
        m_Policies = new ArrayList<DiscountPolicy>( policies );
        prepDisplay( );
    }


    public ArrayList<DiscountPolicy> getSalePolicies( )
    {
        return getPolicies( "sale" );
    }


   /** The policies of one type (sale or purchase). */
    public ArrayList<DiscountPolicy> getPolicies( String type )
    {
        // Matching is by exact string equality, so an unknown type returns an empty list.
        ArrayList<DiscountPolicy> ret = new ArrayList<DiscountPolicy>( );
        for( DiscountPolicy pol : m_Policies ) {
            if( pol.getType( ).equals( type ) ) {
                ret.add( pol );
            }
        }
        return ret;
    }
}
