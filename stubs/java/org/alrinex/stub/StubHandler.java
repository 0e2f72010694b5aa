/*
 * Stand-in for the request handling of one voucher-safe network service. Each subclass serves
 * one IQ child element / namespace on the stand-in XMPP server (Apache Vysper): the request's
 * child element arrives as a dom4j Element, the reply is the child element's XML text.
 */
package org.alrinex.stub;

import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class StubHandler extends DefaultIQHandler {

    /** IQ child element name */
    protected final String m_Element;

    /** IQ child namespace */
    protected final String m_Namespace;

    /** the shared network state */
    protected final Network m_Net;

    protected StubHandler(String element, String namespace, Network net) {
        m_Element = element;
        m_Namespace = namespace;
        m_Net = net;
    }

    public String getNamespace() {
        return m_Namespace;
    }

    /**
     * Serves one request: the IQ's child element -> the reply's child element XML
     * (<ELEM xmlns=NS>..</ELEM>, no whitespace between elements).
     */
    protected abstract String handle(String fromJid, Element request) throws StubError;

    @Override
    protected boolean verifyNamespace(Stanza stanza) {
        return verifyInnerNamespace(stanza, m_Namespace);
    }

    @Override
    protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext rtc, SessionContext ctx) {
        return serve(stanza, ctx);
    }

    @Override
    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext rtc, SessionContext ctx) {
        return serve(stanza, ctx);
    }

    /** runs handle() and turns its answer (or StubError) into the reply IQ */
    private Stanza serve(IQStanza stanza, SessionContext ctx) {
        String replyXml;
        IQStanzaType type = IQStanzaType.RESULT;
        String fallback = "REP_error";
        try {
            Element req = DocumentHelper.parseText(
              new Renderer(stanza.getFirstInnerElement()).getComplete()).getRootElement();
            fallback = String.valueOf(text(req, "opcode")).replace("REQ_", "REP_");
            String from = fullJid(ctx);
            synchronized (m_Net) {
                replyXml = handle(from, req);
            }
        } catch (StubError se) {
            type = IQStanzaType.ERROR;
            replyXml = reply(se.getReplyOpcode(), "errcode", String.valueOf(se.getCode()),
              "errmsg", se.getMessage());
            if (se.getExtraXml() != null) {
                int end = replyXml.lastIndexOf("</");
                replyXml = replyXml.substring(0, end) + se.getExtraXml() + replyXml.substring(end);
            }
        } catch (Exception e) {
            e.printStackTrace();
            type = IQStanzaType.ERROR;
            replyXml = reply(fallback, "errcode", "500", "errmsg", "stand-in failure: " + e);
        }
        StanzaBuilder sb = StanzaBuilder.createDirectReply(stanza, false, type);
        try {
            addElement(sb, DocumentHelper.parseText(replyXml).getRootElement());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.build();
    }

    /** full JID of the session that sent a request */
    static String fullJid(SessionContext ctx) {
        String res = ctx.getServerRuntimeContext().getResourceRegistry()
          .getUniqueResourceForSession(ctx);
        return new EntityImpl(ctx.getInitiatingEntity(), res).getFullQualifiedName();
    }

    /** copies a dom4j element into the Vysper stanza under construction */
    static void addElement(StanzaBuilder sb, Element elt) {
        sb.startInnerElement(elt.getName(), elt.getNamespaceURI());
        for (Attribute a : elt.attributes()) {
            sb.addAttribute(a.getName(), a.getValue());
        }
        for (Node n : elt.content()) {
            if (n instanceof Element) {
                addElement(sb, (Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.addText(n.getText());
            }
        }
        sb.endInnerElement();
    }

    /** builds <ELEM xmlns=NS><opcode>OP</opcode><name>value</name>..</ELEM>; values escaped */
    protected String reply(String opcode, String... fields) {
        StringBuilder sb = new StringBuilder("<" + m_Element + " xmlns=\"" + m_Namespace + "\">");
        sb.append(field("opcode", opcode));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                sb.append(field(fields[i], fields[i + 1]));
            }
        }
        return sb.append("</" + m_Element + ">").toString();
    }

    /** builds <ELEM xmlns=NS><opcode>OP</opcode>rawXml</ELEM>; rawXml is already XML */
    protected String replyRaw(String opcode, String rawXml) {
        return "<" + m_Element + " xmlns=\"" + m_Namespace + "\">" + field("opcode", opcode) + rawXml
          + "</" + m_Element + ">";
    }

    /** <name>escaped value</name> */
    protected static String field(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** XML text escaping */
    protected static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
          .replace("\"", "&quot;");
    }

    /** trimmed text of a request field, or null when absent */
    protected static String text(Element req, String name) {
        Element e = req.element(name);
        return e == null ? null : e.getTextTrim();
    }

    /** trimmed text of a required request field */
    protected static String need(Element req, String name, String replyOpcode) throws StubError {
        String v = text(req, name);
        if (v == null || v.isEmpty()) {
            throw new StubError(400, "missing " + name, replyOpcode);
        }
        return v;
    }
}
