/*
 * Lists in a read-only table each currency code that the plugin's AssetPriceCache supports, with
 * its name and current price, or one placeholder row when there is no cache or it has no
 * currencies yet.
 */
package org.alrinex.client.ui.wallet;

import java.text.DecimalFormat;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.alrinex.client.AssetPriceCache;
import org.alrinex.client.WalletClient;

/** PricesPane shows the prices the OFS gives for a gram of gold (GAU), in
  * every currency it knows (state 27).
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
            model.addRow( new String[] { "", "No prices yet", "" } );
        }
        else {
            // Two to four decimals with no grouping: 61.5 shows as 61.50, 61.23456 as 61.2346 and
            // 1234.5 as 1234.50.
            DecimalFormat df = new DecimalFormat( "0.00##" );
            // The TreeSet sorts the codes, so rows come out in alphabetical order of code.
            for( String code : new TreeSet<String>( apc.getSupportedCurrencies( ) ) ) {
                model.addRow( new String[] { code, apc.getCurrencyName( code ), df.format( apc.getCurrPrice( code ) ) } );
            }
        }
        JTable tab = new JTable( model );
        tab.setFillsViewportHeight( true );
        m_WorkArea.setViewportView( tab );
        buildButtons( );
    }
}
