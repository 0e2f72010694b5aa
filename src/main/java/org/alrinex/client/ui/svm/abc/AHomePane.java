package org.alrinex.client.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.TrancheTableModel;
import org.alrinex.client.ui.svm.MHomePane;
import org.alrinex.client.ui.svm.MTabManager;
import org.alrinex.client.ui.svm.WorkPane;

/**
 * <p>
 * Title: SVM Client
 * </p>
 * <p>
 * Description: SVM client wallet plugin ABC HomePane intercepts menu bar button
 * clicks and initiates transitions to sub-pane displays appropriate for each
 * button click. It also monitors and displays a time-out countdown indicator
 * progress bar for next game toss results release.
 * </p>
 */
public final class AHomePane extends MHomePane {
   /** Top menu bar, configured to fit screen width. */
   private JToolBar m_MenuToolbar;
   /** Action for transitioning to the ABC holdings screen. */
   private AbstractAction m_HomeAction;
   /** Action for transitioning to the account transfers screen. */
   private AbstractAction m_TransfersAction;
   /** Action for transitioning to the configuration screen. */
   private AbstractAction m_ConfigAction;
   /** Action for transitioning to the player play screen. */
   private AbstractAction m_PlayAction;
   /** Action for transitioning to the player's bets screen. */
   private AbstractAction m_MarketAction;
   /** Action for transitioning to the global game stats screen. */
   private AbstractAction m_StatsAction;
   /** Model containing current tranche list. */
   private TrancheTableModel m_TranchesModel;
   /** BTC value of current account. */
   private double m_AccountBTC;
   /** BTC value available for buying shares. */
   private double m_AvailSBC;
   /** IB value of current account. */
   private double m_AccountIB;
   /** Bettor id from account footprint. */
   private int m_BettorId;
   /** Bold label font in 'sans serif'. */
   public Font M_LabelFont;
   /** Countdown-to-next-toss indicator. */
   private JProgressBar m_TossCountdown;
   /** Timer for countdown. */
   private Timer m_CountdownTimer;
   /** Fcn for timer to manipulate countdown display. */
   private CountdownUpdater m_CountdownUpdate;

   /**
    * Inner countdown timer task class decrements progress bar. Executed every
    * second. The timer is cancelled once the countdown reaches zero.
    */
   protected class CountdownUpdater extends TimerTask {
      /**
       * Decrements progress bar value and re-draws with appropriate text.
       */
      @Override
      public void run() {
         // Runs on the "countdown" timer thread once a second and hands itself to the event
         // thread, where the bar is read and written and initCountdown and stopCountdown run. It
         // needs the bar created by initCountdown.
         if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this);
            return;
         }
         // A tick of a countdown stopped or restarted since is dropped.
         if (m_CountdownUpdate != this) {
            return;
         }
         if (m_TossCountdown == null) {
            Log.error("No progress bar to manipulate");
            return;
         }
         int cur = m_TossCountdown.getValue();
         // The value is clamped so it never goes below 0.
         int upd = Math.max(0, (cur - 1));
         m_TossCountdown.setValue(upd);
         m_TossCountdown.setString("Seconds until next toss: " + upd);
         // At zero the timer is cancelled, so this is the last tick. Colour bands: 10 seconds or
         // less is red, 11 to 30 is orange, above 30 is green.
         if (upd == 0) {
            m_CountdownTimer.cancel();
            // m_TabManager must be an ATabManager for the next toss number to be read.
            int nToss = ((ATabManager) m_TabManager).getStatsPane().getNextToss();
            m_TossCountdown.setString("Toss " + nToss + " in progress.");
            m_TossCountdown
                  .setToolTipText("<html>After countdown resets, use Refresh button<br/>"
                        + "on Holdings or Market screens to refresh data.</html>");
            m_TossCountdown.setForeground(Color.DARK_GRAY.brighter());
         } else if (upd <= 10) {
            m_TossCountdown.setForeground(Color.RED);
         } else if (upd <= 30) {
            m_TossCountdown.setForeground(Color.ORANGE.darker());
         } else {
            m_TossCountdown.setForeground(Color.GREEN.darker());
         }
      }
   }

   /**
    * Constructor builds the menu toolbar and installs it in the work bar.
    * 
    * @param client
    *           Instance of enclosing plugin.
    * @param mgr
    *           Tab manager instance.
    */
   public AHomePane(WalletClient client, MTabManager mgr) {
      super(client, mgr);
      m_Plugin = client;
      M_LabelFont = new Font("SansSerif", Font.BOLD, 13);

      // A fresh mutable list is passed because the model adds to and clears the list it is given.
      m_TranchesModel = new TrancheTableModel(new ArrayList<>(),
            m_Plugin);
      // Install button actions
      setHomeAction();
      setTransfersAction();
      setConfigAction();
      setPlayAction();
      setMarketAction();
      setStatsAction();

      // Configure API-provided toolbar
      Font buttonFont = new Font("SansSerif", Font.BOLD, 13);

      m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
      Dimension sepSz = new Dimension(20, 30);
      m_MenuToolbar.setFloatable(false);
      m_MenuToolbar.setRollover(true);
      m_MenuToolbar.setOpaque(true);
      m_MenuToolbar.setBorderPainted(false);
      m_MenuToolbar.setBackground(new Color(0xd2d2d2));
      JButton goHome = m_MenuToolbar.add(m_HomeAction);
      goHome.setToolTipText("Return to ABC Holdings");
      goHome.setFont(buttonFont);
      goHome.setRolloverEnabled(true);
      m_MenuToolbar.addSeparator(sepSz);
      JButton transfers = m_MenuToolbar.add(m_TransfersAction);
      transfers.setToolTipText("Transfer value to or from your wallet");
      transfers.setFont(buttonFont);
      transfers.setRolloverEnabled(true);
      m_MenuToolbar.add(transfers);
      m_MenuToolbar.addSeparator(sepSz);
      JButton goConfig = m_MenuToolbar.add(m_ConfigAction);
      goConfig.setToolTipText("Configure your account settings");
      goConfig.setFont(buttonFont);
      goConfig.setRolloverEnabled(true);
      m_MenuToolbar.addSeparator(sepSz);
      JButton goPlay = m_MenuToolbar.add(m_PlayAction);
      goPlay.setToolTipText("Start or stop game play");
      goPlay.setFont(buttonFont);
      goPlay.setRolloverEnabled(true);
      m_MenuToolbar.addSeparator(sepSz);
      JButton goMarket = m_MenuToolbar.add(m_MarketAction);
      goMarket.setToolTipText("View status of your market orders");
      goMarket.setFont(buttonFont);
      goMarket.setRolloverEnabled(true);
      m_MenuToolbar.addSeparator(sepSz);
      JButton goStats = m_MenuToolbar.add(m_StatsAction);
      goStats.setToolTipText("View global game statistics");
      goStats.setFont(buttonFont);
      goStats.setRolloverEnabled(true);
      m_MenuToolbar.add(Box.createHorizontalStrut(50));
      // Whatever the work bar held before is discarded. Glue on both sides centres the toolbar.
      m_WorkBar.removeAll();
      m_WorkBar.add(Box.createHorizontalGlue());
      m_WorkBar.add(m_MenuToolbar);
      m_WorkBar.add(Box.createHorizontalGlue());
      m_WorkBar.setVisible(true);
   }

   /**
    * Re-instantiates home pane subcontainer JPanel to hold menu bar, workpane
    * and countdown timer, if one exists.
    */
   @Override
   public void buildHomePane() {
      // Use gridbag layout for GUI presentation of work pane work bar.
      GridBagLayout gbl = new GridBagLayout();
      m_HomePane = new JPanel(gbl);

      GridBagConstraints gbc = new GridBagConstraints();

      // Add vertical glue to center in window
      gbc.weighty = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      // The countdown bar adds one more row below the work pane.
      if (m_TossCountdown != null) {
         gbc.gridheight = 5;
      } else {
         gbc.gridheight = 4;
      }
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.NONE;
      m_HomePane.add(Box.createVerticalGlue(), gbc);

      // Add menubar; a JPanel listing available actions for the work pane and
      // optionally a parameter text field as well as its commit button.
      m_HomePane.add(m_WorkBar, gbc);

      // Add work pane display panel; a JPanel containing a program present
      // workarea.
      m_HomePane.add(m_WorkPane, gbc);
      // The bar sits between the work pane and the bottom glue.
      if (m_TossCountdown != null) {
         m_HomePane.add(m_TossCountdown, gbc);
      }
      // Center vertically in window
      m_HomePane.add(Box.createVerticalGlue(), gbc);

      m_HomePane.setBorder(null);
      m_HomePane.setBackground(new Color(0x008080));
   }

   /**
    * Creates and initializes countdown progress bar. Starts countdown timer
    * (1s intervals) to display time until next toss.
    * 
    * @param maxVal
    *           Value to store as maximum countdown value.
    * @param curVal
    *           Value to store as initial progressbar value.
    */
   public void initCountdown(int maxVal, int curVal) {
      // maxVal must be positive and curVal must not exceed it. Otherwise nothing changes,
      // including any running timer.
      if (maxVal <= 0 || curVal > maxVal) {
         Log.error("Illegal countdown params, " + maxVal + ", " + curVal);
         return;
      } else {
         boolean doingInit = false;
         // The bar is created only once, so a later call's maxVal does not change its maximum.
         if (m_TossCountdown == null) {
            m_TossCountdown = new JProgressBar(0, maxVal);
            doingInit = true; // Home pane must be rebuilt to show the bar
            m_TossCountdown.setBorderPainted(true);
            m_TossCountdown.setStringPainted(true);
            m_TossCountdown.setForeground(Color.DARK_GRAY);
            m_TossCountdown.setPreferredSize(new Dimension(490, 20));
         }
         m_TossCountdown.setValue(curVal);
         m_TossCountdown.setString("Seconds until next toss: " + curVal);
         // Clears the tooltip left from the previous countdown reaching zero.
         m_TossCountdown.setToolTipText("");
         // A cancelled Timer cannot be rescheduled, so a new one is created each time. Cancelling
         // the old one keeps a single task decrementing the bar.
         if (m_CountdownTimer != null) {
            m_CountdownTimer.cancel();
         }
         m_CountdownTimer = new Timer("countdown");
         m_CountdownUpdate = new CountdownUpdater();
         // The first tick comes after one second. Fixed-rate scheduling catches up on late ticks
         // so the count keeps to wall time.
         m_CountdownTimer.scheduleAtFixedRate(m_CountdownUpdate, 1000, 1000);
         if (doingInit) {
            // A rebuild is needed only when the bar is first created, so that the layout includes
            // it.
            buildHomePane();
         }
         this.revalidate();
      } // endif
   }

   /**
    * Cancels countdown timer.
    */
   public void stopCountdown() {
      // The bar keeps its last value and text. Only the ticking stops.
      if (m_CountdownTimer != null) {
         m_CountdownTimer.cancel();
      }
      m_CountdownTimer = null;
      m_CountdownUpdate = null;
   }

   /**
    * Sets the workPane attribute of the HomePane object. Activates a sub-tab
    * window in the work area.
    * 
    * @param workPane
    *           Work pane to be made active and displayed.
    */
   @Override
   public void setWorkPane(WorkPane workPane) {
      if (workPane != null) {
         workPane.prepDisplay();
         m_WorkPane.removeAll();
         m_WorkPane.add(workPane);
      }
      m_HomePane.revalidate();
      m_ScrollPane.setViewportView(m_HomePane);
   }

   /**
    * Creates action for the ABC holdings screen.
    */
   private void setHomeAction() {
      m_HomeAction = new AbstractAction("Holdings") {
         public void actionPerformed(ActionEvent ae) {
            // The transition is queued and then carried out straight away. Each menu action
            // differs only in the code it queues.
            m_TabManager.queueTransition(3);
            m_TabManager.makeTransition();
         }
      };
   }

   /**
    * Creates action for the wallet transfers screen.
    */
   private void setTransfersAction() {
      m_TransfersAction = new AbstractAction("Transfers") {
         public void actionPerformed(ActionEvent ae) {
            m_TabManager.queueTransition(ATabManager.M_GO_TRANSFERS);
            m_TabManager.makeTransition();
         }
      };
   }

   /**
    * Creates action for the configuration screen.
    */
   private void setConfigAction() {
      m_ConfigAction = new AbstractAction("Config") {
         public void actionPerformed(ActionEvent ae) {
            m_TabManager.queueTransition(ATabManager.M_GO_CONFIG);
            m_TabManager.makeTransition();
         }
      };
   }

   /**
    * Creates action for the begin play screen.
    */
   private void setPlayAction() {
      m_PlayAction = new AbstractAction("Play") {
         public void actionPerformed(ActionEvent ae) {
            m_TabManager.queueTransition(ATabManager.M_GO_PLAY);
            m_TabManager.makeTransition();
         }
      };
   }

   /**
    * Creates action for the market screen.
    */
   private void setMarketAction() {
      m_MarketAction = new AbstractAction("Market") {
         public void actionPerformed(ActionEvent ae) {
            m_TabManager.queueTransition(ATabManager.M_GO_MARKET);
            m_TabManager.makeTransition();
         }
      };
   }

   /**
    * Creates action for the stats screen.
    */
   private void setStatsAction() {
      m_StatsAction = new AbstractAction("Stats") {
         public void actionPerformed(ActionEvent ae) {
            m_TabManager.queueTransition(ATabManager.M_GO_STATS);
            m_TabManager.makeTransition();
         }
      };
   }

   /**
    * Stores account BTC value.
    * 
    * @param btc
    *           Value.
    */
   public void setAccountBTC(double btc) {
      // Negative values are ignored and the previous value, initially 0, is kept. The same rule
      // holds for SBC, IB and bettor ID.
      if (btc >= 0.0) {
         m_AccountBTC = btc;
      }
   }

   /**
    * Stores available SBC value.
    * 
    * @param sbc
    *           Value.
    */
   public void setAvailSBC(double sbc) {
      if (sbc >= 0.0) {
         m_AvailSBC = sbc;
      }
   }

   /**
    * Stores account IB value.
    * 
    * @param ib
    *           Value.
    */
   public void setAccountIB(double ib) {
      if (ib >= 0.0) {
         m_AccountIB = ib;
      }
   }

   /**
    * Sets bettor's unique ID from footprint.
    * 
    * @param bId
    *           Value.
    */
   public void setBettorId(int bId) {
      if (bId >= 0) {
         m_BettorId = bId;
      }
   }

   /**
    * Returns trancheModel instance.
    * 
    * @return TrancheModel instance.
    */
   public TrancheTableModel getTrancheModel() {
      return m_TranchesModel;
   }

   /**
    * Returns local BTC value of current account.
    * 
    * @return Total BTC for all tranches.
    */
   public double getAccountBTC() {
      return m_AccountBTC;
   }

   /**
    * Returns local IB value of current account.
    * 
    * @return Total IB for all tranches.
    */
   public double getAccountIB() {
      return m_AccountIB;
   }

   /**
    * Returns local available SBC value of current account.
    * 
    * @return Available SBC value.
    */
   public double getAvailSBC() {
      return m_AvailSBC;
   }

   /**
    * Returns unique bettor ID.
    * 
    * @return Bettor ID.
    */
   public int getBettorId() {
      return m_BettorId;
   }

   /**
    * Returns countdown progress bar; JPanels can only have one parent.
    * 
    * @return Progress bar instance.
    */
   public JProgressBar getCountdown() {
      return m_TossCountdown;
   }

   /**
    * Adjusts passed date to ensure cell string representation shows time in
    * local time zone.
    * 
    * @param utc
    *           The UTC date
    * @return Local date, or the current date if utc is null.
    */
   public Date localUTCdate(Date utc) {
      if (utc == null) {
         return new Date();
      }
      // The zone and DST offsets are those in effect now, not at the given date. For example,
      // 12:00 UTC with +1 h zone and +1 h DST becomes 14:00.
      Calendar cal = Calendar.getInstance();
      int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
      int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
      Date local = new Date(utc.getTime() + gmtOffsetMillis + dstOffsetMillis);
      return local;
   }

   /**
    * Destructor cancels countdown timer if any.
    */
   @Override
   protected void finalize() throws Throwable {
      try {
         // Stops the timer thread if it is still running when the pane is finalized.
         if (m_CountdownTimer != null) {
            m_CountdownTimer.cancel();
            m_CountdownTimer = null;
         }
      } finally {
         super.finalize();
      }
   }
}
