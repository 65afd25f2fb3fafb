/*
 * Asynchronous twin of PageService: each call returns at once, and the server's string reply
 * reaches the callback later.
 */
package gate.cow.gwt.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>PageService</code>.
 */
public interface PageServiceAsync {
	/**
	 * NewPage parses each reply as JSON and reads its message key.
	 */
	void checkName(String pageName, String id, String pathDir,
			AsyncCallback<String> callback);

	void create(String pageName, String id, String pathDir,
			AsyncCallback<String> callback);
}
