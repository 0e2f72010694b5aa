package org.alrinex.client.ui.svx;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;

/** XTabManager is the parent of the screen components of the Exchanges tab.
  *
  * It holds either the ConnectPane (the list of exchanges found by disco) or,
  * once an exchange has answered REQ_connect, the svx HomePane titled with
  * the exchange's SVX ID.  Transitions are queued by any thread and run on
  * the Swing event thread, as in the wallet and marketplace tab managers.
  *
  */
public final class XTabManager extends JPanel
{
    // the states this tab knows
    public static final int M_GO_CONNECT = 5;
    public static final int M_GO_HOME = 6;

    private WalletClient m_Plugin;
    private ConnectPane m_ConnectPane;
    /**
     * Built anew on every connect, because the HomePane reads the SVX ID only once for its title.
     */
    private HomePane m_HomePane;
    private ConcurrentLinkedQueue<Integer> m_Transitions;


    public XTabManager(WalletClient plugin)
    {
        m_Plugin = plugin;
        setLayout(new GridLayout());
        m_Transitions = new ConcurrentLinkedQueue<Integer>();
        m_ConnectPane = new ConnectPane(m_Plugin, this);
        // start at the list of exchanges
        doState(M_GO_CONNECT);
    }


   /** Queues a transition to be run by the next makeTransition().
     */
    public void queueTransition(Integer state)
    {
        if (state != null)
        {
            m_Transitions.add(state);
        }
    }


   /** Runs every queued transition on the Swing event thread.
     */
    public void makeTransition()
    {
        Runnable runQueue = new Runnable() {
            @Override
            public void run() {
                Integer state;
                while ((state = m_Transitions.poll()) != null)
                {
                    doState(state.intValue());
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            runQueue.run();
        }
        else
        {
            SwingUtilities.invokeLater(runQueue);
        }
    }


   /** Executes the transition specified by the supplied state identifier.
     * Must run on the Swing event thread.
     */
    public void doState(int state)
    {
        switch (state)
        {
        // show the exchanges found by disco (also where a wallet logout lands)
        case M_GO_CONNECT:
            removeAll();
            m_HomePane = null;
            m_ConnectPane.prepDisplay();
            add(m_ConnectPane);
            break;

        // an exchange accepted REQ_connect: show its home pane
        case M_GO_HOME:
            removeAll();
            m_HomePane = new HomePane(m_Plugin);
            m_HomePane.setWorkPane(new WorkPane(m_Plugin, m_HomePane));
            add(m_HomePane);
            break;

        default:
            Log.error("Unsupported SVX UI state " + state);
            return;
        }
        revalidate();
        repaint();
    }


    public ConnectPane getConnectPane()
    {
        return(m_ConnectPane);
    }


    public void showError(String err)
    {
        showPopup("Exchange Error", "Error: " + err);
    }


    public void showError(String err, String reason)
    {
        showPopup("Exchange Error", "Error: " + err + "\n\nReason: " + reason);
    }


    public void showError(String err, String reason, String remedy)
    {
        showPopup("Exchange Error", "Error: " + err + "\n\nReason: " + reason + "\n\nTry: " + remedy);
    }


    public void showInfo(String info)
    {
        showPopup("Exchange Information", info);
    }


    public void showWarning(String warning)
    {
        showPopup("Exchange Warning", "Warning: " + warning);
    }


   /** Opens a small popup on the Swing thread, registered so logout closes it.
     */
    private void showPopup(final String title, final String text)
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame pop = new JFrame(title);
                pop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                JTextArea msg = new JTextArea(6, 30);
                msg.setEditable(false);
                msg.setLineWrap(true);
                msg.setWrapStyleWord(true);
                msg.setFont(new Font("SansSerif", Font.PLAIN, 12));
                msg.setText("\n" + text + "\n");
                pop.add(msg);
                pop.setSize(new Dimension(320, 160));
                pop.setLocationRelativeTo(XTabManager.this);
                pop.setVisible(true);
                m_Plugin.registerPopup(pop);
            }
        });
    }


    /** Preparation work done before this component is destroyed.
      */
    public void deallocatePanes()
    {
        removeAll();
        if (m_ConnectPane != null)
        {
            m_ConnectPane.removeAll();
            m_ConnectPane = null;
        }
        if (m_HomePane != null)
        {
            m_HomePane.removeAll();
            m_HomePane = null;
        }
    }
}
