package org.alrinex.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/** This class remembers the tokens each wallet has spent until the safe no longer holds
 * them, so that a resync does not offer them again. The cache is kept in a file in the
 * log directory (read at start, written by syncSpentTokens) so it survives a restart.
 * File format: <spentTokens><wallet number=".."><token>..</token>..</wallet>..</spentTokens>
 */
public final class SpentTokenCache
{// SpentTokenCache class
    // members
    private static final String M_CacheFile = "spentTokens.xml";
    private WalletClient m_Plugin;
    /**
     * Wallet number to the tokens it spent.
     */
    private Hashtable<String,ArrayList<XMLToken>> m_SpentTokens;


    // method definitions
    public SpentTokenCache(WalletClient plugin)
    {// constructor
        m_Plugin = plugin;
        m_SpentTokens = new Hashtable<>();
        loadSpentTokens();
        return;
    }// constructor



    /** Records tokens as spent by a wallet, and writes the cache file.
     * @param vsNo wallet number
     * @param tokens the spent tokens
     */
    public synchronized void addSpentTokens(String vsNo, Collection<XMLToken> tokens)
    {// addSpentTokens
        if ((vsNo == null) || vsNo.isEmpty() || (tokens == null) || tokens.isEmpty())
            return;
        ArrayList<XMLToken> spent = m_SpentTokens.get(vsNo);
        if (spent == null)
        {// first for this wallet
            spent = new ArrayList<XMLToken>();
            m_SpentTokens.put(vsNo, spent);
        }// first for this wallet
        for (XMLToken tok : tokens)
            if (!spent.contains(tok))
                spent.add(tok);
        syncSpentTokens();
        return;
    }// addSpentTokens



    /** @return a copy of the tokens a wallet has spent (empty if none) */
    public synchronized ArrayList<XMLToken> getSpentTokens(String vsNo)
    {// getSpentTokens
        ArrayList<XMLToken> spent = (vsNo == null) ? null : m_SpentTokens.get(vsNo);
        return (spent == null) ? new ArrayList<XMLToken>() : new ArrayList<>(spent);
    }// getSpentTokens



    /** Drops tokens (which the safe no longer holds) from the cache of every wallet.
     * @param tokens tokens to drop
     * @return true if any was dropped
     */
    public synchronized boolean removeTokens(ArrayList<XMLToken> tokens)
    {// removeTokens
        if ((tokens == null) || tokens.isEmpty())
            return false;
        boolean removed = false;
        Iterator<ArrayList<XMLToken>> wallets = m_SpentTokens.values().iterator();
        while (wallets.hasNext())
        {// each wallet
            ArrayList<XMLToken> spent = wallets.next();
            removed |= spent.removeAll(tokens);
            if (spent.isEmpty())
                wallets.remove();
        }// each wallet
        if (removed)
            syncSpentTokens();
        return removed;
    }// removeTokens



    /** Empties the cache (at resync and logout: the safe's own token list is then authoritative).
     */
    public synchronized void purgeSpentTokens()
    {// purgeSpentTokens
        m_SpentTokens.clear();
        syncSpentTokens();
        return;
    }// purgeSpentTokens



    /** Writes the cache to its file in the log directory.
     */
    public synchronized void syncSpentTokens()
    {// syncSpentTokens
        File dir = m_Plugin.getLogDir();
        if (dir == null)
            return;
        StringBuilder xml = new StringBuilder(4096);
        xml.append("<spentTokens>");
        for (Map.Entry<String,ArrayList<XMLToken>> ent : m_SpentTokens.entrySet())
        {// each wallet
            xml.append("<wallet number=\""+StringUtils.escapeForXML(ent.getKey())+"\">");
            for (XMLToken tok : ent.getValue())
                xml.append(tok.toXML());
            xml.append("</wallet>");
        }// each wallet
        xml.append("</spentTokens>");
        try
        {// write
            Files.write(new File(dir, M_CacheFile).toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        }// write
        catch (IOException ioe)
        {// cannot keep it
            Log.error("Could not write spent token cache", ioe);
        }// cannot keep it
        return;
    }// syncSpentTokens



    // reads the cache file, if there is one
    private void loadSpentTokens()
    {// loadSpentTokens
        File dir = m_Plugin.getLogDir();
        File cache = (dir == null) ? null : new File(dir, M_CacheFile);
        if ((cache == null) || !cache.exists())
            return;
        try
        {// read
            Element root = EncodingUtils.buildElement(new String(Files.readAllBytes(cache.toPath()),
                    StandardCharsets.UTF_8));
            if (root == null)
                return;
            for (Element wElt : root.elements("wallet"))
            {// each wallet
                ArrayList<XMLToken> spent = new ArrayList<>();
                for (Element tElt : wElt.elements("token"))
                {// each token
                    XMLToken tok = XMLToken.getTokenRep(tElt);
                    if (tok != null)
                        spent.add(tok);
                }// each token
                if (!spent.isEmpty())
                    m_SpentTokens.put(wElt.attributeValue("number", ""), spent);
            }// each wallet
        }// read
        catch (IOException ioe)
        {// start empty
            Log.error("Could not read spent token cache", ioe);
        }// start empty
        return;
    }// loadSpentTokens

}// SpentTokenCache class
