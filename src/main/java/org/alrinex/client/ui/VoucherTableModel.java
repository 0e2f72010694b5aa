package org.alrinex.client.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.alrinex.client.AssetPriceCache;
import org.alrinex.client.Log;
import org.alrinex.client.VPAssetConfig;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLVoucher;

/**
 * Model of the wallet's vouchers (voucher to file name). The table rows are
 * the vouchers of the selected issuer, earliest expiry first; the columns
 * are the select box, quantity in base units, the equivalent in the
 * preferred currency and the expiration. Vouchers ticked in the select
 * column are committed to the operation in progress.
 */
public final class VoucherTableModel extends AbstractTableModel {

    /** Selection mode constants: none, one voucher (radio), many (checkbox) */
    public static final int M_SelectNone = 0;
    public static final int M_SelectSingle = 1;
    public static final int M_SelectMulti = 2;

    /** Column names; the equivalent header names the currency */
    private final String[] m_ColumnNames = { "", "Quantity", "Equivalent", "Expires" };

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    // Publisher key for signature checks (may be null before login)
    private PublicKey m_VPKey;

    // All vouchers of the wallet and their file names
    private Hashtable<XMLVoucher, String> m_Vouchers;

    // The rows shown: vouchers of the selected issuer
    private ArrayList<XMLVoucher> m_Rows;
    private String m_SelectedIssuer;

    // Vouchers ticked / committed to an operation
    private HashSet<XMLVoucher> m_Committed;

    // Vouchers whose signature did not check with the publisher key
    private HashSet<XMLVoucher> m_BadSigs;

    private int m_SelectMode;
    private String m_EquivCurrency;

    // Shared view widgets for the select column
    private JCheckBox m_CheckView;
    private JRadioButton m_RadioView;

    /**
     * Standard constructor.
     *
     * @param vouchers Initial vouchers and their file names
     *
     * @param vpKey Publisher key used to check voucher signatures
     *
     * @param plugin The parent WalletClient
     */
    public VoucherTableModel(Hashtable<XMLVoucher, String> vouchers, PublicKey vpKey, WalletClient plugin) {
        m_Plugin = plugin;
        m_VPKey = vpKey;
        m_Vouchers = new Hashtable<XMLVoucher, String>();
        m_Rows = new ArrayList<XMLVoucher>();
        m_Committed = new HashSet<XMLVoucher>();
        m_BadSigs = new HashSet<XMLVoucher>();
        m_SelectMode = M_SelectNone;
        m_EquivCurrency = "";
        m_CheckView = new JCheckBox();
        m_RadioView = new JRadioButton();
        m_CheckView.setHorizontalAlignment(JCheckBox.CENTER);
        m_RadioView.setHorizontalAlignment(JRadioButton.CENTER);
        if (vouchers != null)
            for (XMLVoucher v : vouchers.keySet())
                putVoucher(v, vouchers.get(v));
        buildRows();
    }

    // Store one voucher, checking its signature
    private void putVoucher(XMLVoucher voucher, String file) {
        m_Vouchers.put(voucher, file);
        if (m_VPKey != null && !voucher.validateSig(m_VPKey)) {
            Log.error("Voucher " + voucher.getSerialNumber() + " has an invalid publisher signature");
            m_BadSigs.add(voucher);
        }
    }

    // Rebuild the rows for the selected issuer, earliest expiry first
    private void buildRows() {
        ArrayList<XMLVoucher> rows = new ArrayList<XMLVoucher>();
        for (XMLVoucher v : new ArrayList<XMLVoucher>(m_Vouchers.keySet()))
            if (v.getIssuer().equals(m_SelectedIssuer))
                rows.add(v);
        Collections.sort(rows);
        m_Rows = rows;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return m_Rows.size();
    }

    public int getColumnCount() {
        return m_ColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        if (col < 0 || col >= m_ColumnNames.length)
            return null;
        return m_ColumnNames[col];
    }

    @Override
    public Class getColumnClass(int col) {
        switch (col) {
        case 0:
            return (m_SelectMode == M_SelectSingle) ? JRadioButton.class : JCheckBox.class;
        case 1:
        case 2:
            return Double.class;
        case 3:
            return Date.class;
        default:
            return String.class;
        }
    }

    /**
     * Voucher shown at a model row.
     *
     * @param row Model row index
     *
     * @return the voucher, or null if out of range
     */
    public XMLVoucher getVoucherAt(int row) {
        if (row < 0 || row >= m_Rows.size())
            return null;
        return m_Rows.get(row);
    }

    public Object getValueAt(int row, int col) {
        XMLVoucher v = getVoucherAt(row);
        if (v == null)
            return null;
        switch (col) {
        case 0:
            // No select widget unless a selection mode is active
            if (m_SelectMode == M_SelectNone)
                return null;
            if (m_SelectMode == M_SelectSingle) {
                m_RadioView.setSelected(m_Committed.contains(v));
                return m_RadioView;
            }
            m_CheckView.setSelected(m_Committed.contains(v));
            return m_CheckView;
        case 1:
            return new Double(v.baseUnitValue());
        case 2:
            return getEquivalent(v);
        case 3:
            return v.getExpiration();
        default:
            Log.error("Impossible voucher column number, " + col);
            return null;
        }
    }

    // Value of a voucher in the equivalent currency, null without a price
    private Double getEquivalent(XMLVoucher v) {
        AssetPriceCache apc = m_Plugin.getPricingModule();
        if (apc == null)
            return null;
        Double price = apc.getRelativePrice(VPAssetConfig.getBasePriceLookupUnits(v.getAsset()), m_EquivCurrency);
        if (price == null || price.doubleValue() == 0.0)
            return null;
        return new Double(v.baseUnitValue() * price.doubleValue());
    }

    /**
     * The select column editor stores the tick state of a voucher here
     * (JTable has converted the row to a model row).
     */
    @Override
    public void setValueAt(Object val, int row, int col) {
        XMLVoucher v = getVoucherAt(row);
        if (col != 0 || v == null || m_SelectMode == M_SelectNone || !(val instanceof Boolean))
            return;
        if (((Boolean) val).booleanValue()) {
            // Single mode: one voucher at most
            if (m_SelectMode == M_SelectSingle)
                m_Committed.clear();
            m_Committed.add(v);
        } else {
            m_Committed.remove(v);
        }
        if (!m_Rows.isEmpty())
            fireTableRowsUpdated(0, m_Rows.size() - 1);
    }

    /**
     * Add one voucher.
     *
     * @param voucher The voucher
     *
     * @param file Its file name
     */
    public void addVoucher(XMLVoucher voucher, String file) {
        if (voucher == null || file == null)
            return;
        putVoucher(voucher, file);
        buildRows();
    }

    /**
     * Remove vouchers (spent or replaced).
     *
     * @param vouchList Vouchers to remove
     */
    public void removeVouchers(ArrayList<XMLVoucher> vouchList) {
        if (vouchList == null)
            return;
        for (XMLVoucher v : vouchList) {
            m_Vouchers.remove(v);
            m_Committed.remove(v);
            m_BadSigs.remove(v);
        }
        buildRows();
    }

    /**
     * Replace the wallet's vouchers with a freshly synchronized set. Ticks
     * of vouchers still present are kept.
     *
     * @param vouchers New vouchers and their file names
     */
    public void mergeVouchers(Hashtable<XMLVoucher, String> vouchers) {
        m_Vouchers.clear();
        m_BadSigs.clear();
        if (vouchers != null)
            for (XMLVoucher v : vouchers.keySet())
                putVoucher(v, vouchers.get(v));
        m_Committed.retainAll(m_Vouchers.keySet());
        buildRows();
    }

    /**
     * @return A copy of all vouchers and their file names
     */
    public Hashtable<XMLVoucher, String> getVoucherList() {
        return new Hashtable<XMLVoucher, String>(m_Vouchers);
    }

    /**
     * @return The ticked (committed) vouchers
     */
    public ArrayList<XMLVoucher> getCommittedVouchers() {
        return new ArrayList<XMLVoucher>(m_Committed);
    }

    /**
     * Commit vouchers to an operation without the user ticking them.
     *
     * @param vouchList Vouchers of the wallet to commit
     */
    public void commitVouchers(ArrayList<XMLVoucher> vouchList) {
        if (vouchList == null)
            return;
        for (XMLVoucher v : vouchList)
            if (m_Vouchers.containsKey(v))
                m_Committed.add(v);
        fireTableDataChanged();
    }

    /**
     * Release vouchers from the operation they were committed to.
     *
     * @param vouchList Vouchers to release
     */
    public void uncommitVouchers(ArrayList<XMLVoucher> vouchList) {
        if (vouchList == null)
            return;
        m_Committed.removeAll(vouchList);
        fireTableDataChanged();
    }

    /**
     * @return true if the voucher is committed
     */
    public boolean isCommitted(XMLVoucher voucher) {
        return m_Committed.contains(voucher);
    }

    /**
     * @return true if the voucher's signature failed the publisher key check
     */
    public boolean hasBadSignature(XMLVoucher voucher) {
        return m_BadSigs.contains(voucher);
    }

    public int getSelectMode() {
        return m_SelectMode;
    }

    /**
     * Set the selection mode (M_SelectNone, M_SelectSingle, M_SelectMulti).
     *
     * @param mode New mode
     */
    public void setSelectMode(int mode) {
        if (mode < M_SelectNone || mode > M_SelectMulti) {
            Log.error("Invalid voucher selection mode, " + mode);
            return;
        }
        m_SelectMode = mode;
        fireTableDataChanged();
    }

    /**
     * Untick (uncommit) every voucher.
     */
    public void deselectAll() {
        m_Committed.clear();
        fireTableDataChanged();
    }

    /**
     * Show the vouchers of one issuer; null picks the first issuer.
     *
     * @param issuer Issuer name
     */
    public void selectIssuer(String issuer) {
        if (issuer == null) {
            TreeSet<String> issuers = new TreeSet<String>();
            for (XMLVoucher v : new ArrayList<XMLVoucher>(m_Vouchers.keySet()))
                issuers.add(v.getIssuer());
            issuer = issuers.isEmpty() ? null : issuers.first();
        }
        m_SelectedIssuer = issuer;
        buildRows();
    }

    public String getSelectedIssuer() {
        return m_SelectedIssuer;
    }

    /**
     * @return The selected issuer's vouchers and their file names
     */
    public Hashtable<XMLVoucher, String> getIssuerVouchers() {
        Hashtable<XMLVoucher, String> ret = new Hashtable<XMLVoucher, String>();
        for (XMLVoucher v : m_Rows) {
            String file = m_Vouchers.get(v);
            if (file != null)
                ret.put(v, file);
        }
        return ret;
    }

    /**
     * @return The selected issuer's voucher expiring first, or null
     */
    public XMLVoucher getFirstVoucher() {
        return m_Rows.isEmpty() ? null : m_Rows.get(0);
    }

    /**
     * @return Total of the selected issuer's vouchers in base units
     */
    public double getVoucherSum() {
        double sum = 0.0;
        for (XMLVoucher v : m_Rows)
            sum += v.baseUnitValue();
        return sum;
    }

    /**
     * Name the equivalent column after a currency and value it in that
     * currency.
     *
     * @param currency Currency code
     */
    public void setEquivHeader(String currency) {
        if (currency == null || currency.isEmpty())
            return;
        m_EquivCurrency = currency;
        m_ColumnNames[2] = "Equivalent (" + currency + ")";

        // Update the headers of the tables already showing us
        for (TableModelListener tml : getTableModelListeners()) {
            if (!(tml instanceof JTable))
                continue;
            JTable tab = (JTable) tml;
            TableColumnModel tcm = tab.getColumnModel();
            for (int i = 0; i < tcm.getColumnCount(); i++)
                if (tcm.getColumn(i).getModelIndex() == 2)
                    tcm.getColumn(i).setHeaderValue(m_ColumnNames[2]);
            if (tab.getTableHeader() != null)
                tab.getTableHeader().repaint();
        }
        if (!m_Rows.isEmpty())
            fireTableRowsUpdated(0, m_Rows.size() - 1);
    }
}
