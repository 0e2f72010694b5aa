/*
 * Renders the voucher table's cells. For each cell it finds the voucher behind the view row in the
 * model and picks a background: the expired color first, gray for a committed voucher, else the
 * table's own. Select widgets the model hands out are tinted and returned as they are. Every other
 * cell reuses this label, reset and then formatted as a date, a number, "N/A" or blank. A failed
 * publisher signature check then overrides the text color and tooltip.
 */
package org.alrinex.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLVoucher;

/**
 * Renderer of the voucher table: select widgets, quantities, equivalents
 * and expiration dates. Expired vouchers show red, committed ones gray,
 * and vouchers failing the publisher signature check say so.
 */
public final class VoucherRenderer extends DefaultTableCellRenderer {

    // The model holding the vouchers
    private VoucherTableModel m_Model;

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    /**
     * Shared by every number cell, so each call sets both fraction-digit bounds before formatting.
     */
    private DecimalFormat m_Format;
    private SimpleDateFormat m_DateFormat;

    /**
     * Standard constructor.
     *
     * @param model The voucher table model
     *
     * @param plugin The parent WalletClient
     */
    public VoucherRenderer(VoucherTableModel model, WalletClient plugin) {
        m_Model = model;
        m_Plugin = plugin;
        m_Format = (DecimalFormat) NumberFormat.getInstance();
        // A grouping size of 0 keeps separators out, so 12345.5 prints with no thousands mark.
        m_Format.setGroupingSize(0);
        m_DateFormat = new SimpleDateFormat(XMLVoucher.M_DateFmt, Locale.US);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        // The view row may be sorted or filtered, so it is converted before the lookup; an
        // out-of-range row yields null, and every later use checks for that.
        XMLVoucher vouch = m_Model.getVoucherAt(table.convertRowIndexToModel(row));
        boolean committed = vouch != null && m_Model.isCommitted(vouch);
        Color back = table.getBackground();
        // Expiry is tested first, so an expired voucher that is also committed shows the expired
        // color.
        if (vouch != null && vouch.isExpired())
            back = new Color(0xFEA98D);
        else if (committed)
            back = Color.LIGHT_GRAY;

        // Select widgets come straight from the model
        if (value instanceof AbstractButton) {
            AbstractButton btn = (AbstractButton) value;
            // The model reuses one widget for every row, so the background must be set on each
            // call.
            btn.setBackground(back);
            btn.setOpaque(true);
            btn.setToolTipText(committed ? "Selected" : "Click here to select this voucher");
            return btn;
        }

        // This label is reused for every cell, so foreground, tooltip and alignment are reset here
        // to drop what the previous cell set.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        setBackground(back);
        setForeground(table.getForeground());
        setToolTipText(null);
        setHorizontalAlignment(JLabel.RIGHT);
        int modelCol = table.convertColumnIndexToModel(col);
        if (value instanceof Date) {
            setHorizontalAlignment(JLabel.CENTER);
            setText(m_DateFormat.format((Date) value));
            if (vouch != null && vouch.isExpired())
                setToolTipText("This voucher has expired, revalidate it");
        } else if (value instanceof Number) {
            // Quantities at voucher precision, equivalents as money
            int digits = (modelCol == 2) ? 2 : XMLVoucher.M_Precision;
            // Column 2 is the equivalent: 3.5 prints "3.50". Quantities keep at least one digit,
            // so 2 prints "2.0".
            m_Format.setMaximumFractionDigits(digits);
            m_Format.setMinimumFractionDigits(modelCol == 2 ? 2 : 1);
            setText(m_Format.format(((Number) value).doubleValue()));
            if (modelCol == 2)
                setToolTipText("Value in " + m_Plugin.getUserPreferences().getValueCurrency());
            else if (vouch != null)
                setToolTipText(vouch.getQuantity() + " " + vouch.getUnits() + " of " + vouch.getAsset());
        } else if (modelCol == 2) {
            // Reaching here in column 2 means there is no numeric equivalent, including a null
            // value, because the model found no usable price.
            setHorizontalAlignment(JLabel.CENTER);
            setText("N/A");
            setToolTipText("No price known for this asset");
        } else if (value == null) {
            setText("");
        }

        // Checked last so this tooltip replaces any set above.
        if (vouch != null && m_Model.hasBadSignature(vouch)) {
            setForeground(Color.RED);
            setToolTipText("This voucher's publisher signature does not check");
        }
        return this;
    }
}
