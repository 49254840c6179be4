/*
 * Stand-in for the exchange (app wall) ad SDK, which no registry serves.
 */
package com.exchange.Controller;

public interface ExchangeDataRequestListener {
	/**
	 * @param loadCampaignError 0 when the load failed
	 */
	void dataReceived(int loadCampaignError);
}
