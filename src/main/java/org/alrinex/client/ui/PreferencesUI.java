package org.alrinex.client.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.alrinex.client.AssetPriceCache;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.client.ui.wallet.WTabManager;

/**
 * A panel editing the user preferences (VSPreferences): connect at start,
 * inactivity minutes, timeout seconds and value currency. Save stores them
 * and applies the value currency to the voucher table.
 */
public final class PreferencesUI extends JPanel {

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    // ... and the preferences being edited
    private VSPreferences m_Prefs;

    private JCheckBox m_ConnectBox;
    private JSpinner m_InactivitySpinner;
    private JSpinner m_TimeoutSpinner;
    private JComboBox<String> m_CurrencyBox;

    /**
     * Standard constructor.
     *
     * @param plugin The parent WalletClient
     *
     * @param prefs The preferences edited here
     */
    public PreferencesUI(WalletClient plugin, VSPreferences prefs) {
        super(new GridBagLayout());
        m_Plugin = plugin;
        m_Prefs = prefs;
        buildUI();
    }

    // Add one labelled row
    private void addRow(String label, Component comp, int row) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.EAST;
        add(new JLabel(label), gbc);
        gbc.anchor = GridBagConstraints.WEST;
        add(comp, gbc);
    }

    /**
     * (Re)build the panel from the current preferences and the currencies
     * the price cache knows. Runs on the Swing thread.
     */
    public void buildUI() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    buildUI();
                }
            });
            return;
        }
        removeAll();

        m_ConnectBox = new JCheckBox("", m_Prefs.getConnectAtStart());
        m_ConnectBox.setToolTipText("Connect to the OFS gateway when the program starts");
        addRow("Connect at start:", m_ConnectBox, 0);

        m_InactivitySpinner = new JSpinner(new SpinnerNumberModel(m_Prefs.getInactivity(), 1, 1440, 1));
        m_InactivitySpinner.setToolTipText("Log out of the wallet after this many idle minutes");
        addRow("Inactivity logout (minutes):", m_InactivitySpinner, 1);

        m_TimeoutSpinner = new JSpinner(new SpinnerNumberModel(m_Prefs.getTimeout(), 1, 600, 1));
        m_TimeoutSpinner.setToolTipText("How long to wait for network replies");
        addRow("Network timeout (seconds):", m_TimeoutSpinner, 2);

        // The codes the price cache knows, plus gold and the current choice
        TreeSet<String> codes = new TreeSet<String>();
        AssetPriceCache apc = m_Plugin.getPricingModule();
        if (apc != null)
            codes.addAll(apc.getSupportedCurrencies());
        codes.add("GAU");
        String curr = m_Prefs.getValueCurrency();
        codes.add(curr);
        m_CurrencyBox = new JComboBox<String>(codes.toArray(new String[0]));
        m_CurrencyBox.setSelectedItem(curr);
        String name = (apc == null) ? null : apc.getCurrencyName(curr);
        m_CurrencyBox.setToolTipText(name == null ? "Currency for value equivalents" : name);
        addRow("Value currency:", m_CurrencyBox, 3);

        JButton save = new JButton(new AbstractAction("Save") {
            public void actionPerformed(ActionEvent ae) {
                savePrefs();
            }
        });
        save.setToolTipText("Save and apply these preferences");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(10, 5, 5, 5);
        add(save, gbc);

        revalidate();
        repaint();
    }

    // Store the edited values and make them take effect
    private void savePrefs() {
        m_Prefs.setConnectAtStart(m_ConnectBox.isSelected());
        m_Prefs.setInactivity(((Number) m_InactivitySpinner.getValue()).intValue());
        m_Prefs.setTimeout(((Number) m_TimeoutSpinner.getValue()).intValue());
        m_Prefs.setValueCurrency((String) m_CurrencyBox.getSelectedItem());

        // Timeout and inactivity are read live; the equivalent column needs telling
        WTabManager tm = m_Plugin.getWalletTabManager();
        HomePane hp = (tm == null) ? null : tm.getHomePane();
        if (hp != null)
            hp.getVoucherModel().setEquivHeader(m_Prefs.getValueCurrency());

        boolean saved = m_Prefs.save();
        if (tm == null)
            return;
        if (saved)
            tm.showInfo("Preferences saved");
        else
            tm.showError("cannot save preferences", "the preferences file could not be written", "check the log directory");
    }
}
