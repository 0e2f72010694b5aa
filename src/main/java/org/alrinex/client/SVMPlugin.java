package org.alrinex.client;

import org.alrinex.client.ui.svm.MTabManager;

/**
 * SVMPlugin ties a market's client and reply block classes to its listener and, when the market
 * has its own screens, its tab manager.  WalletClient holds the default one (SVMClientBlock,
 * SVMBlock, SVMListener, the base MTabManager); after a market login the LoginPane loads the
 * market's pluginClass (a subclass taking a WalletClient) by reflection and installs it.
 *
 */
public class SVMPlugin {

	/** The client; named m_Plugin as in every other class of the client. */
	protected WalletClient	m_Plugin;
	private String			m_ClientBlock;
	private String			m_ReplyBlock;
	private SVMListener		m_SVMListener;
	private MTabManager		m_TabManager;

	public SVMPlugin(WalletClient plugin){
		m_Plugin = plugin;
	}

	/** Fully qualified class name of the plugin's client block (an SVMClientBlock). */
	public void setClientBlock(String className){
		m_ClientBlock = className;
	}

	/** Fully qualified class name of the plugin's reply block (an SVMBlock). */
	public void setReplyBlock(String className){
		m_ReplyBlock = className;
	}

	public void setSVMListener(SVMListener listener){
		m_SVMListener = listener;
	}

	public void setTabManager(MTabManager tabManager){
		m_TabManager = tabManager;
	}

	/** Makes an empty client block of the plugin's client block class, or null (logged). */
	public SVMClientBlock newClientBlock(){
		try {
			return (SVMClientBlock)Class.forName(m_ClientBlock).getConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.error("Cannot make client block " + m_ClientBlock, e);
			return null;
		}
	}

	public SVMListener getSVMListener(){
		return m_SVMListener;
	}

	/** The plugin's own tab manager, or null when the base MTabManager serves it. */
	public MTabManager getTabManager(){
		return m_TabManager;
	}

	/**
	 * Makes an empty reply block of the plugin's reply block class, or null (logged) if the class
	 * cannot be made.
	 */
	public SVMBlock newReplyBlock(boolean isErr){
		try {
			return (SVMBlock)Class.forName(m_ReplyBlock).getConstructor(boolean.class).newInstance(isErr);
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.error("Cannot make reply block " + m_ReplyBlock, e);
			return null;
		}
	}
}
