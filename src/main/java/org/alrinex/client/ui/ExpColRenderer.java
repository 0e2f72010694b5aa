package org.alrinex.client.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer of the voucher table: the column name centred in bold
 * on the standard header background and border.
 */
public final class ExpColRenderer extends JLabel implements TableCellRenderer {

    public ExpColRenderer() {
        setHorizontalAlignment(JLabel.CENTER);
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col) {
        setText(value == null ? "" : value.toString());
        setFont(table.getFont().deriveFont(Font.BOLD));
        setForeground(UIManager.getColor("TableHeader.foreground"));
        setBackground(UIManager.getColor("TableHeader.background"));
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }
}
