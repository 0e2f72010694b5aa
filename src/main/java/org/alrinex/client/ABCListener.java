package org.alrinex.client;

import org.alrinex.client.ui.svm.abc.AHomePane;
import org.alrinex.client.ui.svm.abc.ATabManager;

/**
 * ABCListener handles the ABC market's replies on top of the generic SVM ones: balances and
 * tranches go to the home pane (and the Holdings and Play panes showing them), stats to the
 * StatsPane, policies to the ConfigPane and IB orders to the MarketPane.
 *
 */
public final class ABCListener extends SVMListener {

	public ABCListener(WalletClient plugin){
		super(plugin);
	}

	@Override
	protected void processReply(SVMBlock reply) {
		ATabManager		atm = (ATabManager)m_Plugin.getMarketplaceTabManager();
		String			opcode = reply.getOpcode();

		if (reply.isError() || !(reply instanceof ABCBlock) || atm.getHoldingsPane() == null)
		{
			super.processReply(reply);
			return;
		}
		ABCBlock	abcReply = (ABCBlock)reply;
		AHomePane	home = (AHomePane)atm.getHomePane();
		if (opcode.equals("REP_balances"))
		{
			home.setAccountBTC(abcReply.getAccountBTC());
			home.setAvailSBC(abcReply.getAvailSBC());
			home.setAccountIB(abcReply.getAccountIB());
			home.setBettorId(abcReply.getBettorId());
			atm.getHoldingsPane().prepDisplay();
		}
		else if (opcode.equals("REP_tranches"))
		{
			home.getTrancheModel().mergeTranches(abcReply.getTranches());
			atm.getHoldingsPane().prepDisplay();
			atm.getPlayPane().prepDisplay();
		}
		else if (opcode.equals("REP_stats"))
			atm.getStatsPane().recordStats(abcReply);
		else if (opcode.equals("REP_acct_config"))
			atm.getConfigPane().recordPolicies(abcReply.getPolicies());
		else if (opcode.equals("REP_orders"))
			atm.getMarketPane().recordOrders(abcReply.getOrders());
		else
			super.processReply(reply);
	}
}
