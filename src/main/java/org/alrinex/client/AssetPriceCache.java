package org.alrinex.client;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.alrinex.client.ui.PreferencesUI;
import org.alrinex.client.ui.VSPreferences;
import org.alrinex.client.ui.wallet.HomePane;
import org.alrinex.client.ui.wallet.WTabManager;

/** This class caches asset price data as fetched from the OFS.
 *
 */
public strictfp class AssetPriceCache extends TimerTask
{
    // members
    // constants
    /** Time, in milliseconds, to wait before refreshing the data in the cache */
    private final long M_DataStale = 180000;// 3 minutes
    /** Reference to the plugin object */
    private WalletClient m_Plugin;
    /** The XML as fetched, in case any of the plugin UI elements want to parse it directly */
    private String m_FetchedXML;
    /** Timestamp of the last successful fetch */
    private Date m_LastFetch;
    /** Status of last fetch */
    private boolean m_FetchStat;
    /** Timer to allow price data fetches to run asynchronously */
    private Timer m_PriceDownloadTimer;
    
    // price map, for convenience
    private HashMap<String, Double> m_PriceMap;
    
    // name map, because "what is XBT anyway?"
    private HashMap<String, String> m_NameMap;
    
    
    
    // method definitions
    // constructor
    public AssetPriceCache(WalletClient plugin)
    {// constructor
        m_Plugin = plugin;
        m_PriceMap = new HashMap<>();
        m_NameMap = new HashMap<>();
        m_FetchedXML = "";
        // Daemon so a pending or running price fetch never keeps the JVM alive at shutdown.
        m_PriceDownloadTimer = new Timer("pricefetch", true);	// must be daemon thread
        return;
    }// constructor
    
    
    
    /** Gets the conversion rate for a specified commodity code, as seen by the OFS's providing service
     * 
     * @param fiatCode  The commodity to get the price for, eg. USD, CNY, XBT, etc. Must not be null. Must be supported by the OFS.
     * @return  the amount of $currency_code per 1 unit of GAU. Will be null if the parameters were bogus or if the fiat code was not present in the data that was parsed.
     */
    public Double getCurrPrice(String fiatCode)
    {// getCurrPrice
        // Null or empty codes give null. GAU is matched case-insensitively and always gives 1.0
        // without touching the cache.
        if ((fiatCode != null) && (!fiatCode.isEmpty()))
        {// ok to proceed
            if (fiatCode.equalsIgnoreCase("GAU"))
            {// this is a 1:1 conversion
                return new Double(1.0);
            }// this is a 1:1 conversion
            else
            {// not gold to gold, has to come from price cache
                // The map lookup is case-sensitive. It gives null before the first successful
                // fetch, or when the code was not in the fetched data.
                synchronized (m_PriceMap)
                {// the timer thread refills the maps under this lock
                    return m_PriceMap.get(fiatCode);
                }
            }// not gold to gold, has to come from price cache
        }// ok to proceed
        else
        {// bogus params, return null
            return null;
        }// bogus params, return null
    }// getCurrPrice
    
    
    
    
    /** Compares price of one unit of a commodity relative to another
     * 
     * @param curr1 Must not be null
     * @param curr2 Must not be null
     * @return The unit conversion; null if the parameters were null. May be zero if comparisons with GAU failed
     */
    public Double getRelativePrice(String curr1, String curr2)
    {// getRelativePrice
        if ((curr1 != null) && (!curr1.isEmpty()) && 
                (curr2 != null) && (!curr2.isEmpty()))
        {// ok to proceed
            // This comparison is case-sensitive, so "usd" and "USD" fall through to the lookups
            // below.
            if (curr1.equals(curr2))
            {// same thing, it's 1
                return new Double(1.0);
            }// same thing, it's 1
            else if (curr1.equalsIgnoreCase("GAU"))
            {// gold to curr2, it's just the gold price in curr2
                return getCurrPrice(curr2);
            }// gold to curr2, it's just the gold price in curr2
            else if (curr2.equalsIgnoreCase("GAU"))
            {// curr1 to gold, it's the inverse of gold in curr1
                Double cpr = getCurrPrice(curr1);
                // Inverse of the cached rate. For example, a cached 2000.0 curr1 per GAU gives
                // 0.0005 GAU per curr1.
                return (cpr==null) ? null : new Double(1.0 / cpr.doubleValue());
            }// curr1 to gold, it's the inverse of gold in curr1
            else
            {// not trivial, it's not gold-sourced
                // Finds which configured asset each code is a unit of, matching m_Lookup exactly.
                // Only a pair of units under the same asset avoids price data.
                VPAssetConfig.AssetConfig.UnitConfig curr1Unit = null;
                VPAssetConfig.AssetConfig.UnitConfig curr2Unit = null;
                ArrayList<String> allAssets = VPAssetConfig.getAllAssets();
                String curr1Asset = null;
                String curr2Asset = null;
                // traverse all assets
                for (String asset : allAssets)
                {// traverse all supported assets
                    VPAssetConfig.AssetConfig aConf = VPAssetConfig.getAssetConfig(asset);
                    ArrayList<VPAssetConfig.AssetConfig.UnitConfig> unitConfigs = new ArrayList<>(aConf.m_Units.values());
                    // traverse all units of this asset
                    for (VPAssetConfig.AssetConfig.UnitConfig uConf : unitConfigs)
                    {// traverse all known unit configs
                        if (uConf.m_Lookup.equals(curr1))
                        {// this is the curr1 unit
                            curr1Unit = uConf;
                            if (curr1Asset == null)
                            {// remember the containing asset
                                curr1Asset = asset;
                            }// remember the containing asset
                            // Skip the curr2 test, since curr1 and curr2 are known to differ here.
                            continue;
                        }// this is the curr1 unit
                        else if (uConf.m_Lookup.equals(curr2))
                        {// this is the curr2 unit
                            curr2Unit = uConf;
                            if (curr2Asset == null)
                            {// remember the containing asset
                                curr2Asset = asset;
                            }// remember the containing asset
                        }// this is the curr2 unit
                    }// traverse all known unit configs
                }// traverse all supported assets
                
                
                // check for same asset and process
                if ((curr1Unit != null) && (curr2Unit != null) &&
                        (curr1Asset.equals(curr2Asset)))
                {// same asset, therefore the result is in known fixed factors
                    // The first two branches are special cases of the general formula: with c1 =
                    // 1.0 it gives c2, and with c2 = 1.0 it gives 1/c1. For example, c1 = 10, c2 =
                    // 100 gives 10.0.
                    double ratio = 0.0;
                    
                    if (curr1Unit.m_Conversion == 1.0)
                    {// curr2 is some factor of curr1
                        ratio = curr2Unit.m_Conversion;
                    }// curr2 is some factor of curr1
                    else if (curr2Unit.m_Conversion == 1.0)
                    {// curr1 is some factor of curr2
                        ratio = 1.0 / curr1Unit.m_Conversion;
                    }// curr1 is some factor of curr2
                    else
                    {// they must both be fractional units
                        ratio = curr2Unit.m_Conversion
                                / curr1Unit.m_Conversion;
                    }// they must both be fractional units
                    
                    return new Double(ratio);
                }// same asset, therefore the result is in known fixed factors
                else
                {// different asset, therefore has to come from the price cache
                    // Both prices are per 1 GAU, so the ratio is value2 / value1. For example,
                    // 2000.0 and 14000.0 per GAU give 7.0 curr2 per curr1.
                    Double value1 = getCurrPrice(curr1);
                    if (value1 == null)
                    {// can't get this one, that's bad
                        Log.error("Could not obtain "+curr1+" price data");
                        // A missing price gives 0.0 rather than null. Null is kept for bad
                        // parameters only, so callers must treat zero as "no price".
                        return new Double(0.0);
                    }// can't get this one, that's bad

                    Double value2 = getCurrPrice(curr2);
                    if (value2 == null)
                    {// can't get this one, that's bad
                        Log.error("Could not obtain "+curr2+" price data");
                        return new Double(0.0);
                    }// can't get this one, that's bad

                    return new Double(value2.doubleValue() / value1.doubleValue());
                }// different asset, therefore has to come from the price cache
            }// not trivial, it's not gold-sourced
        }// ok to proceed
        else
        {
            return null;
        }
    }// getRelativePrice
    
    
    
    /** Shows or clears a download progress bar in the plugin status bar,
     * provided the home pane exists.
     * 
     * @param starting true to show the progress bar, false to clear the status bar
     */
    private void setStatBar(final boolean starting)
    {// setStatBar
        if (!SwingUtilities.isEventDispatchThread())
        {// a timer run: the status bar is changed on the event thread, in call order
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setStatBar(starting);
                }
            });
            return;
        }
        // The tab manager and status bar are used unconditionally. Only the progress bar install
        // and the clear depend on the home pane existing, which also supplies the font.
        WTabManager tm = m_Plugin.getWalletTabManager();
        HomePane hp = tm.getHomePane();
        JPanel statBar = m_Plugin.getStatusBar();
        if (starting)
        {// show progress
            if (hp != null)
            {// build and install the progress bar
                JProgressBar pb = new JProgressBar();
                pb.setIndeterminate(true);
                pb.setString("Downloading market prices, please wait");
                pb.setStringPainted(true);
                pb.setOpaque(true);
                pb.setBackground(Color.LIGHT_GRAY);
                pb.setFont(hp.M_DataFont);
                // The bar replaces whatever the status bar held. fetchPrices restores the default
                // contents afterwards.
                statBar.removeAll();
                statBar.add(pb);
                statBar.revalidate();
                statBar.repaint();
            }// build and install the progress bar
        }// show progress
        else if (hp != null)
        {// clear progress
            // This leaves the status bar empty. The caller must follow with setDefaultStatusBar.
            statBar.removeAll();
            statBar.invalidate();
            statBar.revalidate();
            statBar.repaint();
        }// clear progress
    }// setStatBar
    
    
    
    /** Fetches the current asset valuations from the OFS.
     * A download progress bar is shown in the status bar while the
     * request is outstanding.
     * 
     * @return true on success; false if the fetch failed or the fetched data did not parse
     */
    private synchronized boolean fetchPrices()
    {// fetchPrices
        // Synchronized, so a timer run and any direct call cannot interleave clearing and
        // refilling the maps.
        VscState state = m_Plugin.getVscState();
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn != null) && (conn.isConnected()))
        {// can download prices
            // show download progress
            setStatBar(true);
            
            OFSMessage fetch = new OFSMessage();
            fetch.setType(IQ.Type.GET);
            fetch.setFrom(conn.getUser());
            fetch.setTo(conn.getServiceName());
            // The "prices_" prefix plus the next OFS id gives this request its own packet ID,
            // which the collector filter below keys on.
            fetch.setPacketID("prices_"+state.getNextOFSid());
            fetch.setOpcode("REQ_lookup_prices");
            
            // set up filter and reply collector
            PacketIDFilter pFilter = new PacketIDFilter(fetch.getPacketID());
            // The collector is registered before the send, so a reply that arrives quickly cannot
            // be missed.
            PacketCollector repColl = conn.createPacketCollector(pFilter);
            
            // send
            conn.sendPacket(fetch);
            
            // collect
            OFSMessage rep = (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
            repColl.cancel();
            
            // nextResult returns null on timeout. A synthetic 504 error reply lets the single
            // error branch below handle timeouts too.
            if (rep == null)
            {// timeout, what the hell?
                rep = new OFSMessage();
                rep.setOpcode("REP_price_data");
                rep.setFrom(fetch.getTo());
                rep.setTo(fetch.getFrom());
                rep.setPacketID(fetch.getPacketID());
                rep.setType(IQ.Type.ERROR);
                rep.setErrcode(504);
                rep.setErrmsg("market price data timeout from OFS");
            }// timeout, what the hell?
            
            // clear download progress and restore the status bar
            setStatBar(false);
            // This restores the normal status bar contents that setStatBar(false) removed.
            m_Plugin.setDefaultStatusBar();
            
            // process and load
            if (rep.getType() == IQ.Type.ERROR)
            {// error downloading, any previous data exists
                // On error, parsePrices is not reached, so the maps keep the previous fetch's
                // prices.
                Log.error("Unable to obtain market asset price data, code "+
                        rep.getErrcode()+", error: "+
                        rep.getErrmsg());
                return false;
            }// error loading, any previous data exists
            else
            {// process the data we got
                String priceData = rep.getPriceData();
                // The payload is base64-encoded XML, decoded with the platform default charset.
                // m_FetchedXML is replaced before validation, so even unparseable data overwrites
                // it.
                m_FetchedXML = new String(StringUtils.decodeBase64(priceData));
                
                // parse to an XML element
                Element pricesElt = EncodingUtils.buildElement(m_FetchedXML);
                // The root element must be GoldPrice, compared case-insensitively.
                if ((pricesElt != null) && (pricesElt.getName().equalsIgnoreCase("GoldPrice")))
                {// looks like data
                    synchronized (m_PriceMap)
                    {// readers wait for the whole refill
                        return parsePrices(pricesElt);
                    }
                }// looks like data
                else
                {// could not parse the damned thing
                    Log.error("fetched prices would not parse as XML");
                    return false;
                }// could not parse the damned thing
            }// process the data we got
        }// can download prices
        else
        {// uninitialized OFS connection
            Log.error("Cannot download asset prices without OFS connection");
            return false;
        }// uninitialized OFS connection
    }// fetchPrices
    
    
    
    
    /** Parses assorted price data into our price map.
     * Any existing price and name data is cleared first.
     * 
     * @param pricesElt
     * @return true if the operation was successful; false if the parse failed
     */
    private boolean parsePrices(Element pricesElt)
    {// parsePrices
        // Both maps are emptied before parsing. If a later element fails, entries parsed before it
        // remain and the previous fetch's data is gone.
        if (!m_PriceMap.isEmpty()) m_PriceMap.clear();  // CLOBBER
        if (!m_NameMap.isEmpty()) m_NameMap.clear();
        Double price = null;
        String curr = null;
        String name = null;
        
        Iterator priceIt = pricesElt.elementIterator();
        // enumerate' em
        while (priceIt.hasNext())
        {// more prices to process
            Element prElt = (Element)priceIt.next();
            
            // attempt to parse. any damaged data aborts the parse
            try
            {// try to parse
                // Every child must be a Price element. Any other element aborts the whole parse.
                if (prElt.getName().equalsIgnoreCase("Price"))
                {// looks like a price
                    curr = prElt.attributeValue("currencycode");
                    if ((curr != null) && (!curr.isEmpty()))
                    {// name also needs to be right
                        name = prElt.attributeValue("currencyname");
                        // A name equal to the literal attribute name is rejected the same as a
                        // missing one.
                        if ((name == null) || (name.equals("currencyname")))
                        {// no name or missing attribute
                            throw new DocumentException("missing currencyname attribute");
                        }// no name or missing attribute
                        else
                        {// get the numeric price
                            // parseDouble ignores surrounding whitespace. A repeated currency code
                            // overwrites the earlier price and name.
                            price = Double.parseDouble(prElt.getText());
                            // ok
                            m_PriceMap.put(curr, price);
                            m_NameMap.put(curr, name);
                        }// get the numeric price
                    }// name also needs to be right
                    else
                    {// missing currency code
                        throw new DocumentException("missing currencycode attribute");
                    }// missing currency code
                }// looks like a price
                else
                {// non-price element
                    throw new DocumentException("non-price element seen");
                }// non-price element
            }// try to parse
            catch (DocumentException de)
            {// could not parse this one
                Log.error("error parsing fetched price", de);
                return false;
            }// could not parse this one
            catch (NumberFormatException nfe)
            {// could not parse this one
                Log.error("error parsing price value", nfe);
                return false;
            }// could not parse this one
        }// more prices to process
        
        return true;
    }// parsePrices
    
    /**
     * Returns the display name parsed with the price. It is null for null or empty input, for
     * unknown codes (case-sensitive), or before a successful fetch.
     */
    public String getCurrencyName(String fiatCode)
    {// getCurrencyName
        if ((fiatCode != null) && (!fiatCode.isEmpty()))
        {// ok to proceed
            synchronized (m_PriceMap)
            {// the price map's lock guards the name map too
                return m_NameMap.get(fiatCode);
            }
        }// ok to proceed
        else
            return null;
    }// getCurrencyName
    
    
            
    
    /** Returns a list of all currency codes we have a price for
     * 
     * @return may be empty but will not be null.
     */
    public Set<String> getSupportedCurrencies()
    {// getSupportedCurrencies
        // A copy, so the caller can iterate it while the timer thread refills the map.
        synchronized (m_PriceMap)
        {// the timer thread refills the maps under this lock
            return new HashSet<>(m_PriceMap.keySet());
        }
    }// getSupportedCurrencies
    
    
    
    /** This method runs in the context of the price download Timer thread.
     * It executes the download and, upon success, updates the preferences UI
     * and reloads the user preferences.
     */
    @Override
    public void run() 
    {// run
        // Runs on the timer thread. m_FetchStat reflects the latest attempt, while m_LastFetch
        // only advances on success.
        m_FetchStat = fetchPrices();
        if (m_FetchStat)
        {// last fetch definitely good
            m_LastFetch = new Date();
            
            // propagation of changes to UI or related objects begins here:
            
            // notify the UI
            VSPreferences vsp = m_Plugin.getUserPreferences();
            Object prefUI = vsp.getGUI();
            // The preferences UI is rebuilt only if it has been created.
            if ((prefUI != null) && (prefUI instanceof PreferencesUI))
            {// notify the preferences UI to update the current balance fields
                PreferencesUI ui = (PreferencesUI)prefUI;
                ui.buildUI();
            }// notify the preferences UI to update the current balance fields

            // reload preferences
            vsp.load();
        }// last fetch definitely good
        return;
    }// run
    
    
    
    /*****************************************************************
     *                         PUBLIC METHODS                        *
     *****************************************************************/
    
    /** Schedules periodic price fetching at the configured interval
     * 
     */
    public void initPriceFetching()
    {// initPriceFetching
        if (m_PriceDownloadTimer != null)
        {// safe to proceed
            // The first fetch waits one full interval (3 minutes), then repeats with fixed delay.
            // A TimerTask can be scheduled only once, so a second call throws
            // IllegalStateException.
            m_PriceDownloadTimer.schedule(this, M_DataStale, M_DataStale);
        }// safe to proceed
    }// initPriceFetching

    
    /** Cancels the timer and disables interval fetching
     * 
     */
    public void cancelPriceFetching()
    {// cancelPriceFetching
        if (m_PriceDownloadTimer != null)
        {// need to cancel and purge, then nuke the object
            // After this the timer is null, so initPriceFetching does nothing. Fetching cannot
            // restart on this instance.
            m_PriceDownloadTimer.cancel();
            m_PriceDownloadTimer.purge();
            m_PriceDownloadTimer = null;
        }// need to cancel and purge, then nuke the object
        return;
    }// cancelPriceFetching
}
