package org.alrinex.client.ui.wallet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.alrinex.client.EncodingUtils;
import org.alrinex.client.Log;
import org.alrinex.client.OFSMessage;
import org.alrinex.client.SpentTokenCache;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;
import org.alrinex.client.XMLVoucher;
import org.alrinex.client.ui.ExpColRenderer;
import org.alrinex.client.ui.TokenRenderer;
import org.alrinex.client.ui.TokenTableModel;
import org.alrinex.client.ui.VoucherRenderer;
import org.alrinex.client.ui.VoucherSelector;
import org.alrinex.client.ui.VoucherTableModel;

/**
 * A JPanel whose layout is used as a parent display for the actual
 * display, WorkPane.  Also holds an optional work bar shown above
 * the WorkPane, and the voucher and token tables of the wallet.
 */
public final class HomePane extends JPanel {

    // Separate refText array to allow easy access to tooltip
    protected final String[] M_VoucherTooltips = {
	"Click here to select this voucher", "The quantity of backing asset represented by the voucher",
	"The equivalent value in your chosen currency", "The expiration date of the voucher"
    };

    protected final String[] M_TokenTooltips = {
	"The unique serial number of your token", "The quantity of backing asset represented by the token",
	"The type of backing asset", "The Issuer where the backing assets are stored",
	"Whether the token bears a valid signature from the publisher"
    };

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    // ... and the tab manager we belong to
    private WTabManager m_TabManager;

    // User ID for title bar
    private String m_TitlebarText;

    // Our UI doesn't show the result until it is fully decrypted.
    // Save the file/voucher entries in a hashtable in between...
    private Hashtable<String, String> m_IncomingVouchers;

    // App standard fonts and colors
    public final Font M_HeaderFont;
    public final Font M_TableFont;
    public final Font M_LabelFont;
    public final Font M_DataFont;
    public final Font M_DataItalFont;
    public final Font M_TitleFont;
    public final Font M_DetailFont;
    public final Color M_TitleBackgroundColor;

    // WorkPane is a one-slot container for actual work on one of the tab views
    private JPanel m_WorkPane;

    // We will only display this on some occasions - this is the handle for it
    private JPanel m_WorkBar;

    // Home pane graphic components consist of the work bar and the
    // one-slot WorkPane container, padded by vertical glue
    private JPanel m_HomePane;

    // All the above gets packaged into a JScrollPane in case the screen is too
    // small
    private JScrollPane m_ScrollPane;

    // And we have voucher list data to show as well
    private JTable m_VoucherTable;
    private VoucherTableModel m_VoucherModel;

    private JTable m_TokenTable;
    private TokenTableModel m_TokenModel;

    /**
     * Standard constructor.
     * 
     * @param plugin The parent WalletClient
     * 
     * @param mgr The TabManager associated to us
     * 
     */
    public HomePane(WalletClient plugin, WTabManager mgr) {
        m_Plugin = plugin;
        m_TabManager = mgr;

        // A single-cell GridLayout makes the scroll pane fill the whole panel.
        setLayout(new GridLayout());

        // Table models for contained JTables
        m_VoucherModel = new VoucherTableModel(new Hashtable<XMLVoucher, String>(), m_Plugin.getLoginSecrets().getVPKey(),
                m_Plugin);
        // The voucher model must exist before mkNewVoucherTable(), which reads m_VoucherModel. The
        // token model below has the same ordering rule.
        m_VoucherTable = mkNewVoucherTable();

        m_TokenModel = new TokenTableModel(new ArrayList<XMLToken>(), m_Plugin);
        m_TokenTable = mkNewTokenTable();

        // Prepare fonts and colors for all display
        M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
        M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
        M_LabelFont = new Font("SansSerif", Font.BOLD, 13);
        M_DataFont = new Font("SansSerif", Font.PLAIN, 12);
        M_DataItalFont = new Font("SansSerif", Font.ITALIC, 12);
        M_TitleFont = new Font("SansSerif", Font.PLAIN, 16);
        M_DetailFont = new Font("SansSerif", Font.PLAIN, 10);
        M_TitleBackgroundColor = new Color(0x99CCFF);

        UIManager.put("vouchTableDim", new Dimension(450, 240));

        // The shared ToolTipManager affects every tooltip in the application: 200 ms before
        // showing, 60 s before dismissing, 1 s reshow delay.
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setInitialDelay(200);
        ttm.setDismissDelay(60000);
        ttm.setReshowDelay(1000);

        // This bar only appears on some occasions
        m_WorkBar = new JPanel();
        m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
        m_WorkBar.setBorder(null);
        // Hidden until a caller shows it through getMenuBar().
        m_WorkBar.setVisible(false);
        m_WorkBar.setPreferredSize(new Dimension(455, 25));

        // The WorkPane object is inserted dynamically as required
        m_WorkPane = new JPanel();
        m_WorkPane.setLayout(new GridLayout());

        // Now put it together
        buildHomePane();

        // Wrap the home pane in a scroll pane
        m_ScrollPane = new JScrollPane(m_HomePane);
        m_ScrollPane.setBorder(null);

        add(m_ScrollPane);

    }

    // Construct the home window: work bar and WorkPane between vertical glue
    private void buildHomePane() {

        GridBagLayout gbl = new GridBagLayout();
        m_HomePane = new JPanel(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        // The same constraints object is reused for all four components. REMAINDER puts each on
        // its own row, and the glue above and below centres the work bar and WorkPane vertically.
        // fill NONE keeps their preferred sizes.
        gbc.weighty = 1.0; // stretch y for first line
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        m_HomePane.add(Box.createVerticalGlue(), gbc);

        m_HomePane.add(m_WorkBar, gbc);

        m_HomePane.add(m_WorkPane, gbc);

        m_HomePane.add(Box.createVerticalGlue(), gbc);

        // No titlebar just yet
        m_HomePane.setBorder(null);
    }

    // Build the voucher table with per-column header tooltips
    private JTable mkNewVoucherTable() {

        // Configure the total valuation header
        String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
        // The equivalent-value header is set before the JTable is built, so the column name shows
        // the user's preferred currency.
        m_VoucherModel.setEquivHeader(prefCurrency);

        // Go with a "traditional" implementation of JTable with custom
        // JTableHeader and column headers for actual tooltips
        JTable newTab = new JTable(m_VoucherModel) {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    @Override
                    public String getToolTipText(MouseEvent e) {
                        int index = columnModel.getColumnIndexAtX(e.getPoint().x);
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        // The model index is used, not the view index, because header columns can
                        // be dragged into a new order. The array needs one entry per model column,
                        // four here.
                        return M_VoucherTooltips[realIndex];
                    }
                };
            }

            // Can select only from leftmost checkboxes to single out a voucher
            // per row, and only when a selection mode is active
            @Override
            public boolean isCellEditable(int row, int col) {
                // Only column 0 is editable, and only while the model's select mode is non-zero.
                // All other cells are display-only.
                if (col != 0 || m_VoucherModel.getSelectMode() == VoucherTableModel.M_SelectNone)
                    return false;
                else
                    return true;
            }
        };

        // This turns off both row and column selection, so vouchers are picked only through the
        // column 0 editor.
        newTab.setCellSelectionEnabled(false);

        // Aesthetics
        newTab.setPreferredScrollableViewportSize(UIManager.getDimension("vouchTableDim"));
        newTab.setFillsViewportHeight(true);

        // Use one renderer for the whole kit
        VoucherRenderer vr = new VoucherRenderer(m_VoucherModel, m_Plugin);
        // One renderer handles checkbox, radio, Float, Double and Date columns. Other column
        // classes fall back to JTable defaults.
        newTab.setDefaultRenderer(JCheckBox.class, vr);
        newTab.setDefaultRenderer(JRadioButton.class, vr);
        newTab.setDefaultRenderer(Float.class, vr);
        newTab.setDefaultRenderer(Double.class, vr);
        newTab.setDefaultRenderer(java.util.Date.class, vr);

        // Invoke our own config method for columns
        configTableColumns(newTab);

        // With a row sorter, view row indices can differ from model row indices. Convert them
        // before indexing into the model.
        newTab.setAutoCreateRowSorter(true);
        newTab.setAutoCreateColumnsFromModel(true);

        newTab.setRowHeight(20);
        newTab.setIntercellSpacing(new Dimension(2, 2));
        newTab.setShowGrid(true);
        newTab.setGridColor(UIManager.getColor("TableHeader.background"));

        // Register table with the model
        m_VoucherModel.addTableModelListener(newTab);

        return newTab;

    }

    // Show the tokens of the wallet in a table
    // No checkboxes but selectable *rows*
    private JTable mkNewTokenTable() {

        // Custom as above
        JTable newTab = new JTable(m_TokenModel) {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {

                    @Override
                    public String getToolTipText(MouseEvent e) {
                        int index = columnModel.getColumnIndexAtX(e.getPoint().x);
                        int realIndex = 0;
                        try {
                            realIndex = columnModel.getColumn(index).getModelIndex();
                        } catch (ArrayIndexOutOfBoundsException aioobe) {
                            // Sometimes we get a mouse event after the column has disappeared (!)
                            // Just nick that here instead of doing explicit column removals in the model
                            return null;
                        }
                        // Same mapping as the voucher table, with five entries for the five token
                        // model columns.
                        return M_TokenTooltips[realIndex];
                    }
                };
            }
        };

        newTab.setRowSelectionAllowed(true);
        newTab.setColumnSelectionAllowed(false);
        // Rows can be selected only as one contiguous range.
        newTab.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        newTab.setSelectionBackground(Color.LIGHT_GRAY);
        newTab.setSelectionForeground(Color.RED);

        // Cell specific renderers
        newTab.setDefaultRenderer(Boolean.class, new TokenRenderer(false));
        newTab.setDefaultRenderer(Double.class, new TokenRenderer(true));

        // Aesthetics
        newTab.setFillsViewportHeight(true);
        newTab.setAutoCreateRowSorter(true);
        newTab.setAutoCreateColumnsFromModel(true);
        // Columns keep their widths instead of being squeezed to fit the viewport.
        newTab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        newTab.setShowGrid(true);
        newTab.setIntercellSpacing(new Dimension(2, 2));

        // Register table with the model
        m_TokenModel.addTableModelListener(newTab);

        return newTab;
    }

    // Set some column widths and update header renderer - a separate step because
    // this must be done *after* vouchers are added to the VoucherTableModel
    // This should be called after adding a new voucher, too
    public void configTableColumns(JTable tab) {

        // Do the width/tooltip/renderer thing...
        ExpColRenderer ecr = new ExpColRenderer();
        TableColumnModel tcm = tab.getColumnModel();
        // This assumes the table has at least four columns, since getColumn() on a missing index
        // throws. Columns that are recreated from the model lose these widths, renderers and
        // editors, so this must be rerun after model changes.
        TableColumn tc = tcm.getColumn(3);
        tc.setMinWidth(135);
        tc.setHeaderRenderer(ecr);

        tc = tcm.getColumn(2);
        tc.setMinWidth(100);
        tc.setHeaderRenderer(ecr);

        tc = tcm.getColumn(1);
        tc.setMinWidth(80);
        tc.setHeaderRenderer(ecr);

        tc = tcm.getColumn(0);
        tc.setMaxWidth(30);
        tc.setHeaderRenderer(ecr);
        // VoucherSelector is special - need one per table
        VoucherSelector vs = new VoucherSelector(m_Plugin, m_VoucherModel);
        tc.setCellEditor(vs);

    }

    // Public methods

    /**
     * Set the wallet ID in the titled border
     *
     */
    public void updateTitleText() {
        m_TitlebarText = "Wallet ID: " + m_Plugin.getLoginSecrets().getVSnumber() + " ";
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        revalidate();
    }

    /**
     * The HomePane consists of a work bar followed by a WorkPane, should
     * be only one module of that class
     * 
     * @return Pointer to the actual WorkPane
     * 
     */
    public WorkPane getWorkPane() {

        // badly formed HomePane?
        if (m_WorkPane == null)
            return null;

        // An empty slot logs an error and returns null. A component that is not a WorkPane makes
        // the cast throw.
        Component comp = null;
        try {
            comp = m_WorkPane.getComponent(0);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            Log.error("Missing WorkPane subclass in enclosing JPanel!", aioobe);
        }

        return (WorkPane) comp;
    }

    /**
     * Get table model for central Token table
     * 
     * @return Underlying TokenTableModel
     * 
     */
    public TokenTableModel getTokenModel() {
        return m_TokenModel;
    }

    /**
     * Get table model for central Voucher table
     * 
     * @return Underlying VoucherTableModel
     * 
     */
    public VoucherTableModel getVoucherModel() {
        return m_VoucherModel;
    }

    /**
     * Get the table component holding voucher information
     * 
     * @return Central table
     * 
     */
    public JTable getVoucherTable() {
        return m_VoucherTable;
    }

    /**
     * Get the table component holding token information
     * 
     * @return Token table
     * 
     */
    public JTable getTokenTable() {
        return m_TokenTable;
    }

    /**
     * Get the work bar shown above the WorkPane
     * 
     * @return Work bar panel
     * 
     */
    public JPanel getMenuBar() {
        return m_WorkBar;
    }

    /**
     * Insert a WorkPane into the home pane
     * 
     * @param workPane The WorkPane object to be inserted under the work bar
     * 
     */
    public void setWorkPane(WorkPane workPane) {

        // A null argument keeps the current WorkPane but still revalidates. prepDisplay() runs
        // before the pane is placed in the one-slot container.
        if (workPane != null) {
            workPane.prepDisplay();
            m_WorkPane.removeAll();
            m_WorkPane.add(workPane);
        }

        m_HomePane.revalidate();
        m_ScrollPane.setViewportView(m_HomePane);
    }

    /**
     * Add a new voucher to the vouchers table; does nothing if either
     * argument is null or invalid
     * 
     * @param voucher Single XMLVoucher object
     * 
     * @param file Voucher's file name
     * 
     */
    public void addVoucher(XMLVoucher voucher, String file) {

        // A voucher that is not initialised, or a missing or empty file name, is silently ignored.
        if (voucher == null || !voucher.isInit() || file == null || file.isEmpty())
            return;

        m_VoucherModel.addVoucher(voucher, file);

        // Reapply the column setup after the model changed
        configTableColumns(m_VoucherTable);
    }

    /**
     * Remove vouchers from the table and reconfigure its columns
     * 
     * @param vouchList List of vouchers to remove
     * 
     */
    public void spendVouchers(ArrayList<XMLVoucher> vouchList) {

        // A null or empty list leaves both the model and the columns untouched.
        if (vouchList == null || vouchList.isEmpty())
            return;

        m_VoucherModel.removeVouchers(vouchList);        
        configTableColumns(m_VoucherTable);
    }

    /**
     * Record the encrypted vouchers of the wallet for a later
     * rebuildVoucherList()
     *
     * @param vouchers Map from voucher files to encrypted vouchers
     * 
     */
    public void recordVouchers(Hashtable<String, String> vouchers) {
        // The map is kept by reference, not copied, so the clear() at the end of
        // rebuildVoucherList() empties the caller's map too. A second rebuild then does nothing
        // until recordVouchers() is called again.
        m_IncomingVouchers = vouchers;

        // A null cursor reverts to the parent's cursor, ending any wait cursor.
        setCursor(null);
    }

    // Take a new token list and cache, and merge that into the display model
    // trueCnt may be different from tokens.size() if one or more incoming tokens would
    // not parse from XML
    /**
     * Take tokens retrieved from depot sync and merge them into the local wallet
     * display
     * 
     * @param tokens List of tokens retrieved from the server side wallet
     * 
     * @param trueCnt True number of tokens returned by depot sync
     * 
     */
    public void recordTokens(ArrayList<XMLToken> tokens, int trueCnt) {

        // Merge first, then mark the cached spent tokens as committed. commitTokens() gets the
        // full cache list before removeAll() trims it below.
        m_TokenModel.mergeTokens(tokens);

        // Mark tokens recorded as spent in the cache
        SpentTokenCache stc = m_Plugin.getTokenCache();

        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();

        ArrayList<XMLToken> tbPurged = stc.getSpentTokens(vsNo);
        m_TokenModel.commitTokens(tbPurged);

        // trueCnt counts tokens returned by the sync, including ones that failed to parse. For
        // example, trueCnt 10 with 8 parsed tokens reports 2.
        if (trueCnt > tokens.size()) {
            Log.error((trueCnt - tokens.size()) + " tokens in wallet did not parse");
            m_TabManager.showError("warning: " + (trueCnt - tokens.size()) + " tokens in " + "wallet would not parse");
        }

        setCursor(null);

        // An empty retrieval never purges the spent-token cache. Every cached entry would
        // otherwise look absent from the folder.
        if (tokens.isEmpty())
            return;

        // Remove any elements from the tbPurged which would appear
        // in the retrieved tokens
        tbPurged.removeAll(tokens);

        // Drop the rest from the cache
        if (stc.removeTokens(tbPurged)) {
            Log.debug("Removed " + tbPurged.size() + " tokens from SpentTokenCache " + "which are no longer in folder");
        }

    }

    /**
     * Attempt to rebuild the voucher table from the source wallet folder of the
     * server
     * 
     */
    public void rebuildVoucherList() {

        // Nothing recorded, nothing to do
        if (m_IncomingVouchers == null || m_IncomingVouchers.isEmpty())
            return;

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Disable the menu while decoding
        MenuPane mp = m_TabManager.getMenuPane();
        mp.disableMenu();

        // What the existing vouchers in the model look like *right now*
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        Hashtable<XMLVoucher, String> existingVouchers = m_VoucherModel.getVoucherList();
        Hashtable<XMLVoucher, String> newVouchers = new Hashtable<XMLVoucher, String>();

        // Keep some positive feedback going for this process
        JProgressBar jpb = new JProgressBar();
        jpb.setMinimum(0);
        jpb.setMaximum(m_IncomingVouchers.size());
        jpb.setString("Decoding " + m_IncomingVouchers.size() + " vouchers in wallet, please wait");
        jpb.setStringPainted(true);
        jpb.setBackground(Color.LIGHT_GRAY);
        jpb.setFont(M_DataFont);
        jpb.setOpaque(true);

        JPanel statBar = m_Plugin.getStatusBar();
        statBar.removeAll();
        statBar.add(jpb);
        statBar.revalidate();
        statBar.repaint();

        int vCnt = 0;
        for (String vouchFile : m_IncomingVouchers.keySet()) {

            // The bar follows vCnt rather than the loop position, so it advances only on vouchers
            // that are reused or parsed.
            jpb.setValue(vCnt + 1);

            // Remember this increments the counter only if something gets added
            if (existingVouchers.containsValue(vouchFile)) {
                ++vCnt;
                for (XMLVoucher keyVouch : existingVouchers.keySet()) {
                    if (existingVouchers.get(keyVouch).equals(vouchFile)) {
                        newVouchers.put(keyVouch, vouchFile);
                        break;
                    }
                }
                continue;
            }

            // Comparator failed, retrieve encoded voucher
            String encVoucher = m_IncomingVouchers.get(vouchFile);

            // Decrypt this, including this check
            String decVoucher = EncodingUtils.getStrFromBase64PubkeyEnc(encVoucher, secrets.getPrivKey());
            if (decVoucher == null || decVoucher.isEmpty()) {
                Log.error("Voucher index " + vCnt + " would not decode with " + "the wallet's private key!");
                continue;
            }

            XMLVoucher vouch = null;
            try {
                vouch = XMLVoucher.getVoucherRep(decVoucher);
                ++vCnt;
                newVouchers.put(vouch, vouchFile);
            } catch (DocumentException de) {
                // The decrypted voucher content is not logged
                Log.error("Voucher index " + vCnt + " would not parse! XML length was: " + decVoucher.length());
            }
        }

        // The status bar, menu and cursor are restored before the merge, so the UI is usable again
        // even if many files failed.
        statBar.remove(jpb);
        m_Plugin.setDefaultStatusBar();

        mp.enableMenu();
        setCursor(null);

        m_VoucherModel.mergeVouchers(newVouchers);
        configTableColumns(m_VoucherTable);
        // Undecryptable and unparseable files are not told apart here. Both only lower vCnt, and
        // the warning lumps them together.
        int diff = m_IncomingVouchers.size() - vCnt;
        if (diff > 0) {
            Log.error(diff + " vouchers in wallet did not decrypt, or parse");
            m_TabManager.showError("warning: " + diff + " vouchers in wallet " + "would not decrypt or would not parse");
        }

        // Clear the incoming table
        m_IncomingVouchers.clear();

    }

    // Get the encrypted Voucher list out of the stanza and merge to our table
    /**
     * Vouchers have been validated: remove them from the table, erase status
     * information from the tokens
     * 
     * @param valRep Server reply to the validate operation
     * 
     */
    public void processValidateReply(OFSMessage valRep) {

        // The opcode comparison ignores case. Only a null message or a different opcode is
        // rejected.
        if (valRep == null || !valRep.getOpcode().equalsIgnoreCase("REP_validation")) {
            Log.error("processValidateReply, bad input message");
            return;
        }

        // Validation has either failed, or succeeded
        ArrayList<XMLVoucher> vList = m_VoucherModel.getCommittedVouchers();
        // On an error reply nothing is removed. Vouchers and tokens are only uncommitted so they
        // can be used again, and the token selection is cleared.
        if (valRep.getType() == IQ.Type.ERROR) {
            m_VoucherModel.uncommitVouchers(vList);

            ArrayList<XMLToken> tList = m_TokenModel.getCommittedTokens();
            m_TokenModel.uncommitTokens(tList);

            m_TokenTable.clearSelection();
            return;
        }

        // So, success time:
        // * remove the vouchers
        // * spend the tokens
        // * rebuild the vouchers from the body of the stanza
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Set aside before applying new vouchers
        m_VoucherModel.removeVouchers(vList);
        configTableColumns(m_VoucherTable);

        // Yeah, tokens are simpler
        m_TokenModel.spendTokens(null);
        m_TokenTable.clearSelection();

        // Decrypt and parse the validation block
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        final String err = "error processing validate/split/merge reply";
        final String remedy = "use Resync to update voucher/token lists";
        String decVal = EncodingUtils.getStrFromBase64PubkeyEnc(valRep.getValidation(), secrets.getPrivKey());
        if (decVal == null || decVal.isEmpty()) {
            Log.error("Unable to decrypt voucher validate/split/merge reply");
            m_TabManager.showError(err, "could not decrypt validation block", remedy);
            setCursor(null);
            return;
        }

        Element valElt = EncodingUtils.buildElement(decVal);
        if (valElt == null) {
            Log.error("Unparseable <validation/>");
            m_TabManager.showError(err, "validation block did not parse", remedy);
            setCursor(null);
            return;
        }

        // Get the voucher list, fail if absent
        Element vListElt = valElt.element("voucherList");
        if (vListElt == null) {
            Log.error("Missing <validation/> voucherList");
            m_TabManager.showError(err, "new voucher list missing", remedy);
            setCursor(null);
            return;
        }

        // Every child must be a <voucher> element (name compared in lower case) with a non-empty
        // filename. A bad entry is skipped and flags ok false, but the remaining vouchers are
        // still added.
        Iterator vIt = vListElt.elementIterator();
        boolean ok = true;
        while (vIt.hasNext()) {
            Element vElt = (Element) vIt.next();
            String eltName = vElt.getName().toLowerCase();
            if (!eltName.equals("voucher")) {
                ok = false;
                Log.error("Illegal element in <voucherList/> section, " + eltName);
                continue;
            }

            // Bring the filename into the entry
            String fname = vElt.attributeValue("filename");
            if (fname == null || fname.isEmpty()) {
                Log.error("Empty filename attribute in <voucherList>");
                ok = false;
                continue;
            }

            // Now parse to XML voucher representation
            XMLVoucher vouch = null;
            try {
                vouch = XMLVoucher.getVoucherRep(vElt);
            } catch (DocumentException de) {
                Log.error("Voucher parse error", de);
                ok = false;
                continue;
            }

            // addVoucher() does nothing if either arg is null or bad
            addVoucher(vouch, fname);
        }

        setCursor(null);

        // Report any voucher that failed to parse
        if (!ok) {
            m_TabManager.showError(err, "parse error on one or more vouchers", remedy);
        }

        // Pending sync at the SDS advisory
        if (valRep.syncPending()) {
            m_TabManager.showError("warning: synchronization pending", "the voucher validate/split/merge succeeded, "
                    + "but the publisher\n" + "has queued one or more operations due to a connectivity loss at the "
                    + "SDS.", "wait a few minutes and use Resync before performing " + "further operations");
        }
    }
}

// end of HomePane.java
