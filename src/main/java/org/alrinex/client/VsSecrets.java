package org.alrinex.client;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;

import org.dom4j.Element;

/** This class holds the wallet's login secrets, as returned by the OFS on REQ_login:
 * wallet number, keys, safe and receipt folder addresses, and the DHT, SDS and PKS
 * node lists; also the market (SVM) and exchange (SVX) the user is working with.
 * Format: <secrets><vsNumber/><privKey/><pubKey/><vpKey/><safeIndex/><safeCap/><receiptIndex/>
 * <receiptCap/><dht domain=".."><node host=".." port=".."/>..</dht><sds ..>..</sds><pks ..>..</pks>
 * <assets>..</assets></secrets>  (the assets go to VPAssetConfig)
 */
public final class VsSecrets
{// VsSecrets class
    // members
    private String      m_VSnumber;
    private PrivateKey  m_PrivKey;
    private PublicKey   m_PubKey;
    private PublicKey   m_VPKey;
    private String      m_SafeIndex;
    private String      m_SafeRWCap;
    private String      m_ReceiptIndex;
    private String      m_ReceiptRWCap;
    private String      m_DHTDomain;
    private String      m_SDSDomain;
    private String      m_PKSDomain;
    private ArrayList<InetSocketAddress> m_DHTNodes;
    private ArrayList<InetSocketAddress> m_SDSGateways;
    private ArrayList<InetSocketAddress> m_PKSNodes;
    private String      m_SVMId;
    private PublicKey   m_SVMKey;
    private String      m_SVXId;


    // method definitions
    public VsSecrets()
    {// constructor
        m_VSnumber = "";
        m_SafeIndex = "";
        m_SafeRWCap = "";
        m_ReceiptIndex = "";
        m_ReceiptRWCap = "";
        m_DHTDomain = "";
        m_SDSDomain = "";
        m_PKSDomain = "";
        m_SVMId = "";
        m_SVXId = "";
        m_DHTNodes = new ArrayList<>();
        m_SDSGateways = new ArrayList<>();
        m_PKSNodes = new ArrayList<>();
        return;
    }// constructor



    /** Fills the secrets from the SECRETS XML of a REP_login.
     * @param secretsXml the decoded <secrets> document
     * @return false if it does not parse or lacks the wallet number, keys or folders
     */
    public boolean setFromXML(String secretsXml)
    {// setFromXML
        Element sElt = EncodingUtils.buildElement(secretsXml);
        if ((sElt == null) || !sElt.getName().equals("secrets"))
        {// not secrets
            Log.error("Login secrets did not parse");
            return false;
        }// not secrets
        m_VSnumber = sElt.elementTextTrim("vsNumber");
        m_PrivKey = EncodingUtils.getPrivateKey(sElt.elementTextTrim("privKey"));
        m_PubKey = EncodingUtils.getPublicKey(sElt.elementTextTrim("pubKey"));
        m_VPKey = EncodingUtils.getPublicKey(sElt.elementTextTrim("vpKey"));
        m_SafeIndex = sElt.elementTextTrim("safeIndex");
        m_SafeRWCap = sElt.elementTextTrim("safeCap");
        m_ReceiptIndex = sElt.elementTextTrim("receiptIndex");
        m_ReceiptRWCap = sElt.elementTextTrim("receiptCap");
        m_DHTDomain = parseNodes(sElt.element("dht"), m_DHTNodes);
        m_SDSDomain = parseNodes(sElt.element("sds"), m_SDSGateways);
        m_PKSDomain = parseNodes(sElt.element("pks"), m_PKSNodes);
        if ((m_VSnumber == null) || m_VSnumber.isEmpty() || (m_PrivKey == null) || (m_VPKey == null)
                || (m_SafeIndex == null) || (m_SafeRWCap == null) || (m_ReceiptIndex == null)
                || (m_ReceiptRWCap == null))
        {// incomplete
            Log.error("Login secrets incomplete");
            return false;
        }// incomplete
        return true;
    }// setFromXML



    // fills a node list from <xxx domain=".."><node host=".." port=".."/>..</xxx>, returns the domain
    private String parseNodes(Element svcElt, ArrayList<InetSocketAddress> nodes)
    {// parseNodes
        nodes.clear();
        if (svcElt == null)
            return "";
        for (Element nElt : svcElt.elements("node"))
        {// each node
            try
            {// needs a host and a numeric port
                nodes.add(InetSocketAddress.createUnresolved(nElt.attributeValue("host"),
                        Integer.parseInt(nElt.attributeValue("port"))));
            }// needs a host and a numeric port
            catch (IllegalArgumentException | NullPointerException e)
            {// skip it
                Log.error("Bad "+svcElt.getName()+" node in login secrets: "+nElt.asXML());
            }// skip it
        }// each node
        return svcElt.attributeValue("domain", "");
    }// parseNodes



    /*****************************************************************
     *                          GETTERS                              *
     *****************************************************************/
    public String getVSnumber()
    {// getVSnumber
        return m_VSnumber;
    }// getVSnumber

    public PrivateKey getPrivKey()
    {// getPrivKey
        return m_PrivKey;
    }// getPrivKey

    public PublicKey getPubKey()
    {// getPubKey
        return m_PubKey;
    }// getPubKey

    public PublicKey getVPKey()
    {// getVPKey
        return m_VPKey;
    }// getVPKey

    public String getSafeIndex()
    {// getSafeIndex
        return m_SafeIndex;
    }// getSafeIndex

    public String getSafeRWCap()
    {// getSafeRWCap
        return m_SafeRWCap;
    }// getSafeRWCap

    public String getReceiptIndex()
    {// getReceiptIndex
        return m_ReceiptIndex;
    }// getReceiptIndex

    public String getReceiptRWCap()
    {// getReceiptRWCap
        return m_ReceiptRWCap;
    }// getReceiptRWCap

    public ArrayList<InetSocketAddress> getDHTNodes()
    {// getDHTNodes
        return m_DHTNodes;
    }// getDHTNodes

    public String getDHTDomain()
    {// getDHTDomain
        return m_DHTDomain;
    }// getDHTDomain

    public ArrayList<InetSocketAddress> getSDSGateways()
    {// getSDSGateways
        return m_SDSGateways;
    }// getSDSGateways

    public String getSDSDomain()
    {// getSDSDomain
        return m_SDSDomain;
    }// getSDSDomain

    public ArrayList<InetSocketAddress> getPKSNodes()
    {// getPKSNodes
        return m_PKSNodes;
    }// getPKSNodes

    public String getPKSDomain()
    {// getPKSDomain
        return m_PKSDomain;
    }// getPKSDomain

    public String getSVMId()
    {// getSVMId
        return m_SVMId;
    }// getSVMId

    public PublicKey getSVMKey()
    {// getSVMKey
        return m_SVMKey;
    }// getSVMKey

    public String getSVXId()
    {// getSVXId
        return m_SVXId;
    }// getSVXId



    /*****************************************************************
     *                          SETTERS                              *
     *****************************************************************/
    public void setSVMId(String svmId)
    {// setSVMId
        m_SVMId = (svmId == null) ? "" : svmId;
        return;
    }// setSVMId

    public void setSVMKey(PublicKey svmKey)
    {// setSVMKey
        m_SVMKey = svmKey;
        return;
    }// setSVMKey

    public void setSVXId(String svxId)
    {// setSVXId
        m_SVXId = (svxId == null) ? "" : svxId;
        return;
    }// setSVXId

}// VsSecrets class
