package org.alrinex.client.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// -----------------------------------------------------------------------------
//     Friend MarketAction
// -----------------------------------------------------------------------------

/** MarketAction inherits AbstractAction.
  *
  * Represents a basic button that calls for the UI to focus on the
  * marketplace.
  *
  */
class MarketAction extends AbstractAction
{
    final AWorkPane pane;


    MarketAction( AWorkPane pane, String label )
    {
        super( label );
        this.pane = pane;
    }


    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // M_GO_MARKET requests open orders on every click, and account config too while no sale
        // policies are loaded.
        pane.tabManager( ).queueTransition( ATabManager.M_GO_MARKET );
        pane.tabManager( ).makeTransition( );
    }
}
