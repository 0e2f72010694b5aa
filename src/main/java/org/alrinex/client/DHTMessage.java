package org.alrinex.client;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.IQ;

/** This class is for network communications between the VSC and the DHT.
 * Requests are prefixed REQ_ and replies REP_.
 * 
 * All messages begin with a message opcode.
 * REQ_get_records bears recipient and secret hashes.
 * REP_records bears a list of <record>s, each with an id attribute.
 * REQ_store_receipt bears a recipient hash, a receipt blob and one token.
 * REP_receipt_stored has no payload.
 * REQ_mark_records bears a recipient hash, a secret hash, and a list of <id>s.
 * REP_records_marked has no payload.
 * Error messages carry an error code and error message.
 */
public final class DHTMessage extends IQ
{// DHTMessage class
    // members
    // these are protocol elements
    private String m_opcode;
    /**
     * Stays 0 unless set. It is serialized only for ERROR-type messages.
     */
    private int m_errcode;
    private String m_errmsg;
    private String m_recipient_hash;
    private String m_secret_hash;
    private Hashtable<Integer,String> m_Records;
    private String m_receipt_blob;
    private String m_token_xml;
    private ArrayList<Integer> m_MarkList;
    
    
    // method definitions
    public DHTMessage()
    {// constructor
        super();
        // Every string starts empty and setters ignore null, so serialization never emits "null".
        m_secret_hash = "";
        m_recipient_hash = "";
        m_errmsg = "";
        m_opcode = "";
        m_token_xml = "";
        m_receipt_blob = "";
        m_Records = new Hashtable<>();
        m_MarkList = new ArrayList<>();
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

    
    
    
    public String getRecipient_hash()
    {// getRecipient_hash
        return m_recipient_hash;
    }// getRecipient_hash

    
    
    
    public String getSecret_hash()
    {// getSecret_hash
        return m_secret_hash;
    }// getSecret_hash

    
    
    public Hashtable<Integer,String> getRecordList()
    {// getRecordList
        return m_Records;
    }// getRecordList

    
    
    
    public String getReceipt_blob()
    {// getReceipt_blob
        return m_receipt_blob;
    }// getReceipt_blob
    
    
    
    
    public String getToken()
    {// getToken
        return m_token_xml;
    }// getToken
    
    
    
    public ArrayList<Integer> getMarkList()
    {// getMarkList
        return m_MarkList;
    }// getMarkList
    
    
    
    /*****************************************************************
     *                          SETTERS                              *
     *****************************************************************/
    public void setOpcode(String opcode)
    {// setOpcode
        // Null or empty leaves the previous opcode. An empty opcode serializes through the
        // unsupported branch.
        if ((opcode != null) && (!opcode.isEmpty()))
            m_opcode = new String(opcode);
        return;
    }// setOpcode

    
    
    public void setErrcode(int ecode)
    {// setErrcode
        m_errcode = ecode;
        return;
    }// setErrcode

    

    public void setErrmsg(String emsg)
    {// setErrmsg
        // Unlike the other string setters, this one accepts an empty message.
        if (emsg != null)
            m_errmsg = new String(emsg);
        return;
    }// setErrmsg

    
    

    public void setRecipient_hash(String hash)
    {// setRecipient_hash
        if ((hash != null) && (!hash.isEmpty()))
            m_recipient_hash = new String(hash);
        return;
    }// setRecipient_hash

    
    
    public void setSecret_hash(String hash)
    {// setSecret_hash
        if ((hash != null) && (!hash.isEmpty()))
            m_secret_hash = new String(hash);
        return;
    }// setSecret_hash

    
    
    /** Sets a record with a tracking ID in the internal list
     * 
     * @param id A positive integer
     * @param rec The record text; cannot be null or empty
     */
    public void addRecord(int id, String rec)
    {// addRecord
        // Non-positive IDs and empty text are silently dropped. A repeated ID replaces the earlier
        // record.
        if ((rec != null) && (!rec.isEmpty()) && (id > 0))
        {// valid, set it
            m_Records.put(new Integer(id), rec);
        }// valid, set it
        return;
    }// addRecord

    

    
    public void setReceipt_blob(String receipt)
    {// setReceipt_blob
        if ((receipt != null) && (!receipt.isEmpty()))
            m_receipt_blob = new String(receipt);
        return;
    }// setReceipt_blob
    
          
            
    
    // stores the token's XML serialization
    public void setToken(XMLToken token)
    {// setToken
        // The token is serialized now, so later changes to the token are not reflected.
        if (token != null)
            m_token_xml = token.toXML();
        return;
    }// setToken
    
    
    
    public void markRecord(int id)
    {// markRecord
        // Repeated IDs are appended again, not de-duplicated.
        if (id > 0)
        {// ok to proceed
            m_MarkList.add(new Integer(id));
        }// ok to proceed
        return;
    }// markRecord
    
    
    

    
    /*****************************************************************
     *                     XMPP PUBLIC METHODS                       *
     *****************************************************************/
    @Override
    public String getChildElementXML() 
    {// getChildElementXML
        StringBuilder xml = new StringBuilder(10240);
        
        xml.append("<vsc_dht xmlns=\"jabber:iq:voucher-safe#vsc-dht\">");
        // Field values are appended without escaping, so they must already be XML-safe.
        xml.append("<opcode>"+m_opcode+"</opcode>");
        
        // The ERROR type is checked first, so an error message carries only opcode, code and text
        // whatever its opcode.
        if (getType() == IQ.Type.ERROR)
        {// error format
            xml.append("<errcode>"+m_errcode+"</errcode>");
            xml.append("<errmsg>"+m_errmsg+"</errmsg>");
        }// error format
        
        else if (m_opcode.equalsIgnoreCase("REQ_get_records"))
        {// requires a recipient and secret hash, no other data
            xml.append("<recipient_hash>"+m_recipient_hash);
            xml.append("</recipient_hash>");
            xml.append("<secret_hash>"+m_secret_hash+"</secret_hash>");
        }// requires a recipient and secret hash, no other data
        
        
        // one or more <record>token</record>s
        else if (m_opcode.equalsIgnoreCase("REP_records"))
        {// add anything with no error checking
            xml.append("<record_list>");
            if (m_Records.size() > 0)
            {// enumerate
                // Hashtable enumeration order is unspecified, so records are not emitted in
                // insertion order.
                Enumeration<Integer> recIds = m_Records.keys();
                Integer id;
                String rec;
                while (recIds.hasMoreElements())
                {// add'em
                    id = recIds.nextElement();
                    rec = m_Records.get(id);
                    xml.append("<record id=\""+id+"\">");
                    xml.append(rec+"</record>");
                }// add'em
            }// enumerate
            xml.append("</record_list>");
        }// one or more <record>token</record>s
        
        
        // requires a recipient hash, a receipt blob and one token
        else if (m_opcode.equalsIgnoreCase("REQ_store_receipt"))
        {// one recipient hash, one receipt blob and one token
            xml.append("<recipient_hash>"+m_recipient_hash);
            xml.append("</recipient_hash>");
            xml.append("<receipt_blob>"+m_receipt_blob+"</receipt_blob>");
            // Raw token XML is inserted as a sibling of receipt_blob, not wrapped in an element.
            xml.append(m_token_xml);
        }// one recipient hash, one receipt blob and one token
        
        
        // format: none
        else if (m_opcode.equalsIgnoreCase("REP_receipt_stored"))
        {// no contents, simple confirmation
            // no contents
        }


        // requires a recipient hash and one secret hash and one or more record marks
        else if (m_opcode.equalsIgnoreCase("REQ_mark_records"))
        {// one recipient hash, one secret hash and the mark list
            xml.append("<recipient_hash>"+m_recipient_hash);
            xml.append("</recipient_hash>");
            xml.append("<secret_hash>"+m_secret_hash+"</secret_hash>");
            xml.append("<mark_list>");
            // An empty mark list still yields an empty mark_list element.
            if (m_MarkList.size() > 0)
            {// add'em
                Object[] ids = m_MarkList.toArray();
                for (int idx = 0; idx < ids.length; idx++)
                {// add em
                    xml.append("<id>"+ids[idx]+"</id>");
                }// add em
            }// add'em
            xml.append("</mark_list>");
        }// one recipient hash, one secret hash and the mark list
        
        
        // format: none
        else if (m_opcode.equalsIgnoreCase("REP_records_marked"))
        {// no contents, simple confirmation
            // no contents
        }

        else
        {// unsupported operation
            // Only logged. The opcode element and closing tag are still emitted.
            Log.error("Improper opcode "+m_opcode);
        }// unsupported operation
        
        xml.append("</vsc_dht>");
        return xml.toString();
    }// getChildElementXML
    
}// DHTMessage class
