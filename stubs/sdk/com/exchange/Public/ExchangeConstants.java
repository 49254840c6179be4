/*
 * Stand-in for the exchange (app wall) ad SDK, which no registry serves.
 */
package com.exchange.Public;

public class ExchangeConstants {
	public static final int CONTAINER_LIST_COUNT = 10;
}
