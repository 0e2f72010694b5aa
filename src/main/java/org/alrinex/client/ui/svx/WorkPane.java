package org.alrinex.client.ui.svx;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.alrinex.client.VsSecrets;
import org.alrinex.client.WalletClient;

/**
 * The work pane the svx HomePane shows once an exchange has accepted the wallet: it names the
 * exchange and the wallet, and offers the way back to the exchange list.
 */
public class WorkPane extends JPanel
{
    protected WalletClient m_Plugin;
    protected HomePane m_ParentHome;
    protected XTabManager m_TabManager;


    public WorkPane(WalletClient plugin, HomePane home, XTabManager mgr)
    {
        super(new GridBagLayout());
        m_Plugin = plugin;
        m_ParentHome = home;
        m_TabManager = mgr;
    }


   /** Builds the pane's content; the HomePane calls it before showing the pane.
     */
    public void prepDisplay()
    {
        removeAll();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(8, 8, 8, 8);

        JLabel header = new JLabel("Connected to exchange " + secrets.getSVXId());
        header.setFont(m_ParentHome.M_HeaderFont);
        add(header, gbc);
        add(new JLabel("Wallet " + secrets.getVSnumber()
            + " is connected; exchange notices will pop up here."), gbc);

        JButton listButton = new JButton("Exchange List");
        listButton.setFont(new Font("SansSerif", Font.BOLD, 12));
        listButton.setToolTipText("Go back to the list of exchanges");
        listButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                m_TabManager.queueTransition(Integer.valueOf(XTabManager.M_GO_CONNECT));
                m_TabManager.makeTransition();
            }
        });
        add(listButton, gbc);
    }
}
