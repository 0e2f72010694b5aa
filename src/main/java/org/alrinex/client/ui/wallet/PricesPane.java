package org.alrinex.client.ui.wallet;

import java.text.DecimalFormat;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.alrinex.client.AssetPriceCache;
import org.alrinex.client.WalletClient;

/** PricesPane shows the prices the OFS gives for a gram of gold (GAU), in
  * every currency it knows (state 27).  Reload fetches them again.
  *
  */
public final class PricesPane extends WorkPane
{
    public PricesPane( WalletClient plugin, HomePane home, WTabManager mgr )
    {
        super( plugin, home, mgr );
        m_UserInstructs = "Prices of one gram of gold (GAU) as given by the OFS; they are "
            + "fetched again every three minutes.";
    }


    @Override
    public void prepDisplay( )
    {
        buildValueHeader( );
        buildScreenLabel( "Current Prices" );
        AssetPriceCache apc = m_Plugin.getPricingModule( );
        DefaultTableModel model = new DefaultTableModel( new String[] { "Code", "Currency", "Price per GAU" }, 0 ) {
            @Override
            public boolean isCellEditable( int row, int col ) {
                return false;
            }
        };
        if( apc == null || apc.getSupportedCurrencies( ).isEmpty( ) ) {
            model.addRow( new String[] { "", "No prices yet, click Reload", "" } );
        }
        else {
            DecimalFormat df = new DecimalFormat( "0.00##" );
            for( String code : new TreeSet<String>( apc.getSupportedCurrencies( ) ) ) {
                model.addRow( new String[] { code, apc.getCurrencyName( code ), df.format( apc.getCurrPrice( code ) ) } );
            }
        }
        JTable tab = new JTable( model );
        tab.setFillsViewportHeight( true );
        m_WorkArea.setViewportView( tab );
        buildButtons( new WButton( "Reload", e -> reload( ) ) );
    }


    // fetches the prices off the Swing thread, then shows them
    private void reload( )
    {
        final AssetPriceCache apc = m_Plugin.getPricingModule( );
        if( apc == null ) {
            showError( "cannot fetch prices", "no OFS gateway connection", "connect to OFS first" );
            return;
        }
        m_ParentHome.setCursor( M_WaitCursor );
        new Thread( ( ) -> {
            apc.run( );
            javax.swing.SwingUtilities.invokeLater( ( ) -> {
                m_ParentHome.setCursor( null );
                if( m_ParentHome.getWorkPane( ) == this ) {
                    m_ParentHome.setWorkPane( this );
                }
            } );
        } ).start( );
    }
}
