package org.alrinex.client.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// -----------------------------------------------------------------------------
//     Friend TransfersAction
// -----------------------------------------------------------------------------

/** TransfersAction inherits AbstractAction.
  *
  * Represents a basic button that calls for the UI to focus on setting up a
  * voucher transfer request.
  *
  */
class TransfersAction extends AbstractAction
{
    final AWorkPane pane;


    /**
     * pane is used only to reach the tab manager.
     */
    TransfersAction( AWorkPane pane, String label )
    {
        super( label );
        this.pane = pane;
    }


    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // Queues M_GO_TRANSFERS, then makeTransition() applies it through doState(); queuing alone
        // leaves the screen unchanged.
        pane.tabManager( ).queueTransition( ATabManager.M_GO_TRANSFERS );
        pane.tabManager( ).makeTransition( );
    }
}
