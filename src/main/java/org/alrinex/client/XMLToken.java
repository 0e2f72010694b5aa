package org.alrinex.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/** Class to hold an XML token. A token pays for one DHT store or one OFS operation.
 * Format: <token><serial/><quantity/><asset/><issuer/><signature/></token>, signed by
 * the publisher (VP) key with SHA1withRSA over the serial, quantity, asset and issuer
 * elements as they appear in the token. Two tokens are equal when their serials are.
 */
public final class XMLToken
{// XMLToken class
    // members
    private String  m_Serial;
    private String  m_Quantity;
    private String  m_Asset;
    private String  m_Issuer;
    private String  m_Signature;


    // method definitions
    public XMLToken(String serial, String quantity, String asset, String issuer, String signature)
    {// constructor
        m_Serial = serial;
        m_Quantity = quantity;
        m_Asset = asset;
        m_Issuer = issuer;
        m_Signature = (signature == null) ? "" : signature;
        return;
    }// constructor



    /** Builds a token from its <token> element.
     * @return the token, or null if an element is missing or the quantity is not a positive number
     */
    public static XMLToken getTokenRep(Element tokElt)
    {// getTokenRep
        if ((tokElt == null) || !tokElt.getName().equals("token"))
            return null;
        String serial = tokElt.elementTextTrim("serial");
        String quan = tokElt.elementTextTrim("quantity");
        String asset = tokElt.elementTextTrim("asset");
        String issuer = tokElt.elementTextTrim("issuer");
        String sig = tokElt.elementTextTrim("signature");
        if ((serial == null) || serial.isEmpty() || (quan == null) || (asset == null)
                || (issuer == null) || (sig == null))
        {// incomplete
            Log.error("Incomplete token XML");
            return null;
        }// incomplete
        try
        {// must be a positive number
            if (!(Double.parseDouble(quan) > 0.0))
                throw new NumberFormatException(quan);
        }// must be a positive number
        catch (NumberFormatException nfe)
        {// bad quantity
            Log.error("Illegal token quantity "+quan);
            return null;
        }// bad quantity
        return new XMLToken(serial, quan, asset, issuer, sig);
    }// getTokenRep



    public String getSerial()
    {// getSerial
        return m_Serial;
    }// getSerial



    public double getQuantity()
    {// getQuantity
        return Double.parseDouble(m_Quantity);
    }// getQuantity



    public String getAsset()
    {// getAsset
        return m_Asset;
    }// getAsset



    public String getIssuer()
    {// getIssuer
        return m_Issuer;
    }// getIssuer



    // the signed data: the token's elements but the signature
    private String getSigData()
    {// getSigData
        return "<serial>"+StringUtils.escapeForXML(m_Serial)+"</serial><quantity>"+StringUtils.escapeForXML(m_Quantity)
                +"</quantity><asset>"+StringUtils.escapeForXML(m_Asset)+"</asset><issuer>"
                +StringUtils.escapeForXML(m_Issuer)+"</issuer>";
    }// getSigData



    /** Checks the token's signature.
     * @param vpKey the publisher's public key
     * @return true if the signature is valid
     */
    public boolean validateSig(PublicKey vpKey)
    {// validateSig
        if ((vpKey == null) || m_Signature.isEmpty())
            return false;
        try
        {// SHA1withRSA
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(vpKey);
            sig.update(getSigData().getBytes(StandardCharsets.UTF_8));
            return sig.verify(StringUtils.decodeBase64(m_Signature));
        }// SHA1withRSA
        catch (GeneralSecurityException | RuntimeException e)
        {// malformed
            Log.error("Token signature check failed for "+m_Serial, e);
            return false;
        }// malformed
    }// validateSig



    public String toXML()
    {// toXML
        return "<token>"+getSigData()+"<signature>"+m_Signature+"</signature></token>";
    }// toXML



    @Override
    public boolean equals(Object obj)
    {// equals
        return (obj instanceof XMLToken) && m_Serial.equals(((XMLToken)obj).m_Serial);
    }// equals



    @Override
    public int hashCode()
    {// hashCode
        return m_Serial.hashCode();
    }// hashCode

}// XMLToken class
