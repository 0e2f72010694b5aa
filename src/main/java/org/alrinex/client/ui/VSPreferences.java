package org.alrinex.client.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.alrinex.client.Log;
import org.alrinex.client.WalletClient;

/**
 * The user's preferences: connect at start, inactivity logout (minutes),
 * network timeout (seconds) and the currency used for value equivalents.
 * They are kept in a properties file in the log directory.
 */
public final class VSPreferences {

    /** Name of the preferences file inside the log directory */
    public static final String M_PrefsFile = "preferences.properties";

    /** Defaults used when the file is missing or holds bad values */
    public static final boolean M_DefConnect = true;
    public static final int M_DefInactivity = 15;
    public static final int M_DefTimeout = 30;
    public static final String M_DefCurrency = "USD";

    // property keys
    private final String M_ConnectKey = "ConnectAtStart";
    private final String M_InactivityKey = "InactivityMinutes";
    private final String M_TimeoutKey = "TimeoutSeconds";
    private final String M_CurrencyKey = "ValueCurrency";

    // Everybody has a WalletClient...
    private WalletClient m_Plugin;

    private boolean m_ConnectAtStart;
    private int m_Inactivity;
    private int m_Timeout;
    private String m_ValueCurrency;

    // The editing panel, made on first request
    private PreferencesUI m_GUI;

    /**
     * Standard constructor; values start at their defaults until load().
     *
     * @param plugin The parent WalletClient
     */
    public VSPreferences(WalletClient plugin) {
        m_Plugin = plugin;
        m_ConnectAtStart = M_DefConnect;
        m_Inactivity = M_DefInactivity;
        m_Timeout = M_DefTimeout;
        m_ValueCurrency = M_DefCurrency;
    }

    // The preferences file, or null without a log directory
    private File getPrefsFile() {
        File dir = m_Plugin.getLogDir();
        return (dir == null) ? null : new File(dir, M_PrefsFile);
    }

    // Parse a positive integer property, falling back to the default
    private int getIntProp(Properties props, String key, int def) {
        String val = props.getProperty(key);
        if (val == null)
            return def;
        try {
            int num = Integer.parseInt(val.trim());
            if (num > 0)
                return num;
        } catch (NumberFormatException nfe) {
            // logged below
        }
        Log.error("Bad preference value " + key + "=" + val + ", using " + def);
        return def;
    }

    /**
     * Read the saved preferences; a missing file leaves the current values.
     */
    public void load() {
        File prefs = getPrefsFile();
        if (prefs == null || !prefs.exists())
            return;

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(prefs)) {
            props.load(in);
        } catch (IOException ioe) {
            Log.error("Unable to read preferences file " + prefs, ioe);
            return;
        }

        String conn = props.getProperty(M_ConnectKey);
        m_ConnectAtStart = (conn == null) ? M_DefConnect : Boolean.parseBoolean(conn.trim());
        m_Inactivity = getIntProp(props, M_InactivityKey, M_DefInactivity);
        m_Timeout = getIntProp(props, M_TimeoutKey, M_DefTimeout);
        String curr = props.getProperty(M_CurrencyKey);
        m_ValueCurrency = (curr == null || curr.trim().isEmpty()) ? M_DefCurrency : curr.trim();
    }

    /**
     * Write the current values to the preferences file.
     *
     * @return true on success
     */
    public boolean save() {
        File prefs = getPrefsFile();
        if (prefs == null) {
            Log.error("No log directory to save preferences in");
            return false;
        }

        Properties props = new Properties();
        props.setProperty(M_ConnectKey, Boolean.toString(m_ConnectAtStart));
        props.setProperty(M_InactivityKey, Integer.toString(m_Inactivity));
        props.setProperty(M_TimeoutKey, Integer.toString(m_Timeout));
        props.setProperty(M_CurrencyKey, m_ValueCurrency);
        try (OutputStream out = new FileOutputStream(prefs)) {
            props.store(out, "Wallet client preferences");
        } catch (IOException ioe) {
            Log.error("Unable to write preferences file " + prefs, ioe);
            return false;
        }
        return true;
    }

    public boolean getConnectAtStart() {
        return m_ConnectAtStart;
    }

    public void setConnectAtStart(boolean connect) {
        m_ConnectAtStart = connect;
    }

    /** @return Inactivity logout period in minutes */
    public int getInactivity() {
        return m_Inactivity;
    }

    public void setInactivity(int minutes) {
        if (minutes > 0)
            m_Inactivity = minutes;
    }

    /** @return Network reply timeout in seconds */
    public int getTimeout() {
        return m_Timeout;
    }

    public void setTimeout(int seconds) {
        if (seconds > 0)
            m_Timeout = seconds;
    }

    /** @return Currency code used for value equivalents */
    public String getValueCurrency() {
        return m_ValueCurrency;
    }

    public void setValueCurrency(String curr) {
        if (curr != null && !curr.isEmpty())
            m_ValueCurrency = curr;
    }

    /**
     * The panel editing these preferences, made on first request.
     *
     * @return the PreferencesUI
     */
    public Object getGUI() {
        if (m_GUI == null)
            m_GUI = new PreferencesUI(m_Plugin, this);
        return m_GUI;
    }
}
