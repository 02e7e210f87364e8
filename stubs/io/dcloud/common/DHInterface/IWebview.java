/*
 * Stand-in for the hybrid-app runtime (not its code): the page as a feature sees it.
 */
package io.dcloud.common.DHInterface;

public interface IWebview {

	/**
	 * Runs a script in the page.
	 */
	void evalJS(String js);
}
