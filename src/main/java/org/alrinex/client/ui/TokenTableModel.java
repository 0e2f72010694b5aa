package org.alrinex.client.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

import org.alrinex.client.Log;
import org.alrinex.client.SpentTokenCache;
import org.alrinex.client.VsSecrets;
import org.alrinex.client.WalletClient;
import org.alrinex.client.XMLToken;

/**
 * Model of the wallet's tokens: serial, quantity, asset, issuer and
 * whether the publisher's signature checks. Tokens committed to an
 * operation stay listed until they are spent; spent tokens go into the
 * SpentTokenCache until the safe no longer holds them.
 */
public final class TokenTableModel extends AbstractTableModel {

    /** The column names */
    private final String[] M_ColumnNames = { "Serial", "Quantity", "Asset", "Issuer", "Valid" };

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    // All tokens of the wallet, including committed ones
    private ArrayList<XMLToken> m_Tokens;

    // Tokens in use by an operation (or known spent)
    private ArrayList<XMLToken> m_Committed;

    // Signature check result of each token
    private Hashtable<XMLToken, Boolean> m_ValidSigs;

    /**
     * Standard constructor.
     *
     * @param tokens Initial tokens (kept by reference)
     *
     * @param plugin The parent WalletClient
     */
    public TokenTableModel(ArrayList<XMLToken> tokens, WalletClient plugin) {
        m_Plugin = plugin;
        m_Tokens = (tokens == null) ? new ArrayList<XMLToken>() : tokens;
        m_Committed = new ArrayList<XMLToken>();
        m_ValidSigs = new Hashtable<XMLToken, Boolean>();
        for (XMLToken tok : m_Tokens)
            checkSig(tok);
    }

    // Check a token's signature with the publisher key
    private void checkSig(XMLToken tok) {
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        PublicKey vpKey = (secrets == null) ? null : secrets.getVPKey();
        boolean ok = vpKey != null && tok.validateSig(vpKey);
        if (!ok)
            Log.error("Token " + tok.getSerial() + " has no valid publisher signature");
        m_ValidSigs.put(tok, Boolean.valueOf(ok));
    }

    public int getRowCount() {
        return m_Tokens.size();
    }

    public int getColumnCount() {
        return M_ColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        if (col < 0 || col >= M_ColumnNames.length)
            return null;
        return M_ColumnNames[col];
    }

    @Override
    public Class getColumnClass(int col) {
        if (col == 1)
            return Double.class;
        if (col == 4)
            return Boolean.class;
        return String.class;
    }

    public Object getValueAt(int row, int col) {
        if (row < 0 || row >= m_Tokens.size())
            return null;
        XMLToken tok = m_Tokens.get(row);
        switch (col) {
        case 0:
            return tok.getSerial();
        case 1:
            return new Double(tok.getQuantity());
        case 2:
            return tok.getAsset();
        case 3:
            return tok.getIssuer();
        case 4:
            return m_ValidSigs.get(tok);
        default:
            Log.error("Impossible token column number, " + col);
            return null;
        }
    }

    /**
     * Replace the tokens with those retrieved from the safe; commitments of
     * tokens still present are kept.
     *
     * @param tokens Tokens of the safe
     */
    public void mergeTokens(ArrayList<XMLToken> tokens) {
        ArrayList<XMLToken> newToks = (tokens == null) ? new ArrayList<XMLToken>() : new ArrayList<XMLToken>(tokens);
        m_Tokens.clear();
        m_Tokens.addAll(newToks);
        m_Committed.retainAll(m_Tokens);
        m_ValidSigs.keySet().retainAll(m_Tokens);
        for (XMLToken tok : m_Tokens)
            if (!m_ValidSigs.containsKey(tok))
                checkSig(tok);
        fireTableDataChanged();
    }

    /**
     * Mark tokens of the wallet as in use (or known spent).
     *
     * @param tokens Tokens to commit; ones not in the wallet are ignored
     */
    public void commitTokens(ArrayList<XMLToken> tokens) {
        if (tokens == null)
            return;
        for (XMLToken tok : tokens)
            if (m_Tokens.contains(tok) && !m_Committed.contains(tok))
                m_Committed.add(tok);
        fireTableDataChanged();
    }

    /**
     * Commit uncommitted tokens of one issuer to an operation.
     *
     * @param issuer Token issuer
     *
     * @param count Number of tokens wanted
     *
     * @return The committed tokens, or null (nothing committed) if the issuer
     *         has fewer available
     */
    public ArrayList<XMLToken> commitTokens(String issuer, int count) {
        ArrayList<XMLToken> picked = new ArrayList<XMLToken>();
        for (XMLToken tok : m_Tokens) {
            if (picked.size() >= count)
                break;
            if (isAvailable(tok, issuer))
                picked.add(tok);
        }
        if (picked.size() < count)
            return null;
        commitTokens(picked);
        return picked;
    }

    /**
     * @return Copy of the committed tokens
     */
    public ArrayList<XMLToken> getCommittedTokens() {
        return new ArrayList<XMLToken>(m_Committed);
    }

    /**
     * Release tokens from a failed operation; tokens the SpentTokenCache
     * holds stay committed.
     *
     * @param tokens Tokens to release
     */
    public void uncommitTokens(ArrayList<XMLToken> tokens) {
        if (tokens == null)
            return;
        ArrayList<XMLToken> spent = getCachedSpent();
        for (XMLToken tok : tokens)
            if (!spent.contains(tok))
                m_Committed.remove(tok);
        fireTableDataChanged();
    }

    // Spent tokens the cache holds for this wallet
    private ArrayList<XMLToken> getCachedSpent() {
        SpentTokenCache stc = m_Plugin.getTokenCache();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        ArrayList<XMLToken> spent = null;
        if (stc != null && secrets != null)
            spent = stc.getSpentTokens(secrets.getVSnumber());
        return (spent == null) ? new ArrayList<XMLToken>() : spent;
    }

    /**
     * Tokens were used up: drop them from the table and record them in the
     * SpentTokenCache.
     *
     * @param tokens Tokens spent, or null for all committed tokens
     */
    public void spendTokens(ArrayList<XMLToken> tokens) {
        ArrayList<XMLToken> spent = new ArrayList<XMLToken>((tokens == null) ? m_Committed : tokens);
        if (spent.isEmpty())
            return;
        m_Tokens.removeAll(spent);
        m_Committed.removeAll(spent);
        m_ValidSigs.keySet().removeAll(spent);

        SpentTokenCache stc = m_Plugin.getTokenCache();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        if (stc != null && secrets != null)
            stc.addSpentTokens(secrets.getVSnumber(), spent);
        else
            Log.error("No spent token cache to record " + spent.size() + " spent tokens");
        fireTableDataChanged();
    }

    /**
     * @return Copy of all tokens, committed ones included
     */
    public ArrayList<XMLToken> getAllTokens() {
        return new ArrayList<XMLToken>(m_Tokens);
    }

    /**
     * @param issuer Token issuer
     *
     * @return Number of usable tokens of that issuer: uncommitted, with a
     *         valid signature
     */
    public int getAvailableCount(String issuer) {
        int cnt = 0;
        for (XMLToken tok : m_Tokens)
            if (isAvailable(tok, issuer))
                ++cnt;
        return cnt;
    }

    // A token of the issuer that is not committed and bears a valid signature
    private boolean isAvailable(XMLToken tok, String issuer) {
        return tok.getIssuer().equalsIgnoreCase(issuer) && !m_Committed.contains(tok)
                && Boolean.TRUE.equals(m_ValidSigs.get(tok));
    }
}
