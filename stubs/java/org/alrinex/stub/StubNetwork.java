/*
 * Stand-in for the voucher-safe network the wallet client talks to: the OFS gateway with its
 * market (SVM) and exchange (SVX) components, and the SDS, DHT and PKS services. One Apache
 * Vysper XMPP server on localhost (domain from network.xml, STARTTLS with a self-signed keystore
 * made by keytool, SASL ANONYMOUS) serves them all from one shared in-memory Network.
 * Usage: StubNetwork [port] [network.xml]; then lines on standard input:
 *   broadcast svm|svx LEVEL TEXT        (system broadcast to every connected client)
 *   webpay JID PAYEE AMOUNT ASSET MEMO  (web payment request to that full or bare JID)
 *   disco error|items                   (answer disco#items with a plain IQ error, or as usual)
 */
package org.alrinex.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.DocumentHelper;

public class StubNetwork {

    public static final String M_SVMName = "Silent Vault Market (SVM) Interface Component::";
    public static final String M_SVXName = "Silent Vault Exchange (SVX) Interface Component::";
    public static final String M_StorePass = "changeit";

    private final Network m_Net;
    private final XMPPServer m_Server;
    private final StubEndpoint m_Endpoint;
    /** every client session that logged in (anonymous SASL) */
    private final List<SessionContext> m_Sessions = new ArrayList<SessionContext>();
    private final List<StubHandler> m_Handlers = new ArrayList<StubHandler>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5233;
        File xml = new File(args.length > 1 ? args[1] : "stubs/network.xml");
        StubNetwork sn = start(port, xml, new File(xml.getAbsoluteFile().getParentFile(), "keystore.jks"));
        System.out.println("StubNetwork ready: " + sn.m_Net.getDomain() + " on " + sn.m_Net.getHost() + ":" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(sn.command(line.trim()));
        }
        // standard input closed: keep serving until killed
        Thread.currentThread().join();
    }

    /** starts the stand-in network on a port; makes the keystore when missing */
    public static StubNetwork start(int port, File networkXml, File keystore) throws Exception {
        // Vysper's MINA TLS filter stalls after a TLS 1.3 handshake: serve TLS 1.2
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        Network net = new Network(networkXml, port);
        makeKeystore(keystore, net.getDomain());
        return new StubNetwork(net, keystore);
    }

    private StubNetwork(Network net, File keystore) throws Exception {
        m_Net = net;
        m_Handlers.add(new OfsHandler(net));
        m_Handlers.add(new SdsHandler(net));
        m_Handlers.add(new DhtHandler(net));
        m_Handlers.add(new PksHandler(net));
        // market and exchange stand-ins are written separately; skipped while absent
        for (String name : new String[] { "MarketHandler", "ExchangeHandler" }) {
            try {
                Class<?> c = Class.forName("org.alrinex.stub." + name);
                try {
                    m_Handlers.add((StubHandler) c.getConstructor(Network.class, StubNetwork.class)
                      .newInstance(net, this));
                } catch (NoSuchMethodException nsme) {
                    m_Handlers.add((StubHandler) c.getConstructor(Network.class).newInstance(net));
                }
            } catch (ClassNotFoundException cnfe) {
                System.err.println("StubNetwork: no " + name + ", not served");
            }
        }
        m_Server = new XMPPServer(net.getDomain());
        m_Server.setStorageProviderRegistry(new MemoryStorageProviderRegistry());
        m_Endpoint = new StubEndpoint(net.getPort());
        m_Server.addEndpoint(m_Endpoint);
        m_Server.setTLSCertificateInfo(keystore, M_StorePass);
        m_Server.setSASLMechanisms(Arrays.<SASLMechanism>asList(new Anonymous() {
            @Override
            public Stanza started(SessionContext ctx, SessionStateHolder holder, Stanza auth) {
                synchronized (m_Sessions) {
                    m_Sessions.add(ctx);
                }
                return super.started(ctx, holder, auth);
            }
        }));
        m_Server.start();
        m_Server.addModule(new DefaultDiscoAwareModule() {
            @Override
            public String getName() {
                return "voucher-safe stand-in";
            }

            @Override
            public String getVersion() {
                return "1";
            }

            @Override
            protected void addHandlerDictionaries(List<HandlerDictionary> dicts) {
                for (StubHandler h : m_Handlers) {
                    dicts.add(new NamespaceHandlerDictionary(h.getNamespace(), h));
                }
            }

            @Override
            protected void addItemRequestListeners(List<ItemRequestListener> listeners) {
                listeners.add(new ItemRequestListener() {
                    @Override
                    public List<Item> getItemsFor(InfoRequest req) {
                        return discoItems(req);
                    }
                });
            }
        });
    }

    /** disco#items of the domain: one item per market and exchange, named as the client expects */
    private List<Item> discoItems(InfoRequest req) {
        List<Item> items = new ArrayList<Item>();
        if (req.getNode() != null || (req.getTo() != null && req.getTo().isNodeSet())) {
            return items;
        }
        Entity domain = new EntityImpl(null, m_Net.getDomain(), null);
        for (org.dom4j.Element m : m_Net.getMarkets()) {
            items.add(new Item(domain, M_SVMName + m.attributeValue("id"), "svm/" + m.attributeValue("id")));
        }
        for (org.dom4j.Element x : m_Net.getExchanges()) {
            items.add(new Item(domain, M_SVXName + x.attributeValue("id"), "svx/" + x.attributeValue("id")));
        }
        return items;
    }

    /** on: a disco#items request gets an IQ error without the query, as many servers send it */
    public void setDiscoError(boolean on) {
        m_Endpoint.m_DiscoError = on;
    }

    /** closes the port and every client connection, as a network going down, or serves the port again */
    public void setOnline(boolean online) throws IOException {
        if (online) {
            m_Endpoint.start();
        } else {
            m_Endpoint.stop();
        }
    }

    public Network getNetwork() {
        return m_Net;
    }

    /** full JIDs of the connected client sessions */
    public List<String> getClientJids() {
        List<String> jids = new ArrayList<String>();
        synchronized (m_Sessions) {
            m_Sessions.removeIf(s -> s.getState() == SessionState.ENDED);
            for (SessionContext s : m_Sessions) {
                if (s.getServerRuntimeContext().getResourceRegistry().getUniqueResourceForSession(s) != null) {
                    jids.add(StubHandler.fullJid(s));
                }
            }
        }
        return jids;
    }

    /**
     * Sends a message stanza (type normal) holding innerXml (the extension element) to the
     * client session with that full JID, or to a session of that bare JID, as an XMPP server
     * delivers it; false if no such session.
     */
    public boolean sendMessage(String toJid, String innerXml) {
        synchronized (m_Sessions) {
            for (SessionContext s : m_Sessions) {
                if (s.getState() != SessionState.ENDED
                  && s.getServerRuntimeContext().getResourceRegistry().getUniqueResourceForSession(s) != null
                  && (StubHandler.fullJid(s).equals(toJid) || StubHandler.fullJid(s).startsWith(toJid + "/"))) {
                    try {
                        StanzaBuilder sb = StanzaBuilder.createMessageStanza(
                          new EntityImpl(null, m_Net.getDomain(), null), EntityImpl.parse(toJid), null, null);
                        StubHandler.addElement(sb, DocumentHelper.parseText(innerXml).getRootElement());
                        s.getResponseWriter().write(sb.build());
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /** sends the same message to every connected client; returns how many got it */
    public int sendToAll(String innerXml) {
        int n = 0;
        for (String jid : getClientJids()) {
            n += sendMessage(jid, innerXml) ? 1 : 0;
        }
        return n;
    }

    /** runs one standard input command; returns what to print */
    public String command(String line) {
        String[] w = line.split("\\s+", 4);
        if (w.length >= 3 && w[0].equals("broadcast") && (w[1].equals("svm") || w[1].equals("svx"))) {
            String ns = w[1].equals("svm") ? "jabber:message:silent-market#vsc-ofs"
              : "jabber:message:silent-vault#vsc-ofs";
            String text = w.length > 3 ? w[3] : "";
            int n = sendToAll("<vsc_ofs xmlns=\"" + ns + "\">" + StubHandler.field("opcode", "NFY_sys_broadcast")
              + StubHandler.field("level", w[2]) + StubHandler.field("text", text) + "</vsc_ofs>");
            return "broadcast sent to " + n + " client(s)";
        }
        String[] p = line.split("\\s+", 6);
        if (p.length >= 5 && p[0].equals("webpay")) {
            boolean sent = sendMessage(p[1], "<web_vsc xmlns=\"jabber:message:voucher-safe#web-vsc\">"
              + StubHandler.field("opcode", "REQ_payment") + StubHandler.field("payee", p[2])
              + StubHandler.field("amount", p[3]) + StubHandler.field("asset", p[4])
              + StubHandler.field("memo", p.length > 5 ? p[5] : "") + "</web_vsc>");
            return sent ? "webpay sent to " + p[1] : "no client " + p[1] + "; connected: " + getClientJids();
        }
        if (line.equals("clients")) {
            return getClientJids().toString();
        }
        if (line.equals("disco error") || line.equals("disco items")) {
            setDiscoError(line.endsWith("error"));
            return "disco#items answered with " + (line.endsWith("error") ? "an error" : "the items");
        }
        return "commands: broadcast svm|svx LEVEL TEXT | webpay JID PAYEE AMOUNT ASSET MEMO | clients"
          + " | disco error|items";
    }

    /** makes a self-signed keystore (CN = domain) with keytool when the file is missing */
    static void makeKeystore(File keystore, String domain) throws Exception {
        if (keystore.exists()) {
            return;
        }
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", domain, "-keyalg", "RSA",
          "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + domain, "-storetype", "JKS",
          "-keystore", keystore.getPath(), "-storepass", M_StorePass, "-keypass", M_StorePass)
          .inheritIO().start();
        if (p.waitFor() != 0 || !keystore.exists()) {
            throw new IllegalStateException("keytool failed to make " + keystore);
        }
    }

    /**
     * Vysper's TCP endpoint with one change. Vysper marks a session's stream as opened only
     * after its write returns, without locking; a client that answers faster (e.g. in the same
     * JVM) gets the next reply written as a stream opening (<?xml?> and an unclosed element),
     * which breaks Smack's parser about one connect in fifty. Here the element decides: only
     * <stream:stream> opens the stream. And a client going offline gets its socket closed; in
     * disco error mode a disco#items request is answered with a plain IQ error.
     */
    private static final class StubEndpoint implements Endpoint {
        private final int m_Port;
        private ServerRuntimeContext m_Context;
        private NioSocketAcceptor m_Acceptor;
        private volatile boolean m_DiscoError;

        StubEndpoint(int port) {
            m_Port = port;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            m_Context = context;
        }

        @Override
        public void start() throws IOException {
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            chain.addLast("streamOpening", new IoFilterAdapter() {
                @Override
                public void filterWrite(NextFilter next, IoSession session, WriteRequest req) throws Exception {
                    if (req.getMessage() instanceof StanzaWriteInfo) {
                        StanzaWriteInfo info = (StanzaWriteInfo) req.getMessage();
                        boolean opening = "stream".equals(info.getStanza().getName());
                        if (opening != info.isWriteProlog()) {
                            req = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), opening),
                              req.getFuture(), req.getDestination());
                        }
                    }
                    next.filterWrite(session, req);
                }

                // Smack's disconnect sends an unavailable presence and its stream end, then
                // waits for the server to close the socket; Vysper does not always close it.
                @Override
                public void messageReceived(NextFilter next, IoSession session, Object msg) throws Exception {
                    // disco error mode: the request goes no further, the error names no query
                    Stanza iq = msg instanceof Stanza && "iq".equals(((Stanza) msg).getName()) ? (Stanza) msg : null;
                    if (m_DiscoError && iq != null && iq.getFirstInnerElement() != null
                      && "http://jabber.org/protocol/disco#items".equals(iq.getFirstInnerElement().getNamespaceURI())) {
                        session.write(IoBuffer.wrap(("<iq type=\"error\" id=\"" + StubHandler.esc(iq.getAttributeValue("id"))
                          + "\"><error type=\"cancel\"><service-unavailable xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>"
                          + "</error></iq>").getBytes("UTF-8")));
                        return;
                    }
                    next.messageReceived(session, msg);
                    if (msg instanceof Stanza && "presence".equals(((Stanza) msg).getName())
                      && "unavailable".equals(((Stanza) msg).getAttributeValue("type"))) {
                        session.write(IoBuffer.wrap("</stream:stream>".getBytes("UTF-8")));
                        session.close(false);
                    }
                }
            });
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(m_Context);
            m_Acceptor = new NioSocketAcceptor();
            m_Acceptor.setFilterChainBuilder(chain);
            m_Acceptor.setHandler(handler);
            m_Acceptor.setReuseAddress(true);
            m_Acceptor.bind(new InetSocketAddress(m_Port));
        }

        @Override
        public void stop() {
            m_Acceptor.unbind();
            m_Acceptor.dispose();
        }
    }
}
