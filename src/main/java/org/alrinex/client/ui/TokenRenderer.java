package org.alrinex.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.alrinex.client.XMLVoucher;

/**
 * Renderer of the token table: quantities (numeric) right aligned with
 * the voucher precision, signature flags as "valid" / "INVALID".
 */
public final class TokenRenderer extends DefaultTableCellRenderer {

    // true for the quantity column, false for the signature column
    private boolean m_Numeric;

    private DecimalFormat m_Format;

    /**
     * @param numeric true to render Double quantities, false for Boolean flags
     */
    public TokenRenderer(boolean numeric) {
        m_Numeric = numeric;
        m_Format = (DecimalFormat) NumberFormat.getInstance();
        m_Format.setMaximumFractionDigits(XMLVoucher.M_Precision);
        m_Format.setMinimumFractionDigits(1);
        m_Format.setGroupingSize(0);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        if (m_Numeric) {
            setHorizontalAlignment(JLabel.RIGHT);
            setText(value instanceof Number ? m_Format.format(((Number) value).doubleValue()) : "");
        } else {
            boolean valid = Boolean.TRUE.equals(value);
            setHorizontalAlignment(JLabel.CENTER);
            setText(valid ? "valid" : "INVALID");
            if (!valid && !isSelected)
                setForeground(Color.RED);
            else if (!isSelected)
                setForeground(table.getForeground());
        }
        return this;
    }
}
