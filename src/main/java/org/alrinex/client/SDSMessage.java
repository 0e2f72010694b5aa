package org.alrinex.client;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/** This class is for network communications between the VSC and the SDS (the safe).
 * Requests are prefixed REQ_ and replies REP_.
 *
 * All messages begin with a message opcode. Every request bears a folder index and
 * a read or write capability.
 * REQ_get_safe is answered by REP_safe, which bears <files> (voucher envelopes by name)
 * and <tokens>.
 * REQ_store_vouchers bears <files> and is answered by REP_vouchers_stored.
 * REQ_list_receipts is answered by REP_receipts, which bears a <receipt_list> (receipt
 * envelopes by id).
 * REQ_file_receipt bears a <receipt> envelope and is answered by REP_receipt_filed.
 * REQ_list_payments is answered by REP_payments, which bears a <payment_list> (payment
 * envelopes by id).
 * REQ_remove_payment bears a <payment_id> and is answered by REP_payment_removed.
 * Error messages carry an error code and error message.
 * The client sends requests only, so only those serialize.
 */
public final class SDSMessage extends IQ
{// SDSMessage class
    // members
    // these are protocol elements; every string starts empty and setters ignore null
    private String m_opcode = "";
    private int m_errcode;
    private String m_errmsg = "";
    private String m_folder_index = "";
    private String m_readcap = "";
    private String m_writecap = "";
    private Hashtable<String,String> m_Files = new Hashtable<>();
    private ArrayList<XMLToken> m_Tokens = new ArrayList<>();
    /**
     * Number of <token>s received, including any that would not parse.
     */
    private int m_TokenCount;
    private Hashtable<String,String> m_Receipts = new Hashtable<>();
    private Hashtable<String,String> m_Payments = new Hashtable<>();
    private String m_receipt = "";
    private String m_payment_id = "";


    // method definitions
    public SDSMessage()
    {// constructor
        super();
        return;
    }// constructor



    /*****************************************************************
     *                          GETTERS                              *
     *****************************************************************/
    public String getOpcode()
    {// getOpcode
        return m_opcode;
    }// getOpcode



    public int getErrcode()
    {// getErrcode
        return m_errcode;
    }// getErrcode



    public String getErrmsg()
    {// getErrmsg
        return m_errmsg;
    }// getErrmsg



    /** @return the voucher envelopes by file name */
    public Hashtable<String,String> getFiles()
    {// getFiles
        return m_Files;
    }// getFiles



    public ArrayList<XMLToken> getTokens()
    {// getTokens
        return m_Tokens;
    }// getTokens



    /** @return number of tokens received, including any that would not parse */
    public int getTokenCount()
    {// getTokenCount
        return m_TokenCount;
    }// getTokenCount



    /** @return the receipt envelopes by receipt id */
    public Hashtable<String,String> getReceipt_list()
    {// getReceipt_list
        return m_Receipts;
    }// getReceipt_list



    /** @return the payment envelopes by payment id */
    public Hashtable<String,String> getPayment_list()
    {// getPayment_list
        return m_Payments;
    }// getPayment_list



    /*****************************************************************
     *                          SETTERS                              *
     *****************************************************************/
    public void setOpcode(String opcode)
    {// setOpcode
        if (opcode != null)
            m_opcode = opcode;
        return;
    }// setOpcode



    public void setErrcode(int ecode)
    {// setErrcode
        m_errcode = ecode;
        return;
    }// setErrcode



    public void setErrmsg(String emsg)
    {// setErrmsg
        if (emsg != null)
            m_errmsg = emsg;
        return;
    }// setErrmsg



    public void setFolder_index(String idx)
    {// setFolder_index
        if (idx != null)
            m_folder_index = idx;
        return;
    }// setFolder_index



    public void setReadcap(String cap)
    {// setReadcap
        if (cap != null)
            m_readcap = cap;
        return;
    }// setReadcap



    public void setWritecap(String cap)
    {// setWritecap
        if (cap != null)
            m_writecap = cap;
        return;
    }// setWritecap



    public void setReceipt(String blob)
    {// setReceipt
        if (blob != null)
            m_receipt = blob;
        return;
    }// setReceipt



    public void setPayment_id(String id)
    {// setPayment_id
        if (id != null)
            m_payment_id = id;
        return;
    }// setPayment_id



    /** Adds a file (voucher envelope); empty names or blobs are dropped. */
    public void addFile(String name, String blob)
    {// addFile
        if ((name != null) && !name.isEmpty() && (blob != null) && !blob.isEmpty())
            m_Files.put(name, blob);
        return;
    }// addFile



    /** Adds a token; a null token (one that would not parse) is only counted. */
    public void addToken(XMLToken token)
    {// addToken
        m_TokenCount++;
        if (token != null)
            m_Tokens.add(token);
        return;
    }// addToken



    public void addReceipt(String id, String blob)
    {// addReceipt
        if ((id != null) && !id.isEmpty() && (blob != null) && !blob.isEmpty())
            m_Receipts.put(id, blob);
        return;
    }// addReceipt



    public void addPayment(String id, String blob)
    {// addPayment
        if ((id != null) && !id.isEmpty() && (blob != null) && !blob.isEmpty())
            m_Payments.put(id, blob);
        return;
    }// addPayment



    /*****************************************************************
     *                     XMPP PUBLIC METHODS                       *
     *****************************************************************/
    @Override
    public String getChildElementXML()
    {// getChildElementXML
        StringBuilder xml = new StringBuilder(10240);
        xml.append("<vsc_sds xmlns=\"jabber:iq:voucher-safe#vsc-sds\">");
        xml.append("<opcode>"+m_opcode+"</opcode>");

        if (getType() == IQ.Type.ERROR)
        {// error format
            xml.append("<errcode>"+m_errcode+"</errcode>");
            OFSMessage.field(xml, "errmsg", m_errmsg);
        }// error format
        else if (m_opcode.startsWith("REQ_"))
        {// every request names a folder and a capability
            OFSMessage.field(xml, "folder_index", m_folder_index);
            if (m_opcode.equals("REQ_get_safe") || m_opcode.equals("REQ_list_receipts")
                    || m_opcode.equals("REQ_list_payments"))
                OFSMessage.field(xml, "readcap", m_readcap);
            else
                OFSMessage.field(xml, "writecap", m_writecap);
            if (m_opcode.equals("REQ_store_vouchers"))
                appendList(xml, "files", "file", "name", m_Files);
            else if (m_opcode.equals("REQ_file_receipt"))
                OFSMessage.field(xml, "receipt", m_receipt);
            else if (m_opcode.equals("REQ_remove_payment"))
                OFSMessage.field(xml, "payment_id", m_payment_id);
        }// every request names a folder and a capability
        else
            Log.error("Improper opcode "+m_opcode);

        xml.append("</vsc_sds>");
        return xml.toString();
    }// getChildElementXML



    // appends <list><item attr="key">value</item>..</list>
    private static void appendList(StringBuilder xml, String list, String item, String attr,
            Hashtable<String,String> entries)
    {// appendList
        xml.append("<"+list+">");
        for (Map.Entry<String,String> ent : entries.entrySet())
        {// each entry
            xml.append("<"+item+" "+attr+"=\""+StringUtils.escapeForXML(ent.getKey())+"\">");
            xml.append(StringUtils.escapeForXML(ent.getValue())+"</"+item+">");
        }// each entry
        xml.append("</"+list+">");
    }// appendList

}// SDSMessage class
