package org.alrinex.client.ui;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import org.alrinex.client.ABCTranche;
import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.svm.abc.ATabManager;
import org.alrinex.client.ui.svm.abc.StatsPane;

/**
 * <p>
 * Title: SVM Client
 * </p>
 * <p>
 * Description: SVM client wallet plugin
 * </p>
 */
public final class TrancheTableModel extends AbstractTableModel {

   /** The column names. */
   private final String[] M_ColumnNames = { "", "T", "Start", "BTC", "IB",
         "Value", "M", "Incr", "L", "Ord", "B" };
   /** Selection mode constant; no tranches selectable. */
   public final static int M_SelectNone = 0;
   /** Selection mode constant; single tranche selectable at a time. */
   public final static int M_SelectSingle = 1;
   /** List of all bettor tranches. */
   private ArrayList<ABCTranche> m_TrancheList;
   /** Plug-in instance. */
   private WalletClient m_Plugin;
   /** Selection widgets for each tranche. */
   private Hashtable<ABCTranche, JRadioButton> m_SelectButtons;
   /** Tranche selection mode. */
   private int m_SelectMode;
   /** Button group for radio buttons. */
   private ButtonGroup m_ButtonGroup;

   /**
    * Constructor takes ArrayList of ABCTranches and creates selection
    * buttons.
    * 
    * @param tranches
    *           ArrayList of tranches.
    * @param plugin
    *           Plug-in instance.
    */
   public TrancheTableModel(ArrayList<ABCTranche> tranches,
         WalletClient plugin) {
      // The caller's list is stored as is, not copied, so addTranche, mergeTranches and
      // removeTranches also change that list.
      m_TrancheList = tranches;
      m_Plugin = plugin;
      // Keys are matched by the tranche's equals/hashCode, and Hashtable rejects null keys, so the
      // list must not contain null elements.
      m_SelectButtons = new Hashtable<ABCTranche, JRadioButton>();
      // The group lets at most one tranche's button be selected at a time.
      m_ButtonGroup = new ButtonGroup();
      // The model starts in no-select mode, so column 0 is null until
      // setSelectMode(M_SelectSingle) is called.
      m_SelectMode = M_SelectNone;
      // Allocate selection widgets to all tranches.
      for (ABCTranche tranche : m_TrancheList) {
         JRadioButton rb = new JRadioButton();
         rb.setEnabled(true); // Always selectable
         rb.setRolloverEnabled(true);
         m_SelectButtons.put(tranche, rb);
         m_ButtonGroup.add(rb);
      }
   }

   /**
    * Gets the rowCount attribute of the TrancheTableModel object
    * 
    * @return The rowCount value
    */
   public int getRowCount() {
      return m_TrancheList.size();
   }

   /**
    * Gets the columnCount attribute of the TrancheTableModel object
    * 
    * @return The columnCount value
    */
   public int getColumnCount() {
      return M_ColumnNames.length;
   }

   /**
    * Gets the columnName attribute of the TrancheTableModel object
    * 
    * @param col
    *           Column identifier.
    * @return The columnName value
    */
   @Override
   public String getColumnName(int col) {
      if (col < 0 || col >= M_ColumnNames.length) {
         return null;
      }
      return M_ColumnNames[col];
   }

   /**
    * Returns value of requested tranche attribute.
    * 
    * @param row
    *           The tranche number.
    * @param col
    *           Column identifier.
    */
   public Object getValueAt(int row, int col) {
      // Out-of-range rows and negative columns give null rather than an exception, which
      // getColumnClass relies on when the table is empty.
      if (row >= m_TrancheList.size() || row < 0 || col < 0) {
         return null;
      }

      ABCTranche tranche = m_TrancheList.get(row);
      if (tranche == null) {
         return null;
      }
      Object ret = null;
      switch (col) {
         case 0:
            // Column 0 holds the tranche's radio button only in single-select mode and is null
            // otherwise.
            if (m_SelectMode == M_SelectSingle) {
               ret = m_SelectButtons.get(tranche);
            }
            break;
         case 1:
            ret = new Integer(tranche.getTrancheId());
            break;
         case 2: // Player's BTC starting balance
            ret = new Double(tranche.getBTCStart());
            break;
         case 3: // BTC chip balance
            ret = new Double(tranche.getBTCChipBalance());
            break;
         case 4: // IB balance
            ret = new Double(tranche.getIBBalance());
            break;
         case 5: // Current value: BTC + (IB * IB_ratio)
            double sum = tranche.getBTCChipBalance();
            // The marketplace tab manager must be an ATabManager, or this cast throws
            // ClassCastException.
            ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
            StatsPane spn = atm.getStatsPane();
            sum += tranche.getIBBalance() * spn.getIBRatio();
            // Gives the current value as a percentage of the starting balance. For example, BTC
            // 0.5 plus IB 2 at ratio 0.25 is 1.0, and over a start of 2.0 that gives 50.0. A zero
            // start gives Infinity or NaN under double division, not an exception.
            Double value = new Double(100 * (sum / tranche.getBTCStart()));
            // The column is reported as Float, not Double, and getColumnClass follows suit.
            ret = value.floatValue();
            break;
         case 6: // Position in Martingale iteration sequence
            ret = new Byte(tranche.getIteration());
            break;
         case 7: // BTC bet increment
            ret = new Double(tranche.getBetIncrement());
            break;
         case 8: // Number of consecutive losses
            ret = new Byte(tranche.getLossCount());
            break;
         case 9: // Order ID references active spread order
            ret = tranche.getOrderId();
            break;
         case 10: // Bettor subsidized status
            ret = new Boolean(tranche.isSubsidized());
            break;
         default:
            // Columns past 10 are logged and left null.
            Log.error("Impossible tranche column number, " + col);
            break;
      }
      return ret;
   }

   /**
    * Returns class of object stored in tranche list. TODO: Will this work quit
    * so nicely if there are zero tranches?
    * 
    * @param col
    *           Column identifier.
    * @return Class of object corresponding to column.
    */
   @Override
   public Class getColumnClass(int col) {
      // The class is taken from row 0. With zero tranches getValueAt returns null, so every column
      // reports String. Column 0 also reports String unless single-select mode is on.
      Object val = getValueAt(0, col);
      if (val != null) {
         return val.getClass();
      } else {
         return String.class;
      }
   }

   /**
    * Returns List of tranches.
    * 
    * @return ArrayList of tranches.
    */
   public ArrayList<ABCTranche> getTrancheList() {
      // A copy is returned, so callers cannot change the model's rows through it.
      return new ArrayList<ABCTranche>(m_TrancheList);
   }

   /**
    * Returns tranche at array position specified by row.
    * 
    * @param row
    *           The row number.
    * @return The ABCTranche value or null if out of range
    */
   public ABCTranche getTrancheAtRow(int row) {
      if (row >= m_TrancheList.size() || row < 0) {
         return null;
      }
      return m_TrancheList.get(row);
   }

   /**
    * Returns selected tranche. Selected tranche should be the only one for
    * which its associated radio button is true.
    * 
    * @return Selected tranche or null if none was selected
    */
   public ABCTranche getSelectedTranche() {
      ABCTranche ret = null;
      // Outside single-select mode no tranche is reported, even if a button is selected.
      if (m_SelectMode != M_SelectSingle) {
         return ret;
      }

      // Search for first tranche to be associated with selected radio button.
      Iterator<ABCTranche> it = m_TrancheList.iterator();
      while (it.hasNext()) {
         ABCTranche tranche = it.next();
         // The search follows list order, so the first listed tranche with a selected button wins.
         // Buttons of tranches no longer listed are never consulted.
         JRadioButton rad = m_SelectButtons.get(tranche);
         if (rad != null && rad.isSelected()) {
            ret = tranche;
            break;
         }
      }
      return ret;
   }

   /**
    * Accessor returns integer mode code as named constant above.
    * 
    * @return The selectMode value
    */
   public int getSelectMode() {
      return m_SelectMode;
   }

   /**
    * Appends individual bettor tranche and corresponding select button to
    * existing lists. These collections should always represent the same states
    * and state co-dependencies at all times.
    * 
    * @param tranche
    *           e.g.; new tranche just created.
    */
   public void addTranche(ABCTranche tranche) {
      // Duplicates are found by equals, so an equal tranche already listed is silently ignored.
      if (tranche == null || m_TrancheList.contains(tranche)) {
         return;
      }
      m_TrancheList.add(tranche);
      JRadioButton rb = new JRadioButton();
      rb.setEnabled(true);
      rb.setRolloverEnabled(true);
      m_SelectButtons.put(tranche, rb);
      m_ButtonGroup.add(rb);
      this.fireTableDataChanged();
   }

   /**
    * Replaces the tranche list and allocates radio button select widgets to
    * every tranche lacking one. An empty or null list leaves the table empty.
    * 
    * @param trancheList
    *           New tranches.
    */
   public void mergeTranches(List<ABCTranche> trancheList) {
      // The argument is copied before the list is cleared, so passing the list given to the
      // constructor keeps its tranches.
      trancheList = (trancheList == null) ? null : new ArrayList<ABCTranche>(trancheList);
      m_TrancheList.clear();
      if (trancheList == null || trancheList.isEmpty()) {
         this.fireTableDataChanged();
         return;
      }
      m_TrancheList.addAll(trancheList);
      // Enable all tranches currently associated with select objects
      for (ABCTranche tranche : m_TrancheList) {
         // Buttons of tranches dropped by earlier merges stay in the map and group. A returning
         // tranche gets its old button back, with its selection state.
         if (m_SelectButtons.get(tranche) == null) {
            JRadioButton rb = new JRadioButton();
            rb.setEnabled(true); // Always selectable
            rb.setRolloverEnabled(true);
            m_SelectButtons.put(tranche, rb);
            m_ButtonGroup.add(rb);
         } else {
            JRadioButton rb = m_SelectButtons.get(tranche);
            rb.setEnabled(true);
         }
      }

      this.fireTableDataChanged();
   }

   /**
    * Unallocates associated button from group and allocated memory for removed
    * tranches.
    * 
    * @param trancheList
    *           ArrayList of tranches to remove.
    */
   public void removeTranches(ArrayList<ABCTranche> trancheList) {
      if (trancheList == null || trancheList.isEmpty()) {
         return;
      }

      for (ABCTranche tranche : trancheList) {
         // List.remove drops only the first element equal to the tranche.
         m_TrancheList.remove(tranche);
         JRadioButton rb = m_SelectButtons.get(tranche);
         m_SelectButtons.remove(tranche);
         m_ButtonGroup.remove(rb);
      }
      this.fireTableDataChanged();
   }

   /**
    * Sets no selection/single tranche selection mode. Only one of these configs
    * should be active.
    * 
    * @param mode
    *           Integer value.
    */
   public void setSelectMode(int mode) {
      // Only M_SelectNone and M_SelectSingle are accepted. Any other value is logged and the
      // current mode is kept.
      if (mode < M_SelectNone || mode > M_SelectSingle) {
         Log.error("Invalid offer selection mode, " + mode);
      } else {
         m_SelectMode = mode;
      }
   }

   /**
    * Clears selection of all radio buttons.
    */
   public void deselectAll() {
      // Unselect every radio button associated with a tranche
      Iterator<ABCTranche> it = m_SelectButtons.keySet().iterator();
      while (it.hasNext()) {
         ABCTranche tranche = it.next();
         JRadioButton rad = m_SelectButtons.get(tranche);
         if (rad != null) {
            rad.setSelected(false);
         }
      }
      // Clearing the group as well resets its record of the selected button, which unselecting
      // each button alone does not.
      m_ButtonGroup.clearSelection();
      this.fireTableDataChanged();
   }

   /**
    * Deselects tranche, i.e.; unselects the tranche's corresponding radio
    * button. Does nothing if tranche is null.
    * 
    * @param unselected
    *           The unselected tranche.
    */
   public void deselectTranche(ABCTranche unselected) {
      if (unselected == null) {
         return;
      }
      JRadioButton rad = m_SelectButtons.get(unselected);
      if (rad != null) {
         rad.setSelected(false);
      }
      // clearSelection clears whichever button the group holds, not only this tranche's.
      if (m_SelectMode == M_SelectSingle) {
         m_ButtonGroup.clearSelection();
      }
      this.fireTableDataChanged();
   }

   /**
    * Returns sum of all BTC chip balances for all tranches.
    * 
    * @return BTC balance sum.
    */
   public double getBTCTotal() {
      // An empty list gives 0. The three totals cover only the tranches currently listed.
      double btcSum = 0;
      for (ABCTranche tra : m_TrancheList) {
         btcSum += tra.getBTCChipBalance();
      }
      return btcSum;
   }

   /**
    * Returns sum of all IB balances for all tranches.
    * 
    * @return IB balance sum.
    */
   public double getIBTotal() {
      double ibSum = 0;
      for (ABCTranche tra : m_TrancheList) {
         ibSum += tra.getIBBalance();
      }
      return ibSum;
   }

   /**
    * Returns sum of all starting BTC balances for all tranches.
    * 
    * @return Starting BTC balance sum.
    */
   public double getBTCStartTotal() {
      double btcSum = 0;
      for (ABCTranche tra : m_TrancheList) {
         btcSum += tra.getBTCStart();
      }
      return btcSum;
   }

   /**
    * Destructor lets go of the caller's tranche list and clears the selection button table.
    * 
    * @exception Throwable
    *               If a problem is encountered during object cleanup.
    */
   @Override
   protected void finalize() throws Throwable {
      try {
         if (m_TrancheList != null && !m_TrancheList.isEmpty()) {
            // The list is the caller's, given to the constructor, so it is dropped, not cleared.
            m_TrancheList = null;
         }
         if (m_SelectButtons != null && !m_SelectButtons.isEmpty()) {
            m_SelectButtons.clear();
         }
      } finally {
         super.finalize();
      }
   }
}
