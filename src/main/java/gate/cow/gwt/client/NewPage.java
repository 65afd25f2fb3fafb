package gate.cow.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.HistoryListener;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.KeyboardListenerAdapter;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class NewPage implements EntryPoint, HistoryListener {

	private PageServiceAsync pageService;
	private VerticalPanel vPanel;
	private Label messageLabel;
	private Button createButton;
	private Button create2Button;
	private String id;
	private String pathDir;
	private String uploadLink;
	private Timer timer;
	private TextBox pageNameTextBox;

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {

		// The module only starts on pages that have a "gwt-newpage" placeholder. Without it, no
		// panel, listener or RPC service is created.
		if (RootPanel.get("gwt-newpage") == null) {
			return;
		} else {
			// This link's history token is the one onHistoryChanged waits for, so clicking it is
			// what shows the form.
			Hyperlink newPageLink = new Hyperlink("New page (GWT)", "gwt-newpage");
			newPageLink.setStyleName("inline");
			RootPanel.get("gwt-newpage").add(newPageLink);
			RootPanel.detachOnWindowClose(newPageLink);
		}

		// Get the id of the page
		id = getId();

		// Get the name of the directory
		pathDir = getPathDir();

		// Get the upload link
		uploadLink = getUploadLink();

		// Connect to pageService
		pageService = GWT.create(PageService.class);
		ServiceDefTarget endpoint = (ServiceDefTarget) pageService;
		// The RPC endpoint is the module base URL plus "rpc", so the server servlet must answer at
		// that path.
		String moduleRelativeURL = GWT.getModuleBaseURL() + "rpc";
		endpoint.setServiceEntryPoint(moduleRelativeURL);

		vPanel = new VerticalPanel();
		vPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		vPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
		vPanel.setSpacing(0);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hPanel.setSpacing(5);
		vPanel.add(hPanel);

		Label pageLabel = new Label("Page name:");
		pageLabel.setStyleName("pageLink");
		hPanel.add(pageLabel);

		pageNameTextBox = new TextBox();
		pageNameTextBox.setWidth("15em");
		pageNameTextBox.ensureDebugId("pageNameTextBox");
		hPanel.add(pageNameTextBox);

		// Add the create button
		createButton = new Button("Create");
		// Both create buttons stay disabled until a checkName reply accepts the name.
		createButton.setEnabled(false);
		createButton.ensureDebugId("createButton");
		createButton.setStyleName("button");
		hPanel.add(createButton);

		create2Button = new Button("Create and Edit");
		create2Button.setEnabled(false);
		create2Button.ensureDebugId("create2Button");
		create2Button.setStyleName("button");
		hPanel.add(create2Button);

		Button cancelButton = new Button("Cancel");
		cancelButton.ensureDebugId("cancelButton");
		cancelButton.setStyleName("button");
		hPanel.add(cancelButton);

		// messageLabel to display any error message
		messageLabel = new Label();
		messageLabel.setHeight("3em");
		messageLabel.ensureDebugId("messageLabel");
		vPanel.add(messageLabel);

		// Add a checkName when the user type
		// This uses a timer to add a delay
		pageNameTextBox.addKeyboardListener(new KeyboardListenerAdapter() {
			// Each key release disables the buttons and restarts a 500 ms timer. Only the last key
			// of a fast burst reaches the server: typing "abc" quickly sends one check, for "abc".
			// That last key code travels with the check so that Enter can create once the name is
			// accepted.
			public void onKeyUp(Widget sender, final char keyCode, int modifiers) {
					createButton.setEnabled(false);
					create2Button.setEnabled(false);
					super.onKeyUp(sender, keyCode, modifiers);
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer() {
						@Override
						public void run() {
							checkName(pageNameTextBox.getText(), keyCode);
							// The field only ever points at a pending check, so a later key
							// cancels nothing that already ran.
							timer = null;
						}
					};
					timer.schedule(500);
			}
		});

		// Listen for mouse events on the create button.
		createButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				create(pageNameTextBox.getText(), "normal");
			}
		});

		// Listen for mouse events on the create and edit to go button.
		create2Button.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				create(pageNameTextBox.getText(), "special");
			}
		});

		// Listen for mouse events on the cancel button.
		cancelButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// Cancel returns to the directory listing. The first "upload" in the link becomes
				// "show", for example "/w/upload/d/" becomes "/w/show/d/?type=dir".
				setLocation(uploadLink.replaceFirst("upload", "show") + "?type=dir");
			}
		});

		// Add history listener
		History.addHistoryListener(this);

	} // end onModuleLoad()

    @Override
    public void onHistoryChanged(String token) {
		// Only this token shows the form. Other tokens leave the shared "topPageSpecific"
		// container to the module that owns them.
		if (History.getToken().equals("gwt-newpage")) {
			// Clear the topPage panel
			// (its widgets are detached first, so that a panel can be added to it again)
			RootPanel.get("topPageSpecific").clear();
			clear(RootPanel.get("topPageSpecific").getElement());
			// Add the vPanel we built earlier to the DOM
			RootPanel.get("topPageSpecific").add(vPanel);
			// Force first check name. The parameter is not used.
			checkName("", 'a');
			pageNameTextBox.setFocus(true);
		}
		// else other history token
    }

	/**
	 * Check the page name.
	 */
	private void checkName(final String pageName, final char keyCode) {
		// Send the page name to the server and wait for a response.
		pageService.checkName(pageName, id, pathDir,
				new AsyncCallback<String>() {
					String error = "A very very unexpected exception.";
					public void onFailure(Throwable caught) {
						// The failure is rethrown so the catch clauses can pick a message by
						// exception type. The finally block then alerts whichever message was
						// chosen.
						try {
							throw caught;
						} catch (IncompatibleRemoteServiceException e) {
							error = "This client is not compatible with the server. Please cleanup and refresh the browser.";
						} catch (InvocationException e) {
							error = "The call didn't complete cleanly.";		
						} catch (Throwable e) {
							error = "A very unexpected exception. Is the server ready? Please wait few seconds before trying again.";			
						} finally {
							Window.alert(error);
						}
					}

					public void onSuccess(String result) {
						// A reply for a name that has been changed since is dropped, so the label
						// and the buttons always follow the text in the box.
						if (!pageName.equals(pageNameTextBox.getText())) {
							return;
						}
						// Parse the JSON response
						JSONValue jsonValue = null;
						try {
							jsonValue = JSONParser.parse(result);
						} catch (JSONException e) {
							error = "Failed to parse JSON response: " + result;
							Window.alert(error);
							return;
						}
						JSONObject jsonObject;
						// The reply must be a JSON object with a string "message". Otherwise an
						// alert is shown and the buttons keep their current state.
						if ((jsonObject = jsonValue.isObject()) != null && jsonObject.containsKey("message")) {
							JSONString messageValue;
							if ((messageValue = jsonObject.get("message").isString()) != null) {
								String message = messageValue.stringValue();
								messageLabel.setText(message);
								// Set the button titles because the button
								// names can be too short.
								createButton.setTitle(message);
								create2Button.setTitle(message);
								// The button state depends on the exact message prefix from the
								// server. "A new HTML file" and "A new directory" enable both
								// buttons and relabel the second. Any other text disables both.
								if (message.startsWith("A new HTML file")) {
									createButton.setEnabled(true);
									create2Button.setText("Create and Edit");
									create2Button.setEnabled(true);
								} else if (message.startsWith("A new directory")) {
									createButton.setEnabled(true);
									create2Button.setText("Create and Go");
									create2Button.setEnabled(true);
								} else {
									createButton.setEnabled(false);
									create2Button.setEnabled(false);
								}
								// Enter is acted on only after the reply has set the label, so the
								// label it reads reflects the name just checked.
								pageNameTextBoxKeyboardEvent(pageName, keyCode);
							} else {
								Window.alert("Message missing!");
							}
						} else {
							Window.alert("Message missing!");
						}
					}
				});
	}

	/**
	 * Create a page.
	 */
	private void create(final String pageName, final String action) {
		// Send the page name to the server and wait for a response.
		pageService.create(pageName, id, pathDir,
				new AsyncCallback<String>() {
					String error = "A very very unexpected exception.";
					public void onFailure(Throwable caught) {
						try {
							throw caught;
						} catch (IncompatibleRemoteServiceException e) {
							error = "This client is not compatible with the server. Please cleanup and refresh the browser.";
						} catch (InvocationException e) {
							error = "The call didn't complete cleanly.";		
						} catch (Throwable e) {
							error = "A very unexpected exception. Is the server ready? Please wait few seconds before trying again.";			
						} finally {
							Window.alert(error);
						}
					}

					public void onSuccess(String result) {
						// Parse the JSON response
						JSONValue jsonValue = null;
						try {
							jsonValue = JSONParser.parse(result);
						} catch (JSONException e) {
							error = "Failed to parse JSON response: " + result;
							Window.alert(error);
							return;
						}
						JSONObject jsonObject;
						// "message" is required. An optional string "pagename" replaces the typed
						// name when the target link is built.
						if ((jsonObject = jsonValue.isObject()) != null) {
							if (jsonObject.containsKey("message")) {
								String message;						
								JSONString messageValue;
								if ((messageValue = jsonObject.get("message").isString()) != null) {
									message = messageValue.stringValue();
									messageLabel.setText(message);
									String name = pageName;
									if (jsonObject.containsKey("pagename")) {
										JSONString pageNameValue;
										if ((pageNameValue = jsonObject.get("pagename").isString()) != null) {
											name = pageNameValue.stringValue();
										}
									}
									// The edit and show links come from uploadLink with its first
									// "upload" replaced.
									String linkEdit = uploadLink.replaceFirst("upload", "edit");
									String linkShow = uploadLink.replaceFirst("upload", "show");
									// "normal" always returns to the listing. "special" opens the
									// new item only when the message starts with "Page " or
									// "Directory ". Otherwise the page stays where it is, with the
									// message shown.
									if (action.equals("normal")) {
										setLocation(linkShow + "?type=dir");
									} else if (action.equals("special")) {
										if (message.startsWith("Page ")) {
											setLocation(linkEdit + name);
										} else if (message.startsWith("Directory ")) {
											// The directory link ends in '/' before the query:
											// "/w/show/d/" with "sub" gives
											// "/w/show/d/sub/?type=dir".
											setLocation(linkShow + name + '/' + "?type=dir");
										}										
									}
								} else {
									Window.alert("Message missing!");
								}
							} else {
								Window.alert("Message missing!");
							}
						} else {
							Window.alert("Message missing!");
						}
					}
				});
	}

	  /**
	   * Create the page when Enter was pressed and the name is valid.
	   */
	  private void pageNameTextBoxKeyboardEvent(String pageName, char keyCode) {
		// Enter creates only while the label begins with "A new ", the start of both
		// accepting messages. It always uses the "normal" action.
		if (keyCode == KeyCodes.KEY_ENTER && messageLabel.getText().startsWith("A new ")) {
			create(pageName, "normal");
		}
	  }

	/**
	 * Native method used to set the location to a new place.
	 */
	private native void setLocation(String href) /*-{
		$wnd.location = href;
	}-*/;

	/**
	 * Get the value of the JavaScript constant stored under 'context.id'.
	 * @return a String that represents the value of stored constants under 'context.id'.
	 */
	private native String getId() /*-{
		return $wnd.context.id;
	}-*/;

	/**
	 * Get the value of the JavaScript constant stored under 'context.pathDir'.
	 * @return a String that represents the value of stored constants under 'context.pathDir'.
	 */
	private native String getPathDir() /*-{
		return $wnd.context.pathDir;
	}-*/;

	/**
	 * Get the value of the JavaScript constant stored under 'context.uploadLink'.
	 * @return a String that represents the value of stored constants under 'context.uploadLink'.
	 */
	private native String getUploadLink() /*-{
		return $wnd.context.uploadLink;
	}-*/;

	/**
	 * Removes all children of the element, one by one with
	 * DOM.removeChild(Element parent, Element child), until
	 * no child is left.
	 */
	public static void clear(com.google.gwt.user.client.Element elem) {
		// A null element is rejected with an exception, not ignored.
		if (elem == null) {
			throw new IllegalArgumentException();
		}
		com.google.gwt.user.client.Element child;
		// The first child is read again on each pass because removing it shifts the rest. The loop
		// ends once the element is empty.
		while ((child = DOM.getFirstChild(elem)) != null) {
			DOM.removeChild(elem, child);
		}
	}

}
