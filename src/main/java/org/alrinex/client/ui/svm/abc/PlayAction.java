package org.alrinex.client.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// -----------------------------------------------------------------------------
//     Friend PlayAction
// -----------------------------------------------------------------------------

/** PlayAction inherits AbstractAction.
  *
  * Represents a basic button that calls for the UI to focus on the play pane.
  *
  */
class PlayAction extends AbstractAction
{
    final AWorkPane pane;


    PlayAction( AWorkPane pane, String label )
    {
        super( label );
        this.pane = pane;
    }


    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // Queues M_GO_PLAY and makes the transition at once, so the play pane replaces the current
        // work pane on this click.
        pane.tabManager( ).queueTransition( ATabManager.M_GO_PLAY );
        pane.tabManager( ).makeTransition( );
    }
}
