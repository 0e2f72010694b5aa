package org.alrinex.client;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jivesoftware.smack.util.Base64;

/**
 * SVMClientBlock holds the generic SVM request (the account and session opcodes and the wallet
 * transfers) a client sends to a market.  Market plugins extend it with their own opcodes by
 * overriding buildSigData() and signXML().  getXML() gives the block as it travels in an
 * SVGSVMIQ msg_blob: the signed elements, followed by the signature when there is one.
 */
public class SVMClientBlock
{
    protected String        m_Opcode;
    protected String        m_WalletId;
    protected String        m_PIN;
    protected String        m_AcctHash;
    protected String        m_JID;
    protected String        m_ChallengeReply;
    protected String        m_SessionId;
    protected String        m_SeriesId;
    protected Double        m_Quantity;
    protected String        m_Direction;
    protected String        m_Signature;
    protected int           m_TransId;
    protected String        m_ClientBlockXML;

    public SVMClientBlock()
    {
        m_Opcode = "";
        m_WalletId = "";
        m_PIN = "";
        m_AcctHash = "";
        m_JID = "";
        m_ChallengeReply = "";
        m_SessionId = "";
        m_SeriesId = "";
        m_Quantity = new Double(0.0);
        m_Direction = "";
        m_Signature = "";
        m_ClientBlockXML = "";
    }

    public String   getOpcode()
    {
        return(m_Opcode);
    }

    public int      getTransId()
    {
        return(m_TransId);
    }

    public void setOpcode(String op)
    {
        if (op != null && op.startsWith("REQ_"))
        {
            m_Opcode = new String(op);
        }
        else
        {
            Log.error("Improper outgoing opcode, " + op);
        }
    }

    /**
     * The account hash is SHA-256 hex of walletId + ":" + PIN, so the market never keeps the PIN
     * after REQ_create_acct1.  Setting either one recomputes it once both are known.
     */
    public void setWalletId(String wId)
    {
        if (wId != null && !wId.isEmpty())
        {
            m_WalletId = new String(wId);
            if (!m_PIN.isEmpty())
            {
                m_AcctHash = EncodingUtils.sha256Hex(m_WalletId + ":" + m_PIN);
            }
        }
    }

    public void setPIN(String pin)
    {
        if (pin != null && !pin.isEmpty())
        {
            m_PIN = new String(pin);
            if (!m_WalletId.isEmpty())
            {
                m_AcctHash = EncodingUtils.sha256Hex(m_WalletId + ":" + m_PIN);
            }
        }
    }

    public void setJID(String jid)
    {
        if (jid != null && !jid.isEmpty())
        {
            m_JID = new String(jid);
        }
    }

    public void setChallengeReply(String reply)
    {
        if (reply != null && !reply.isEmpty())
        {
            m_ChallengeReply = new String(reply);
        }
    }

    public void setSessionId(String sId)
    {
        if (sId != null && !sId.isEmpty())
        {
            m_SessionId = new String(sId);
        }
    }

    public void setSeriesId(String sId)
    {
        if (sId != null && !sId.isEmpty())
        {
            m_SeriesId = new String(sId);
        }
    }

    public void setQuantity(double qty)
    {
        if (qty > 0)
        {
            m_Quantity = new Double(qty);
        }
    }

    /**
     * A transfer goes "in" to the market from the wallet or "out" of it back to the wallet.
     */
    public void setDirection(String dir)
    {
        if (dir != null && (dir.equals("in") || dir.equals("out")))
        {
            m_Direction = new String(dir);
        }
        else
        {
            Log.error("Illegal transfer direction, " + dir);
        }
    }

    public void setTransId(int tId)
    {
        if (tId > 0)
        {
            m_TransId = tId;
        }
    }

    public void setSignature(String sig)
    {
        if (sig != null && !sig.isEmpty())
        {
            m_Signature = new String(sig);
        }
    }

    /**
     * Builds the block from its fields, signs it if its opcode needs a signature and returns
     * the XML sent to the market, or null when the signature could not be made.
     */
    public String   getXML(PrivateKey privKey)
    {
        buildSigData();
        if (!signXML(privKey))
        {
            return(null);
        }
        if (m_Signature.isEmpty())
        {
            return(m_ClientBlockXML);
        }
        return(m_ClientBlockXML + "<signature>" + m_Signature + "</signature>");
    }

    /**
     * Writes the elements of the generic opcodes, in the order the market checks them, into
     * m_ClientBlockXML.
     */
    protected void buildSigData()
    {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);

        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);
        StringBuilder sigData = new StringBuilder(1024);
        sigData.append("<opcode>" + m_Opcode + "</opcode>");
        if (m_Opcode.equals("REQ_create_acct1"))
        {
            sigData.append("<walletId>" + m_WalletId + "</walletId>");
            sigData.append("<PIN>" + m_PIN + "</PIN>");
        }
        else if (m_Opcode.equals("REQ_create_acct2") || m_Opcode.equals("REQ_login_phase2"))
        {
            sigData.append("<acctHash>" + m_AcctHash + "</acctHash>");
            sigData.append("<JID>" + m_JID + "</JID>");
            sigData.append("<challengeReply>" + m_ChallengeReply + "</challengeReply>");
        }
        else if (m_Opcode.equals("REQ_login_phase1"))
        {
            sigData.append("<acctHash>" + m_AcctHash + "</acctHash>");
        }
        else if (m_Opcode.equals("REQ_logout"))
        {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
        }
        else if (m_Opcode.equals("REQ_wallet_xfer"))
        {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<direction>" + m_Direction + "</direction>");
            sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()) + "</quantity>");
        }
        else if (m_Opcode.equals("REQ_confirm_xfer"))
        {
            sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
            sigData.append("<transId>" + getTransId() + "</transId>");
        }
        else
        {
            Log.error(m_Opcode + " not recognized");
        }
        m_ClientBlockXML = sigData.toString();
    }

    /**
     * Signs the transfer opcodes; the account and session opcodes go unsigned.  Returns false
     * only when signing failed.
     */
    public boolean  signXML(PrivateKey privKey)
    {
        if (m_ClientBlockXML.isEmpty())
        {
            Log.error("No client block XML to sign");
            return(false);
        }
        if (!m_Opcode.equals("REQ_wallet_xfer") && !m_Opcode.equals("REQ_confirm_xfer"))
        {
            return(true);
        }
        return(sign(privKey));
    }

    /**
     * Signs m_ClientBlockXML with the wallet key (SHA1withRSA) into the signature.
     */
    protected boolean   sign(PrivateKey privKey)
    {
        try
        {
            Signature   vSig = Signature.getInstance("SHA1withRSA");

            vSig.initSign(privKey);
            vSig.update(m_ClientBlockXML.getBytes());
            setSignature(Base64.encodeBytes(vSig.sign(), Base64.DONT_BREAK_LINES));
            return(true);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Log.error("No such sig algorithm", nsae);
        }
        catch (InvalidKeyException ike)
        {
            Log.error("Invalid private key for client signature", ike);
        }
        catch (SignatureException se)
        {
            Log.error("Unable to sign client block", se);
        }
        return(false);
    }
}
