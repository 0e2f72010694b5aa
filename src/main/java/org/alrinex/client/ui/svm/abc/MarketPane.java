/*
 * Lists the account's IB orders and places new buy or sell orders on a tranche. The order list is
 * replaced only by recordOrders, which then redraws the pane. Each redraw rebuilds the orders
 * table, refills the tranche choices from the home pane's tranche model, and refills the policy
 * choices from ConfigPane for the chosen order type. Policy names in the table and the policy id
 * sent with an order both come from ConfigPane's current lists. Placing an order sends a
 * synchronous REQ_place_order and, when it is sent, asks for the tranches again asynchronously.
 * The order list itself is refreshed only through queryOrders.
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
import org.alrinex.client.ABCTranche;
import org.alrinex.client.DiscountPolicy;
import org.alrinex.client.IBOrder;
import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;

/**
 * Work pane for the account's IB orders: lists them and places a buy or
 * sell order for a tranche, priced by one of the account's policies.
 */
public final class MarketPane extends AWorkPane
{
    /**
     * Starts empty and is replaced wholesale by recordOrders.
     */
    private ArrayList<IBOrder> m_Orders;
    private JComboBox<Integer> m_TrancheBox;
    private JComboBox<String> m_TypeBox;
    private JComboBox<String> m_PolicyBox;
    private JTextField m_QuantityField;


    public MarketPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "Your IB orders.  To place one, pick the tranche, buy or sell, the IB quantity "
            + "and a policy of that kind (sale policies for sell orders, purchase policies for buy orders).";
        m_Orders = new ArrayList<IBOrder>( );
        m_TrancheBox = new JComboBox<Integer>( );
        // The two types come from IBOrder constants, and typePolicies treats the sell constant as
        // needing sale policies and anything else as needing purchase policies.
        m_TypeBox = new JComboBox<String>( new String[] { IBOrder.M_TypeSell, IBOrder.M_TypeBuy } );
        m_PolicyBox = new JComboBox<String>( );
        m_QuantityField = new JTextField( 8 );
        // Changing the order type refills the policy box, so it only offers policies that match
        // the type.
        m_TypeBox.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                fillPolicies( );
            }
        } );
        JButton place = new JButton( "Place order" );
        place.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                placeOrder( );
            }
        } );
        JButton refresh = new JButton( "Refresh" );
        refresh.addActionListener( new ActionListener( ) {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                queryOrders( false );
            }
        } );
        // The button row ends with the main button if one has been set.
        buildButtons( place, refresh );
    }


    @Override
    public void prepDisplay( )
    {
        buildScreenLabel( "Your market orders" );
        DefaultTableModel model = new DefaultTableModel( new String[] { "Order", "Tranche", "Type", "IB", "Toss", "Age", "Policy" }, 0 );
        for( IBOrder ord : m_Orders ) {
            model.addRow( new Object[] { ord.getOrderId( ), ord.getTrancheId( ), ord.getOrderType( ), ord.getQuantity( ),
                ord.getEntryToss( ), ord.getAge( ), policyName( ord.getPolicy( ).getPolicyId( ) ) } );
        }
        JTable table = new JTable( model );
        table.setEnabled( false );
        // The tranche choices are rebuilt on every display, so a tranche started since the last
        // display becomes selectable.
        m_TrancheBox.removeAllItems( );
        for( ABCTranche tra : ( (AHomePane)m_ParentHome ).getTrancheModel( ).getTrancheList( ) ) {
            m_TrancheBox.addItem( tra.getTrancheId( ) );
        }
        // Refilling here also picks up policies that ConfigPane has recorded since the pane was
        // last shown.
        fillPolicies( );
        JPanel form = new JPanel( );
        form.add( new JLabel( "Tranche:" ) );
        form.add( m_TrancheBox );
        form.add( m_TypeBox );
        form.add( new JLabel( "IB:" ) );
        form.add( m_QuantityField );
        form.add( m_PolicyBox );
        JPanel body = new JPanel( new BorderLayout( ) );
        body.add( tableView( table ), BorderLayout.CENTER );
        body.add( form, BorderLayout.SOUTH );
        m_WorkArea.setViewportView( body );
        revalidate( );
        repaint( );
    }


   /** The policies matching the chosen order type. */
    private ArrayList<DiscountPolicy> typePolicies( )
    {
        // For example, choosing the buy constant selects "purchase".
        String type = IBOrder.M_TypeSell.equals( m_TypeBox.getSelectedItem( ) ) ? "sale" : "purchase";
        return ( (ATabManager)m_TabManager ).getConfigPane( ).getPolicies( type );
    }


    private void fillPolicies( )
    {
        // Names are added in the same order as the list from typePolicies, so an index in the box
        // is also an index into that list, and placeOrder relies on this.
        m_PolicyBox.removeAllItems( );
        for( DiscountPolicy pol : typePolicies( ) ) {
            m_PolicyBox.addItem( pol.getName( ) );
        }
    }


    private String policyName( short pId )
    {
        // Sale policies are searched first, then purchase policies. If id 7 is in neither list,
        // the result is "#7".
        for( DiscountPolicy pol : ( (ATabManager)m_TabManager ).getConfigPane( ).getPolicies( "sale" ) ) {
            if( pol.getPolicyId( ) == pId ) {
                return pol.getName( );
            }
        }
        for( DiscountPolicy pol : ( (ATabManager)m_TabManager ).getConfigPane( ).getPolicies( "purchase" ) ) {
            if( pol.getPolicyId( ) == pId ) {
                return pol.getName( );
            }
        }
        return "#" + pId;
    }


   /** Queries the account's orders.  False (error shown) when not sent. */
    public boolean queryOrders( boolean synchronous )
    {
        ABCClientBlock req = new ABCClientBlock( );
        // The request carries only the opcode and the session id, and the orders come back to
        // recordOrders.
        req.setOpcode( "REQ_orders" );
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener( );
        boolean sent = synchronous ? abcListener.sendRequest( req ) : abcListener.sendAsyncRequest( req );
        if( !sent ) {
            Log.error( "Orders request failed to ABC Id " + m_Plugin.getLoginSecrets( ).getSVMId( ) );
        }
        return sent;
    }


    private void placeOrder( )
    {
        double qty;
        try {
            qty = Double.parseDouble( m_QuantityField.getText( ).trim( ) );
        }
        catch( NumberFormatException nfe ) {
            // Text that is not a number becomes 0.0, and the check below then rejects it as it
            // would a zero or negative quantity.
            qty = 0.0;
        }
        int pIdx = m_PolicyBox.getSelectedIndex( );
        // An order needs a tranche, a quantity above zero and a chosen policy. A missing policy
        // gives an index of -1.
        if( m_TrancheBox.getSelectedItem( ) == null || qty <= 0.0 || pIdx < 0 ) {
            m_TabManager.showError( "cannot place the order", "it needs a tranche, an IB quantity above 0 and a policy",
                "start a tranche on Play or add a policy on Config first" );
            return;
        }
        ABCClientBlock req = new ABCClientBlock( );
        req.setOpcode( "REQ_place_order" );
        req.setSessionId( m_TabManager.getLoginPane( ).getSessionId( ) );
        req.setTrancheId( (Integer)m_TrancheBox.getSelectedItem( ) );
        req.setOrderType( (String)m_TypeBox.getSelectedItem( ) );
        req.setQuantity( qty );
        // The id is read from a fresh typePolicies list at the box's selected index, which names
        // the same policy as long as ConfigPane's list has not changed since the box was filled.
        req.setPolicyId( typePolicies( ).get( pIdx ).getPolicyId( ) );
        // The send is synchronous. Only a successful send clears the quantity and triggers an
        // asynchronous tranche query, and the orders table waits for the next orders reply.
        if( ( (ABCListener)m_Plugin.getSVMListener( ) ).sendRequest( req ) ) {
            m_QuantityField.setText( "" );
            ( (ATabManager)m_TabManager ).queryTranches( false );
        }
    }


   /** Records the orders of a REP_orders. */
    public void recordOrders( ArrayList<IBOrder> orders )
    {
        // Copies the given list, then redraws the table and refills both combo boxes.
        m_Orders = new ArrayList<IBOrder>( orders );
        prepDisplay( );
    }
}
