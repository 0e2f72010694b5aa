package org.alrinex.client.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// -----------------------------------------------------------------------------
//     Friend ConfigAction
// -----------------------------------------------------------------------------

/** ConfigAction inherits AbstractAction.
  *
  * Represents a basic button that calls for the UI to focus on ABC account
  * configuration options.
  *
  */
class ConfigAction extends AbstractAction
{
    final AWorkPane pane;


    /**
     * pane is used only to reach the tab manager.
     */
    ConfigAction( AWorkPane pane, String label )
    {
        super( label );
        this.pane = pane;
    }


    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // Going to M_GO_CONFIG also sends a fresh account config request before the config pane is
        // shown.
        pane.tabManager( ).queueTransition( ATabManager.M_GO_CONFIG );
        pane.tabManager( ).makeTransition( );
    }
}
