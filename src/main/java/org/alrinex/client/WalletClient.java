package org.alrinex.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jivesoftware.resource.SparkRes;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.alrinex.client.ui.VSPreferences;
import org.alrinex.client.ui.svm.MTabManager;
import org.alrinex.client.ui.svx.XTabManager;
import org.alrinex.client.ui.wallet.MenuPane;
import org.alrinex.client.ui.wallet.WTabManager;

public final class WalletClient extends JFrame implements Runnable {

    /**
     *  Constants
     */
    public static final String M_VSCSubdir = "alrinex";
    private static final String M_DefaultOFShost = "ofs.gateway.example";
    private static final int M_DefaultOFSport = 5233;
    private static final String M_DefaultOFSdomain = "ofs.gateway.example";
    private static final String M_Version = 
      " AlriNex Client rev. 0.7.2\n Built 28 March, 2018\n\n";
    private static final String M_HelpIconName = "images/help16x16Flat.png";
    public static final String M_InfoIconName = "images/info16x16Flat.png";
    private static final String M_VSIconName = "images/VS_Logo.png";
    private static final String M_SVIconName = "images/SV_Padlock.png";

    private static final int M_MaxOFSConfig = 10;

    public final JLabel M_HelpIcon;
    public final JLabel M_VSIcon;
    public final JLabel M_SVIcon;
    public final Font M_ButtonFont;

    private File m_LogDir;

    /**
     * Color used by error display label elements
     */
    public Color m_LabelBackColor;

    /**
     * State of the wallet
     */
    private VscState m_StateData;

    /**
     * Private wallet data struct
     */
    private VsSecrets m_LoginSecrets;

    /**
     * Timestamp of limited success initialization - connected to OFS
     */
    private Date m_InitTimestamp;

    /**
     * Message provider registry
     */
    private ProviderManager m_ProviderManager;

    /**
     * Message listener references
     */
    private OFSListener m_OFSListener;
    private SVXListener m_SVXListener;
    private SVMListener m_SVMListener;
    private PKSListener m_PKSListener;
    private DHTListener m_DHTListener;
    private SDSListener m_SDSListener;
    private WebListener m_WebListener;

    /**
     * Packet filters
     */
    private PacketFilter m_WebMsgFilter;
    private PacketFilter m_SVMMsgFilter;
    private PacketFilter m_SVXMsgFilter;
    
    private WTabManager m_WalletTabManager;
    private XTabManager m_ExchangeTabManager; // AlriNex
    private MTabManager m_MarketplaceTabManager;

    /**
     * Main frame JPanels
     */
    private JPanel m_StatusBar;

    /**
     * JTabs
     */
    private JTabbedPane m_TabbedPane;

    /**
     * Manual entry of OFS
     */
    private JFrame    m_ManualEntry;
    private JTextField m_ManualHost;
    private JTextField m_ManualPort;
    private JTextField m_ManualXMPP;

    /**
     * Spent token cache
     */
    private SpentTokenCache m_SpentCache;

    /**
     * Pricing module
     */
    private AssetPriceCache m_PricingModule;

    /**
     * User preferences
     */
    private VSPreferences m_UserPrefs;

    /**
     * Inactivity timer for auto-logout
     */
    private Timer m_InactivityTimer;

    /**
     * OFS connection
     */
    private XMPPConnection m_OFSConnection;

    
    /**
     * Error log
     */
    private Log m_Log;

    /**
     * Timer handler
     */
    private InactivityTimer m_TimerClass;

    /**
     * Connection listener
     */
    private OFSConnListener m_OFSConnectListener;

    /**
     * Menu actions
     */
    private AbstractAction m_ConnectAction;
    private AbstractAction m_DisconnectAction;
    private AbstractAction m_ExitAction;
    private AbstractAction m_PreferencesAction;
    private AbstractAction m_LogoutAction;
    private AbstractAction m_ShowJIDAction;
    private AbstractAction m_GetJIDAction;
    private AbstractAction m_CloseSafeAction;
    private AbstractAction m_ShowTokensAction;
    private AbstractAction m_ShowPricesAction;

    private AbstractAction m_TutorialHelpAction;
    private AbstractAction m_AboutAction;
    private AbstractAction m_ValidateAction;
    private AbstractAction m_SplitAction;
    private AbstractAction m_MergeAction;
    private AbstractAction m_ExpiredAction;

    private AbstractAction m_ManualConnectAction;

    /**
     * Avail OFS gateways
     */
    private ArrayList<OFSPathDescriptor> m_AvailOFSHosts;

    /**
     * Index of current OFS gateway
     */
    private int m_OFSHostIndex;

    /**
     * Default OFS host
     */
    private String m_OFShost;
    private int    m_OFSport;
    private String m_OFSdomain;

    /**
     * Current popups
     */
    private HashSet<JFrame> m_PopupList;

    /**
     * Status for threaded connect
     */
    private boolean m_OFSConnectStat;

    /**
     * Are we in test cycle?
     */
    private boolean m_TestNet;

    /**
     * SVMPlugin ref - for tab manager
     */
    private SVMPlugin m_SVMPlugin;



   /**
    * Inactivity timer, will log out on timer tick if user inactive
    */
    protected class InactivityTimer extends TimerTask { 
        public InactivityTimer() { }

        /***********************************************************
         *  Method: run
         *  Params:
         * Effects: performs timer actions as triggered
        ***********************************************************/
        @Override
        public void run() { 

            // java.util.Timer runs this task on its own thread, not the Swing event thread, once
            // per minute. A null state means shutdown has already run.
            if ( m_StateData == null ) {
                Log.error("Inactivity timer has no state data available");
                return;
            }

            if ( m_StateData == null || !m_StateData.isLoggedIn() ) {
                // not logged in/has no state data??
                return;
            } else { 

               // should this "session" be logged out?
               int inactMin = m_UserPrefs.getInactivity();
               // The inactivity preference is in minutes and isExpired takes seconds. For example,
               // 15 minutes is passed as 900.
               if ( m_StateData.isExpired(inactMin*60) ) {
                 // The logout runs on the Swing event thread, where the menus use the same
                 // connection, pricing module, popups and panes, and this task waits for it. It is
                 // skipped there if the session has ended in the meantime.
                 try {
                 SwingUtilities.invokeAndWait(new Runnable() {
                 @Override
                 public void run() {
                   if ( m_StateData == null || !m_StateData.isLoggedIn() ) {
                       return;
                   }
                   // logoff
                   doLogout();
                   // After logout the OFS link is closed as well, so an idle wallet ends both
                   // disconnected and logged out.
                   if ( m_OFSConnection != null ) {
                       doDisconnect();
                   }

                   // The wallet tab is switched with transition code 18 after the logout.
                   m_WalletTabManager.queueTransition(new Integer(18));
                   m_WalletTabManager.makeTransition();
                 } 
                 });
                 } catch ( Exception e ) {
                     Log.error("Inactivity logout failed", e);
                 } 
               } 
               return;
           } 

        } 
    } 



    /***********************************************************
    * Class: WinCloser
    * Desc: listener for main window close (exit )
    ***********************************************************/
    private class WinCloser extends WindowAdapter {
        /***********************************************************
        *   Method: windowClosing
        *   Params: we == window event
        *  Effects: cleans up application on window close
        ***********************************************************/
        @Override
        public void windowClosing( WindowEvent we ) {
            // Logout runs before shutdown because shutdown sets the state to null. After that, the
            // logged-in check could not see an open session to close.
            if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                // attempt graceful logout
                doLogout();

            }
            

            shutdown();

            // The process exits right after cleanup, so the DISPOSE_ON_CLOSE setting in initUI
            // never gets to leave the application running without a window.
            System.exit(0);
        } 

    } 



    /***********************************************************
    * Class: OFSConnListener
    * Desc: listener for connection events
    ***********************************************************/
    private class OFSConnListener implements ConnectionListener {

        public final Font M_LabFont;
        private JLabel m_ConLab;

        private WalletClient m_Plugin;
    
        /*******************************************************
        *   Constructor
        *******************************************************/
        public OFSConnListener(WalletClient plugin) {
            m_Plugin = plugin;

            M_LabFont = new Font("SansSerif", Font.BOLD, 13);
            m_ConLab = new JLabel();
            m_ConLab.setFont(M_LabFont);
        } 


        /***********************************************************
        *   Method: connectionClosed
        *   Params:
        *  Effects: updates status bar
        ***********************************************************/
        @Override
        public void connectionClosed() {
            Log.debug("OFS connection closed");

            // A normal close is handled the same way as a close on error, with a null exception.
            connectionClosedOnError(null);
            
        } 


        /***********************************************************
        *   Method: connectionClosedOnError
        *   Params: excep -- optional exception (error)
        *  Effects: updates status bar
        ***********************************************************/
        @Override
        public void connectionClosedOnError(Exception excep) {
            m_ConLab.setText(" OFS connection lost - Not ready");
            m_StatusBar.removeAll();
            m_StatusBar.add(m_ConLab);
            m_StatusBar.add(Box.createHorizontalStrut(300));
            m_StatusBar.revalidate();
            m_StatusBar.repaint();
            
        } 


        /***********************************************************
        *   Method: reconnectingIn
        *   Params: secs == seconds to wait (on this try)
        *  Effects: updates status bar with wait time
        ***********************************************************/
        @Override
        public void reconnectingIn(int secs) {
            // The countdown is shown only for waits of 7 seconds or less, so longer reconnect
            // delays leave the current status text in place.
            if ( secs <= 7 ) {
                m_ConLab.setText(" Reconnecting to OFS in " +secs+ " seconds");
                m_StatusBar.removeAll();
                m_StatusBar.add(m_ConLab);
                m_StatusBar.add(Box.createHorizontalStrut(250));
                m_StatusBar.revalidate();
                m_StatusBar.repaint();
            } 
            
        } 


        /***********************************************************
        *   Method: reconnectionSuccessful
        *   Params:
        *  Effects: resets status bar to ready
        ***********************************************************/
        @Override
        public void reconnectionSuccessful() {
            // Ready status is restored first, because isConnected is true again by the time this
            // callback runs.
            setDefaultStatusBar();

            if (m_StateData != null && !m_StateData.isLoggedIn()) {
                // not logged in, so re-show wallet pane
                m_WalletTabManager.queueTransition(new Integer(1));
                // The transition is queued here and run through invokeLater(this), so the UI
                // change happens on the Swing event thread.
                SwingUtilities.invokeLater(m_Plugin);
            } 

            // The init timestamp is reset, so getTimeSinceInit counts from the reconnect, not the
            // first connect.
            m_InitTimestamp = new Date();
            
        } 


        /***********************************************************
        *   Method: reconnectionFailed
        *   Params: (as above)
        *  Effects: updates status bar to failure
        ***********************************************************/
        @Override
        public void reconnectionFailed(Exception excep) {
            m_ConLab.setText(" OFS reconnection failed - Not ready");
            m_StatusBar.removeAll();
            m_StatusBar.add(m_ConLab);
            m_StatusBar.add(Box.createHorizontalStrut(240));
            m_StatusBar.revalidate();
            m_StatusBar.repaint();

            // take care of possible problems at the safe
            if ( m_StateData != null && m_StateData.isLoggedIn()) {
                // If reconnection failed while a wallet session was open, that session is logged
                // out.
                doLogout();
            } 

            // show the disconnected screen
            m_WalletTabManager.queueTransition(new Integer(21));
            // Transition code 21 is queued, the same code the other connection-failure paths use,
            // and it runs on the event thread.
            SwingUtilities.invokeLater(m_Plugin);
            
        } 

    } 


   /***********************************************************
    * Class: OFSPathDescriptor
    * Desc: unwraps XMPP domain, host, port tuple
   ***********************************************************/
    protected final class OFSPathDescriptor {

        /**
         * m_IsValid is true only when the domain is non-empty and the host and port formed an
         * InetSocketAddress. m_AccessPath is null when the domain was empty, so callers must check
         * m_IsValid first.
         */
        public String m_XMPPDomain;
        public InetSocketAddress m_AccessPath;
        public boolean m_IsValid;

        /*******************************************************
        *   Constructor
        *******************************************************/
        public OFSPathDescriptor(String domain, String host, int port) {

            // check OFS domain
            if (domain == null || domain.isEmpty()) {
                // don't bother setting anything in this triple
                return;
            } 

            m_XMPPDomain = new String(domain);
            try {
                // InetSocketAddress rejects a null host or a port outside 0 to 65535 with
                // IllegalArgumentException. Such input leaves m_IsValid false. A hostname is
                // resolved here when possible.
                m_AccessPath = new InetSocketAddress(host, port);
                // if we made it here, the address is good
                m_IsValid = true;
            } catch (IllegalArgumentException iae) {
                Log.error("OFS host:port is not valid", iae);
            } 

        } 


    }



   /***********************************************************
    * Constructor (default)
    * (will instantiate main frame)
   ***********************************************************/
    public WalletClient () { 
        setTitle("AlriNex");

        // set up the logfile directory
        String home = null;
        String os = null;

        try {
            // this may throw a security excep
            os = System.getProperty("os.name");
            home = System.getProperty("user.home");
        } catch ( SecurityException se ) {
            System.err.println("Could not look up user home: "+se.getMessage());
            // fake defaults for our sandboxed purposes
            os = "Linux";
            // When the properties cannot be read, a non-Windows OS and the literal "$HOME" string
            // are used as the base path.
            home = "$HOME";
        } 

        boolean onWin = os.startsWith("Win");
        String logDir = null;
        String altLogDir = null;

        // Windows logs go under %USERPROFILE%\silentvault and fall back to the user.home path.
        // Other systems use the hidden directory ~/.alrinex with no fallback.
        if ( onWin ) {
            logDir = System.getenv("USERPROFILE") +File.separator+M_VSCSubdir;
            altLogDir = home + File.separator + M_VSCSubdir;
        } else {
            logDir = home + File.separator + '.' + M_VSCSubdir;
            altLogDir = logDir;
        } 

        // check to make sure there's a default log dir
        File logD = new File(logDir);

        if ( !logD.exists() ) {
            // create the default logging directory
            try {
                // mkdirs returning false is only reported, and construction goes on whether or not
                // the directory exists.
                if ( !logD.mkdirs() ) {
                    if ( onWin ) {
                        // check for fallback location
                        logD = new File(altLogDir);
                        if ( !logD.exists() && !logD.mkdirs() ) {
                        System.err.println("Could not create logfile directory " +
                         logDir + " or " +altLogDir);
                        } 
                    } else {
                        System.err.println("Could not create logfile directory " +logDir);
                    } 
                } 
            } catch ( SecurityException se ) {
                System.err.println("Error creating log dir: "+se.getMessage());
            } 
        } 

        // instantiate error logging
        String logFile = logD.getPath() + File.separator + "errors.log";
        // The log file path is built from the directory in use, the fallback one where it was made.
        m_Log = new Log(logFile, this);
        m_Log.Init(); 
        m_LogDir = logD;

        // instantiate login data
        m_LoginSecrets = new VsSecrets();

        // instatiate asset pricing cache
        m_PricingModule = new AssetPriceCache(this);

        // user preferences file reader
        m_UserPrefs = new VSPreferences(this);

        // read saved preferences values
        m_UserPrefs.load();           
    
        // instantiate images branding
        ImageIcon helpIcon = null;
        ImageIcon projIcon = null;
        ImageIcon svIcon = null;
        URL imgURL = getClass().getResource(M_HelpIconName);

        if ( imgURL == null ) {
            Log.error("Could not find "+M_HelpIconName);
        } else {
            helpIcon = new ImageIcon(imgURL, "help icon");
        } 
    
        // The final icon labels are assigned exactly once each. A missing resource gives a label
        // with a null icon instead of failing.
        M_HelpIcon = new JLabel(helpIcon);

        imgURL = getClass().getResource(M_VSIconName);

        if ( imgURL == null ) {
            Log.error("Could not find "+M_VSIconName);
        } else {
            projIcon = new ImageIcon(imgURL, "Voucher-Safe icon");
        } 
    
        M_VSIcon = new JLabel(projIcon);

        imgURL = getClass().getResource(M_SVIconName);

        if ( imgURL == null ) {
            Log.error("Could not find "+M_SVIconName);
        } else {
            svIcon = new ImageIcon(imgURL, "AlriNex icon");
        } 
    
        M_SVIcon = new JLabel(svIcon);

        m_ProviderManager = ProviderManager.getInstance();

        // instantiate inactivity timer
        m_TimerClass = new InactivityTimer();

        // instantiate tab managers
        m_WalletTabManager = new WTabManager(this);
        m_ExchangeTabManager = new XTabManager(this);
        m_MarketplaceTabManager = new MTabManager(this);

        // The capacity matches M_MaxOFSConfig, the most gateways that initialize can collect.
        m_AvailOFSHosts = new ArrayList<OFSPathDescriptor> ( M_MaxOFSConfig );

        // default OFS configuration
        m_OFShost = new String(M_DefaultOFShost);
        m_OFSport = M_DefaultOFSport;
        m_OFSdomain = new String(M_DefaultOFSdomain);

        M_ButtonFont = new Font("SansSerif", Font.BOLD, 12);

        m_LabelBackColor = new Color(214, 217, 223);
        // The connection listener is built here because setDefaultStatusBar borrows its label
        // font, so it must exist before any status bar update.
        m_OFSConnectListener = new OFSConnListener(this);
        m_PopupList = new HashSet<JFrame>();

        // plugin look-and-feel
        Color stndGrey = Color.LIGHT_GRAY.darker();
        // These UIManager keys are read back later, for example by the manual entry labels through
        // "standardGray".
        UIManager.put("standardGray",stndGrey);
        UIManager.put("nimbusOrange", stndGrey);

        // main frame element
        m_StatusBar = new JPanel();
        m_StatusBar.setLayout(new BoxLayout(m_StatusBar, BoxLayout.X_AXIS));
        m_StatusBar.setPreferredSize(new Dimension(525, 20));
        m_StatusBar.setVisible(true);
        m_StatusBar.setBorder(BorderFactory.createLineBorder(stndGrey, 1));
        m_StatusBar.setBackground(Color.LIGHT_GRAY);

        // frame tabbed panes
        m_TabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

    } 


   /***********************************************************
    * Method: main
    * Params: (as you would expect)
    * Effects: launches the plugin window
   ***********************************************************/
    public static void main(String[] args) {

        WalletClient vscApp = new WalletClient();

        vscApp.initialize(args);

    } 



   /***********************************************************
    * Method: initialize
    * Args: cmd-line params
   ***********************************************************/
    public void initialize(String[] args) {
        // instantiate state data
        m_StateData = new VscState();

        String propsFile = "";

        // handle cmd-line args
        for ( int iii=0; iii<args.length; ++iii ) {
            String arg = args[iii];

            if ( (arg.equals("-p")) && args.length > iii+1) {
                propsFile = args[iii+1];
            } 
        } 

        Properties propsConfig = new Properties();
        if ( propsFile != null && !propsFile.isEmpty() ) {
            // load the props file
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(propsFile);
                propsConfig.load(fis);
                fis.close();
            } catch ( FileNotFoundException fnfe ) {
                System.err.println("Could not find properties file, "+propsFile);
                // A named properties file that cannot be read is fatal. Exit code 2 means not
                // found and 3 means a read error, and the client never starts with partial
                // settings.
                System.exit(2);
            } catch ( IOException ioe ) {
                System.err.println("Error reading properties file, "+propsFile);
                System.exit(3);
            } 
        }  // from properties file

        // register provider for OFS IQs
        OFSMessageProvider ofsProvider = new OFSMessageProvider();
        // The OFS, PKS, DHT and SDS IQ providers are registered under the voucher-safe namespaces.
        // The market and vault providers below reuse the element "vsc_ofs", so the namespace alone
        // decides which provider parses a given IQ.
        m_ProviderManager.addIQProvider("vsc_ofs",
          "jabber:iq:voucher-safe#vsc-ofs", ofsProvider);

        // register PKS provider
        PKSMessageProvider pksProvider = new PKSMessageProvider();
        m_ProviderManager.addIQProvider("sys_pks",
          "jabber:iq:voucher-safe#sys-pks", pksProvider);

        // register DHT provider
        DHTMessageProvider dhtProvider = new DHTMessageProvider();
        m_ProviderManager.addIQProvider("vsc_dht",
          "jabber:iq:voucher-safe#vsc-dht", dhtProvider);

        // register SDS provider
        SDSMessageProvider sdsProvider = new SDSMessageProvider();
        m_ProviderManager.addIQProvider("vsc_sds",
          "jabber:iq:voucher-safe#vsc-sds", sdsProvider);

        // register SVM provider for IQ 
        SVGSVMMessageProvider svmProvider = new SVGSVMMessageProvider();
        m_ProviderManager.addIQProvider("vsc_ofs",
          "jabber:iq:silent-market#vsc-ofs", svmProvider);

        // register SVX provider for IQ
        SVGSVXMessageProvider svxProvider = new SVGSVXMessageProvider();
        m_ProviderManager.addIQProvider("vsc_ofs",
          "jabber:iq:silent-vault#vsc-ofs", new SVGSVXIQProvider());

        // register web message provider
        WebMessageProvider webProvider = new WebMessageProvider();
        // Message extensions are routed the same way. Each provider here matches one of the
        // message filters below by element and namespace.
        m_ProviderManager.addExtensionProvider("web_vsc",
          "jabber:message:voucher-safe#web-vsc", webProvider);

        // same for message extensions received from OFS
        m_ProviderManager.addExtensionProvider("vsc_ofs", 
          "jabber:message:silent-market#vsc-ofs", svmProvider);

        // and the same for SVX message extensions from OFS
        m_ProviderManager.addExtensionProvider("vsc_ofs", 
          "jabber:message:silent-vault#vsc-ofs", svxProvider);

        // instantiate listeners for network data
        m_OFSListener = new OFSListener(this);
        m_PKSListener = new PKSListener(this);
        m_DHTListener = new DHTListener(this);
        m_SDSListener = new SDSListener(this);
        m_SVXListener = new SVXListener(this);
        m_SVMListener = new SVMListener(this);
        m_SVMPlugin = new SVMPlugin(this);
        m_SVMPlugin.setSVMListener(m_SVMListener);
        m_SVMPlugin.setClientBlock("org.alrinex.client.SVMClientBlock");
        m_SVMPlugin.setReplyBlock("org.alrinex.client.SVMBlock");
        m_SVMPlugin.setTabManager(m_MarketplaceTabManager);
        m_WebListener = new WebListener(this);

        // instantiate message filters
        m_WebMsgFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message msg = (Message)packet;

                    // Each filter accepts only messages of type normal that carry its own
                    // extension, so chat or error messages with a similar payload never reach
                    // these listeners.
                    if (msg.getType() != Message.Type.normal) {
                        // extensions should not be part of any other type
                        return false;
                    } 

                    if (msg.getExtension("web_vsc", "jabber:message:voucher-safe#web-vsc") !=
                      null) { 
                       return true;
                    } 
                } 

                return false;
            } 
        };

        // The SVM filter passes only messages that carry the silent-market extension.
        m_SVMMsgFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message msg = (Message)packet;

                    if (msg.getType() != Message.Type.normal) {
                        // extensions should not be part of any other type
                        return false;
                    } 

                    if (msg.getExtension("vsc_ofs", "jabber:message:silent-market#vsc-ofs") !=
                      null) { 
                       return true;
                    } 
                } 

                return false;
            } 
        };

        // The SVX filter passes only messages that carry the silent-vault extension.
        m_SVXMsgFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message msg = (Message)packet;

                    if (msg.getType() != Message.Type.normal) {
                        // extensions should not be part of any other type
                        return false;
                    } 

                    if (msg.getExtension("vsc_ofs", "jabber:message:silent-vault#vsc-ofs") !=
                      null) { 
                       return true;
                    } 
                } 

                return false;
            } 
        };

        // instantiate token tracker
        m_SpentCache = new SpentTokenCache(this);

        // open network connections if directed to
        Properties props = null;
            
        try {
            // see if properties file was read
            if ( propsConfig.size() > 0 ) {
                // A properties file with at least one entry replaces the system properties
                // completely. Without one, every setting comes from -D system properties.
                props = propsConfig;
            } else {
                props = System.getProperties();
            } 

            // check for TestNet run flag
            String testNet = props.getProperty("TestNet");
            if ( testNet != null ) {
                // Any value other than "true", ignoring case, leaves the client off TestNet.
                m_TestNet = Boolean.parseBoolean(testNet);
            } 

            // see if error log should be sent to XMPP
            String edest = props.getProperty("ErrorJID");
            if ( edest != null ) {
                m_Log.setErrRecip(edest);
            } 

            // see if OFS domain, host name and port were set at cmd-line
            String propVal = props.getProperty("OFShost");
            String defOFShost = null;

            if ( propVal != null ) {
                defOFShost = new String(propVal);
            } else {
                Log.error("Missing OFS hostname property, using default");
            } 

            // A missing or non-numeric OFSport leaves this at 0, and that zero port is what the
            // descriptor below receives.
            int defOFSport = 0;

            propVal = props.getProperty("OFSport");
            if ( propVal != null ) {
                try {
                    defOFSport = Integer.parseInt(propVal);
                } catch (NumberFormatException nfe) {
                    Log.error("Invalid OFS port "+propVal, nfe);
                } 
            } else {
                Log.error("Missing OFS port property, using default");
            } 

            String xmpp = props.getProperty("OFSxmpp");
            // When OFSxmpp is missing or empty, the XMPP domain falls back to the host name.
            String defOFSXMPP = defOFShost;
            if ( xmpp != null && !xmpp.isEmpty() ) {
                defOFSXMPP = new String(xmpp);
            } else {
                Log.error("Missing OFS domain property, using default (== host)");
            }

            // A missing OFShost gives a null host. InetSocketAddress then rejects it, so no
            // primary entry is added and the numbered or built-in entries take over.
            OFSPathDescriptor defOFS = new OFSPathDescriptor(defOFSXMPP, defOFShost, defOFSport);

            if ( defOFS.m_IsValid) {
                m_AvailOFSHosts.add(defOFS);
            } 

            // Extra gateways are read from indices 1 to 9, with the names OFShost01 to OFShost09
            // and the matching OFSport0n and OFSxmpp0n. Together with the primary entry, the list
            // holds at most M_MaxOFSConfig entries, which is 10.
            for ( int ofs = 1; ofs<M_MaxOFSConfig; ++ofs ) {
                // property names are OFShost01 etc.
                String hostProp = "OFShost0"+ofs;   
                String portProp = "OFSport0"+ofs;
                String xmppProp = "OFSxmpp0"+ofs;

                String ofsHost = props.getProperty(hostProp);
                String ofsPort = props.getProperty(portProp);
                String ofsXmpp = props.getProperty(xmppProp);

                // A numbered entry is used only when all three of its properties are present. An
                // empty domain also makes it invalid.
                if ( ofsXmpp != null && ofsHost != null && ofsPort != null ) {

                    OFSPathDescriptor ofsAddr = null;
                    try {
                        ofsAddr = new OFSPathDescriptor(ofsXmpp, ofsHost, Integer.parseInt(ofsPort));
                        if ( ofsAddr.m_IsValid ) {
                            m_AvailOFSHosts.add(ofsAddr);
                        } 
                    } catch (NumberFormatException nfe) {
                        Log.error("Invalid port, "+ofsPort, nfe);
                    } catch (IllegalArgumentException iae) {
                        Log.error("Defined OFS is not valid: "
                          +ofsXmpp+":"+ofsHost+":"+ofsPort, iae);
                    }
                        
                } 
            } // from properties loop

            // make sure that at least one OFS is on the configured list
            if ( m_AvailOFSHosts.isEmpty() ) {
                // no OFS definitions from system props, use default
                defOFS = new OFSPathDescriptor(m_OFSdomain, m_OFShost, m_OFSport);
                // The built-in gateway is added only when no configured entry was valid, so the
                // list is never empty when index 0 is read below.
                m_AvailOFSHosts.add(defOFS);
            } 

            // designate ([0] or unique) OFS for default access
            m_OFSHostIndex = 0;
            // Index 0 becomes the default gateway. The host, port and domain fields always mirror
            // the selected descriptor from here on.
            defOFS = m_AvailOFSHosts.get(m_OFSHostIndex);
            InetSocketAddress defaultOFS = defOFS.m_AccessPath;
            m_OFShost = defaultOFS.getHostString();
            m_OFSport = defaultOFS.getPort();
            m_OFSdomain = defOFS.m_XMPPDomain;
            
        } catch (SecurityException se) {
            Log.error("Cannot fetch OFS domain, hostname and port from system properties", se);
        } 
            

        // connect now if user so prefers
        if ( m_UserPrefs.getConnectAtStart() ) {
            // open OFS connection
            m_OFSConnection = openOFS(m_OFSdomain, m_OFShost, m_OFSport);

            if ( m_OFSConnection == null ) {
                Log.error("Unable to open connection to OFS");
                setDefaultStatusBar();
            } else {
                // add connection listener
                m_OFSConnection.addConnectionListener(m_OFSConnectListener);

                // add web message packet listener
                m_OFSConnection.addPacketListener(m_WebListener, m_WebMsgFilter);

                // install the default SVM listener
                setSVMListener(null);

                m_OFSConnection.addPacketListener(m_SVXListener, m_SVXMsgFilter);

                // perform disco for possible additional SVM/SVX/etc components
                if ( !doDisco() ) {
                    Log.error("Error doing SVX/SVM discovery");
                } 
	
                m_PricingModule.initPriceFetching();
            } 
        } else {
            setDefaultStatusBar();
        }

        // create and start inactivity timer thread (check every minute)
        m_InactivityTimer = new Timer("inactivity");
        // The first check comes 60 s after start and later checks follow every 60 s, so a logout
        // can happen up to a minute after the inactivity limit passes.
        m_InactivityTimer.schedule(m_TimerClass, 60000L, 60000L);
        
	/**
         *  Plop the GUI on the AWT event queue
	 */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The UI is built on the event thread. Pricing starts only after initUI has made
                // the frame.
                initUI();
                m_PricingModule.run();
            } 
        });

    } 


   /***********************************************************
    * Method: shutdown
    * Params:
    * Effects: provides canonical client shutdown activities
   ***********************************************************/
    public void shutdown() {
 
        // deallocate timer
        if ( m_InactivityTimer != null ) {
            // The inactivity timer is cancelled first so that a tick cannot log out or disconnect
            // while the fields below are being torn down.
            m_InactivityTimer.cancel();
            m_InactivityTimer = null;
        }

        // Once the state is null, the timer task and every logged-in check treat the client as
        // logged out. Callers that want a clean logout must therefore call doLogout before
        // shutdown.
        m_StateData = null;

        // deregister IQ providers
        m_ProviderManager.removeIQProvider("vsc_ofs",
          "jabber:iq:voucher-safe#vsc-ofs");
        // The IQ providers are removed by the same element and namespace pairs they were
        // registered under in initialize. Three of them share the element "vsc_ofs" and differ
        // only by namespace.
        m_ProviderManager.removeIQProvider("sys_pks",
          "jabber:iq:voucher-safe#sys-pks");
        m_ProviderManager.removeIQProvider("vsc_dht",
          "jabber:iq:voucher-safe#vsc-dht");
        m_ProviderManager.removeIQProvider("vsc_sds",
          "jabber:iq:voucher-safe#vsc-sds");
        m_ProviderManager.removeIQProvider("vsc_ofs",
          "jabber:iq:silent-market#vsc-ofs");
        m_ProviderManager.removeIQProvider("vsc_ofs",
          "jabber:iq:silent-vault#vsc-ofs");

        // deregister message providers
        m_ProviderManager.removeExtensionProvider("web_vsc",
          "jabber:message:voucher-safe#web-vsc");
        m_ProviderManager.removeExtensionProvider("vsc_ofs", 
          "jabber:message:silent-market#vsc-ofs");
        m_ProviderManager.removeExtensionProvider("vsc_ofs", 
          "jabber:message:silent-vault#vsc-ofs");


        // destroy connections and listeners
        if ( m_OFSConnection != null ) {
            // The OFS connection is closed before the listener references are cleared, because
            // doDisconnect removes those same listeners from the connection.
            doDisconnect();
        } 
        m_OFSListener = null;
        m_AvailOFSHosts.clear();
        
        // close aux sessions
        if ( m_PKSListener != null ) {
            m_PKSListener.closePKSConnection();
        } 
        m_PKSListener = null;

        if ( m_DHTListener != null ) {
            m_DHTListener.closeDHTConnection();
        } 
        m_DHTListener = null;

        if ( m_SDSListener != null ) {
            m_SDSListener.closeSDSConnection();
        } 
        m_SDSListener = null;

        m_WebListener = null;
        m_WebMsgFilter = null;
        m_SVMMsgFilter = null;
        m_SVXMsgFilter = null;

        m_SVMListener = null;
        m_SVXListener = null;

        // release the provider manager
        m_ProviderManager = null;

        // deallocate tabbed panes
        m_WalletTabManager.deallocatePanes();
        m_WalletTabManager = null;
        m_ExchangeTabManager.deallocatePanes();
        m_ExchangeTabManager = null;
        m_MarketplaceTabManager.deallocatePanes();
        m_MarketplaceTabManager = null;
        
        // synch spent tokens
        if ( m_SpentCache != null ) {
            // Spent tokens are synced after the network teardown and before the secrets are reset.
            m_SpentCache.syncSpentTokens();
        } 

        // deallocate login data
        resetSecrets();

        // de-init error logging
        m_Log.deInit();

        // Logging is de-initialised last, so every earlier shutdown step can still log errors.
        return;

    } 



   /***********************************************************
    * Method: resetSecrets
    * Params:
    * Effects: creates fresh VsSecrets object
   ***********************************************************/
    public void resetSecrets() {
        m_LoginSecrets = new VsSecrets();
    } 


   /***********************************************************
    * Method: initUI
    * Params:
    * Effects: sets up main application frame
   ***********************************************************/
    private void initUI() {

        // instantiate main frame
        // (may want to compose this hierarchically one day)
        setLayout(new GridLayout());

        // application EXIT hooks
        addWindowListener(new WinCloser());
        // Closing the window also goes through WinCloser, which exits the process. The dispose
        // setting therefore only frees the frame.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // main window size
        Dimension appSz = new Dimension(540, 540);
        setPreferredSize(appSz);
        GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = g.getCenterPoint();

        // The frame is centred on the screen's centre point. For example, a 1920×1080 screen with
        // centre (960, 540) and a 540×540 window gives a top-left corner of (690, 270).
        double centerX = center.getX() - appSz.getWidth()/2;
        double centerY = center.getY() - appSz.getHeight()/2;

        Point topLeft = new Point((int)centerX, (int)centerY);

        setLocation(topLeft);

        g.preferProportionalFonts();

        JPanel contents = new JPanel();
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));

        // Tab order matters. The mnemonics use indices 0 to 2, and setSVMTabManager replaces the
        // component at index 2, which must stay the marketplace tab.
        m_TabbedPane.addTab("Wallet ", M_VSIcon.getIcon(), m_WalletTabManager, 
          "Perform wallet operations");
        m_TabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

        m_TabbedPane.addTab("Exchanges ", M_SVIcon.getIcon(), m_ExchangeTabManager, 
          "AlriNex Exchange operations");
        m_TabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

        m_TabbedPane.addTab("Marketplaces ", M_SVIcon.getIcon(), m_MarketplaceTabManager, 
         "AlriNex Market operations");
        m_TabbedPane.setMnemonicAt(2, KeyEvent.VK_3);


        // disable drop targets (for data import)
        contents.setDropTarget(null);
        m_WalletTabManager.setDropTarget(null);
        m_ExchangeTabManager.setDropTarget(null);
        m_MarketplaceTabManager.setDropTarget(null);
        m_TabbedPane.setDropTarget(null);
        m_StatusBar.setDropTarget(null);
        this.setDropTarget(null);

        contents.add(m_TabbedPane);
        contents.add(m_StatusBar);

        contents.setBorder(null);
        this.add(contents);

        /**************** pre-make popups ********************/

        WalletClient SC = this;

        // manual entry of OFS
        m_ManualHost = new JTextField(32);
        m_ManualHost.setDropTarget(null);
        m_ManualHost.setHorizontalAlignment(JTextField.LEFT);
        m_ManualHost.setToolTipText("Enter hostname or dotted quad IP address");

        m_ManualPort = new JTextField(6);
        m_ManualPort.setDropTarget(null);
        m_ManualPort.setHorizontalAlignment(JTextField.LEFT);
        m_ManualPort.setToolTipText("Enter integer port number at host");

        m_ManualXMPP = new JTextField(24);
        m_ManualXMPP.setDropTarget(null);
        m_ManualXMPP.setHorizontalAlignment(JTextField.LEFT);
        m_ManualXMPP.setToolTipText("Enter XMPP domain (defaults to host if left blank)");

        /***********  main menu bar ********/
        JMenuBar menuBar = new JMenuBar();
        menuBar.setLayout(new BoxLayout(menuBar, BoxLayout.X_AXIS));

        // File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        // menu preferences
        m_PreferencesAction = new AbstractAction("Preferences") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
   
                    m_WalletTabManager.queueTransition(new Integer(19));
                    m_WalletTabManager.makeTransition();

                } 
              };

        JMenuItem prefItem = new JMenuItem(m_PreferencesAction);
        prefItem.setMnemonic(KeyEvent.VK_P);
        prefItem.setIcon(SparkRes.getImageIcon("PREFERENCES_IMAGE"));
        fileMenu.add(prefItem);

        // menu exit
        m_ExitAction = new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                if (m_StateData != null && m_StateData.isLoggedIn()) {
                    doLogout();
                } 
                
                shutdown();

                System.exit(0);

              } 
          };

        JMenuItem exitItem = new JMenuItem(m_ExitAction);
        exitItem.setMnemonic(KeyEvent.VK_E);
        exitItem.setIcon(SparkRes.getImageIcon("SMALL_DELETE"));
        fileMenu.add(exitItem);

        menuBar.add(fileMenu);

        menuBar.add(Box.createHorizontalStrut(10));

        // manual connect action
        m_ManualConnectAction = new AbstractAction("Manual Connect") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // check host
                String connErr = "cannot connect to manual coordinates";

                String hTxt = m_ManualHost.getText();
                // A host without a dot is rejected, which also covers an empty field.
                if ( hTxt.indexOf('.') == -1 ) {
                    // at one point, may want more sophisticated error check patterns
                    m_WalletTabManager.showError(connErr, "host or IP missing or invalid");
                    return;
                } 

                String dTxt = m_ManualXMPP.getText();
                // A blank XMPP domain defaults to the host text and must then contain a dot as
                // well.
                if ( dTxt.isEmpty() ) {
                    // default to hostname
                    dTxt = hTxt;
                } 
                if ( dTxt.indexOf('.') == -1 ) {
                    m_WalletTabManager.showError(connErr, "XMPP domain is invalid");
                    return;
                } 

                String pTxt = m_ManualPort.getText();
                Integer port = null;

                try {
                    // A non-integer port is rejected here, zero or negative just below, and values
                    // above 65535 by InetSocketAddress through m_IsValid.
                    port = Integer.parseInt(pTxt);
                } catch (NumberFormatException nfe) { 
                    m_WalletTabManager.showError(connErr, "port number is not an integer");
                    return;
                } 
                if ( port.intValue() <= 0 ) {
                    m_WalletTabManager.showError(connErr, 
                               "port number must be greater than 0");
                    return;
                } 

                // at this point, host, domain and port should be okay
                OFSPathDescriptor manualPath = new OFSPathDescriptor(dTxt, hTxt, port);

                if ( !manualPath.m_IsValid ) {
                    m_WalletTabManager.showError(connErr, 
                       "manual coordinates are not valid");
                    return;
                }

                XMPPConnection manualConn;

                // An open connection is replaced only when the connect-at-start preference is on.
                // In that case any session is logged out and the link closed before the new
                // connect. A dead connection is always dropped.
                if ( m_OFSConnection != null && m_OFSConnection.isConnected() ) {
                    // if using default connect sequence, allow overwrite
                    if ( !m_UserPrefs.getConnectAtStart() ) {
                        // we already have a connection
                        m_WalletTabManager.showError(connErr, "you are already connected",
                       "please disconnect first");
                        return;
                    } 

                    if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                        doLogout();
                    } 
                    doDisconnect();
                } 
                doDisconnect();

                manualConn = openOFS(manualPath.m_XMPPDomain, 
                   manualPath.m_AccessPath.getHostString(), 
                   manualPath.m_AccessPath.getPort());

                if ( manualConn == null ) {
                    m_WalletTabManager.showError(connErr, "connection failed",
                       "please check coordinates");
                    m_WalletTabManager.queueTransition(new Integer(21));
                    m_WalletTabManager.makeTransition();
                    setDefaultStatusBar();

                } else { 
                    // The active host, port and domain fields are updated only after the manual
                    // connection opened. On failure the previous coordinates stay in place.
                    m_OFSConnection = manualConn;
                    m_OFShost = manualPath.m_AccessPath.getHostString();
                    m_OFSport = manualPath.m_AccessPath.getPort();
                    m_OFSdomain = manualPath.m_XMPPDomain;

                    // add connection listener
                    m_OFSConnection.addConnectionListener(m_OFSConnectListener);

                    // add web message packet listener
                    m_OFSConnection.addPacketListener(m_WebListener, m_WebMsgFilter);

                    // install the default SVM listener
                    setSVMListener(null);

                    m_OFSConnection.addPacketListener(m_SVXListener, m_SVXMsgFilter);

                    // The entry window is closed only on success, so the user can fix the fields
                    // after a failed attempt.
                    deregisterPopup(m_ManualEntry);
                    m_ManualEntry.dispose();

                    // perform disco for possible additional SVM/SVX/etc components
                    if ( !doDisco() ) {
                        Log.error("Error doing SVX/SVM discovery");
                    } 
	
                    // plop on pricing module
                    if ( m_PricingModule == null ) {
                        m_PricingModule = new AssetPriceCache(SC);
                    } 
                    m_PricingModule.run();
                    m_PricingModule.initPriceFetching();

                    // finalize main screen display
                    m_WalletTabManager.queueTransition(new Integer(1));
                    m_WalletTabManager.makeTransition();

                } 
            } 
        };


        // connection menu
        JMenu connMenu = new JMenu("Connection ");
        connMenu.setMnemonic(KeyEvent.VK_C);

        // OFS gateway choices prepared sub-menu
        JMenu ofsSelectMenu = new JMenu("Select OFS Gateway ");
        ofsSelectMenu.setIcon
           (SparkRes.getImageIcon("ADDRESS_BOOK_16x16"));

        ButtonGroup bGroup = new ButtonGroup();

        // create radio buttons for each pre-set OFS gateway
        for ( int ofsIdx=0; ofsIdx<m_AvailOFSHosts.size(); ++ofsIdx ) {
            final OFSPathDescriptor ofsAddr = m_AvailOFSHosts.get(ofsIdx);

            AbstractAction selectAction = new AbstractAction(ofsAddr.m_AccessPath.getHostString()+":"+
              ofsAddr.m_AccessPath.getPort()) {

                @Override
                public void actionPerformed(ActionEvent actionEvent) {

                    // change the default index
                    Object idxObj = getValue("index");
                    // The list index is stored as the action's "index" value. Out-of-range values
                    // are ignored and keep the current selection.
                    if ( idxObj != null && idxObj instanceof Integer ) {
                        Integer oIdx = (Integer)idxObj;
                        int idx = oIdx.intValue();
                        if ( idx >= 0 && idx < m_AvailOFSHosts.size() ) {
                            m_OFSHostIndex = oIdx.intValue();
                        } 
                    } 

                    // if user opts for automatic gateway connection
                    // fire off connect now
                    if ( m_UserPrefs.getConnectAtStart() ) {
                        // With connect-at-start on, picking a gateway logs out, disconnects and
                        // reconnects straight away through the Connect action. With it off, only
                        // the selection changes.
                        if ( m_OFSConnection != null && m_OFSConnection.isConnected() ) {
                            // we already have a connection, so close it
                            if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                                doLogout();
                            } 
                            doDisconnect();
                        } 

                        ActionEvent trigger = new ActionEvent(this, 0, "AUTOCONNECT");
                        m_ConnectAction.actionPerformed(trigger);
                    } 
                } 
            };
           
            // The index stored here is the position of this descriptor in m_AvailOFSHosts when the
            // menu was built.
            selectAction.putValue("index", new Integer(ofsIdx));
            JRadioButtonMenuItem ofsButton = new JRadioButtonMenuItem(selectAction);
            bGroup.add(ofsButton);

            if ( ofsIdx == m_OFSHostIndex ) {
                // set default OFS selection
                ofsButton.setSelected(true);
            } else {
                ofsButton.setSelected(false);

            } 

            ofsSelectMenu.add(ofsButton);

        } 

        AbstractAction manualEntry = new AbstractAction("Manual Entry") {
             @Override
             public void actionPerformed(ActionEvent actionEvent) {

                  // Any earlier entry window is disposed and unregistered before a new one is
                  // built. The shared text fields keep what was last typed.
                  if ( m_ManualEntry != null ) {
                      deregisterPopup(m_ManualEntry);
                      m_ManualEntry.dispose();
                  }
                   
                            
                  m_ManualEntry = new JFrame("Manual Entry of Network Gateway");
                  m_ManualEntry.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                  m_ManualEntry.setSize(new Dimension(350, 250));
                  m_ManualEntry.setLocationRelativeTo(SC);
                  // The window is registered so that doLogout disposes it if it is still open.
                  registerPopup(m_ManualEntry);

                  JPanel ofsPane = new JPanel();
                  ofsPane.setLayout(new BoxLayout(ofsPane, BoxLayout.Y_AXIS));
                  
                  ofsPane.add(Box.createVerticalStrut(20));

                  Color sGrey = UIManager.getColor("standardGray");

                  JLabel hostLab = new JLabel("Gateway host or IP:");

                  Dimension lineSz = new Dimension(300, 25);

                  JPanel hostPane = new JPanel();
                  hostPane.setLayout(new BoxLayout(hostPane, BoxLayout.X_AXIS));
                  hostPane.setPreferredSize(lineSz);
                  hostPane.add(Box.createHorizontalStrut(10));
                  Font labFont = new Font("SansSerif", Font.PLAIN, 12);
                  hostLab.setFont(labFont);
                  hostLab.setForeground(sGrey);
                  hostLab.setHorizontalAlignment(JLabel.LEFT);

                  hostPane.add(hostLab);
                  hostPane.add(Box.createHorizontalStrut(30));
                  hostPane.add(m_ManualHost);
                  hostPane.add(Box.createHorizontalStrut(10));
                  ofsPane.add(hostPane);

                  ofsPane.add(Box.createVerticalStrut(20));

                  JPanel portPane = new JPanel();
                  portPane.setLayout(new BoxLayout(portPane,BoxLayout.X_AXIS));
                  portPane.setPreferredSize(lineSz);
                  portPane.add(Box.createHorizontalStrut(10));
                  JLabel portLab = new JLabel("Port number:");
                  portLab.setFont(labFont);
                  portLab.setForeground(sGrey);
                  portLab.setHorizontalAlignment(JLabel.LEFT);
                  portPane.add(portLab);
                  portPane.add(Box.createHorizontalStrut(65));
                  portPane.add(m_ManualPort);
                  portPane.add(Box.createHorizontalStrut(10));
                  ofsPane.add(portPane);

                  ofsPane.add(Box.createVerticalStrut(20));

                  JPanel xmppPane = new JPanel();
                  xmppPane.setLayout(new BoxLayout(xmppPane,BoxLayout.X_AXIS));
                  xmppPane.setPreferredSize(lineSz);
                  xmppPane.add(Box.createHorizontalStrut(10));
                  JLabel xmppLab = new JLabel("XMPP domain:");
                  xmppLab.setFont(labFont);
                  xmppLab.setForeground(sGrey);
                  xmppLab.setHorizontalAlignment(JLabel.LEFT);
                  xmppPane.add(xmppLab);
                  xmppPane.add(Box.createHorizontalStrut(60));
                  xmppPane.add(m_ManualXMPP);
                  xmppPane.add(Box.createHorizontalStrut(10));
                  ofsPane.add(xmppPane);

                  ofsPane.add(Box.createVerticalStrut(20));

                  JPanel buttonPane = new JPanel();
                  buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
                  buttonPane.add(Box.createHorizontalStrut(20));

                  AbstractAction cancelAction = new AbstractAction("Cancel") {
                      @Override
                      public void actionPerformed(ActionEvent ae) {

                         deregisterPopup(m_ManualEntry);
                         m_ManualEntry.dispose();

                      } 
                  };

                  JButton cancel = new JButton(cancelAction);
                  cancel.setFont(M_ButtonFont);
                  cancel.setToolTipText("Abort manual entry");
                  buttonPane.add(cancel);
                  buttonPane.add(Box.createHorizontalStrut(50));

                  JButton connect = new JButton(m_ManualConnectAction);
                  connect.setToolTipText("Click here to connect to your manually specified network gateway");
                  connect.setFont(M_ButtonFont);
                  buttonPane.add(connect);

                  ofsPane.add(buttonPane);
 
                  ofsPane.add(Box.createVerticalStrut(20));
                                   
                  // add all the bits to our frame
                  m_ManualEntry.add(ofsPane);

                  // make it visible
                  m_ManualEntry.setVisible(true);

              } 
        };
            
        // add "manual" gateway entry option
        JRadioButtonMenuItem manualButton = new JRadioButtonMenuItem(manualEntry);
        manualButton.setSelected(false);
        bGroup.add(manualButton);
        ofsSelectMenu.add(manualButton);

        connMenu.add(ofsSelectMenu);

        m_ConnectAction = new AbstractAction("Connect") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Connect is refused while a live connection exists. A dead but non-null
                // connection is dropped, as Disconnect drops it, before the new one opens.
                if ( m_OFSConnection != null && m_OFSConnection.isConnected() ) {
                    // we already have a connection
                    m_WalletTabManager.showInfo("You are already connected");

                    return;
                } 
                doDisconnect();

                // The active fields are loaded from the selected gateway each time, so a choice
                // made in the Select menu takes effect on the next connect.
                OFSPathDescriptor ofsAddr = m_AvailOFSHosts.get(m_OFSHostIndex);

                m_OFShost = ofsAddr.m_AccessPath.getHostString();
                m_OFSport = ofsAddr.m_AccessPath.getPort();
                m_OFSdomain = ofsAddr.m_XMPPDomain;
                m_OFSConnection = openOFS(m_OFSdomain, m_OFShost, m_OFSport);

                if ( m_OFSConnection == null ) {
                    m_WalletTabManager.queueTransition(new Integer(21));
                    m_WalletTabManager.makeTransition();
                    setDefaultStatusBar();

                } else { 

                    // add connection listener
                    m_OFSConnection.addConnectionListener(m_OFSConnectListener);

                    // add web message packet listener
                    m_OFSConnection.addPacketListener(m_WebListener, m_WebMsgFilter);

                    setSVMListener(null);

                    m_OFSConnection.addPacketListener(m_SVXListener, m_SVXMsgFilter);

                    // perform disco for possible additional SVM/SVX/etc components
                    if ( !doDisco() ) {
                        Log.error("Error doing SVX/SVM discovery");
                    } 

                    // plop on pricing module
                    if ( m_PricingModule == null ) {
                        m_PricingModule = new AssetPriceCache(SC);
                    } 
                    m_PricingModule.run();
                    m_PricingModule.initPriceFetching();

                    // finalize main screen display
                    m_WalletTabManager.queueTransition(new Integer(1));
                    m_WalletTabManager.makeTransition();
                } 
	    } 
        };

        
        JMenuItem connectItem = new JMenuItem(m_ConnectAction);
        connectItem.setMnemonic(KeyEvent.VK_C);
        connectItem.setIcon(SparkRes.getImageIcon("DOOR_IMAGE"));
        connMenu.add(connectItem);
        
        // disconnect from OFS
        m_DisconnectAction = new AbstractAction("Disconnect") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Disconnect needs only a non-null connection, so it also clears one that has
                // already dropped.
                if ( m_OFSConnection != null ) {
                    // if there is existing long-term state, sync and close it
                    if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                        doLogout();
                    } 
                    doDisconnect();

                    m_WalletTabManager.queueTransition(new Integer(21));
                    m_WalletTabManager.makeTransition();

                } else {
                    // not connected, so nothing to disconnect
                    m_WalletTabManager.showInfo("You are already disconnected");
                } 
            } 
        };

        JMenuItem disconnItem = new JMenuItem(m_DisconnectAction);
        disconnItem.setMnemonic(KeyEvent.VK_D);
        disconnItem.setIcon(SparkRes.getImageIcon("CLOSE_IMAGE"));
        connMenu.add(disconnItem);
        
        menuBar.add(connMenu);

        menuBar.add(Box.createHorizontalStrut(10));

        // advanced menu
        JMenu advMenu = new JMenu("Advanced ");
        advMenu.setMnemonic(KeyEvent.VK_A);

        // show JID
        m_ShowJIDAction = new AbstractAction("Show JID") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if ( m_OFSConnection != null && m_OFSConnection.isConnected() ) { 
                    JFrame jPop = new JFrame("Your Jabber ID");
                    jPop.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                    JTextArea jid = new JTextArea(9, 30);
                    jid.setEditable(false);
                    jid.setLineWrap(true);
                    jid.setFont(new Font("SansSerif", Font.PLAIN, 12));
                    jid.setWrapStyleWord(true);
                    StringBuilder jidTxt = new StringBuilder(128);
                    jidTxt.append("Your current Jabber ID (JID) is:\n\n");
                    String userJID = m_OFSConnection.getUser();
                    // The resource part after the last '/' is dropped from the full JID. For
                    // example, "anon@host/res" becomes "anon@host".
                    int slash = userJID.lastIndexOf('/');
                    jidTxt.append(userJID.substring(0, slash)+"\n\n");
                    jidTxt.append("You may be asked for this to make a payment on ");
                    jidTxt.append("a website which accepts vouchers.\n");
                    jid.setText(jidTxt.toString());
                    jPop.add(jid);
                    jPop.setSize(new Dimension(230,150));  
                    jPop.setLocationRelativeTo(menuBar);
                    jPop.setVisible(true);
                    registerPopup(jPop);
                }  else {
                    // not online, so we don't care about JID
                    m_WalletTabManager.showInfo("You are not presently connected");
                } 
           } 
        };

        JMenuItem jidItem = new JMenuItem(m_ShowJIDAction);
        jidItem.setMnemonic(KeyEvent.VK_J);
        jidItem.setIcon(SparkRes.getImageIcon("SMALL_USER1_INFORMATION"));
        jidItem.setToolTipText("Display your anonymous Jabber connect ID");
        advMenu.add(jidItem);
        
        // get JID
        m_GetJIDAction = new AbstractAction("Get JID") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if ( m_OFSConnection != null && m_OFSConnection.isConnected() ) {
                    String userJID = m_OFSConnection.getUser();
                    int slash = userJID.lastIndexOf('/');
                    // The bare JID without the resource goes to the system clipboard, with the
                    // selection itself as clipboard owner.
                    StringSelection ss = new StringSelection(userJID.substring(0, slash));
                    Toolkit tk = Toolkit.getDefaultToolkit();
                    Clipboard sysClip = tk.getSystemClipboard();
                    sysClip.setContents(ss, ss);
                    m_WalletTabManager.showInfo("Your JID has been copied to the clipboard.\nYou may use"+
                     " this to make a payment on a website which accepts vouchers.");

                }  else {
                    // not online, so we don't care about JID
                    m_WalletTabManager.showInfo("You are not presently connected");
                } 
            } 
        };

        JMenuItem jidItem2 = new JMenuItem(m_GetJIDAction);
        jidItem2.setMnemonic(KeyEvent.VK_G);
        jidItem2.setIcon(SparkRes.getImageIcon("NOTEBOOK_IMAGE"));
        jidItem2.setToolTipText("Copy your anonymous Jabber connect ID to the clipboard");
        advMenu.add(jidItem2);
        
        // show prices
        m_ShowPricesAction = new AbstractAction("Show Prices") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                    // fire wallet transition to pricing pane
                    m_WalletTabManager.queueTransition(new Integer(27));
                    m_WalletTabManager.makeTransition();
                }  else {
                    // no prices without a safe
                    m_WalletTabManager.showError("cannot display prices", "not logged in",
                                     "please log into your wallet first");
                } 
            } 
        };

        JMenuItem pricesItem = new JMenuItem(m_ShowPricesAction);
        pricesItem.setMnemonic(KeyEvent.VK_P);
        pricesItem.setToolTipText("Display current gold prices");
        pricesItem.setIcon(SparkRes.getImageIcon("DOWN_ARROW_IMAGE"));
        advMenu.add(pricesItem);
        
        // show tokens
        m_ShowTokensAction = new AbstractAction("Show Tokens") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                    JFrame tPop = new JFrame("Snapshot of Tokens in "+
                     m_LoginSecrets.getVSnumber());
                    tPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    JTable tokTab = m_WalletTabManager.getHomePane().getTokenTable();
                    JScrollPane js = new JScrollPane(tokTab);
                    tPop.setMinimumSize(new Dimension(455,250));
                    tPop.setPreferredSize(new Dimension(610, 400));
                    tPop.add(js);
                    tPop.setLocationRelativeTo(m_WalletTabManager);
                    tPop.setVisible(true);
                    registerPopup(tPop);
                }  else {
                    // not logged in, so no total holdings display
                    m_WalletTabManager.showInfo("You are not logged in to a wallet");
                } 
            } 
        };

        JMenuItem tokensItem = new JMenuItem(m_ShowTokensAction);
        tokensItem.setMnemonic(KeyEvent.VK_T);
        tokensItem.setToolTipText("Display the actual tokens in your safe");
        tokensItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));
        advMenu.add(tokensItem);
        
        // validate
        m_ValidateAction = new AbstractAction("Validate") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // close any open menu pane popups
                MenuPane mp = m_WalletTabManager.getMenuPane();
                if ( mp != null ) {
                    mp.closeVoucherPopup();
                } 

                if ( m_StateData != null && m_StateData.isLoggedIn() ) {

                    m_WalletTabManager.queueTransition(new Integer(24));
                    m_WalletTabManager.makeTransition();

                }  else {
                    // not logged in
                    m_WalletTabManager.showError("cannot validate", "not logged in",
                                 "you must log into your wallet first");
                } 
            } 
        };

        JMenuItem validateItem = new JMenuItem(m_ValidateAction);
        validateItem.setMnemonic(KeyEvent.VK_V);
        validateItem.setToolTipText("Re-validate a voucher");
        validateItem.setIcon(SparkRes.getImageIcon("CIRCLE_CHECK_IMAGE"));
        advMenu.add(validateItem);

        // split proc
        m_SplitAction = new AbstractAction("Split") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // close any open menu pane popups
                MenuPane mp = m_WalletTabManager.getMenuPane();
                if ( mp != null ) {
                    mp.closeVoucherPopup();
                } 

                if ( m_StateData != null && m_StateData.isLoggedIn() ) {

                    m_WalletTabManager.queueTransition(new Integer(25));
                    m_WalletTabManager.makeTransition();

                }  else {
                    // not logged in
                    m_WalletTabManager.showError("cannot split", "not logged in",
                                 "you must log into your wallet first");
                } 
            } 
        };

        JMenuItem splitItem = new JMenuItem(m_SplitAction);
        splitItem.setMnemonic(KeyEvent.VK_S);
        splitItem.setToolTipText("Split a voucher into smaller vouchers");
        splitItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_ADD"));
        advMenu.add(splitItem);

        // merge proc
        m_MergeAction = new AbstractAction("Merge") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // close any open menu pane popups
                MenuPane mp = m_WalletTabManager.getMenuPane();
                if ( mp != null ) {
                    mp.closeVoucherPopup();
                } 

                if ( m_StateData != null && m_StateData.isLoggedIn() ) {

                    m_WalletTabManager.queueTransition(new Integer(26));
                    m_WalletTabManager.makeTransition();

                }  else {
                    // not logged in
                    m_WalletTabManager.showError("cannot merge", "not logged in",
                                 "you must log into your wallet first");
                } 
            } 
        };

        JMenuItem mergeItem = new JMenuItem(m_MergeAction);
        mergeItem.setMnemonic(KeyEvent.VK_M);
        mergeItem.setToolTipText("Consolidate vouchers into one");
        mergeItem.setIcon(SparkRes.getImageIcon("FUNNEL_DOWN_16x16"));
        advMenu.add(mergeItem);

        // purchase tokens
        AbstractAction purchTok = new AbstractAction("Buy Tokens") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // close any open menu pane popups
                MenuPane mp = m_WalletTabManager.getMenuPane();
                if ( mp != null ) {
                    mp.closeVoucherPopup();
                } 

                if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                    // fire wallet transition to coordination pane
                    m_WalletTabManager.queueTransition(new Integer(35));
                    m_WalletTabManager.makeTransition();

                }  else {
                    // no tokens without a safe
                    m_WalletTabManager.showError("cannot buy tokens", "not logged in",
                                     "you must log into your wallet first");
                } 
            } 
        };


        JMenuItem purchItem = new JMenuItem(purchTok);
        purchItem.setMnemonic(KeyEvent.VK_B);
        purchItem.setToolTipText("Purchase tokens manually");
        purchItem.setIcon(SparkRes.getImageIcon("SMALL_AGENT_IMAGE"));
        advMenu.add(purchItem);
        
        // expired vouchers

        m_ExpiredAction = new AbstractAction("Expired Vouchers") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // close any open menu pane popups
                MenuPane mp = m_WalletTabManager.getMenuPane();
                if ( mp != null ) {
                    mp.closeVoucherPopup();
                } 

                if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                    m_WalletTabManager.queueTransition(new Integer(32));
                    m_WalletTabManager.makeTransition();

                }  else {
                    // not logged in
                    m_WalletTabManager.showError("cannot process expired vouchers", "not logged in",
                                 "please log into your wallet first");
                } 
            } 
	};

        JMenuItem expiredItem = new JMenuItem(m_ExpiredAction);
        expiredItem.setMnemonic(KeyEvent.VK_X);
        expiredItem.setToolTipText("Deal with any expired vouchers");
        expiredItem.setIcon(SparkRes.getImageIcon("RED_FLAG_16x16"));
        advMenu.add(expiredItem);
        
        // close safe
        m_CloseSafeAction = new AbstractAction("Close Safe") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if ( m_StateData != null && m_StateData.isLoggedIn() ) {
                    // fire wallet transition to CloseSafe action
                    m_WalletTabManager.queueTransition(new Integer(16));
                    m_WalletTabManager.makeTransition();
                }  else {
                    // nothing to close without a safe
                    m_WalletTabManager.showError("cannot close wallet", "not logged in",
                       "you must log into your wallet first");
                } 
            } 
        };

	    
        JMenuItem closeItem = new JMenuItem(m_CloseSafeAction);
        closeItem.setMnemonic(KeyEvent.VK_C);
        closeItem.setToolTipText("Close out your wallet");
        closeItem.setIcon(SparkRes.getImageIcon("BRICKWALL_IMAGE"));
        advMenu.add(closeItem);
        
        menuBar.add(advMenu);

        menuBar.add(Box.createHorizontalStrut(10));

        // help menu
        JMenu helpMenu = new JMenu("Help ");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        // voucher tutorials
        m_TutorialHelpAction = new AbstractAction("Tutorials") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                m_WalletTabManager.queueTransition(new Integer(37));
                m_WalletTabManager.makeTransition();

            } 
        };

        JMenuItem tutorialsItem = new JMenuItem(m_TutorialHelpAction);
        tutorialsItem.setMnemonic(KeyEvent.VK_T);
        tutorialsItem.setToolTipText("Go to user tutorials");
        tutorialsItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));
        helpMenu.add(tutorialsItem);

        // about
        m_AboutAction = new AbstractAction("About") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                JFrame vPop = new JFrame("VSC Version Info");
                vPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                JTextArea version = new JTextArea(4, 50);
                version.setEditable(false);
                version.setLineWrap(true);
                version.setFont(new Font("SansSerif", Font.PLAIN, 12));
                version.setWrapStyleWord(true);
                version.setText("\n"+M_Version+"\n");
                vPop.add(version);
                vPop.setSize(new Dimension(280,90));	
                vPop.setLocationRelativeTo(menuBar);
                vPop.setVisible(true);
                registerPopup(vPop);

            } 
        };

        JMenuItem aboutItem = new JMenuItem(m_AboutAction);
        aboutItem.setMnemonic(KeyEvent.VK_A);
        aboutItem.setToolTipText("Show version info");
        URL imgURL = getClass().getResource(M_InfoIconName);
        ImageIcon infoIcon = new ImageIcon(imgURL, "info icon");

        aboutItem.setIcon(infoIcon);
        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);

        menuBar.add(Box.createHorizontalStrut(140));

        // logout (in top-right so its easy to reach)
        m_LogoutAction = new AbstractAction("Logout") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Logout is allowed only for a logged-in session. It always disconnects from OFS
                // as well.
                if ( m_StateData != null && m_StateData.isLoggedIn() ) {

                    doLogout();
                    doDisconnect();
 
                    // re-show gateway selection screen
                    m_WalletTabManager.queueTransition(new Integer(21));
                    m_WalletTabManager.makeTransition();

                }  else {
                    // not logged in, so not to worry
                    m_WalletTabManager.showInfo("You are not logged into a wallet");
                } 
            } 
        };

        JMenuItem logoutItem = new JMenuItem(m_LogoutAction);
        logoutItem.setToolTipText("Log out of your wallet");
        logoutItem.setOpaque(false);
        // The glue on both sides keeps the Logout item pushed to the right of the menu bar as the
        // window resizes.
        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(logoutItem);
        menuBar.add(Box.createHorizontalGlue());

        setJMenuBar(menuBar);
        pack();
        setVisible(true);

        // kick off main panel
        if ( m_OFSConnection != null ) {
           // The first wallet screen depends on whether the startup connection succeeded.
           m_WalletTabManager.queueTransition(new Integer(1));
        } else {
           m_WalletTabManager.queueTransition(new Integer(21));
        } 

        // The queued transition runs through run() on a new thread once the frame is visible.
        new Thread(this).start();
 
    } 


   /***********************************************************
    * Accessor: getVscState (retrieves private data)
   ***********************************************************/
    public VscState getVscState() {
        return m_StateData;
    }


   /***********************************************************
    * Accessor: getLoginSecrets (retrieves private data)
   ***********************************************************/
    public VsSecrets getLoginSecrets() {
        return m_LoginSecrets;
    }


   /***********************************************************
    * Accessor: getOFSListener
   ***********************************************************/
    public OFSListener getOFSListener() {
        return m_OFSListener;
    }


   /***********************************************************
    * Accessor: getPKSListener
   ***********************************************************/
    public PKSListener getPKSListener() {
        return m_PKSListener;
    }


   /***********************************************************
    * Accessor: getWebListener
   ***********************************************************/
    public WebListener getWebListener() {
        return m_WebListener;
    }


   /***********************************************************
    * Accessor: getSVXListener
   ***********************************************************/
    public SVXListener getSVXListener() {
        return m_SVXListener;
    }


   /***********************************************************
    * Accessor: getSVMListener
   ***********************************************************/
    public SVMListener getSVMListener() {
        return m_SVMListener;
    }


   /***********************************************************
    * Accessor: getWalletTabManager
   ***********************************************************/
    public WTabManager getWalletTabManager() {
        return m_WalletTabManager;
    }


   /***********************************************************
    * Accessor: getExchangeTabManager
   ***********************************************************/
    public XTabManager getExchangeTabManager() {
        return m_ExchangeTabManager;
    }

   /***********************************************************
    * Accessor: getMarketplaceTabManager
   ***********************************************************/
    public MTabManager getMarketplaceTabManager() {
        return m_MarketplaceTabManager;
    }


   /***********************************************************
    * Accessor: getStatusBar
   ***********************************************************/
    public JPanel getStatusBar() {
        return m_StatusBar;
    }


   /***********************************************************
    * Accessor: getSDSListener
   ***********************************************************/
    public SDSListener getSDSListener() {
        return m_SDSListener;
    }


   /***********************************************************
    * Accessor: getDHTListener
   ***********************************************************/
    public DHTListener getDHTListener() {
        return m_DHTListener;
    }


   /***********************************************************
    * Accessor: getTokenCache (SpentCache)
   ***********************************************************/
    public SpentTokenCache getTokenCache() {
        return m_SpentCache;
    }


   /***********************************************************
    * Accessor: getPricingModule
   ***********************************************************/
    public AssetPriceCache getPricingModule() {
        return m_PricingModule;
    }


   /***********************************************************
    * Accessor: getUserPreferences
   ***********************************************************/
    public VSPreferences getUserPreferences() {
        return m_UserPrefs;
    }


   /***********************************************************
    * Accessor: getTimeout (in milliseconds)
   ***********************************************************/
    public long getTimeout() {
        // The preference is in seconds and is returned in milliseconds. The long literal keeps the
        // product from overflowing int, so 30 gives 30000.
        return m_UserPrefs.getTimeout()*1000L;
    }


   /***********************************************************
    * Accessor: getOFSConnection
   ***********************************************************/
    public XMPPConnection getOFSConnection() {
	return m_OFSConnection;
    }


   /***********************************************************
    * Accessor: getLogDir
   ***********************************************************/
    public File getLogDir() {
        return m_LogDir;
    }


   /***********************************************************
    * Method: isTestNetwork
    * Params: 
   * Effects: returns true if we are NOT on mainnet
   ***********************************************************/
    public boolean isTestNetwork() {
        return m_TestNet;
    }


   /***********************************************************
    * Accessor: getConnectAction
   ***********************************************************/
    public AbstractAction getConnectAction() {
        return m_ConnectAction;
    }


   /***********************************************************
    * Method: Runnable
    * Params:
   * Effects: performs the queued wallet tab transition
   ***********************************************************/
    @Override
    public void run () {
        m_WalletTabManager.makeTransition();

        return;

    } 


   /***********************************************************
    * Accessor: getTimeSinceInit
   ***********************************************************/
    public int getTimeSinceInit() {
        // 0 is returned until a connection has first been opened.
        if ( m_InitTimestamp == null ) {
            return 0;
        } 

        Date now = new Date();
        // Whole seconds are returned and fractions are dropped. For example, 90500 ms gives 90.
        int duration = (int)((now.getTime() - m_InitTimestamp.getTime()) / 1000);

        return duration;

    } 


   /***********************************************************
    * Accessor: getSVMPlugin
   ***********************************************************/
    public SVMPlugin getSVMPlugin() {
        return m_SVMPlugin;
    }


   /***********************************************************
    * Accessor: getWebMsgFilter
   ***********************************************************/
    public PacketFilter getWebMsgFilter() {
        return m_WebMsgFilter;
    }


   /***********************************************************
    * Accessor: getSVXMsgFilter
   ***********************************************************/
    public PacketFilter getSVXMsgFilter() {
        return m_SVXMsgFilter;
    }


   /***********************************************************
    * Accessor: getSVMMsgFilter
   ***********************************************************/
    public PacketFilter getSVMMsgFilter() {
        return m_SVMMsgFilter;
    }


   /***********************************************************
    * Method: setSelectedTab
    * Params: comp == swing component (typically a tab panel)
   * Effects: selects and displays specified JTab
   ***********************************************************/
    public void setSelectedTab(Component comp) {
        if ( comp == null ) { return; } 

        int tIdx = m_TabbedPane.indexOfComponent(comp);
        // indexOfComponent returns -1 for a component that is not a tab. That case is logged and
        // the current selection is kept.
        if ( tIdx == -1 ) {
            // component not in tabbed pane
            Log.error("No tab for this component");
            return;
        } 

        m_TabbedPane.setSelectedIndex(tIdx);


    } 


   /***********************************************************
    * Method: openOFS
    * Params: OFSdomain == OFS server domain
    * Params: OFShost == host IP
    * Params: OFSport == TCP port
   * Effects: attempts to open authd TLS connection to OFS
   ***********************************************************/
    private XMPPConnection openOFS (String OFSdomain, String OFShost, int OFSport) {
        // open connection to OFS

        if ( OFSdomain == null || OFSdomain.isEmpty() ) {
            // Preconditions are a non-empty domain, a non-empty host and a port above zero.
            // Breaking any of them returns null before any network traffic or change to the global
            // timeout.
            Log.error("Missing OFS domain designation, cannot connect");
            return null;
        } 
        if ( OFShost == null || OFShost.isEmpty() ) {
            Log.error("Missing OFS host designation, cannot connect");
            return null;
        } 
        if ( OFSport <= 0 ) {
            Log.error("Missing OFS port designation, cannot connect");
            return null;
        } 

	// pre-connect http ping to the host

        if ( !port80KitePing(OFShost) ) {
            // A failed port-80 ping is only logged and does not stop the attempt. Its purpose is
            // to contact the host before the XMPP socket opens, not to gate the connection.
            Log.error("http kite ping failed to "+OFShost);
        } 

        // ratchet PacketReplyTimeout up to 30 secs
        int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
        // SmackConfiguration holds a single process-wide reply timeout, so for the 30 seconds this
        // is raised, any other Smack connection in the client waits up to 30 s per reply as well.
        // It is put back to the saved value once the connect thread has finished or the join has
        // timed out.
        SmackConfiguration.setPacketReplyTimeout(30*1000);

        ConnectionConfiguration cc = new ConnectionConfiguration(OFShost, OFSport, 
          OFSdomain);
            
        cc.setCompressionEnabled(true);
        // These settings require TLS, reject self-signed certificates, skip roster load and send
        // no presence. The session stays anonymous and minimal.
        cc.setNotMatchingDomainCheckEnabled(true);
        cc.setRosterLoadedAtLogin(false);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        cc.setSelfSignedCertificateEnabled(false);
        cc.setSendPresence(false);

        final XMPPConnection ofsConn = new XMPPConnection(cc);
        // This flag is cleared before each attempt. The connector thread sets it to true only
        // after login succeeds over TLS. The caller reads it only after the join returns, so a
        // value left over from an earlier attempt can never report success.
        m_OFSConnectStat = false;
        // Set when the join below gives up on this attempt. A login that ends later is then closed
        // by the connector thread itself, as no caller holds its connection.
        final AtomicBoolean ofsGivenUp = new AtomicBoolean(false);

        Runnable ofsConnector = new Runnable() {
            @Override
            public void run() {
                try {
                    // connect and login to OFS anonymously
                    ofsConn.connect();
                    ofsConn.loginAnonymously();

                    // A connection that logged in without TLS is dropped. This keeps the rule that
                    // this method returns only TLS connections, on top of the required security
                    // mode set above.
                    if ( ofsConn.isUsingTLS() ) {
                        // signal we're good to go, or close a login that the caller gave up on
                        synchronized ( ofsGivenUp ) {
                            if ( ofsGivenUp.get() ) {
                                ofsConn.disconnect();
                            } else {
                                m_OFSConnectStat = true;  
                            }
                        }
                    } else {
                        // not secure, so close connection
                        ofsConn.disconnect();
                        Log.error("Not secure, closing connection");

                    } 
                    
                } catch ( XMPPException xe ) { 
                    // cannot connect to OFS??? A socket left open by a failed login is closed.
                    ofsConn.disconnect();
                    Log.error("Could not connect to OFS", xe);
                    m_WalletTabManager.showError("OFS connect fail", xe.getMessage());

                } 
            }  // run 
        };

        // The connect and anonymous login run on their own thread so that a gateway that never
        // answers cannot block the caller past the 30000 ms join below. The caller is often the
        // Swing event thread, through the menu actions.
        Thread doConnect = new Thread(ofsConnector);
        doConnect.start();
        try {
            doConnect.join(30000L);
        } catch (InterruptedException ie) {
            // On interrupt, the connector thread is interrupted only if it has not yet reported
            // success. A finished, secured login is left running and can still be returned below.
            if ( !m_OFSConnectStat )
                doConnect.interrupt();
        } 

        // An attempt that has not logged in by now is given up, so a later login closes itself.
        synchronized ( ofsGivenUp ) {
            ofsGivenUp.set(!m_OFSConnectStat);
        }

        // restore original value
        SmackConfiguration.setPacketReplyTimeout(orgTimeout);

        // Both checks are needed. The flag shows that login and TLS succeeded, and isConnected
        // rules out a link that dropped again between login and now. Any other outcome, including
        // a join that timed out while still connecting, returns null.
        if ( m_OFSConnectStat && ofsConn.isConnected()) {
            // The init timestamp is set only on a successful open. getTimeSinceInit then counts
            // from this moment until a reconnect resets it.
            m_InitTimestamp = new Date();
            return ofsConn;
        }
        else 
            return null;

    } 


   /***********************************************************
    * Method: openDHT
   * Effects: opens and authd anon TLS connection to a DHT
    ***********************************************************/
    public XMPPConnection openDHT () { 

	// first, check for existing Connection
        XMPPConnection retConn = m_DHTListener.getDHTConnection();

        // An existing DHT connection is reused as is, so the node list is walked only when no
        // connection is held.
        if ( retConn != null ) {
            return retConn;
        } 

        // get array of possible DHT peers from LoginSecrets
        ArrayList<InetSocketAddress> dhtList = m_LoginSecrets.getDHTNodes();

        if ( dhtList.isEmpty() ) {
            // no nodes???
            Log.error("No DHTs recorded!");
            m_WalletTabManager.showError("No DHT set!");

            return retConn;

        } 

        // ratchet PacketReplyTimeout down to 10 secs
        int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
        // The global Smack reply timeout drops to 10 s while the nodes are tried, so a dead node
        // costs at most about 10 s per reply. It is restored after the loop whether or not a node
        // worked.
        SmackConfiguration.setPacketReplyTimeout(10*1000);

        String dhtDomain = m_LoginSecrets.getDHTDomain();
        Iterator<InetSocketAddress> dhti = dhtList.iterator();
        InetSocketAddress usedAddr = null;

	// try to connect to list of DHT nodes in order until success
        while ( dhti.hasNext() ) {
            // Nodes are tried in list order and the first one that both connects and logs in wins.
            // The list is kept with the last good gateway at the front, so that one is normally
            // tried first.
            InetSocketAddress dhtAddr = dhti.next();

            // configure connection
            ConnectionConfiguration cc = new ConnectionConfiguration
              (dhtAddr.getHostString(), dhtAddr.getPort(), dhtDomain);
          
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            cc.setCompressionEnabled(true);
            cc.setNotMatchingDomainCheckEnabled(true);
            cc.setSelfSignedCertificateEnabled(false);

            XMPPConnection dhtConn = new XMPPConnection(cc);
            boolean pinged = false;

            // skip the pre-ping step for the first listed DHT host
            if ( dhtList.indexOf(dhtAddr) != 0 ) {
                // Every node except the first in the list is pinged on port 80 before connecting,
                // and a node that fails the ping is skipped without any XMPP attempt.
                if ( !port80KitePing(dhtAddr.getHostString()) ) {
                    Log.error("Ping "+dhtAddr.getHostString()+":80 failed");
                    continue;
                } 
                pinged = true;

            } 

            try {
                dhtConn.connect();

            } catch (XMPPException xe) {
                Log.error("Could not connect to DHT "+dhtDomain+" at "+
                  dhtAddr.getHostString()+":"+dhtAddr.getPort());

		// if we havent pre-kited, try again
                if ( !pinged && port80KitePing(dhtAddr.getHostString()) ) {
                    // Only the first node, which skipped the pre-ping, gets a second connect
                    // attempt, and only after a ping succeeds. A node that was already pinged and
                    // still failed moves straight on to the next entry.
                    try {
                        dhtConn.connect();
                    } catch (XMPPException xe2) {
                        Log.error("Also failed after :80 ping");
                        continue;   // because its downright hopeless 
                     } 
                } else {
                    // try next DHT node
                    continue;
                } 
            } 

            try { 
                dhtConn.loginAnonymously();
                retConn = dhtConn;
                usedAddr = dhtAddr;
                // at least one DHT appears to work
                break;

            } catch (XMPPException xe) {
                Log.error("Could not login anon to " +
                  "DHT "+dhtDomain+" at path "
                  +dhtAddr.getHostString()+":"+dhtAddr.getPort(), xe);
                // When login fails, the connected socket is closed before the next node is tried,
                // so at most one DHT connection is left open.
                dhtConn.disconnect();
                // try next DHT address in list
                continue;
            } 

        } 

        // restore original value
        SmackConfiguration.setPacketReplyTimeout(orgTimeout);

        // If every node failed, null is returned and the error is shown. The saved connection and
        // the list order stay untouched.
        if ( retConn == null ) {
            // error out
            m_WalletTabManager.showError("DHT connect failure");
            return retConn;

        } 

        m_DHTListener.setDHTConnection(retConn);

        // see if we should modify gateway lists
        String connHost = retConn.getHost();

        // The lists are reordered only when the working node was not already first. For example,
        // if nodes A, B, C are tried and B works, then B's host moves to the front and the next
        // call tries B first.
        if ( dhtList.indexOf(usedAddr) != 0  ) {
            // shift DHT or SDS served by connecting gtwy to front
            reorderGateways(dhtList, connHost);
            // The SDS list is reordered around the same host only while no SDS connection is open.
            // An SDS already in use keeps its own ordering.
            if ( m_SDSListener.getSDSConnection() == null ) {
                reorderGateways(m_LoginSecrets.getSDSGateways(), connHost);
            } 
        } 

        return retConn;

    } 


   /***********************************************************
    * Method: openSDS
   * Effects: opens and authd anon TLS connection to a SDS
    ***********************************************************/
    public XMPPConnection openSDS () { 

	// first, check for existing Connection
        XMPPConnection retConn = m_SDSListener.getSDSConnection();

        // This mirrors openDHT for the SDS gateways, with the same reuse, ordering, pre-ping, 10 s
        // timeout and reordering rules.
        if ( retConn != null ) {
            return retConn;
        } 

        // get array of possible SDS peers from LoginSecrets
        ArrayList<InetSocketAddress> sdsList = m_LoginSecrets.getSDSGateways();

        if ( sdsList.isEmpty() ) {
            // no nodes???
            Log.error("No SDSs recorded!");
            m_WalletTabManager.showError("No SDS set!");

            return retConn;

        } 

        // ratchet PacketReplyTimeout down to 10 secs
        int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
        SmackConfiguration.setPacketReplyTimeout(10*1000);

        String sdsDomain = m_LoginSecrets.getSDSDomain();
        Iterator<InetSocketAddress> sdsi = sdsList.iterator();
        InetSocketAddress usedAddr = null;

	// try to connect to list of SDS gateways in order until success
        while ( sdsi.hasNext() ) {
            InetSocketAddress sdsAddr = sdsi.next();

            // configure connection
            ConnectionConfiguration cc = new ConnectionConfiguration
              (sdsAddr.getHostString(), sdsAddr.getPort(), sdsDomain);
          
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            cc.setCompressionEnabled(true);
            cc.setNotMatchingDomainCheckEnabled(true);
            cc.setSelfSignedCertificateEnabled(false);

            XMPPConnection sdsConn = new XMPPConnection(cc);

            boolean pinged = false;

            // skip the pre-ping step for the first listed SDS host
            if ( sdsList.indexOf(sdsAddr) != 0 ) {
                // Any SDS gateway other than the first must answer the port-80 ping before it is
                // tried.
                if ( !port80KitePing(sdsAddr.getHostString()) ) {
                    Log.error("Ping "+sdsAddr.getHostString()+":80 failed");
                    continue;
                } 
                pinged = true;

            } 

            try {
                sdsConn.connect();

            } catch (XMPPException xe) {
                Log.error("Could not connect to SDS "+sdsDomain+" at "+
                  sdsAddr.getHostString()+":"+sdsAddr.getPort());

		// if we havent pre-kited, try again
                if ( !pinged && port80KitePing(sdsAddr.getHostString()) ) {
                    // A single retry, after a successful ping, is made only for the first gateway,
                    // which skipped the pre-ping.
                    try {
                        sdsConn.connect();
                    } catch (XMPPException xe2) {
                        Log.error("Also failed after :80 ping");
                        continue;   // because its downright hopeless 
                     } 
                } else {
                    // try next SDS node
                    continue;
                } 
            } 

            try { 
                sdsConn.loginAnonymously();
                retConn = sdsConn;
                usedAddr = sdsAddr;
                // at least one SDS appears to work
                break;

            } catch (XMPPException xe) {
                Log.error("Could not login anon to " +
                  "SDS "+sdsDomain+" at path "
                  +sdsAddr.getHostString()+":"+sdsAddr.getPort(), xe);
                // When login fails, the socket is closed so that no half-open SDS connection is
                // left behind.
                sdsConn.disconnect();
                // try next SDS address in list
                continue;
            } 

        } 

        // restore original value
        SmackConfiguration.setPacketReplyTimeout(orgTimeout);

        if ( retConn == null ) {
            // error out
            m_WalletTabManager.showError("SDS connect failure");
            return retConn;

        } 

        // The connection is stored on the listener so that the next openSDS call returns it
        // instead of walking the list.
        m_SDSListener.setSDSConnection(retConn);

        // see if we should modify gateway lists
        String connHost = retConn.getHost();

        if ( sdsList.indexOf(usedAddr) != 0  ) {
            // shift SDS or DHT list that we connected on to front 
            reorderGateways(sdsList, connHost);
            // The DHT node list follows this gateway to the front only while no DHT connection is
            // open.
            if ( m_DHTListener.getDHTConnection() == null ) {
                reorderGateways(m_LoginSecrets.getDHTNodes(), connHost);
            } 
        } 

        return retConn;

    } 


   /***********************************************************
    * Closing operations for VSC client
    * Method: doLogout
   ***********************************************************/
    public void doLogout() { 

        // A wait cursor is shown over the wallet tab while the auxiliary connections close, and it
        // is removed before the tab transitions run.
        m_WalletTabManager.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The logged-in flag is cleared first. Anything that checks it during the slower closing
        // steps below then sees a logged-out session.
        m_StateData.setLoggedIn(false);

        // close spent tokens
        m_SpentCache.purgeSpentTokens();

	// close out any DHT connection
        m_DHTListener.closeDHTConnection();
        // Besides closing the DHT connection, the DHT records held by the listener are emptied.
        m_DHTListener.getDHTrecs().clear();

	// close out any SDS connection
        m_SDSListener.closeSDSConnection();

        // close out PKS connection
        m_PKSListener.closePKSConnection();

        m_WalletTabManager.setCursor(null);

	// close out all registered popups
        for ( JFrame popup : m_PopupList ) {
            // Every popup registered with registerPopup is disposed here and the set is then
            // emptied. A popup that was never registered stays open after logout.
            popup.dispose();
        } 
        m_PopupList.clear();

	// go to default exchange and marketplace screens
        m_ExchangeTabManager.queueTransition(XTabManager.M_GO_CONNECT);
        // The exchange and marketplace tabs are both sent to transition code 5.
        m_ExchangeTabManager.makeTransition();

        m_MarketplaceTabManager.queueTransition(new Integer(5));
        m_MarketplaceTabManager.makeTransition();

        // destroy any sensitive buffers
        resetSecrets();
        // The login secrets are replaced with a fresh object and the static asset config is
        // cleared, so no wallet data from this session remains reachable through these references.
        VPAssetConfig.m_AssetConfig.clear();

	// select the wallet tab
        setSelectedTab(m_WalletTabManager);

        // NB: may need to set other flags here???
        System.gc();
            
    } 
	

   /***********************************************************
    * Method: doDisconnect
   ***********************************************************/
    private void doDisconnect () {
        // Calling this with no connection does nothing, so callers need not check first.
        if ( m_OFSConnection == null ) { return; } 	// not connected

	// remove OFS listener
        m_OFSConnection.removePacketListener(m_OFSListener);

        // remove SVM, SVX packets as well
        m_OFSConnection.removePacketListener(m_SVMListener);
        // The packet and connection listeners come off before disconnect. The disconnect then does
        // not reach OFSConnListener, which would otherwise show the "connection lost" text instead
        // of the default status bar set below.
        m_OFSConnection.removePacketListener(m_SVXListener);

        // and kill the web message listener
        m_OFSConnection.removePacketListener(m_WebListener);

	// remove connection listener (for reconnect scenarios)
        m_OFSConnection.removeConnectionListener(m_OFSConnectListener);

	// attempt graceful close
        m_OFSConnection.disconnect();

	// complete destruction
        m_OFSConnection = null;

	// set default status bar
        setDefaultStatusBar();

        // The pricing module stops fetching and its reference is dropped here. The connect paths
        // must therefore create a new AssetPriceCache when it is null before they use it again.
        m_PricingModule.cancelPriceFetching();
        m_PricingModule = null;

        return;

    } 


   /***********************************************************
    * Method: setDefaultStatusBar
   ***********************************************************/
    public void setDefaultStatusBar () {
        // Called from timer and connection threads too: the bar is changed on the event thread.
        if ( !SwingUtilities.isEventDispatchThread() ) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setDefaultStatusBar();
                }
            });
            return;
        }
        String connectTxt = null;
        int strut = 0;

        // The text and strut width depend on live connection status. The wider strut for the
        // shorter text keeps the bar at about the same length.
        if ( m_OFSConnection != null && m_OFSConnection.isConnected() ) {

            connectTxt = " Connected to OFS gateway - Ready";
            strut = 260;
        } else {
            // not connected
            connectTxt = " Not connected";
            strut = 400;
        } 

        JLabel conLab = new JLabel(connectTxt);
        conLab.setFont(m_OFSConnectListener.M_LabFont);
        Component strutBox = Box.createHorizontalStrut(strut);

        m_StatusBar.removeAll();
        m_StatusBar.add(conLab);
        m_StatusBar.add(strutBox);
        m_StatusBar.invalidate();
        m_StatusBar.revalidate();
        m_StatusBar.repaint();
        invalidate();
        repaint();
 
    } 


   /***********************************************************
    * Method: registerPopup
    * Params: win == reference to popup JFrame window
   * Effects: notes popup for xplicit closing on logout
   ***********************************************************/
    public void registerPopup( JFrame win ) {
        // A null window is ignored. Registration is a set, so adding the same window twice keeps
        // one entry.
        if ( win != null ) {
            m_PopupList.add(win);
        } 
    } 


   /***********************************************************
    * Method: deregisterPopup
    * Params: win == reference to popup JFrame window
   * Effects: removes popup JFrame reference
   ***********************************************************/
    public void deregisterPopup( JFrame win ) {
        if ( win != null ) {
            m_PopupList.remove(win);
        } 
    } 


   /***********************************************************
    * Method: setTestNetwork
    * Params: stat == TRUE if on TestNet, FALSE if MainNet
   * Effects: sets buffer flag for network selection
   ***********************************************************/
    public void setTestNetwork ( boolean stat ) {
        m_TestNet = stat;
    } 


   /***********************************************************
    * Method: doDisco
   * Effects: perform disco#items on OFS for SVM/SVX components
   ***********************************************************/
    public boolean doDisco() {
 
        if ( m_OFSConnection == null || !m_OFSConnection.isConnected() ) {
            // no connection to OFS available
            Log.error("Cannot do disco without connection");
            return false;
        } 

        // perform disco to gateway for SVM/SVX components
        DiscoverItems disco = new DiscoverItems();
        disco.setTo(m_OFSConnection.getServiceName());
        disco.setFrom(m_OFSConnection.getUser());
        disco.setType(IQ.Type.GET);

        // IDs come from the state's OFS counter, so each disco request gets a fresh ID and a late
        // reply to an earlier request cannot be taken as this one.
        String discoId = "disco_"+m_StateData.getNextOFSid();
        disco.setPacketID(discoId);      
        // The packet collector is created before the request is sent. A reply that arrives quickly
        // is then still captured by its unique packet ID.
        PacketIDFilter pFilter = new PacketIDFilter(discoId);
        PacketCollector repColl = m_OFSConnection.
          createPacketCollector(pFilter);

        m_OFSConnection.sendPacket(disco);
        // Sending the disco counts as activity, which resets the inactivity clock that the timer
        // task checks.
        m_StateData.setLastActivity(disco);

        // The wait is getTimeout() milliseconds. With a preference of 20 seconds, that is 20000
        // ms, and a null result means no reply arrived in that time.
        IQ reply = (IQ)repColl.nextResult(getTimeout());
        repColl.cancel();

        if ( reply == null ) {
            // timeout - no go
            Log.error("Timeout on discovery request");
            return false;

        } 

        // An error reply need not carry the disco#items query, so it is refused before the cast.
        if ( reply.getType() == IQ.Type.ERROR ) {
            Log.error("Error reply to discovery request: "+reply.getError());
            return false;
        } 

        // A result with this packet ID is a disco#items result.
        DiscoverItems discoItems = (DiscoverItems)reply;

        Iterator<DiscoverItems.Item> dIt = discoItems.getItems();
        boolean foundSVX = false;
        ArrayList<String> svxIDs = new ArrayList<String>();
        ArrayList<String> svmIDs = new ArrayList<String>();
        boolean foundSVM = false;

        while ( dIt.hasNext() ) {

            DiscoverItems.Item di = dIt.next();
            String name = di.getName();

            // items without a name cannot be SVX/SVM components
            if ( name == null ) {
                continue;
            } 

            // Components are recognised by the fixed prefix of their item name, and items with
            // other names are ignored.
            if ( name.startsWith("Silent Vault Exchange (SVX) Interface Component") ) {
                // found an SVX...later we can open
                foundSVX = true;

                // The component ID is the text after the first "::". For example,
                // "…Component::ex1" gives "ex1". A name without "::" still marks the component
                // type as found but adds no ID.
                int delimiterIdx = name.indexOf("::");
                if ( delimiterIdx != -1 ) {
                    String svxId = name.substring(delimiterIdx+2);
                    svxIDs.add(svxId);
                } 

            } else if ( name.startsWith("Silent Vault Market (SVM) Interface Component") ) {
                // found an SVM...later we can open
                foundSVM = true;

                int delimiterIdx = name.indexOf("::");
                if ( delimiterIdx != -1 ) {
                    String svmId = name.substring(delimiterIdx+2);
                    svmIDs.add(svmId);
                } 

            } 
        } 

        // we have the complete list - pass 'em along
        if ( foundSVX ) {
            // Lists are handed on only when a component of that type was seen. The list can still
            // be empty if none of those items carried a "::" ID.
            m_ExchangeTabManager.getConnectPane().recordSVXList(svxIDs);
        } 
        if ( foundSVM ) {
            m_MarketplaceTabManager.getLoginPane().recordSVMList(svmIDs);
        }

        return true;
    } 


   /***********************************************************
    * Method: port80KitePing
    * Params: xmppHost -- XMPP host (for URL check)
   * Effects: tries a dummy connect to the http service on an 
   *          XMPP node before opening a socket
   ***********************************************************/
    public boolean port80KitePing (String xmppHost) {

        // The result is true only when the request completed and its content was read. With
        // HttpURLConnection an HTTP error status surfaces as an IOException, which gives false.
        boolean ret = false;
        HttpURLConnection preConn = null;

        try {
            // assume standard port for HTTP
            URL pkURL = new URL("http", xmppHost, 80, "/");
            preConn = (HttpURLConnection)pkURL.openConnection();
            preConn.setRequestMethod("GET");
            preConn.setAllowUserInteraction(false);
            preConn.setDoOutput(true);
            // Connect and read each time out after 10 s, so a failed ping costs at most about 20
            // s.
            preConn.setConnectTimeout(10 *1000);
            preConn.setReadTimeout(10 *1000);
            preConn.connect();
            
            // fetch the content of the response
            preConn.getContent();

            // close it pre-emptively
            preConn.disconnect();

            // it worked - we're okay
            ret = true;

        } catch ( MalformedURLException mue ) {
            Log.error("Could not construct URL for pre-connect step", mue);
        } catch ( ProtocolException pe ) {
            Log.error("Could not connect to URL for pre-connect step", pe);
        } catch ( IOException ioe ) {
            Log.error("Could not connect to URL for pre-connect step");
        } finally {
            // an error status or a failed read also releases the connection and its stream
            if ( preConn != null ) {
                preConn.disconnect();
            } 
        } 

        return ret;

    } 


   /***********************************************************
    * Method: reorderGateways
    * Params: gtwyList -- ordered list of host:port gateways
    *                     for service
    *         firstHost -- which gateway to put first
   * Effects: puts firstHost at front of gateway list
   ***********************************************************/
    public void reorderGateways (ArrayList<InetSocketAddress> gtwyList, 
      String firstHost) {

        // A null or empty list is left alone, so callers can pass a list that was never filled.
        if ( gtwyList == null || gtwyList.isEmpty() ) {
            // nothing to do 
            return;
        } 

        InetSocketAddress firstEntry = null;

        for ( InetSocketAddress isa : gtwyList ) {
            // Matching is by host string alone, so the port of the entry is not compared. When a
            // host appears more than once, the first entry for it is the one moved.
            if ( isa.getHostString().equals(firstHost) ) {
                firstEntry = isa;
                break;
            } 
        } 

        if ( firstEntry != null ) {
            // found our host:port in gateway list
            gtwyList.remove(firstEntry);
            // The match is re-inserted at index 0 and every other entry keeps its relative order.
            // For example, [A, B, C] with firstHost B becomes [B, A, C].
            gtwyList.add(0, firstEntry);
        } else {
            Log.error("Host "+firstHost+" not found on gtwyList");
        } 
 
        return;

    } 


   /***********************************************************
    * Method: setSVMListener
    * Params: newListener -- optional SVMListener
   * Effects: removes existing listener (from OFSConnection)
   *          and adds either new listener or default
   ***********************************************************/
    public void setSVMListener ( SVMListener newListener ) {
        // The old listener is taken off the connection before it is replaced, so a message is
        // never delivered to two SVM listeners.
        if ( m_OFSConnection != null && m_SVMListener != null ) {
            m_OFSConnection.removePacketListener(m_SVMListener);
        } 

        // A null argument installs a new default SVMListener instead of keeping the old one.
        if ( newListener == null ) {
            m_SVMListener = new SVMListener(this);
        } else {
            m_SVMListener = newListener;
        } 

        // With no connection, only the field changes, and the connect paths attach it later
        // through setSVMListener(null).
        if ( m_OFSConnection != null ) {
            m_OFSConnection.addPacketListener(m_SVMListener, m_SVMMsgFilter);
        } 

        return;

    } 


   /***********************************************************
    * Method: setSVMTabManager
    * Params: tabManager -- new svm tab manager
   ***********************************************************/
    public void setSVMTabManager ( MTabManager tabManager ) {
        if ( tabManager != null ) {
            m_MarketplaceTabManager = tabManager;
            // Index 2 is assumed to be the marketplace tab, as set up in initUI. A null manager
            // changes nothing.
            m_TabbedPane.setComponentAt(2, m_MarketplaceTabManager);
        } 

    } 


   /***********************************************************
    * Method: setSVMPlugin
    * Params: svmPlug -- new svm plugin
   ***********************************************************/
    public void setSVMPlugin ( SVMPlugin svmPlug ) {
        // A null plugin is ignored and the current one is kept.
        if ( svmPlug != null ) {
            m_SVMPlugin = svmPlug;
        } 

    } 


}
