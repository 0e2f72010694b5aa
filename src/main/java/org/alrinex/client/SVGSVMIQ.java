/*
 * Carries the market IQ in both directions: a client request with a market id and message blob, or
 * a reply with a reply blob or an error code and message. SVGSVMMessageProvider fills replies
 * through the setters, and getChildElementXML writes the vsc_ofs payload, choosing its children
 * first from the IQ type and then from the opcode.
 */
package org.alrinex.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

final public class SVGSVMIQ extends IQ
{
    private String      m_Opcode;
    private int         m_ErrCode;
    private String      m_ErrMsg;
    private String      m_SVMId;
    private String      m_MsgBlob;
    private String      m_RepBlob;
    
    /**
     * String fields start as "" so the XML never contains "null"; the error code defaults to 0.
     */
    public SVGSVMIQ()
    {
        super();
        m_RepBlob = "";
        m_MsgBlob = "";
        m_SVMId = "";
        m_ErrMsg = "";
        m_Opcode = "";
    }
    
    public int      getErrCode()
    {
        return(m_ErrCode);
    }

    public String   getErrMsg()
    {
        return(m_ErrMsg);
    }

    public String   getRepBlob()
    {
        return(m_RepBlob);
    }
    
    /**
     * Null or empty input keeps the previous value, and the id and blob setters follow the same
     * rule.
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
     * Unlike the other string setters, this one accepts an empty message and lets it replace the
     * previous one; only null is ignored.
     */
    public void setErrMsg(String emsg)
    {
        if (emsg != null)
        {
            m_ErrMsg = new String(emsg);
        }
    }

    public void setSVMId(String svmId)
    {
        if (svmId != null && !svmId.isEmpty())
        {
            m_SVMId = new String(svmId);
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

        xml.append("<vsc_ofs xmlns=\"jabber:iq:silent-market#vsc-ofs\">");
        xml.append("<opcode>" + m_Opcode + "</opcode>");
        // An ERROR IQ carries only the opcode, errcode and errmsg, whatever its opcode.
        if (getType() == Type.ERROR)
        {
            xml.append("<errcode>" + m_ErrCode + "</errcode>");
            xml.append("<errmsg>" + StringUtils.escapeForXML(m_ErrMsg) + "</errmsg>");
            xml.append("</vsc_ofs>");
            return(xml.toString());
        }
        // Opcodes match case-insensitively, and an unknown opcode is logged, so the element holds
        // just the opcode.
        if (m_Opcode.equalsIgnoreCase("REQ_ssm_message"))
        {
            xml.append("<sv_market>" + StringUtils.escapeForXML(m_SVMId) + "</sv_market>");
            xml.append("<msg_blob>" + StringUtils.escapeForXML(m_MsgBlob) + "</msg_blob>");
        }
        else
        {
            if (m_Opcode.equalsIgnoreCase("REP_ssm_message"))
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
