/*
 * Models an XMPP IQ stanza whose child element is vsc_ofs, carrying an opcode plus one of three
 * payloads: error details, an exchange id with a message blob, or a reply blob. Callers fill the
 * fields through the setters and set the IQ type. getChildElementXML then writes only the fields
 * that match that type and opcode. SVGSVXMessageProvider builds the same type when it parses
 * incoming replies.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

final public class SVGSVXIQ extends IQ
{
    private String      m_Opcode;
    private int         m_ErrCode;
    private String      m_ErrMsg;
    private String      m_SVXId;
    private String      m_MsgBlob;
    private String      m_RepBlob;
    
    /**
     * Every string field starts empty, so the serialiser never appends the text null; the error
     * code keeps Java's default of 0.
     */
    public SVGSVXIQ()
    {
        super();
        m_RepBlob = "";
        m_MsgBlob = "";
        m_SVXId = "";
        m_ErrMsg = "";
        m_Opcode = "";
    }
    
    public String   getOpcode()
    {
        return(m_Opcode);
    }

    public int      getErrCode()
    {
        return(m_ErrCode);
    }

    public String   getErrMsg()
    {
        return(m_ErrMsg);
    }

    public String   getSVXId()
    {
        return(m_SVXId);
    }

    public String   getMsgBlob()
    {
        return(m_MsgBlob);
    }

    public String   getRepBlob()
    {
        return(m_RepBlob);
    }
    
    /**
     * Null or empty input is ignored and the previous value is kept, so a set opcode cannot be
     * cleared; the id and blob setters below follow the same rule.
     */
    public void setOpcode(String opcode)
    {
        if (opcode != null && !opcode.isEmpty())
        {
            m_Opcode = new String(opcode);
        }
    }
    
    public void setErrCode(int ecode)
    {
        m_ErrCode = ecode;
    }
    
    /**
     * Unlike the other string setters, this one accepts an empty string, so it can reset the error
     * text to empty.
     */
    public void setErrMsg(String emsg)
    {
        if (emsg != null)
        {
            m_ErrMsg = new String(emsg);
        }
    }

    public void setSVXId(String svxId)
    {
        if (svxId != null && !svxId.isEmpty())
        {
            m_SVXId = new String(svxId);
        }
    }

    public void setMsgBlob(String cBlock)
    {
        if (cBlock != null && !cBlock.isEmpty())
        {
            m_MsgBlob = new String(cBlock);
        }
    }

    public void setRepBlob(String sBlock)
    {
        if (sBlock != null && !sBlock.isEmpty())
        {
            m_RepBlob = new String(sBlock);
        }
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder xml = new StringBuilder(10240);

        xml.append("<vsc_ofs xmlns=\"jabber:iq:silent-vault#vsc-ofs\">");
        xml.append("<opcode>" + m_Opcode + "</opcode>");
        // An ERROR-typed IQ returns early with only opcode, errcode and errmsg, whatever the
        // opcode is.
        if (getType() == Type.ERROR)
        {
            xml.append("<errcode>" + m_ErrCode + "</errcode>");
            xml.append("<errmsg>" + StringUtils.escapeForXML(m_ErrMsg) + "</errmsg>");
            xml.append("</vsc_ofs>");
            return(xml.toString());
        }
        // Opcodes match without regard to case, so req_svx_message also selects this branch; any
        // unlisted opcode leaves only the opcode element inside vsc_ofs.
        if (m_Opcode.equalsIgnoreCase("REQ_svx_message"))
        {
            xml.append("<sv_exchange>" + StringUtils.escapeForXML(m_SVXId) + "</sv_exchange>");
            xml.append("<msg_blob>" + StringUtils.escapeForXML(m_MsgBlob) + "</msg_blob>");
        }
        else
        {
            if (m_Opcode.equalsIgnoreCase("REP_svx_message"))
            {
                xml.append("<rep_blob>" + StringUtils.escapeForXML(m_RepBlob) + "</rep_blob>");
            }
            else
            {
                Log.error("Unsupported outgoing OFS opcode, " + m_Opcode);
            }
        }
        xml.append("</vsc_ofs>");
        return(xml.toString());
    }
}
