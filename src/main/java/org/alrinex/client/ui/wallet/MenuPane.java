/*
 * Builds the wallet's main menu screen: a toolbar of four actions (Payment, Receipts, Refresh,
 * Resync), a per-issuer summary table, and a Show Vouchers button that opens one pop-up frame
 * listing the selected issuer's vouchers. The constructor creates the actions and toolbar once,
 * and prepDisplay rebuilds the work bar, button pane and summary each time the pane is shown. The
 * summary reads vouchers from the home pane's voucher model and tokens from its token model. Each
 * toolbar action first closes the voucher pop-up, and m_VoucherPopup is the state that
 * PopupCloser, closeVoucherPopup and the Show Vouchers action keep in step.
 */
package org.alrinex.client.ui.wallet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.AssetPriceCache;
import org.alrinex.client.Log;
import org.alrinex.client.SDSMessage;
import org.alrinex.client.SpentTokenCache;
import org.alrinex.client.VPAssetConfig;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.VscState;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;
import org.alrinex.client.XMLVoucher;
import org.alrinex.client.ui.TokenTableModel;
import org.alrinex.client.ui.VoucherTableModel;

public final class MenuPane extends WorkPane {
    
    private AbstractAction  m_ActivityAction;
    private AbstractAction  m_PaymentsAction;
    private AbstractAction  m_ReceiptsAction;
    private AbstractAction  m_ShowVouchersAction;
    private AbstractAction  m_ResyncAction;
    /**
     * Null whenever no pop-up is open; the Show Vouchers action refuses to open a second frame
     * while it is set, and both PopupCloser and closeVoucherPopup reset it.
     */
    private JFrame          m_VoucherPopup;
    /**
     * Built once in the constructor and re-added to m_WorkBar by every prepDisplay, so its buttons
     * and their enabled state carry across redisplays.
     */
    private JToolBar        m_MenuToolbar;

    
    /**
     * Handles a user closing the pop-up: Swing disposes the frame through DISPOSE_ON_CLOSE, and
     * this listener deregisters it and clears the field so Show Vouchers can open a new one.
     */
    private class PopupCloser  extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent we)
        {
            JFrame popup = (JFrame) we.getWindow();
            m_Plugin.deregisterPopup(popup);
            m_VoucherPopup = null;
        }
    }

    
    /**
     * The five action setters must run before the toolbar is built, because each JButton takes its
     * Action when constructed; m_ShowVouchersAction is used only later, by prepDisplay.
     */
    public MenuPane(WalletClient plugin, HomePane home, WTabManager mgr)
    {
        super(plugin, home, mgr);

        setActivityAction();
        setPaymentsAction();
        setReceiptsAction();
        setShowVouchersAction();
        setResyncAction();
        
        // create menu toolbar
        Font buttonFont = new Font("SansSerif", Font.BOLD, 13);
        JButton payments = new JButton(m_PaymentsAction);
        payments.setToolTipText("Make a payment to another wallet");
        payments.setFont(buttonFont);
        payments.setRolloverEnabled(true);
        JButton receipts = new JButton(m_ReceiptsAction);
        receipts.setToolTipText("View receipts (payment history)");
        receipts.setFont(buttonFont);
        receipts.setRolloverEnabled(true);
        JButton activity = new JButton(m_ActivityAction);
        activity.setToolTipText("Check for new incoming items");
        activity.setFont(buttonFont);
        activity.setRolloverEnabled(true);
        JButton resync = new JButton(m_ResyncAction);
        resync.setToolTipText("Resynchronize wallet with network");
        resync.setFont(buttonFont);
        resync.setRolloverEnabled(true);
        // Children end up in this order: payments, separator, receipts, separator, activity,
        // separator, resync, then a 200-pixel strut; disableMenu and enableMenu walk this list.
        m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
        Dimension sepSz = new Dimension(20, 30);
        m_MenuToolbar.setFloatable(false);
        m_MenuToolbar.setRollover(true);
        m_MenuToolbar.setBorderPainted(false);
        m_MenuToolbar.setOpaque(true);
        m_MenuToolbar.add(payments);
        m_MenuToolbar.addSeparator(sepSz);
        m_MenuToolbar.add(receipts);
        m_MenuToolbar.addSeparator(sepSz);
        m_MenuToolbar.add(activity);
        m_MenuToolbar.addSeparator(sepSz);
        m_MenuToolbar.add(resync);
        m_MenuToolbar.add(Box.createHorizontalStrut(200));
        
        m_UserInstructs = "Select an Issuer and click the "
                         + "Show Vouchers button below, to see "
                         + "the additional details of the vouchers "
                         + "from that Issuer.<br/><br/>To begin an action, "
                         + "click on the rollover menu above.";

        m_WorkArea.setBorder(null);
        
    }
    
    private void setActivityAction()
    {
        m_ActivityAction = new AbstractAction("Refresh") 
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Sets the wait cursor and starts the housekeeping pane's DHT refresh and then its
                // processing; this handler does not restore the cursor itself.
                closeVoucherPopup();
                
                // kickoff asynch download of all pending transactions
                m_ParentHome.setCursor(M_WaitCursor);
                HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
                hkp.refreshDHT(false);
                hkp.initProcessing();
            }
        };
              
    }
    
    private void setPaymentsAction()
    {
        m_PaymentsAction = new AbstractAction("Payment") 
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                closeVoucherPopup();
                // Same queue-then-make pattern as the Receipts action, which uses 23 instead of
                // 22.
                m_TabManager.queueTransition(new Integer(22));
                m_TabManager.makeTransition();
            }
        };

    }
    
    private void setReceiptsAction()
    {
        m_ReceiptsAction = new AbstractAction("Receipts") 
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                closeVoucherPopup();
                
                m_ParentHome.setCursor(M_WaitCursor);
                // queryReceipts only sends the request and returns without waiting for a reply;
                // the transition below runs even when it returned early on a login or connection
                // error.
                queryReceipts();
                m_TabManager.queueTransition(new Integer(23));                
                m_TabManager.makeTransition();
            }
         };
         
    }
    
    private void setResyncAction()
    {
        m_ResyncAction = new AbstractAction("Resync") 
        { 
            public void actionPerformed(ActionEvent actionEvent) 
            {
                closeVoucherPopup();
                
                // clear existing token database
                SpentTokenCache stc = m_Plugin.getTokenCache();
                // Spent-token entries are purged before the query, and stay purged even if the
                // query below fails, in which case the pending-payment step is skipped.
                stc.purgeSpentTokens();
                
                // resync vouchers and tokens
                if(!m_TabManager.querySafeContents(true))
                    Log.error("Error doing resync with SDS (vouchers, tokens)");
                else
                {
                    // resync pending payments
                    HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
                    // queryPayments hands back its reply directly, so the wait cursor covers only
                    // that call; a null reply is treated as failure and nothing is recorded.
                    m_ParentHome.setCursor(M_WaitCursor);
                    SDSMessage pmtRep = hkp.queryPayments(true);
                    m_ParentHome.setCursor(null);
                    if(pmtRep != null)
                        {
                            // The reply's payment list is stored first, then updatePaymentRecords
                            // runs, and only after both is success reported to the user.
                            hkp.recordPayments(pmtRep.getPayment_list());
                            hkp.updatePaymentRecords();
                            m_TabManager.showInfo("Wallet contents resynchronized with network");
                        }
                    else
                        Log.error("Error doing resync with SDS (pend payments)");
                }
            }
        };
    }
    
    private void setShowVouchersAction()
    {
        m_ShowVouchersAction = new AbstractAction("Show Vouchers") {
            
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Only one voucher pop-up exists at a time; a second click while it is open does
                // nothing.
                if(m_VoucherPopup != null)
                    return;
 
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                // The title uses whichever issuer the voucher model has selected, e.g. after
                // clicking the issuer label "X" in the summary the title reads "X Vouchers".
                m_VoucherPopup = new JFrame(vtm.getSelectedIssuer() + " Vouchers");
                m_VoucherPopup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                m_VoucherPopup.setSize(new Dimension(450, 300));
                m_VoucherPopup.addWindowListener(new PopupCloser());
                JScrollPane sp  = new JScrollPane(m_ParentHome.getVoucherTable());
                sp.setBorder(null);
                m_VoucherPopup.setContentPane(sp);
                m_VoucherPopup.setLocationRelativeTo(m_Plugin);
                m_VoucherPopup.setVisible(true);
                // Registered with the plugin, so every path that closes the frame (PopupCloser and
                // closeVoucherPopup) also deregisters it.
                m_Plugin.registerPopup(m_VoucherPopup);
            }
        };
    }

    /**
     * Sends a receipt-list request to SDS and returns at once; it shows an error and sends nothing
     * when the session is not logged in or no SDS connection can be had.
     */
    private void queryReceipts()

    {
        VscState state = m_Plugin.getVscState();
        if(!state.isLoggedIn())
            {
                Log.error("Cannot list receipts while not logged in!");
                showError("cannot list receipts", "not logged in", "log in first");
                return;
            }

        // if no SDS connection, open one
        XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
        // Reuses the listener's current connection; only when there is none is a new one opened,
        // and a null from openSDS means SDS is unreachable.
        if(sdsConn == null)
            sdsConn = m_Plugin.openSDS();
        
        // if SDS is not available, return
        if(sdsConn == null)
            {
                Log.error("Cannot list receipts without SDS connection!");
                showError("cannot list receipts", "SDS unavailable", "try again later");
                return;
            }
        
        // gather secrets
        VsSecrets secrets = m_Plugin.getLoginSecrets();
                    
        // request list of receipts
        SDSMessage getReceipts = new SDSMessage();
        getReceipts.setType(IQ.Type.GET);
        getReceipts.setFrom(sdsConn.getUser());
        getReceipts.setTo(sdsConn.getServiceName());
        // The packet ID joins a fixed prefix with the session's next SDS id, and the same ID keys
        // the reply filter registered below.
        getReceipts.setPacketID("rlist_" + state.getNextSDSid());
        getReceipts.setOpcode("REQ_list_receipts");
        String rIdx = new String(secrets.getReceiptIndex());
        getReceipts.setFolder_index(rIdx);
        String rCap = new String(secrets.getReceiptRWCap());
        getReceipts.setReadcap(rCap);
        PacketIDFilter pFilter = new PacketIDFilter(getReceipts.getPacketID());
        // The filter is added before sendPacket so the listener can match the reply even if it
        // arrives immediately.
        m_Plugin.getSDSListener().addFilter(getReceipts.getPacketID(), pFilter);
        sdsConn.sendPacket(getReceipts);
        // Records the outgoing request as the session's last activity.
        state.setLastActivity(getReceipts);
    }

    
    @Override
    public void prepDisplay()
    {
        // build and display menu pane and tabs
        m_WorkBar.removeAll();
        // removeAll comes first so repeated calls do not pile up glue; the glue on both sides
        // centers the shared toolbar.
        m_WorkBar.add(Box.createHorizontalGlue());
        m_WorkBar.add(m_MenuToolbar);
        m_WorkBar.add(Box.createHorizontalGlue());
        m_WorkBar.setVisible(true);
        
        // build header
        buildValueHeader();
        
        // build secondary area heading
        buildScreenLabel("Wallet Overview");

        // add show-vouchers button for menu action
        m_ButtonPane.removeAll();
        JButton showButton = new JButton(m_ShowVouchersAction);
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        showButton.setToolTipText("<html>Click here to show all<br/>vouchers from selected Issuer</html>");
        showButton.setFont(m_Plugin.M_ButtonFont);
        // The 310-pixel strut pushes the button to the right within the button pane.
        m_ButtonPane.add(Box.createHorizontalStrut(310));
        m_ButtonPane.add(showButton);
        vtm.setSelectMode(VoucherTableModel.M_SelectNone);
        vtm.deselectAll();
        
        // create list of all issuers, so we can enumerate their vouchers
        TreeSet<String> issuers = new TreeSet<String>();
        Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
        for(XMLVoucher vouch: vouchList.keySet())
            issuers.add(vouch.getIssuer()); 
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        List<XMLToken> allToks = ttm.getAllTokens();
        for(XMLToken tok: allToks)
            issuers.add(tok.getIssuer());
        
        // now tabulate contents and display 
        //  - start with a title pane to show summary data
        JPanel sumPane = new JPanel(new GridBagLayout());
        sumPane.setBorder(null);
        // first row  containing only a vertical glue element
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        // Twice the issuer count plus five, e.g. 11 for three issuers.
        m_GBC.gridheight = 2 * issuers.size() + 5;
        sumPane.add(Box.createVerticalGlue(), m_GBC);
        sumPane.add(Box.createVerticalStrut(20), m_GBC);
        // second row containing column headers
        Color labColor = UIManager.getColor("standardGray");
        // Six equal columns, matching the six cells each issuer row adds in the same order.
        JPanel titlePane = new JPanel(new GridLayout(1, 6));
        titlePane.setBorder(null);
        Dimension rowSize = new Dimension(470, 15);
        titlePane.setPreferredSize(rowSize);
        JLabel issLab = new JLabel("Issuer", JLabel.CENTER);
        issLab.setFont(m_ParentHome.M_LabelFont);
        issLab.setForeground(labColor);
        issLab.setToolTipText("The voucher Issuer");
        titlePane.add(issLab);
        JLabel vCntLab = new JLabel("Vouchers", JLabel.CENTER);
        vCntLab.setFont(m_ParentHome.M_LabelFont);
        vCntLab.setForeground(labColor);
        vCntLab.setToolTipText("The number of vouchers from this Issuer");
        titlePane.add(vCntLab);
        JLabel valLab = new JLabel("Value", JLabel.CENTER);
        valLab.setFont(m_ParentHome.M_LabelFont);
        valLab.setForeground(labColor);
        valLab.setToolTipText("The total value of the vouchers, in asset units");
        titlePane.add(valLab);
        JLabel equivLab = new JLabel("Equivalent", JLabel.CENTER);
        equivLab.setFont(m_ParentHome.M_LabelFont);
        equivLab.setForeground(labColor);
        equivLab.setToolTipText("The equivalent in your preferred currency");
        titlePane.add(equivLab);
        JLabel expLab = new JLabel("Exp", JLabel.CENTER);
        expLab.setFont(m_ParentHome.M_LabelFont);
        expLab.setForeground(labColor);
        expLab.setToolTipText("The closest voucher expiration, in days");
        titlePane.add(expLab);
        JLabel tokLab = new JLabel("Tokens", JLabel.CENTER);
        tokLab.setFont(m_ParentHome.M_LabelFont);
        tokLab.setForeground(labColor);
        tokLab.setToolTipText("The number of tokens from this Issuer");
        titlePane.add(tokLab);
        sumPane.add(titlePane, m_GBC);
        // insert another row gap
        sumPane.add(Box.createVerticalStrut(10), m_GBC);
        
        // handle special case of no vouchers, i.e. new wallet
        if(issuers.isEmpty())
            {
                String emptyTxt = null;
                // While the tab manager reports the login-init state, the empty table is described
                // as still downloading rather than empty; the null check covers a missing tab
                // manager.
                if(m_TabManager != null && m_TabManager.getLoginInitState())
                    emptyTxt = "Downloading wallet contents, please wait";
                else
                    emptyTxt = "Your wallet is presently empty";
                JLabel emptyLab = new JLabel(emptyTxt);
                emptyLab.setFont(m_ParentHome.M_HeaderFont);
                sumPane.add(Box.createVerticalStrut(10), m_GBC);
                sumPane.add(emptyLab, m_GBC);
                sumPane.add(Box.createVerticalStrut(150), m_GBC);
                m_WorkArea.setViewportView(sumPane);
                // Disabled because there is no issuer to select when the set is empty.
                showButton.setEnabled(false);
                showButton.setToolTipText("There are no vouchers to display");
                return;
            }
        
        // loop through and add rows for each issuer, and build summary view
        String selectedIss = vtm.getSelectedIssuer();
        // Default-locale number format; grouping size 0 drops thousands separators, so 12345.5
        // shows as "12345.5" rather than "12,345.5".
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setGroupingSize(0);
        String prefCurrency = null;
        for(String iss: issuers)
            {
                // get preferred currency
                prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
                
                JPanel rowPane = new JPanel(new GridLayout(1, 6));
                rowPane.setBorder(null);
                rowPane.setPreferredSize(rowSize);
                JLabel iLab = new JLabel(iss, JLabel.CENTER);
                iLab.setFont(m_ParentHome.M_DataFont);
                iLab.setToolTipText("Issuer of vouchers and tokens; click to select");
                // clicking an issuer selects it for Show Vouchers
                iLab.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent me)
                    {
                        // Selects the clicked issuer in the voucher model, which Show Vouchers
                        // reads for its title, then passes this pane to the home pane's
                        // setWorkPane.
                        vtm.selectIssuer(iss);
                        m_ParentHome.setWorkPane(MenuPane.this);
                    }
                });
                // Only the selected issuer's label is opaque, so the title background color marks
                // the current selection.
                iLab.setOpaque(iss.equals(selectedIss));
                iLab.setBackground(m_ParentHome.M_TitleBackgroundColor);
                rowPane.add(iLab);
                
                // fetch voucher count 
                vtm.selectIssuer(iss);
                Hashtable<XMLVoucher, String> issVouchers = vtm.getIssuerVouchers();
                Integer vCnt = new Integer(issVouchers.size());
                String asset = "";
                // The asset comes from the first voucher and stays empty for a token-only issuer,
                // which keeps the generic "asset units" tooltip below.
                if(!issVouchers.isEmpty())
                    {
                        XMLVoucher first = vtm.getFirstVoucher();
                        asset = first.getAsset();
                    }
                JLabel vLab = new JLabel(vCnt.toString(), JLabel.CENTER);
                vLab.setFont(m_ParentHome.M_DataFont);
                vLab.setToolTipText("Number of vouchers from " + iss);
                rowPane.add(vLab);
                
                // fetch total value
                double val = vtm.getVoucherSum();
                // Value shows at least one and at most M_Precision decimals, e.g. 12 prints as
                // "12.0".
                df.setMaximumFractionDigits(XMLVoucher.M_Precision);
                df.setMinimumFractionDigits(1);
                JLabel gauLab = new JLabel(df.format(val), JLabel.CENTER);
                gauLab.setFont(m_ParentHome.M_DataFont);
                String dispUnits = "asset units";
                if(!asset.isEmpty())
                    dispUnits = XMLVoucher.getDisplayUnits(asset);
                gauLab.setToolTipText("Voucher total in " + dispUnits);
                rowPane.add(gauLab);
                
                // fetch equivalent in preferred currency
                AssetPriceCache apc = m_Plugin.getPricingModule();
                Double assetPrice = null;
                // A price is looked up only when the issuer has vouchers, using the asset's base
                // lookup units against the preferred currency.
                if(vCnt.intValue() > 0)
                    {
                        String lookUnits = VPAssetConfig.getBasePriceLookupUnits(asset);
                        assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
                    }
                // No vouchers or no known price: multiply by 1.0 and label the result in the
                // asset's display units, so the equivalent equals the value.
                if(assetPrice == null)
                    {
                        assetPrice = new Double(1.0);
                        prefCurrency = dispUnits;
                    }
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                // Always two decimals, e.g. a value of 2.5 at a price of 40.0 shows "100.00".
                JLabel eqLab = new JLabel(df.format(val * assetPrice.doubleValue()), JLabel.CENTER);
                eqLab.setFont(m_ParentHome.M_DataItalFont);
                eqLab.setToolTipText("Voucher total in " + prefCurrency);
                rowPane.add(eqLab);

                // fetch days till earliest expiration
                Calendar cal = Calendar.getInstance();
                // Zone and DST offsets of the current moment, in milliseconds, are added to each
                // expiration below, while now stays unshifted.
                int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
                int offDSTmillis = cal.get(Calendar.DST_OFFSET);
                Date now = new Date();
                Date earliest = null;
                for(XMLVoucher vouch: issVouchers.keySet())
                    {                        
                        Date voucherExp = vouch.getExpiration();
                        Date vExp = new Date(voucherExp.getTime() + offGMTmillis + offDSTmillis);
                        // Keeps the earliest shifted expiration; stays null when the issuer has no
                        // vouchers, which shows "N/A".
                        if(earliest == null || earliest.after(vExp))
                            earliest = vExp;
                    }
                JLabel exLab = new JLabel();
                exLab.setHorizontalAlignment(JLabel.CENTER);
                exLab.setFont(m_ParentHome.M_DataFont);
                if(earliest == null)
                    exLab.setText("N/A");
                else
                    {
                        // Integer division truncates toward zero, so 36 hours ahead gives 129600 s
                        // / 86400 = 1 day, and 12 hours past gives 0, shown on a red background.
                        long secs = (earliest.getTime() - now.getTime()) / 1000L;
                        Long days = new Long(secs / (60 * 60 * 24));
                        Date thirtyDaysHence = new Date(now.getTime() + 30 * 24 * 60 * 60 * 1000L);
                        Date tenDaysHence = new Date(now.getTime() + 10 * 24 * 60 * 60 * 1000L);
                        exLab.setText(days.toString());
                        // Color tiers are checked in order: already expired, within ten days,
                        // within thirty days, otherwise plain.
                        if(earliest.before(now))
                            {
                                exLab.setBackground(Color.RED);
                                exLab.setForeground(Color.DARK_GRAY);
                                exLab.setOpaque(true);
                                exLab.setToolTipText("You have an expired voucher!");
                            }
                        else if(earliest.before(tenDaysHence))
                            {
                                exLab.setBackground(new Color(0xFEA98D));
                                exLab.setOpaque(true);
                                exLab.setToolTipText("<html>You have a voucher expiring in less<br/>than ten days, please revalidate now</html>");
                            }
                        else if(earliest.before(thirtyDaysHence))
                            {
                                exLab.setBackground(new Color(0xFEE26F));
                                exLab.setOpaque(true);
                                exLab.setToolTipText("<html>You have a voucher expiring in less<br/>than thirty days, please revalidate now</html>");
                            }
                        else
                            exLab.setToolTipText("Days to your earliest voucher expiration");
                    }
                rowPane.add(exLab);
                
                // fetch token count
                Integer tokCnt = new Integer(ttm.getAvailableCount(iss));
                JLabel tLab = new JLabel(tokCnt.toString(), JLabel.CENTER);
                tLab.setFont(m_ParentHome.M_DataFont);
                tLab.setToolTipText("Number of tokens from " + iss);
                rowPane.add(tLab);
                
                // now that row is built, add it to the display
                sumPane.add(rowPane, m_GBC);
                sumPane.add(Box.createVerticalStrut(10), m_GBC);
            }
        // Restores the selection saved before the loop, so Show Vouchers and the highlight still
        // refer to the user's choice.
        vtm.selectIssuer(selectedIss);
        
        // finish by inserting enough padding so that rows are not too high up
        int rowSpace = 15 * (8 - issuers.size());
        sumPane.add(Box.createVerticalStrut(rowSpace), m_GBC);
        sumPane.add(Box.createVerticalGlue(), m_GBC);
          
        m_WorkArea.setViewportView(sumPane);
    } 
    
    /**
     * Closes the pop-up from code; dispose does not fire windowClosing, so this method deregisters
     * and clears the field itself. Calling it with no pop-up open does nothing.
     */
    public void closeVoucherPopup()
    {
        if(m_VoucherPopup != null)
        {
            m_Plugin.deregisterPopup(m_VoucherPopup);
            m_VoucherPopup.dispose();
            m_VoucherPopup = null;
        }
    }
    
    /**
     * Skips separators and disables the rest, which with the toolbar built in the constructor is
     * the four buttons plus the trailing strut, five of eight children.
     */
    public void disableMenu()
    {
        int cnt = m_MenuToolbar.getComponentCount();
        for(int i = 0; i < cnt; i++)
        {
            Component comp = m_MenuToolbar.getComponentAtIndex(i);
            if(comp instanceof JToolBar.Separator)
                continue;
            comp.setEnabled(false);
        }
    }
    
    /**
     * Mirror of disableMenu: re-enables the same five non-separator children.
     */
    public void enableMenu()
    {
        int cnt = m_MenuToolbar.getComponentCount();
        for(int i = 0; i < cnt; i++)
        {
            Component comp = m_MenuToolbar.getComponentAtIndex(i);
            if(comp instanceof JToolBar.Separator)
                continue;
            comp.setEnabled(true);
        }
    }
}
