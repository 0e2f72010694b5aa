/*
 * Top-level panel that holds one swappable work pane under a hidden work bar, inside a borderless
 * scroll pane and titled with the user's SVX ID. The constructor builds the bar and an empty
 * GridLayout holder, stacks them between vertical glue in a one-column GridBag and wraps that in
 * the scroll pane. setWorkPane has the new pane prepare its display, swaps it into the holder and
 * refreshes the scroll view. getWorkPane returns whatever child sits first in the holder.
 */
package org.alrinex.client.ui.svx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;

public final class HomePane extends JPanel
{

  private WalletClient m_Plugin;
  private String m_TitlebarText;
  private JPanel m_WorkPane;
  private JPanel m_WorkBar;
  private JPanel m_HomePane;
  private JScrollPane m_ScrollPane;
  public final Font M_HeaderFont;
  public final Color M_TitleBackgroundColor;


  public HomePane(WalletClient client)
  {
    m_Plugin = client;
    setLayout(new GridLayout());
    m_TitlebarText = "SVX ID: " + m_Plugin.getLoginSecrets().getSVXId() + " ";
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
    M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
    M_TitleBackgroundColor = new Color(0x99CCFF);

    m_WorkBar = new JPanel();
    m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
    m_WorkBar.setBorder(null);
    // The bar starts hidden; getMenuBar exposes it so other code can fill it.
    m_WorkBar.setVisible(false);
    m_WorkBar.setPreferredSize(new Dimension(455, 25));

    m_WorkPane = new JPanel(); //Demands a WorkPane in the center
    m_WorkPane.setLayout(new GridLayout());

    buildHomePane();
    //Enclosing scroll pane
    m_ScrollPane = new JScrollPane(m_HomePane);
    //No wide, distracting JScrollPane border
    m_ScrollPane.setBorder(null);
    add(m_ScrollPane);

  } //ctor


  private void buildHomePane()
  {
    GridBagLayout gbl = new GridBagLayout();
    m_HomePane = new JPanel(gbl);
    GridBagConstraints gbc = new GridBagConstraints();
    // All four components share these constraints: REMAINDER puts each on its own row, and the
    // equal weighty spreads extra height among them.
    gbc.weighty = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 4; //defines vertical height of comp
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    m_HomePane.add(Box.createVerticalGlue(), gbc);
    m_HomePane.add(m_WorkBar, gbc);
    m_HomePane.add(m_WorkPane, gbc);
    m_HomePane.add(Box.createVerticalGlue(), gbc);
    m_HomePane.setBorder(null);

  } //buildHomePane()


  public WorkPane getWorkPane()
  {
    if (m_WorkPane == null)
    {
      return(null);
    }
    Component comp = null;
    try
    {
      // The holder's first child is the current work pane; when the holder is empty, the index
      // exception is logged and null is returned.
      comp = m_WorkPane.getComponent(0);
    }
    catch (ArrayIndexOutOfBoundsException aioobe)
    {
      Log.error("Missing WorkPane subclass in enclosing JPanel!", aioobe);
    }
    return((WorkPane) comp);
  } //getWorkPane()


  public JPanel getMenuBar()
  {
    return(m_WorkBar);
  } //getMenuBar()


  public void setWorkPane(WorkPane workPane)
  {
    if (workPane != null)
    {
      // prepDisplay runs before the pane is added so its contents are built when it appears; a
      // null argument keeps the current pane but still revalidates.
      workPane.prepDisplay();
      m_WorkPane.removeAll();
      m_WorkPane.add(workPane);
    }
    m_HomePane.revalidate();
    m_ScrollPane.setViewportView(m_HomePane);
  } //setWorkPane()

} //class HomePane
