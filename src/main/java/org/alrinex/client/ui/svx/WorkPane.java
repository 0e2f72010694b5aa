package org.alrinex.client.ui.svx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.alrinex.client.VsSecrets;
import org.alrinex.client.WalletClient;

/**
 * The work pane the svx HomePane shows once an exchange has accepted the wallet: it names the
 * exchange and the wallet.
 */
public class WorkPane extends JPanel
{
    protected WalletClient m_Plugin;
    protected HomePane m_ParentHome;


    public WorkPane(WalletClient plugin, HomePane home)
    {
        super(new GridBagLayout());
        m_Plugin = plugin;
        m_ParentHome = home;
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
    }
}
