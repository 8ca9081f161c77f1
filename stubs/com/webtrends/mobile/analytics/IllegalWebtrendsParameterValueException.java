/*
 * Stand-in for the usage-tracking library's parameter error, which no package registry serves.
 */
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {

	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
