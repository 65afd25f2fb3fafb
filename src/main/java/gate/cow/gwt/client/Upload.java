package gate.cow.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.HistoryListener;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormHandler;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.FormSubmitCompleteEvent;
import com.google.gwt.user.client.ui.FormSubmitEvent;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class Upload implements EntryPoint, HistoryListener {

	private VerticalPanel vPanel;
	private String uploadLink;

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {

		// The module only starts on pages that have a "gwt-upload" placeholder.
		if (RootPanel.get("gwt-upload") == null) {
			return;
		} else {
			Hyperlink uploadHyperlink = new Hyperlink("Upload", "gwt-upload");
			uploadHyperlink.setStyleName("inline");
			RootPanel.get("gwt-upload").add(uploadHyperlink);
			RootPanel.detachOnWindowClose(uploadHyperlink);
		}

		// Get the upload link
		uploadLink = getUploadLink();

		vPanel = new VerticalPanel();
		vPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		vPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);

		// Create the Form panel
		final FormPanel formPanel = new FormPanel();
		// Multipart encoding with POST is needed for the FileUpload content to be sent. The form
		// posts to uploadLink itself.
		formPanel.setEncoding("multipart/form-data");
		formPanel.setMethod("post");
		formPanel.setAction(uploadLink);
		formPanel.setStyleName("inlineForm");
		vPanel.add(formPanel);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hPanel.setSpacing(5);
		// Add a widget to the form
		formPanel.setWidget(hPanel);

		Label fileLabel = new Label("File to upload:");
		fileLabel.setStyleName("label");
		hPanel.add(fileLabel);
		final FileUpload fileUpload = new FileUpload();
		// "fileUpload", "unpack" and "overwrite" are the parameter names the server receives.
		fileUpload.setName("fileUpload");
		fileUpload.setTitle("Choose a file or archive to upload in the current directory. " +
				"Supported archive formats are zip, tar, tar.gz or tar.bz2");
		hPanel.add(fileUpload);

		final CheckBox unzipCheckBox = new CheckBox("Unpack");
		unzipCheckBox.setName("unpack");
		// Both options start unchecked, so a plain submit neither unpacks nor overwrites.
		unzipCheckBox.setChecked(false);
		unzipCheckBox.ensureDebugId("unzipCheckBox");
		unzipCheckBox.setTitle("Unpack the archive file in the current directory.");
		hPanel.add(unzipCheckBox);

		final CheckBox overwriteCheckBox = new CheckBox("Overwrite");
		overwriteCheckBox.setName("overwrite");
		overwriteCheckBox.setChecked(false);
		overwriteCheckBox.ensureDebugId("overwriteCheckBox");
		overwriteCheckBox.setTitle("Overwrite existing files.");
		hPanel.add(overwriteCheckBox);

		Button submitButton = new Button("Submit");
		submitButton.ensureDebugId("submitButton");
		submitButton.setStyleName("button");
		hPanel.add(submitButton);

		Button cancelButton = new Button("Cancel");
		cancelButton.ensureDebugId("cancelButton");
		cancelButton.setStyleName("button");
		hPanel.add(cancelButton);

		// Add a 'submit' button.
		submitButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				formPanel.submit();
			}
		});

		// Listen for mouse events on the cancel button.
		cancelButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				setLocation(uploadLink.replaceFirst("upload", "show") + "?type=dir");
			}
		});

		// Add an event handler to the form.
		formPanel.addFormHandler(new FormHandler() {
			public void onSubmit(FormSubmitEvent event) {
				// This event is fired just before the form is submitted.
				// Verify that a file is selected.
				if (fileUpload.getFilename().trim().length() == 0) {
					Window.alert("You must select a file.");

					// Cancel form submission.
					event.setCancelled(true);
				}
			}

			// The response body is not read. The listing is reloaded without "?type=dir", unlike
			// Cancel.
			public void onSubmitComplete(FormSubmitCompleteEvent event) {
				// When the form submission is successfully completed
				// this event is fired. Refresh data in browser.
				setLocation(uploadLink.replaceFirst("upload", "show"));
			}
		});

		// Add history listener
		History.addHistoryListener(this);

	} // end onModuleLoad()

	@Override
	public void onHistoryChanged(String token) {
		// This module shares the "topPageSpecific" container with NewPage. Each one clears it and
		// fills it only for its own token.
		if (History.getToken().equals("gwt-upload")) {
			// Clear the topPage panel
			// (its widgets are detached first, so that a panel can be added to it again)
			RootPanel.get("topPageSpecific").clear();
			clear(RootPanel.get("topPageSpecific").getElement());
			// Add the vPanel we built earlier to the DOM
			RootPanel.get("topPageSpecific").add(vPanel);
		}
		// else other history token
	}

	/**
	 * Native method used to set the location to a new place.
	 */
	private native void setLocation(String href) /*-{
		$wnd.location = href;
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
		// The first child is read again on each pass until the element is empty.
		while ((child = DOM.getFirstChild(elem)) != null) {
			DOM.removeChild(elem, child);
		}
	}

}
