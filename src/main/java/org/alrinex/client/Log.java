package org.alrinex.client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/** This class implements the client's error log.
 * Every entry is written with a timestamp to the log file given to the constructor
 * (errors.log in the log directory). When an error recipient JID is set and the OFS
 * connection is up, errors are also sent to that JID as chat messages.
 * The logging methods are static so that any class can log without a reference.
 */
public final class Log
{// Log class
    // members
    private static final String M_DateFmt = "yyyy-MM-dd HH:mm:ss";
    /**
     * The one active log. Entries logged before Init() or after deInit() go to stderr.
     */
    private static Log          m_ActiveLog;
    private String              m_LogFile;
    private WalletClient        m_Plugin;
    private PrintWriter         m_Writer;
    private String              m_ErrRecip;
    /**
     * Set while an error is being sent over XMPP, so a failure there cannot loop back.
     */
    private boolean             m_Sending;


    // method definitions
    public Log(String file, WalletClient plugin)
    {// constructor
        m_LogFile = file;
        m_Plugin = plugin;
        return;
    }// constructor



    /** Opens the log file for appending and makes this the active log.
     */
    public void Init()
    {// Init
        try
        {// open in append mode, flushing each line
            m_Writer = new PrintWriter(new FileWriter(m_LogFile, true), true);
        }// open in append mode, flushing each line
        catch (IOException ioe)
        {// log to stderr only
            System.err.println("Could not open log file "+m_LogFile+": "+ioe.getMessage());
            m_Writer = null;
        }// log to stderr only
        m_ActiveLog = this;
        return;
    }// Init



    /** Closes the log file; later entries go to stderr.
     */
    public void deInit()
    {// deInit
        if (m_ActiveLog == this)
            m_ActiveLog = null;
        if (m_Writer != null)
            m_Writer.close();
        m_Writer = null;
        return;
    }// deInit



    /** Sets the JID which also receives error entries as chat messages.
     * @param jid a bare or full JID; null or empty turns the forwarding off
     */
    public void setErrRecip(String jid)
    {// setErrRecip
        m_ErrRecip = ((jid == null) || jid.trim().isEmpty()) ? null : jid.trim();
        return;
    }// setErrRecip



    public static void debug(String msg)
    {// debug
        write("DEBUG", msg, null);
    }// debug



    public static void warning(String msg)
    {// warning
        write("WARNING", msg, null);
    }// warning



    public static void error(String msg)
    {// error
        write("ERROR", msg, null);
    }// error



    public static void error(String msg, Throwable t)
    {// error
        write("ERROR", msg, t);
    }// error



    // writes one entry to the active log (stderr when none), forwarding errors if so set
    private static synchronized void write(String level, String msg, Throwable t)
    {// write
        String line = new SimpleDateFormat(M_DateFmt).format(new Date())+" "+level+": "+msg;
        if (t != null)
            line += " ("+t+")";
        Log log = m_ActiveLog;
        PrintWriter out = (log != null && log.m_Writer != null) ? log.m_Writer
                : new PrintWriter(System.err, true);
        out.println(line);
        if (t != null)
            t.printStackTrace(out);
        out.flush();
        if ((log != null) && level.equals("ERROR"))
            log.sendError(line);
        return;
    }// write



    // sends an error line to the error recipient over the OFS connection, when both exist
    private void sendError(String line)
    {// sendError
        if ((m_ErrRecip == null) || m_Sending || (m_Plugin == null))
            return;
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected())
            return;
        m_Sending = true;
        try
        {// send as chat
            Message msg = new Message(m_ErrRecip, Message.Type.chat);
            msg.setSubject("Wallet client error");
            msg.setBody(line);
            conn.sendPacket(msg);
        }// send as chat
        catch (RuntimeException re)
        {// log locally only
            if (m_Writer != null)
                m_Writer.println("could not send error to "+m_ErrRecip+": "+re);
        }// log locally only
        finally
        {// allow the next one
            m_Sending = false;
        }// allow the next one
        return;
    }// sendError

}// Log class
