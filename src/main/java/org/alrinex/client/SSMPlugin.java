package org.alrinex.client;

/**
 * SSMPlugin is the SVM plugin for the SSM, using SSM client and reply blocks and an SSMListener.
 * 
 *
 */
public class SSMPlugin extends SVMPlugin {

	public SSMPlugin(WalletClient plugin){
		super(plugin);
		
		// These are fully qualified class names in this package, so renaming either class means
		// updating these strings.
		setClientBlock("org.alrinex.client.SSMClientBlock");
		setReplyBlock("org.alrinex.client.SSMBlock");
		setSVMListener(new SSMListener(m_Plugin));
	}
}
