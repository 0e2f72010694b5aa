package org.alrinex.client.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;

/**
 * Cell editor of the voucher table's select column: a click ticks or
 * unticks the voucher (a radio button in single mode, a checkbox in
 * multiple mode) and the model records it as committed.
 */
public final class VoucherSelector extends AbstractCellEditor implements TableCellEditor, ActionListener {

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    // The model whose select column we edit
    private VoucherTableModel m_Model;

    // Editing widgets, one per selection mode
    private JCheckBox m_CheckBox;
    private JRadioButton m_RadioButton;

    // The widget of the cell being edited
    private AbstractButton m_Editing;

    /**
     * Standard constructor.
     *
     * @param plugin The parent WalletClient
     *
     * @param model The voucher table model
     */
    public VoucherSelector(WalletClient plugin, VoucherTableModel model) {
        m_Plugin = plugin;
        m_Model = model;
        m_CheckBox = new JCheckBox();
        m_RadioButton = new JRadioButton();
        m_CheckBox.setHorizontalAlignment(JCheckBox.CENTER);
        m_RadioButton.setHorizontalAlignment(JRadioButton.CENTER);
        m_CheckBox.addActionListener(this);
        m_RadioButton.addActionListener(this);
        m_Editing = m_CheckBox;
    }

    // Vouchers may be picked only while logged in and in a selection mode
    @Override
    public boolean isCellEditable(EventObject eo) {
        VscState state = m_Plugin.getVscState();
        return state != null && state.isLoggedIn() && m_Model.getSelectMode() != VoucherTableModel.M_SelectNone;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        m_Editing = (m_Model.getSelectMode() == VoucherTableModel.M_SelectSingle) ? m_RadioButton : m_CheckBox;
        // The value is the model's view widget showing this voucher's tick
        m_Editing.setSelected(value instanceof AbstractButton && ((AbstractButton) value).isSelected());
        m_Editing.setBackground(table.getBackground());
        return m_Editing;
    }

    /**
     * @return Whether the voucher is ticked
     */
    public Object getCellEditorValue() {
        return Boolean.valueOf(m_Editing.isSelected());
    }

    // The widget toggled itself on the click: editing is done
    public void actionPerformed(ActionEvent ae) {
        fireEditingStopped();
    }
}
