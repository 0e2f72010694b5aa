package org.alrinex.client.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.svm.MTabManager;
import org.alrinex.client.ui.svm.WorkPane;

/** AWorkPane inherits WorkPane.
  *
  * This WorkPane extension is "abstract" in spite of its inheritance
  * flexibility.  Its purpose is to serve as the basis for other WorkPanes
  * that do more direct work within the SVM plugin arena.  As such, this class
  * is the central touch point needed to ensure that everyone has at least one
  * consistent method to call.
  *
  * This is the WorkPane for ABC.
  *
  */
public class AWorkPane extends WorkPane
{
    /**
     * Base for the ABC work panes; it supplies a main button returning to the holdings view and
     * the accessor used by the action classes.
     */
    public AWorkPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );

        // choose a default main button
        AbstractAction goMain = new AbstractAction( "Back to Holdings" ) {
            // State 3 in ATabManager sets the holdings pane as the work pane.
            @Override
            public void actionPerformed( ActionEvent actionEvent ) {
                // queue and make the transition back to the holdings pane
                m_TabManager.queueTransition( 3 );
                m_TabManager.makeTransition( );
            }
        };
        m_MainButton = new JButton( goMain );
        m_MainButton.setToolTipText( "Return to holdings menu" );
        m_MainButton.setFont( MTabManager.M_ButtonFont );
    }


    /**
     * Only logs an error, so a subclass that does not override it prepares nothing.
     */
    @Override
    public void prepDisplay( )
    {
        // derived classes are expected to override this
        Log.error( "Base class prepDisplay() should not be called" );
    }


   /** Gives the action classes of this package access to the tab manager. */
    MTabManager tabManager( )
    {
        return m_TabManager;
    }
}
