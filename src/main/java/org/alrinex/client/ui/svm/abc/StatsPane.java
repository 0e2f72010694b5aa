/*
 * Shows the ABC game's global statistics (bettor count, next toss time, tosses per hour and IB
 * backing ratio) as read-only label and field rows in a green panel inside the work area.
 * recordStats copies the accepted values from a stats reply into fields, works out the toss
 * period, starts the home pane's countdown and then calls prepDisplay. prepDisplay rebuilds every
 * row from those fields. The Refresh button only asks the tab manager to query stats, since the
 * fields change only in recordStats. The next toss is held as yyDDDHHmm digits in UTC: recordStats
 * writes them and prepDisplay parses them back into a date.
 */
package org.alrinex.client.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.alrinex.client.ABCBlock;
import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;
import org.alrinex.client.ui.svm.MTabManager;

public final class StatsPane extends AWorkPane
{

  private AbstractAction m_RefreshAction;
  private JButton m_RefreshButton;
  private JPanel m_StatsPanel;
  private int m_NumBettors;
  /**
   * Written only by recordStats, from the UTC-shifted toss time; getNextToss and the countdown
   * tooltip show the same number.
   */
  private int m_NextToss;
  /**
   * Tosses per hour; stays zero until a reply carries a positive rate.
   */
  private byte m_TossRate;
  /**
   * Backing ratio as a fraction; the percent pattern in prepDisplay multiplies it by 100 for
   * display.
   */
  private double m_IBReserve;
  private SimpleDateFormat m_TossFormatter;
  private SimpleDateFormat m_DateFormatter;
  /**
   * Seconds between tosses, (60 / rate) * 60; a rate of 4 gives 15 * 60 = 900.
   */
  private int m_TossDelta;
  private double m_PosDelta;


  public StatsPane(WalletClient plugin, AHomePane home, ATabManager mgr)
  {
    super(plugin, home, mgr);
    m_UserInstructs = "This panel shows various statistics about the ABC game.  " +
                      "To get the latest values, click Refresh.";
    // The same pattern encodes the toss time into m_NextToss and parses it back, so both
    // directions depend on it staying unchanged.
    m_TossFormatter = new SimpleDateFormat("yyDDDHHmm");
    m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm");

    setRefreshAction();
    m_RefreshButton = new JButton(m_RefreshAction);
    m_RefreshButton.setFont(MTabManager.M_ButtonFont);
    m_RefreshButton.setToolTipText("Query the game server for latest values");
    m_RefreshButton.setEnabled(true);
    // Clears whatever the superclass put in the shared button pane, so Refresh is the only button,
    // pushed right by a 380-pixel strut.
    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(380));
    m_ButtonPane.add(m_RefreshButton);
    Color back = new Color(0x007000);
    m_ButtonPane.setBackground(back);

    m_StatsPanel = new JPanel();
    m_StatsPanel.setOpaque(true);
    m_StatsPanel.setBorder(null);
    m_StatsPanel.setLayout(new GridBagLayout());
    m_StatsPanel.setPreferredSize(new Dimension(470, 200));
    m_StatsPanel.setBackground(back);

  } //ctor


  @Override
  public void prepDisplay()
  {
    buildScreenLabel("Global ABC game statistics");

    AHomePane ahp = (AHomePane) m_ParentHome;
    Color back = new Color(0x007000);
    Color front = new Color(0xEEEE33);
    //Four digits beyond the decimal point
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingSize(3);
    // Removing all children first lets prepDisplay run after every update without stacking
    // duplicate rows.
    m_StatsPanel.removeAll();
    // m_GBC is shared: the anchor and gridheight set here stay in force for every later add, while
    // firstItemConstraints and lastItemConstraints switch only gridwidth and fill.
    m_GBC.anchor = GridBagConstraints.NORTH;
    m_GBC.gridheight = 9;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.fill = GridBagConstraints.HORIZONTAL;
    m_StatsPanel.add(Box.createVerticalGlue(), m_GBC);

    //Number of bettors
    JLabel betLab = new JLabel("Number of bettors: ");
    betLab.setFont(ahp.M_LabelFont);
    betLab.setHorizontalAlignment(JLabel.TRAILING);
    betLab.setBorder(m_InsetBorder);
    betLab.setForeground(front);
    JTextField bCnt = new JTextField(8);
    bCnt.setDropTarget(null);
    bCnt.setEditable(false);
    bCnt.setOpaque(false);
    bCnt.setHorizontalAlignment(JTextField.LEFT);
    bCnt.setBorder(m_InsetBorder);
    bCnt.setBackground(back);
    bCnt.setForeground(front);
    bCnt.setFocusable(false);
    bCnt.setText(Integer.toString(m_NumBettors));
    bCnt.setToolTipText("The number of accounts currently betting");
    bCnt.setFont(ahp.M_LabelFont);
    betLab.setLabelFor(bCnt);
    // The label takes RELATIVE width and the field REMAINDER, so each pair forms one row; the
    // strut added next inherits REMAINDER and fills its own spacing row.
    firstItemConstraints(m_GBC);
    m_StatsPanel.add(betLab, m_GBC);
    lastItemConstraints(m_GBC);
    m_StatsPanel.add(bCnt, m_GBC);
    m_StatsPanel.add(Box.createVerticalStrut(20), m_GBC);

    //Next coin toss time
    JLabel ntLab = new JLabel("Next toss: ");
    ntLab.setFont(ahp.M_LabelFont);
    ntLab.setHorizontalAlignment(JLabel.TRAILING);
    ntLab.setBorder(m_InsetBorder);
    ntLab.setForeground(front);
    JTextField nt = new JTextField(10);
    nt.setDropTarget(null);
    nt.setEditable(false);
    nt.setOpaque(false);
    nt.setHorizontalAlignment(JTextField.LEFT);
    nt.setBorder(m_InsetBorder);
    nt.setBackground(back);
    nt.setForeground(front);
    nt.setFocusable(false);
    nt.setFont(ahp.M_LabelFont);
    Integer nToss = null;
    Date tossTime = null;
    // m_NextToss holds the toss time as a yyDDDHHmm number (fits an int), and zero means no toss data yet.
    if (m_NextToss > 0)
    {
      nToss = new Integer(m_NextToss);
      tossTime = null;
      try
      {
        // If parsing fails, the field stays blank with no tooltip and the error is logged.
        tossTime = m_TossFormatter.parse(nToss.toString());
        nt.setText(nToss.toString());
        Date tossAt = ahp.localUTCdate(tossTime);
        nt.setToolTipText("Next scheduled toss (" + m_DateFormatter.format(tossAt) + ")");
      }
      catch(ParseException pe)
      {
        Log.error("Invalid toss data format, " + nToss, pe);
      }
    }
    else
    {
      nt.setText("--unknown--");
    }
    ntLab.setLabelFor(nt);
    firstItemConstraints(m_GBC);
    m_StatsPanel.add(ntLab, m_GBC);
    lastItemConstraints(m_GBC);
    m_StatsPanel.add(nt, m_GBC);
    m_StatsPanel.add(Box.createVerticalStrut(20), m_GBC);

    //Toss rate
    JLabel rateLab = new JLabel("Tosses per hour: ");
    rateLab.setFont(ahp.M_LabelFont);
    rateLab.setHorizontalAlignment(JLabel.TRAILING);
    rateLab.setBorder(m_InsetBorder);
    rateLab.setForeground(front);
    JTextField tRate = new JTextField(8);
    tRate.setDropTarget(null);
    tRate.setEditable(false);
    tRate.setOpaque(false);
    tRate.setHorizontalAlignment(JTextField.LEFT);
    tRate.setBorder(m_InsetBorder);
    tRate.setBackground(back);
    tRate.setForeground(front);
    tRate.setFocusable(false);
    tRate.setFont(ahp.M_LabelFont);
    int tMin = 0;
    // Guards the division: with no rate yet, tMin stays 0 and the tooltip reads "Every 0 minutes".
    // A rate of 4 gives 15, and integer division truncates, so a rate of 7 gives 8.
    if (m_TossRate > 0)
    {
      tMin = 60 / m_TossRate;
    }
    tRate.setText(Byte.toString(m_TossRate));
    tRate.setToolTipText("Every " + tMin + " minutes");
    rateLab.setLabelFor(tRate);
    firstItemConstraints(m_GBC);
    m_StatsPanel.add(rateLab, m_GBC);
    lastItemConstraints(m_GBC);
    m_StatsPanel.add(tRate, m_GBC);
    m_StatsPanel.add(Box.createVerticalStrut(20), m_GBC);

    //IB reserve ratio
    JLabel ratioLab = new JLabel("IB backing ratio: ");
    ratioLab.setFont(ahp.M_LabelFont);
    ratioLab.setHorizontalAlignment(JLabel.TRAILING);
    ratioLab.setBorder(m_InsetBorder);
    ratioLab.setForeground(front);
    JTextField ratio = new JTextField(6);
    ratio.setDropTarget(null);
    ratio.setEditable(false);
    ratio.setOpaque(false);
    ratio.setHorizontalAlignment(JTextField.LEFT);
    ratio.setBorder(m_InsetBorder);
    ratio.setBackground(back);
    ratio.setForeground(front);
    ratio.setFocusable(false);
    ratio.setFont(ahp.M_LabelFont);
    // The pattern replaces the four-digit fraction settings above with two to four digits and
    // scales by 100, so 0.123456 shows as 12.3456% and 0.5 as 50.00%.
    df.applyPattern("##0.00##%");
    ratio.setText(df.format(m_IBReserve));
    ratio.setToolTipText("The percentage of BTC backing each unit of IB");
    ratioLab.setLabelFor(ratio);
    firstItemConstraints(m_GBC);
    m_StatsPanel.add(ratioLab, m_GBC);
    lastItemConstraints(m_GBC);
    m_StatsPanel.add(ratio, m_GBC);

    m_StatsPanel.add(Box.createVerticalGlue(), m_GBC);
    // Installs the rebuilt panel as the work area's view; revalidate then lays out the new rows.
    m_WorkArea.setViewportView(m_StatsPanel);
    revalidate();

  } //prepDisplay()


  private void setRefreshAction()
  {
    // The action only sends a query through the tab manager and redraws nothing itself.
    m_RefreshAction = new AbstractAction("Refresh")
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        ((ATabManager) m_TabManager).queryStats(false);
      } //actionPerformed()
    }; //new AbstractAction
  } //setRefreshAction()


  //For a two-column layout
  private  void firstItemConstraints(GridBagConstraints gbc)
  {
    if (gbc == null)
    {
      return;
    }
    // RELATIVE makes the component next-to-last in its row, leaving the last cell for the item
    // placed with lastItemConstraints; fill NONE keeps the label at its preferred width.
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.NONE;
  }


  private void lastItemConstraints(GridBagConstraints gbc)
  {
    if (gbc == null)
    {
      return;
    }
    // REMAINDER ends the row after this component, and HORIZONTAL stretches it across the
    // remaining width.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
  }


  public void recordStats(ABCBlock stats)
  {
    // Rejects null and any block whose opcode isn't REP_stats (case ignored), leaving every stored
    // value and the display unchanged.
    if (stats == null || (! stats.getOpcode().equalsIgnoreCase("REP_stats")))
    {
      Log.error("recordStats(): not a stats reply message");
      return;
    }

    // Each value is copied only when it passes its check (bettors zero or more, the others above
    // zero), so a reply without a value keeps the last one shown.
    if (stats.getBettorCount() >= 0)
    {
      m_NumBettors = stats.getBettorCount();
    }
    // The rate is stored before the toss block below, so the toss period uses the rate from this
    // same reply.
    if (stats.getTossRate() > 0)
    {
      m_TossRate = stats.getTossRate();
    }
    if (stats.getNextToss() > 0)
    {
      Date tossTime = new Date(stats.getNextToss());
      Calendar cal = Calendar.getInstance();
      // Subtracting the zone and daylight offsets shifts the instant so that formatting it in
      // local time gives UTC digits; the offsets are the ones in effect now, not at the toss time.
      int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
      int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
      //Convert toss time to UTC
      Date utc = new Date(tossTime.getTime() - gmtOffsetMillis - dstOffsetMillis);
      String nToss = m_TossFormatter.format(utc);
      m_NextToss = Integer.parseInt(nToss);
      //Seconds between tosses
      m_TossDelta = (60 / m_TossRate) * 60;
      // initCountdown gets the period in seconds together with the reply's toss seconds value.
      int curVal = stats.getTossSeconds();
      AHomePane ahp = (AHomePane) m_ParentHome;
      ahp.initCountdown(m_TossDelta, curVal);
      JProgressBar countDown = ahp.getCountdown();
      if (countDown != null)
      {
        countDown.setToolTipText("Time until toss " + m_NextToss);
      }
    } //toss data exists
    if (stats.getIBRatio() > 0)
    {
      m_IBReserve = stats.getIBRatio();
    }
    // Rebuilds all rows from the stored fields, even when the reply changed none of them.
    prepDisplay();

  } //recordStats()


  public void recordTossDelta(double delta)
  {
    // Stores the value and rebuilds the rows.
    m_PosDelta = delta;
    prepDisplay();
  }


  public double getIBRatio()
  {
    return(m_IBReserve);
  }


  /**
   * Seconds between tosses; zero until a reply has carried a toss time.
   */
  public int getTossDelta()
  {
    return(m_TossDelta);
  }


  public byte getTossRate()
  {
    return(m_TossRate);
  }


  /**
   * UTC toss time as yyDDDHHmm digits; zero if none has been received.
   */
  public int getNextToss()
  {
    return(m_NextToss);
  }

} //class StatsPane
