package org.alrinex.client;

import org.alrinex.client.ui.svm.abc.ATabManager;

/**
 * ABCPlugin is the SVM plugin for the ABC market, using ABC client and reply blocks, an
 * ABCListener and the ABC screens of an ATabManager.
 *
 */
public class ABCPlugin extends SVMPlugin {

	public ABCPlugin(WalletClient plugin){
		super(plugin);

		// fully qualified class names in this package, as in SSMPlugin
		setClientBlock("org.alrinex.client.ABCClientBlock");
		setReplyBlock("org.alrinex.client.ABCBlock");
		setSVMListener(new ABCListener(m_Plugin));
		setTabManager(new ATabManager(m_Plugin));
	}
}
