/*
 * Shows a modal report listing the batch's pending items and lets the user apply or dismiss it
 * through a ReportListener. Apply first marks every still-pending item done, then passes the same
 * batch object to onApply and hides. Dismiss passes the batch unchanged to onDismiss. The HTML
 * list is built once in the constructor, so later changes to the batch are not reflected.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class TaskReportDialog extends DialogBox 
{
	
	/**
	 * Both buttons call this without a null check, so it must be set.
	 */
	private ReportListener listener;
	private DockPanel layout;
	private Label titleLabel;
	private HTML reportHtml;
	
	/**
	 * Changes the caller's batch in place; items that are running, done, skipped or failed keep
	 * their status. For example, statuses [0, 4, 0] become [2, 4, 2].
	 */
	protected void markPendingItems(TaskBatch batch){
		TaskItem[] items = batch.getItems();
		for (int i=0; i < items.length; i++){
			TaskItem item = items[i];
			if (item.getStatus() == TaskItem.STATUS_PENDING){
				item.setStatus(TaskItem.STATUS_DONE);
			}
		}
	}
	
	private void buildLayout(String title, final TaskBatch batch)
	{
		layout = new DockPanel();
		titleLabel = new Label(title);
		
		Button applyButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button("");
		
		applyButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));
		
		VerticalPanel vp = new VerticalPanel();
		// addStyleName keeps DialogBox's own style names and adds one more.
		this.addStyleName(StringDecoder.decode(""));
		layout.setStyleName(StringDecoder.decode(""));
		
		/* create the click handler for the OK button */
		applyButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				// Must run before onApply so the listener sees the batch with its pending items
				// already marked done.
				markPendingItems(batch);
				listener.onApply(batch);
				TaskReportDialog.this.hide();
			}
		});
		
		/* create the click handler for the Cancel button */
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)
			{
				listener.onDismiss(batch);
				TaskReportDialog.this.hide();
			}
		});
		
		
		// Creates reportHtml, so it must run before reportHtml is styled and added to the
		// scroller.
		buildReportHtml(batch);

		ScrollPanel scroller = new ScrollPanel();
		scroller.setStyleName(StringDecoder.decode(""));

		vp.setStyleName(StringDecoder.decode(""));
		titleLabel.setStyleName(StringDecoder.decode(""));
		reportHtml.setStyleName(StringDecoder.decode(""));
		
		scroller.add(reportHtml);
		vp.add(titleLabel);
		vp.add(scroller);
		
		FlowPanel flow = new FlowPanel();
		flow.add(applyButton);
		flow.add(cancelButton);
		
		applyButton.setTitle(StringDecoder.decode(""));
		cancelButton.setTitle(StringDecoder.decode(""));
		
		layout.add(vp, DockPanel.NORTH);
		layout.add(flow, DockPanel.SOUTH);
	}
	
	private void buildReportHtml(TaskBatch batch){
		reportHtml = new HTML();
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		
		// Only pending items are listed: with three items of which one has failed, two names
		// appear.
		for (int i=0; i < batch.getItems().length; i++){
			TaskItem item = batch.getItems()[i];
			if (item.getStatus() == TaskItem.STATUS_PENDING){
				// item names are escaped so they are shown as text, not markup
				sb.append(StringDecoder.decode("")).append(SafeHtmlUtils.htmlEscape(String.valueOf(batch.getItems()[i].getName()))).append(StringDecoder.decode(""));
			}
		}
		
		sb.append(StringDecoder.decode(""));
		
		// setHTML treats the built string as markup, which is why only the item names are escaped.
		reportHtml.setHTML(sb.toString());
	}
	
	/**
	 * constructor
	 * 
	 * @param listener
	 * @param title
	 * @param batch
	 */
	public TaskReportDialog(ReportListener listener, String title, final TaskBatch batch)
	{
		// Not auto-hiding and modal, so the report stays up until one of its two buttons is
		// pressed.
		super(false, true);
		this.listener = listener;
		setText(StringDecoder.decode(""));
		buildLayout(title, batch);
		setWidget(layout);
	}
}
