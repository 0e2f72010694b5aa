package org.alrinex.client.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// -----------------------------------------------------------------------------
//     Friend StatsAction
// -----------------------------------------------------------------------------

/** StatsAction inherits AbstractAction.
  *
  * Represents a basic button that calls for the UI to focus on ABC's global
  * supply stats.
  *
  */
class StatsAction extends AbstractAction
{
    final AWorkPane pane;


    StatsAction( AWorkPane pane, String label )
    {
        super( label );
        this.pane = pane;
    }


    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // M_GO_STATS only swaps in the stats pane; this transition itself sends no stats request.
        pane.tabManager( ).queueTransition( ATabManager.M_GO_STATS );
        pane.tabManager( ).makeTransition( );
    }
}
