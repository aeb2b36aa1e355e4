/*
 * Base class for tasks whose subclass supplies the URL to fetch.
 */
package com.talromex.kuqi.controller.task;

public abstract class HTTPGetTask extends Task {

	public abstract String getUrl();
	
}
