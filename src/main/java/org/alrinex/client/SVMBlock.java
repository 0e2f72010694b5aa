/*
 * Holds one reply block, keyed by a REP_ opcode, that can be filled from received XML or rebuilt
 * as XML for signature checking. parseBlock reads an svmBlock document and stores, through the
 * guarded setters, either the error details or the fields each opcode requires, reporting success
 * as a boolean. getXML writes the stored fields back in a fixed order, without the wrapper or the
 * signature. sigVerify checks the stored Base64 signature against exactly those bytes, so the
 * rebuilt text must match what was signed. The error flag decides which fields the getters and
 * getXML expose.
 */
package org.alrinex.client;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.dom4j.Element;
import org.jivesoftware.smack.util.Base64;

public class SVMBlock
{
    /**
     * True when the block describes an error; it is set by the constructor or by setErrCode or
     * setErrMsg, and nothing clears it afterwards.
     */
    protected boolean       m_IsError;
    
    protected String        m_Opcode;
    protected int           m_ErrCode;          /* err blocks */
    protected String        m_ErrMsg;           /* err blocks */
    protected String        m_Signature;        /* few messages */
    protected String        m_Challenge;
    protected String        m_PluginClass;
    protected String        m_PluginVersion;
    protected String        m_SessionId;
    protected String        m_SeriesId;
    protected int           m_TransId;
    protected String        m_WalletId;
    protected double        m_NewBal;
    
    /**
     * Passing true marks the block as an expected error before parsing, which makes parseBlock
     * fail if errcode or errmsg is absent. Transaction id, error code and balance keep Java's
     * default of 0.
     */
    public SVMBlock(boolean isErr)
    {
        m_IsError = isErr;
        m_SessionId = "";
        m_Challenge = "";
        m_Signature = "";
        m_ErrMsg = "";
        m_Opcode = "";
        m_PluginVersion = "";
        m_PluginClass = "";
        m_WalletId = "";
        m_SeriesId = "";
    }
    
    public SVMBlock()
    {
        this(false);
    }
    
    public String   getOpcode()
    {
        return(m_Opcode);
    }
    
    /**
     * Gated by the error flag, so a non-error block always reports 0, and getErrMsg likewise
     * reports the empty string.
     */
    public int      getErrCode()
    {
        if (m_IsError)
        {
            return(m_ErrCode);
        }
        return(0);
    }
    
    public String   getErrMsg()
    {
        if (m_IsError)
        {
            return(m_ErrMsg);
        }
        return("");
    }
    
    public boolean  isError()
    {
        return(m_IsError);
    }
    
    public String   getSignature()
    {
        return(m_Signature);
    }
    
    public String   getChallenge()
    {
        return(m_Challenge);
    }
    
    public String   getPluginClass()
    {
        return(m_PluginClass);
    }

    public String   getPluginVersion()
    {
        return(m_PluginVersion);
    }
    
    public String   getSessionId()
    {
        return(m_SessionId);
    }
    
    public String   getSeriesId()
    {
        return(m_SeriesId);
    }

    public int      getTransId()
    {
        return(m_TransId);
    }
    
    public String   getWalletId()
    {
        return(m_WalletId);
    }
    
    public double   getNewBal()
    {
        return(m_NewBal);
    }
    
    /**
     * Only opcodes beginning with REP_, checked case-sensitively, are stored; anything else,
     * including null, is logged and the previous opcode stays, which is initially empty.
     */
    public void setOpcode(String op)
    {
        if (op != null && op.startsWith("REP_"))
        {
            m_Opcode = new String(op);
        }
        else
        {
            Log.error("Improper outgoing opcode, " + op);
        }
    }

    /**
     * Zero or negative codes are ignored and do not set the error flag; for example, an errcode of
     * 0 leaves the block a non-error block.
     */
    public void setErrCode(int code)
    {
        if (code > 0)
        {
            m_ErrCode = code;
            m_IsError = true;
        }
    }
    
    /**
     * A non-empty message on its own is enough to turn the block into an error block.
     */
    public void setErrMsg(String text)
    {
        if (text != null && !text.isEmpty())
        {
            m_ErrMsg = new String(text);
            m_IsError = true;
        }
    }

    public void setSignature(String sig)
    {
        if (sig != null && !sig.isEmpty())
        {
            m_Signature = new String(sig);
        }
    }
    
    public void setChallenge(String chal)
    {
        if (chal != null && !chal.isEmpty())
        {
            m_Challenge = new String(chal);
        }
    }
    
    public void setPluginClass(String plugin)
    {
        if (plugin != null && !plugin.isEmpty())
        {
            m_PluginClass = new String(plugin);
        }
    }

    /**
     * Accepts empty text, unlike most setters, so an empty pluginVersion element stores an empty
     * version.
     */
    public void setPluginVersion(String version)
    {
        if (version != null)
        {
            m_PluginVersion = new String(version);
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
    
    /**
     * Ignores zero or negative ids, leaving the earlier value, which is 0 by default.
     */
    public void setTransId(int tId)
    {
        if (tId > 0)
        {
            m_TransId = tId;
        }
    }
    
    /**
     * A wallet id is kept only if it contains a hyphen; null, which dom4j's elementTextTrim
     * returns for a missing walletId, is ignored as well.
     */
    public void setWalletId(String wId)
    {
        if (wId != null && (wId.indexOf('-') != -1))
        {
            m_WalletId = new String(wId);
        }
    }
    
    /**
     * Negative balances are ignored and the previous value kept; zero is accepted.
     */
    public void setNewBal(double bal)
    {
        if (bal >= 0)
        {
            m_NewBal = bal;
        }
    }
    
    /**
     * Returns true only when the text builds into an element that has an opcode and every element
     * that opcode needs; error blocks return true once errcode and errmsg are handled. Non-numeric
     * errcode, transId or newBal text throws NumberFormatException out of this method instead of
     * returning false.
     */
    public boolean  parseBlock(String svmBlock)
    {
        Element         svmElt;
        String          opcode;
        Element         opElt;
        Element         sigElt;
        Element         eMsgElt;
        Element         eCodeElt;

        // The prefix test is literal, so leading whitespace or attributes on the root element make
        // the block unreadable.
        if (svmBlock != null && svmBlock.startsWith("<svmBlock>"))
        {
            svmElt = EncodingUtils.buildElement(svmBlock);
            if (svmElt != null)
            {
                opElt = svmElt.element("opcode");
                if (opElt == null)
                {
                    Log.error("Missing svmBlock opcode");
                }
                else
                {
                    opcode = opElt.getTextTrim();
                    // The trimmed local text drives every opcode test below, compared without
                    // regard to case.
                    setOpcode(opcode);
                    eCodeElt = svmElt.element("errcode");
                    // Errors are detected before any opcode-specific checks. An errcode above 0 or
                    // a non-empty errmsg sets the flag, and if the constructor already set it,
                    // each of the two elements is mandatory.
                    if (eCodeElt != null)
                    {
                        // getText is untrimmed, so surrounding whitespace makes Integer.parseInt
                        // throw rather than return false.
                        setErrCode(Integer.parseInt(eCodeElt.getText()));
                    }
                    else
                    {
                        if (m_IsError)
                        {
                            Log.error("Missing errcode for error " + opcode);
                            return(false);
                        }
                    }
                    eMsgElt = svmElt.element("errmsg");
                    if (eMsgElt != null)
                    {
                        setErrMsg(eMsgElt.getTextTrim());
                    }
                    else
                    {
                        if (m_IsError)
                        {
                            Log.error("Missing errmsg for error " + opcode);
                            return(false);
                        }
                    }
                    // Error blocks carry no payload fields, so parsing stops here with success.
                    if (m_IsError)
                    {
                        return(true);
                    }
                    // Both first-phase replies need challenge and pluginClass; pluginVersion is
                    // optional and only triggers a warning.
                    if (opcode.equalsIgnoreCase("REP_create_acct1") || opcode.equalsIgnoreCase("REP_login_phase1"))
                    {
                        Element   chalElt = svmElt.element("challenge");

                        if (chalElt == null)
                        {
                            Log.error("Missing challenge for " + opcode);
                            return(false);
                        }
                        setChallenge(chalElt.getTextTrim());
                        Element   plugElt = svmElt.element("pluginClass");
                        if (plugElt == null)
                        {
                            Log.error("Missing pluginClass for " + opcode);
                            return(false);
                        }
                        setPluginClass(plugElt.getTextTrim());
                        Element   versElt = svmElt.element("pluginVersion");
                        if (versElt == null)
                        {
                            Log.warning("Missing pluginVersion for " + opcode);
                        }
                        else
                        {
                            setPluginVersion(versElt.getTextTrim());
                        }
                    }
                    else
                    {
                        // Session replies require a sessionId plus a signature that sigVerify can
                        // check later.
                        if (opcode.equalsIgnoreCase("REP_acct_created") || opcode.equalsIgnoreCase("REP_logged_in"))
                        {
                            Element     sessElt = svmElt.element("sessionId");

                            if (sessElt == null)
                            {
                                Log.error("Missing sessionId for " + opcode);
                                return(false);
                            }
                            setSessionId(sessElt.getTextTrim());
                            sigElt = svmElt.element("signature");
                            if (sigElt == null)
                            {
                                Log.error("Missing signature for " + opcode);
                                return(false);
                            }
                            setSignature(sigElt.getTextTrim());
                        }
                        else
                        {
                            if (opcode.equalsIgnoreCase("REP_logged_out"))
                            {
                                ; /* no further elements */
                            }
                            else
                            {
                                // A transfer reply needs transId and signature; walletId is
                                // optional because setWalletId simply drops a missing or
                                // hyphen-less value.
                                if (opcode.equalsIgnoreCase("REP_wallet_xfer"))
                                {
                                    Element     tIdElt = svmElt.element("transId");

                                    if (tIdElt == null)
                                    {
                                        Log.error("Missing transId for " + opcode);
                                        return(false);
                                    }
                                    setTransId(Integer.parseInt(tIdElt.getText()));
                                    setWalletId(svmElt.elementTextTrim("walletId"));
                                    sigElt = svmElt.element("signature");
                                    if (sigElt == null)
                                    {
                                        Log.error("Missing signature for " + opcode);
                                        return(false);
                                    }
                                    setSignature(sigElt.getTextTrim());
                                }
                                else
                                {
                                    if (opcode.equalsIgnoreCase("REP_xfer_confirmed"))
                                    {
                                        Element     tIdElt = svmElt.element("transId");

                                        if (tIdElt == null)
                                        {
                                            Log.error("Missing transId for " + opcode);
                                            return(false);
                                        }
                                        setTransId(Integer.parseInt(tIdElt.getText()));
                                        Element     balElt = svmElt.element("newBal");

                                        if (balElt == null)
                                        {
                                            Log.error("Missing newBal for " + opcode);
                                            return(false);
                                        }
                                        // Double.parseDouble trims whitespace, unlike the
                                        // Integer.parseInt used for transId, so " 10.5 " parses as
                                        // 10.5.
                                        setNewBal(Double.parseDouble(balElt.getText()));
                                        sigElt = svmElt.element("signature");
                                        if (sigElt == null)
                                        {
                                            Log.error("Missing signature for " + opcode);
                                            return(false);
                                        }
                                        setSignature(sigElt.getTextTrim());
                                    }
                                    else
                                    {
                                        // Any other REP_ opcode fails the parse, so adding a reply
                                        // type needs a branch here and a matching one in getXML.
                                        Log.error("Unrecognized reply opcode, " + opcode);
                                        return(false);
                                    }   
                                }
                            }
                        }
                    }
                    return(true);
                }
            }
            else
            {
                Log.error("<svmBlock/> parse failure");
            }
        }
        else
        {
            Log.error("Missing or improper SVM block, cannot parse");
        }

        return(false);
    }


    /**
     * Rebuilds the signed content as a bare run of elements in a fixed order per opcode, with no
     * svmBlock wrapper and no signature element. Missing required values are logged but still
     * written as empty elements.
     */
    public String   getXML()
    {
        StringBuilder       xml;

        xml = new StringBuilder(2048);

        xml.append("<opcode>" + m_Opcode + "</opcode>");
        if (m_IsError)
        {
            xml.append("<errcode>" + m_ErrCode + "</errcode>");
            xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
        }
        else
        {
            // A US-locale DecimalFormat with exactly four fraction digits and grouping size 0
            // prints newBal without separators, so 12345.6 becomes 12345.6000; the text must match
            // what the signer formatted.
            DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);

            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            df.setGroupingSize(0);
            // Unlike parseBlock, these opcode tests are case-sensitive, so m_Opcode must hold the
            // exact spelling.
            if (m_Opcode.equals("REP_create_acct1") || m_Opcode.equals("REP_login_phase1"))
            {
                if (m_Challenge.isEmpty())
                {
                    Log.error("Missing challenge for " + m_Opcode);
                }
                xml.append("<challenge>" + m_Challenge + "</challenge>");
                if (m_PluginClass.isEmpty())
                {
                    Log.error("Missing pluginClass for " + m_Opcode);
                }
                xml.append("<pluginClass>" + m_PluginClass + "</pluginClass>");
                xml.append("<pluginVersion>" + m_PluginVersion + "</pluginVersion>");
            }
            else
            {
                if (m_Opcode.equals("REP_acct_created") || m_Opcode.equals("REP_logged_in"))
                {
                    if (m_SessionId.isEmpty())
                    {
                        Log.error("Missing sessionId for " + m_Opcode);
                    }
                    xml.append("<sessionId>" + m_SessionId + "</sessionId>");
                }
                else
                {
                    if (m_Opcode.equals("REP_logged_out"))
                    {
                        ; /* no further elements */
                    }
                    else
                    {
                        // For transId 42 and walletId A-1 this branch yields
                        // <opcode>REP_wallet_xfer</opcode><transId>42</transId><walletId>A-1</walletId>.
                        if (m_Opcode.equals("REP_wallet_xfer"))
                        {
                            xml.append("<transId>" + m_TransId + "</transId>");
                            xml.append("<walletId>" + m_WalletId + "</walletId>");
                        }
                        else
                        {
                            if (m_Opcode.equals("REP_xfer_confirmed"))
                            {
                                xml.append("<transId>" + m_TransId + "</transId>");
                                xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
                            }
                            else
                            {
                                Log.error("Unrecognized reply opcode, " + m_Opcode);
                            }   
                        }
                    }
                }
            }
        }
        return(xml.toString());
    }
    
    /**
     * Returns true only when the stored signature, decoded from Base64, is a valid SHA1withRSA
     * signature by pubKey over the bytes of getXML. A null key, an empty signature or any of the
     * caught crypto exceptions yields false.
     */
    public boolean  sigVerify(PublicKey pubKey)
    {
        Signature   vSig;
        String      blockXML;

        blockXML = getXML();
        // getXML always includes the opcode element, so in practice this test turns on the
        // signature alone; first-phase replies, whose parse stores no signature, fail here unless
        // one is set separately.
        if (!blockXML.isEmpty() && !m_Signature.isEmpty())
        {
            if (pubKey == null)
            {
                Log.error("No key passed for sig check");
                return(false);
            }
            else
            {
                vSig = null;
                try
                {
                    vSig = Signature.getInstance("SHA1withRSA");
                    vSig.initVerify(pubKey);
                    // String.getBytes() encodes with the platform default charset; for ASCII-only
                    // content, like the example above, the bytes are the same on every platform.
                    vSig.update(blockXML.getBytes());
                    return(vSig.verify(Base64.decode(m_Signature)));
                }
                catch (NoSuchAlgorithmException nsae)
                {
                    Log.error("No such sig algorithm", nsae);
                }
                catch (InvalidKeyException ike)
                {
                    Log.error("Invalid pubkey for signature validation", ike);
                }
                catch (SignatureException se)
                {
                    Log.error("Unable to validate client signature", se);
                }
            }
        }
        else
        {
            Log.error("Missing block data or signature for sig check");
        }
        return(false);
    }
}
