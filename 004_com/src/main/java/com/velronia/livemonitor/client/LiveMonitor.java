/*
 * Browser-side GWT dashboard that polls a remote service and shows received messages in a table, a
 * percentage summary and a pie chart. The constructor creates the shared widgets and the RPC
 * proxy. onModuleLoad then fills placeholder rows, builds the layout and starts a repeating
 * LiveMonitorTimer. On each tick the timer calls the service, and LiveMonitorCallback hands a
 * successful result to onStatusReceived. That method rewrites the shared messages list in place
 * and refreshes the table, summary and chart. The chart library loads asynchronously, so drawing
 * is skipped until its callback has created pieChart.
 */
package com.velronia.livemonitor.client;

import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.googlecode.gwt.charts.client.ChartLoader;
import com.googlecode.gwt.charts.client.ChartPackage;
import com.googlecode.gwt.charts.client.ColumnType;
import com.googlecode.gwt.charts.client.DataTable;
import com.googlecode.gwt.charts.client.corechart.PieChart;
import com.googlecode.gwt.charts.client.corechart.PieChartOptions;
import com.googlecode.gwt.charts.client.options.ChartArea;
import com.velronia.livemonitor.shared.LiveMonMessageHolder;
import com.velronia.livemonitor.shared.LiveMonStatusHolder;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class LiveMonitor implements EntryPoint {

	/**
	 * Current polling timer, null while polling is paused. It is cancelled before being replaced,
	 * so only one timer polls at a time.
	 */
	private Timer refreshTimer;
	private TextBox intervalBox;
	/**
	 * The one list backing the table. dataProvider wraps this same object, so it is changed in
	 * place and never reassigned.
	 */
	private List<LiveMonMessageHolder> messages;
	private CellTable<LiveMonMessageHolder> table;

	private ListDataProvider<LiveMonMessageHolder> dataProvider;
	
	private DecoratedPopupPanel reasonPopup;
	private HTML reasonHtml;
	private VerticalPanel tablePanelHolder;
	/**
	 * Last pointer position over tablePanel, relative to that panel, used to place the reason
	 * popup.
	 */
	private int mouseX, mouseY;
	private VerticalPanel tablePanel;
	private Resources resources;
	private PieChart pieChart;
	private ChartLoader chartLoader;
	private HTML summaryHtml;
	private Label updatedLabel;
	/**
	 * Package-private so LiveMonitorTimer can issue the RPC through it.
	 */
	LiveMonitorServiceAsync service;
	
	/**
	 * Builds a three-row data table, with one row per category and the counts in column 1, then
	 * redraws the chart. It returns without drawing while pieChart is still null, that is, before
	 * the chart library has finished loading.
	 */
	private void drawChart(final int good, final int possibleSpam, final int spam) {
		if ( pieChart == null ) {
			return;
		}
        DataTable data = DataTable.create();
        data.addColumn(ColumnType.STRING, StringDecoder.decode(""));
        data.addColumn(ColumnType.NUMBER, StringDecoder.decode(""));
        data.addRows(3);
        data.setValue(0, 0, StringDecoder.decode(""));
        data.setValue(1, 0, "");
        data.setValue(2, 0, StringDecoder.decode(""));
        
        data.setValue(0, 1, good);
        data.setValue(1, 1, possibleSpam);
        data.setValue(2, 1, spam);

        // Set options
        PieChartOptions options = PieChartOptions.create();
        options.setIs3D(true);
        options.setTitle(StringDecoder.decode(""));
   	 	
   	 	ChartArea chartArea = ChartArea.create();
   	 	chartArea.setWidth(StringDecoder.decode(""));
   	 	chartArea.setHeight(StringDecoder.decode(""));
   	 	
   	 	options.setColors(new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")});
   	 	options.setChartArea(chartArea);
        
        pieChart.draw(data, options);
        pieChart.redraw();		
	}

	/**
	 * Called from LiveMonitorCallback on each successful poll. Row count and page size follow the
	 * list size so every message fits on one page. For example, after the 20 placeholder rows, a
	 * reply with 35 messages sets both to 35. They are reset only when the size has changed.
	 */
	final void onStatusReceived(final LiveMonStatusHolder holder) {
		messages.clear();
		messages.addAll(holder.getMessages());
		if ( table.getRowCount() != messages.size() ) {
			table.setRowCount(messages.size(), true);
			table.setPageSize(messages.size() );
		}
		updateSummary(holder);
		// messages was changed directly, not through the provider, so refresh is what makes the
		// table redraw.
		dataProvider.refresh();
		drawChart(holder.getGoodCount(), holder.getPossibleSpamCount(), holder.getSpamCount());
	}

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		// Must exist before buildUi, which calls loadApi on it.
		chartLoader = new ChartLoader(ChartPackage.CORECHART);

		// Order matters here. Placeholders must exist before buildUi sizes the table from the
		// list, and buildUi must create intervalBox before restartPolling reads it.
		fillPlaceholderRows();
		buildUi();
		restartPolling();
	}

	/**
	 * Places the popup at the last tracked mouse position. Only the vertical position is shifted,
	 * down by the table's absolute top plus 10 pixels, so panel-relative coordinates land near the
	 * row. A null reason is replaced before sanitizing so sanitizeHtml always gets a string.
	 */
	protected void displayReason(LiveMonMessageHolder value, Object source) {
		int top = table.getAbsoluteTop()+10;
		reasonPopup.setPopupPosition(mouseX, mouseY + top);
		String reason = value.getReason();
		reasonHtml.setHTML(SimpleHtmlSanitizer.sanitizeHtml(reason == null ? "" : reason));
		reasonPopup.show();
	}

	/**
	 * Returns the polling period in milliseconds. Values below 500 are raised to 500 and the box
	 * text is rewritten, and unparsable text gives 1000. For example, 200 gives 500, 2000 stays
	 * 2000 and letters give 1000.
	 */
	private int readInterval() {
		try {
			int interval = Integer.parseInt(intervalBox.getText());
			if ( interval < 500 ) {
				intervalBox.setText("");
				return 500;
			}
			return interval;
		} catch (NumberFormatException e) {
			return 1000;
		}
	}

	private void updateSummary(final LiveMonStatusHolder holder) {
		// With nothing counted, a fixed message replaces the summary and updatedLabel keeps its
		// previous text.
		if ( holder.getTotalCount() == 0 ) {
			summaryHtml.setHTML(StringDecoder.decode(""));	
			return;
		}
		
		// Each category's percentage is wrapped in fixed fragments, and the counts are appended
		// between further fixed fragments below.
		String goodText = StringDecoder.decode("") + holder.getGoodPercent() + StringDecoder.decode("");
		String spamText = StringDecoder.decode("") + holder.getSpamPercent() + StringDecoder.decode("");
		String possibleSpamText = StringDecoder.decode("") + holder.getPossibleSpamPercent() + StringDecoder.decode("");
		StringBuilder builder = new StringBuilder();
		builder.append(StringDecoder.decode(""));
		builder.append(goodText).append(StringDecoder.decode(""));
		builder.append(holder.getGoodCount()).append(StringDecoder.decode(""));
		builder.append(possibleSpamText).append(StringDecoder.decode(""));
		builder.append(holder.getPossibleSpamCount()).append(StringDecoder.decode(""));
		builder.append(spamText).append(StringDecoder.decode(""));
		builder.append(holder.getSpamCount()).append(StringDecoder.decode(""));
		summaryHtml.setHTML(builder.toString());
		updatedLabel.setText(holder.getDataSince());
	}

	private void buildUi() {
		// The initial page size of 20 matches the placeholder rows, and onStatusReceived later
		// widens it to the real list size.
		table = new CellTable<LiveMonMessageHolder>(20);

		TextColumn<LiveMonMessageHolder> column1 = new TextColumn<LiveMonMessageHolder>() {
			@Override
			public String getValue(LiveMonMessageHolder object) {
				return object.getReceivedOnAsStr();
			}
		};
		TextColumn<LiveMonMessageHolder> column2 = new TextColumn<LiveMonMessageHolder>() {
			@Override
			public String getValue(LiveMonMessageHolder object) {
				return object.getTo();
			}
		};
		TextColumn<LiveMonMessageHolder> column3 = new TextColumn<LiveMonMessageHolder>() {
			@Override
			public String getValue(LiveMonMessageHolder object) {
				return object.getFrom();
			}
		};
		TextColumn<LiveMonMessageHolder> column4 = new TextColumn<LiveMonMessageHolder>() {
			@Override
			public String getValue(LiveMonMessageHolder object) {
				return object.getSubject();
			}
		};
		// Message types 1, 2 and 3 pick the spam, good and possible-spam images, and any other
		// type shows no image.
		Column<LiveMonMessageHolder, ImageResource> imageColumn = new Column<LiveMonMessageHolder, ImageResource> (new ImageResourceCell()) {
			@Override
			public ImageResource getValue(LiveMonMessageHolder object) {
				if ( object.getMessageType() == 1) {
					return resources.spamFace();
				} else if (object.getMessageType() == 2) {
					return resources.goodFace();
				} else if (object.getMessageType() == 3) {
					return resources.possibleSpamFace();
				}
				return null;
			}
		};
		TextColumn<LiveMonMessageHolder> columnXX = new TextColumn<LiveMonMessageHolder>() {
			@Override
			public String getValue(LiveMonMessageHolder object) {
				return object.getScore();
			}
		};

		dataProvider = new ListDataProvider<LiveMonMessageHolder>();
		dataProvider.addDataDisplay(table);
		
		table.addColumn(column1, StringDecoder.decode(""));
		table.addColumn(column2, "");
		table.addColumn(column3, "");
		table.addColumn(column4, "");
		table.addColumn(columnXX, StringDecoder.decode(""));
		table.addColumn(imageColumn, StringDecoder.decode(""));
		// Selecting a row opens its reason popup, and the handler ignores a cleared selection.
		final SingleSelectionModel<LiveMonMessageHolder> selectionModel = new SingleSelectionModel<LiveMonMessageHolder>();
		table.setSelectionModel(selectionModel);
		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			public void onSelectionChange(SelectionChangeEvent event) {
				LiveMonMessageHolder obj = selectionModel.getSelectedObject();
				if (obj != null) {
					displayReason(obj, event.getSource());
				}
			}
		});
		reasonPopup.add(reasonHtml);
		// Auto-hide closes the popup on a click outside it.
		reasonPopup.setAutoHideEnabled(true);

		// Set the total row count. This isn't strictly necessary, but it affects
		// paging calculations, so its good habit to keep the row count up to date.
		table.setRowCount(this.messages.size(), true);

		// Push the data into the widget.
		dataProvider.setList(messages);

		
		table.setWidth(StringDecoder.decode(""));
		tablePanel.setWidth(StringDecoder.decode(""));
		tablePanel.add(table);
		
		// Records pointer coordinates relative to tablePanel on every move, so displayReason can
		// position the popup.
		tablePanel.addDomHandler(new MouseMoveHandler() {
			public void onMouseMove(MouseMoveEvent event) {
				mouseX = event.getX();
				mouseY = event.getY();
			}
		}, MouseMoveEvent.getType());
		tablePanelHolder.setSpacing(5);

		intervalBox = new TextBox();
		intervalBox.setText("");
		intervalBox.setWidth(StringDecoder.decode(""));
		intervalBox.setTitle(StringDecoder.decode(""));
		Label intervalLabel = new Label();
		intervalLabel.setText(StringDecoder.decode(""));
		intervalLabel.addStyleName(StringDecoder.decode(""));
		Button refreshButton = new Button();
		refreshButton.setText(StringDecoder.decode(""));
		refreshButton.setTitle(StringDecoder.decode(""));
		// Refresh restarts polling with whatever interval the box holds now.
		refreshButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				restartPolling();
			}
		});
		final Button pauseButton = new Button();
		pauseButton.setText("");
		pauseButton.setTitle(StringDecoder.decode(""));
		// Uses the button's own text as the paused or running state. One branch cancels the timer
		// and sets it to null, the other restarts polling, and each swaps the label.
		pauseButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				String text = pauseButton.getText();
				if ( text.equals("") ) {
					refreshTimer.cancel();
					refreshTimer = null;
					pauseButton.setText("");
				} else {
					restartPolling();
					pauseButton.setText("");
				}
			}
		});
		HorizontalPanel refreshPanel = new HorizontalPanel();
		refreshPanel.setSpacing(5);
		refreshPanel.add(intervalLabel);
		refreshPanel.add(intervalBox);
		refreshPanel.add(refreshButton);
		refreshPanel.add(new Label(StringDecoder.decode("")));
		refreshPanel.add(pauseButton);
		
		final HorizontalPanel chartPan = new HorizontalPanel();
		HorizontalPanel sincePanel = new HorizontalPanel();

		Label captionLabel = new Label();
		captionLabel.addStyleName(StringDecoder.decode(""));
		captionLabel.setText(StringDecoder.decode(""));
		HTML sinceCaption = new HTML();
		sinceCaption.addStyleName(StringDecoder.decode(""));
		sinceCaption.setText(StringDecoder.decode(""));
		
		
		chartPan.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		sincePanel.setSpacing(5);
		sincePanel.add(sinceCaption);
		sincePanel.add(updatedLabel);
		
		// The chart is created only once the library has loaded and is first drawn with zero
		// counts. Later polls redraw it with real counts.
		chartLoader.loadApi(new Runnable() {
			public void run() {
				pieChart = new PieChart ();
				pieChart.setStyleName(StringDecoder.decode(""));
				chartPan.add(pieChart);
				drawChart(0, 0, 0);
			}
		});
		
		final HorizontalPanel topPanel = new HorizontalPanel();
		topPanel.setWidth(StringDecoder.decode(""));
		final VerticalPanel topLeftPanel = new VerticalPanel();
		topLeftPanel.setSpacing(5);
		
		topLeftPanel.add(refreshPanel);
		topLeftPanel.add(sincePanel);

		topPanel.add(topLeftPanel);
		topPanel.add(chartPan);
		
		RootPanel.get(StringDecoder.decode("")).add(topPanel);
		RootPanel.get(StringDecoder.decode("")).add(tablePanel);
	}

	/**
	 * Adds 20 empty message holders so the table has rows to show before the first poll returns.
	 */
	private void fillPlaceholderRows() {
		for (int i = 0; i < 20; i++) {
			messages.add(new LiveMonMessageHolder());
		}
	}

	/**
	 * Builds the widgets that buildUi and the callbacks share. GWT.create yields the async RPC
	 * proxy and the image bundle.
	 */
	public LiveMonitor() {
		summaryHtml = new HTML();
		this.messages = new ArrayList<LiveMonMessageHolder>();
		updatedLabel = new Label();
		
		service = (LiveMonitorServiceAsync) GWT.create(LiveMonitorService.class);
		resources = GWT.create(Resources.class);
		tablePanel = new VerticalPanel();
		
		reasonHtml = new HTML();
		reasonPopup = new DecoratedPopupPanel(true);
		
		tablePanelHolder = new VerticalPanel();
	}

	/**
	 * Cancels any running timer before scheduling a new one, so pressing refresh never leaves two
	 * timers polling. The new period is read from the interval box.
	 */
	private void restartPolling() {
		if ( refreshTimer != null ) {
			refreshTimer.cancel();
		}
		refreshTimer = new LiveMonitorTimer(this);
		refreshTimer.scheduleRepeating(readInterval());
	}
}
