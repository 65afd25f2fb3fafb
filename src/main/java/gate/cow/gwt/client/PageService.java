package gate.cow.gwt.client;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The client side stub for the RPC service.
 */
public interface PageService extends RemoteService {
	/**
	 * Both calls return JSON text that the client parses for a "message" field.
	 */
	String checkName(String pageName, String id, String pathDir);
	String create(String pageName, String id, String pathDir);
}
