package org.alrinex.client.ui.svm;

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

/**
 * Acts as viewport for children of WorkPane class. HomePane displays an
 * application menu bar? and the currently active WorkPane. These work panes are
 * swapped in and out of the HomePane work area through calls to setWorkPane().
 * 
 * <p>
 * Title: SVM Client
 * </p>
 * <p>
 * Description: SVM client wallet plugin
 * </p>
 */
public class MHomePane extends JPanel {
   /** The plugin. */
   protected WalletClient m_Plugin;
   /** The tab manager. */
   protected MTabManager m_TabManager;
   /** The titlebar text. */
   private String m_TitlebarText;
   /**
    * Acts as viewport for children of WorkPane class. HomePane displays an
    * application menu bar and the currently active sub-sheet work pane. These
    * work panes are swapped in and out of the HomePane work area through calls
    * to setWorkPane().
    */
   protected JPanel m_WorkPane;
   /**
    * Menu bar panel used for all home screen displays.
    */
   protected JPanel m_WorkBar;
   /**
    * Platform for menu bar and work pane components.
    */
   protected JPanel m_HomePane;
   /**
    * Scroll pane allows user to scroll through multiple contents of a work
    * pane.
    */
   protected JScrollPane m_ScrollPane;
   /**
    * Bold font for displaying field titles.
    */
   public final Font M_HeaderFont;

   /** Light blue background color. */
   public final Color M_TitleBackgroundColor;

   /**
    * Constructor.
    * 
    * @param client
    *           saves ref to containing plugin.
    */
   public MHomePane(WalletClient client, MTabManager mgr) {
      // getLoginSecrets() must already return a value here, because the titlebar is built from its
      // VS number.
      m_Plugin = client;
      m_TabManager = mgr;
      setLayout(new GridLayout());
      m_TitlebarText = "Wallet ID: " + m_Plugin.getLoginSecrets().getVSnumber();
      m_TitlebarText += " ";
      this.setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
      M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
      M_TitleBackgroundColor = new Color(0x99ccff);

      // Subpanel for menu bar
      m_WorkBar = new JPanel();
      m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
      m_WorkBar.setBorder(null);
      // The bar stays hidden until a caller fills it and makes it visible.
      m_WorkBar.setVisible(false);
      m_WorkBar.setPreferredSize(new Dimension(455, 25));

      // Panel home screen sub-windows next to workbar
      m_WorkPane = new JPanel();
      m_WorkPane.setLayout(new GridLayout());

      // Contains menu bar and sub-screen work panes
      buildHomePane();

      // Wrap home pane in a scroll pane
      m_ScrollPane = new JScrollPane(m_HomePane);
      m_ScrollPane.setBorder(null);
      add(m_ScrollPane);
   }

   /**
    * Allocates and configures GUI layout constraints for content display panes
    * and menu bars.
    */
   public void buildHomePane() {
      // Use gridbag layout for GUI presentation of work pane work bar.
      GridBagLayout gbl = new GridBagLayout();
      m_HomePane = new JPanel(gbl);

      GridBagConstraints gbc = new GridBagConstraints();

      // Add vertical glue to center in window
      gbc.weighty = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.gridheight = 4;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.NONE;
      m_HomePane.add(Box.createVerticalGlue(), gbc);

      // Add menubar; a JPanel listing available actions for the work pane and
      // optionally a parameter text field as well as its commit button.
      m_HomePane.add(m_WorkBar, gbc);

      // Add work pane display panel; a JPanel containing a program present
      // workarea.
      m_HomePane.add(m_WorkPane, gbc);

      // Center vertically in window
      m_HomePane.add(Box.createVerticalGlue(), gbc);
      m_HomePane.setBorder(null);
   }

   /**
    * Sets the wallet ID in the titled border.
    */
   public void updateTitleText() {
      m_TitlebarText = "Wallet ID: " + m_Plugin.getLoginSecrets().getVSnumber() + " ";
      setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
      revalidate();
   }

   /**
    * Returns populated work pane.
    * 
    * @return Pane embedded in HomePane's m_WorkPane.
    */
   public WorkPane getWorkPane() {
      if (m_WorkPane == null) {
         return null;
      }
      Component comp = null;
      try {
         // An empty work pane throws here. That is logged and null returned. A child that is not a
         // WorkPane would fail the cast below.
         comp = m_WorkPane.getComponent(0);
      } catch (ArrayIndexOutOfBoundsException aioobe) {
         // Assume just got called when workpane unpopulated.
         Log.error("Missing WorkPane subclass in enclosing JPanel!", aioobe);
      }
      return (WorkPane) comp;
   }

   /**
    * Returns menu bar panel.
    * 
    * @return JPanel containing menu buttons.
    */
   public JPanel getMenuBar() {
      return m_WorkBar;
   }

   /**
    * Sets the workPane attribute of the HomePane object. Activates command
    * panel for specified sub-tab window.
    * 
    * @param workPane
    *           pane to set as active to display in workpane
    */
   public void setWorkPane(WorkPane workPane) {
      if (workPane != null) {
         // The pane is prepared before it becomes visible in the work area.
         workPane.prepDisplay();
         // removeAll keeps exactly one child, which is why getWorkPane reads index 0.
         m_WorkPane.removeAll();
         m_WorkPane.add(workPane);
      }
      // A null argument still revalidates and resets the viewport, leaving the current pane shown.
      m_HomePane.revalidate();
      m_ScrollPane.setViewportView(m_HomePane);
   }
}
