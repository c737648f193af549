/*
 * Builds a two-pane results screen: a list of test results under a header of five sortable column
 * tabs, and a detail pane for a single result, each exactly one screen wide. onCreate prepares the
 * number format. onCreateView computes the tab geometry in pixels, inflates both panes and layers
 * them over two darkened backgrounds; the same geometry is handed to the list adapter so rows line
 * up with the header. Pressing a tab highlights it, moves a glow beneath it and reports the column
 * to onTabSelected, while updateSelectedTab repaints from tabState without reporting. bindResult
 * fills the detail pane using the units read in onResume, and button clicks are routed to
 * overridable hooks, of which only onMapClicked is required.
 */
package com.dranenor.speedtest.softfacade.style;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.adapters.ResultCursorAdapter;
import com.dranenor.speedtest.softfacade.fragments.BaseSpeedTestFragment;
import com.dranenor.speedtest.softfacade.fragments.ResultTabState;
import com.dranenor.speedtest.softfacade.util.CustomTypefaceSpan;
import com.dranenor.speedtest.softfacade.view.GlowView;
import com.dranenor.speedtest.softfacade.view.SmoothScrollLayout;
import com.dranenor.speedtest.ui.IntegerFormatter;
import com.dranenor.speedtest.ui.SpeedFormatter;
import com.dranenor.speedtest.view.DinFonts;
import com.dranenor.speedtest.view.FontRequest;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;

import org.zwanoo.android.speedtesu.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The class is abstract and defines no ResultClickListener method, so a subclass must supply those
 * and onMapClicked; one instance serves as the header touch, button click and list scroll
 * listener.
 */
public abstract class ResultsTabFragment extends BaseSpeedTestFragment implements View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener, ResultCursorAdapter.ResultClickListener  {
	
	/**
	 * Decimal divisor, so setDataUsed shows 1,500,000 bytes as 1.5 rather than a binary megabyte
	 * figure.
	 */
	private static final Long BYTES_PER_MEGABYTE = 1000000L;
	
	/**
	 * Orange for every tab that is not driving the sort; selectTab resets all labels, unit texts
	 * and icons to this colour before highlighting one.
	 */
	protected static final int INACTIVE_TAB_COLOR = Color.rgb(255, 170, 0);
	/**
	 * Green for the tab matching the current sort column; createDetailView writes the same colour
	 * as literal Color.rgb values for the detail figures.
	 */
	protected static final int ACTIVE_TAB_COLOR = Color.rgb(126, 255, 0);
	
	// Data 
	protected ResultCursorAdapter resultsAdapter;
	/**
	 * Created in onCreate from a pattern resource; setDataUsed formats megabyte values with it.
	 */
	protected NumberFormat numberFormat;
	/**
	 * Source of the sort column read by updateSelectedTab; nothing here assigns it, so a subclass
	 * must set it before that call.
	 */
	protected ResultTabState tabState;
	/**
	 * Null until the first onResume; bindResult formats both speeds and their unit labels in these
	 * units.
	 */
	protected SpeedUnit currentUnits;
	
	// Main views
	protected RelativeLayout rootLayout;
	protected SmoothScrollLayout resultsContainer;	
	protected RelativeLayout resultsTabsLayout;
	protected LinearLayout.LayoutParams tabsLayoutParams;
	protected RelativeLayout detailLayout;
	protected LinearLayout.LayoutParams detailLayoutParams;
	protected GlowView topGlowView;
	protected GlowView bottomGlowView;
	
	// Detail views
	protected Button backButton;
	protected ImageView detailTypeIcon;
	protected TextView detailDownloadText;
	protected TextView downloadValueText;
	protected TextView downloadSpeedUnit;
	protected TextView downloadBytes;
	protected TextView detailUploadText;
	protected TextView uploadValueText;
	protected TextView uploadSpeedUnit;
	protected TextView uploadBytes;
	protected TextView detailPingText;
	protected TextView pingValueText;
	protected TextView pingSpeedUnit;
	protected TextView resultDetailText;
	protected TextView dateText;
	protected TextView serverLocationText;
	protected TextView serverLocationValueText;
	protected TextView clientLocationText;
	protected TextView clientLocationValueText;
	protected TextView externalIpValueText;
	protected TextView internalIpValueText;
	protected Button shareButton;
	protected Button deleteButton;
	protected Button mapButton;
	protected View downloadBackground;
	protected View uploadBackground;
	
	// Tab views
	protected TextView resultsCountText;
	protected TextView noResultsText;
	protected Button toolsButton;
	protected RelativeLayout tabsLayout;
	/**
	 * Display width in pixels; it sizes both panes and is the budget that the header tabs divide
	 * among themselves.
	 */
	protected int screenWidth;
	/**
	 * Base tab widths in pixels before padding; createTabsView adds an equal share of the leftover
	 * width to each.
	 */
	protected int typeTabWidth;
	protected int timeTabWidth;
	protected int downloadTabWidth;
	protected int uploadTabWidth;
	protected int pingTabWidth;
	
	protected RelativeLayout typeLayout;
	protected TextView typeText;
	protected ImageView typeIcon;
	protected RelativeLayout timeLayout;
	protected TextView timeText;
	protected ImageView timeIcon;
	protected RelativeLayout downloadLayout;
	protected TextView downloadText;
	protected ImageView downloadIcon;
	protected TextView downloadUnitText;
	protected RelativeLayout uploadLayout;
	protected TextView uploadText;
	protected ImageView uploadIcon;
	protected TextView uploadUnitText;
	protected RelativeLayout pingLayout;
	protected TextView pingText;
	protected ImageView pingIcon;
	protected TextView pingUnitText;
	protected GlowView tabGlowView;
	protected ListView resultsList;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The decimal pattern comes from a string resource, so the number of places shown for data
		// used can differ per locale.
		numberFormat = new DecimalFormat(getString(R.string.format_decimal_places_tens));
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// These widths and screenWidth below must be set before createTabsView runs, because it
		// subtracts them from the screen width to find the spare padding.
		typeTabWidth = SpeedTestApplication.dpToPx(30);
		timeTabWidth = SpeedTestApplication.dpToPx(30);
		downloadTabWidth = SpeedTestApplication.dpToPx(60);
		uploadTabWidth = SpeedTestApplication.dpToPx(48);
		pingTabWidth = SpeedTestApplication.dpToPx(50);
		
		resultsContainer = new SmoothScrollLayout(getActivity());
		screenWidth = getResources().getDisplayMetrics().widthPixels;
			
		// Tabs View
		resultsTabsLayout = (RelativeLayout) createTabsView();
		// The inflated root has no layout params of its own, so they are assigned here, making the
		// list pane one screen wide.
		tabsLayoutParams = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		resultsTabsLayout.setLayoutParams(tabsLayoutParams);
		resultsContainer.addView(resultsTabsLayout);
		
		// Detail View
		detailLayout = (RelativeLayout) createDetailView();		
		detailLayoutParams = new LinearLayout.LayoutParams(screenWidth,  ViewGroup.LayoutParams.WRAP_CONTENT);
		detailLayout.setLayoutParams(detailLayoutParams);
		// A right margin equal to the screen width, added after the list pane, places the detail
		// pane alongside it with one screen of space to its right.
		detailLayoutParams.rightMargin = screenWidth;
		resultsContainer.addView(detailLayout);

		// Root container
		rootLayout = new RelativeLayout(this.getActivity());
		downloadBackground = new View(this.getActivity());
		// Vertical gradient from fully transparent to partly opaque black, for the upper
		// background band.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,	new int[] { 0x00000000, 0x7A000000 });
		// The bands split at 49% of the value returned by getOrientation(); for example, 1000
		// gives a separator at 490.
		int backgroundSeperatorPoint = (int)(.49 * SpeedTestApplication.instance.getOrientation());
		downloadBackground.setBackgroundDrawable(gd);
		downloadBackground.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,backgroundSeperatorPoint));
		downloadBackground.setVisibility(View.INVISIBLE);
		
		int uploadSizeAndHeight = 0x7A000000;
		uploadBackground = new View(this.getActivity());
		uploadBackground.setBackgroundColor(uploadSizeAndHeight);
		// The lower band spans the remainder and starts at the separator, so with 1000 the
		// gradient covers 0 to 490 and the solid band 490 to 1000, with no gap or overlap.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  SpeedTestApplication.instance.getOrientation() - backgroundSeperatorPoint);
		layoutParams.topMargin = backgroundSeperatorPoint;
		uploadBackground.setLayoutParams(layoutParams);
		// Both bands start invisible; nothing in this class shows them.
		uploadBackground.setVisibility(View.INVISIBLE);
		// Views added first are drawn first, so the backgrounds sit beneath the sliding panes.
		rootLayout.addView(downloadBackground);
		rootLayout.addView(uploadBackground);
		rootLayout.addView(resultsContainer);
		return rootLayout;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reread on every resume, so a unit change made elsewhere shows when the screen returns;
		// it relies on onCreateView having created the header unit labels.
		this.currentUnits = SpeedTestApplication.instance.getSpeedUnit();
		SpeedFormatter sf = new SpeedFormatter(this.getResources());
		downloadUnitText.setText(sf.unitLabel(this.currentUnits));
		uploadUnitText.setText(sf.unitLabel(this.currentUnits));
	}
	
	private View createTabsView() {	
		
		// Inflated without a parent, so the root gets its layout params later in onCreateView; the
		// child params used below come from the XML.
		View v = LayoutInflater.from(this.getActivity()).inflate(R.layout.results2, null);
		resultsCountText = (TextView)v.findViewById(R.id.resultsCoutText);
		noResultsText = (TextView)v.findViewById(R.id.noResultsText);
		toolsButton = (Button)v.findViewById(R.id.toolsButton);
		toolsButton.setOnClickListener(this);
		tabsLayout = (RelativeLayout)v.findViewById(R.id.tabsLayout);
		
		// Leftover width after a 40dp total inset, the five base widths and four 1dp dividers; if
		// dpToPx doubled its argument on a 720px screen, this would be 720-80-60-60-120-96-100-8 =
		// 196, giving 39 per tab and a remainder of 1.
		int totalWidthForPadding = screenWidth - SpeedTestApplication.dpToPx(40) - typeTabWidth - timeTabWidth - downloadTabWidth
				- uploadTabWidth  - pingTabWidth -  (SpeedTestApplication.dpToPx(1) * 4);
		int totalPadding = totalWidthForPadding / 5;
		int remainderWidth = totalWidthForPadding - (totalPadding * 5);
		// On a narrow screen the total is negative and integer division truncates toward zero, so
		// -7 gives -1 per tab and a remainder of -2, which is clamped here so the last tab is not
		// shrunk further.
		if (remainderWidth < 0) {
			remainderWidth = 0;
		}

	    typeLayout = (RelativeLayout)v.findViewById(R.id.typeLayout);		    
  		// Each tab is its base width plus the shared padding, 60+39 = 99 in the example.
  		typeLayout.getLayoutParams().width = typeTabWidth + totalPadding;
		typeLayout.setOnTouchListener(this);
		// The first tab starts 20dp in, half of the 40dp inset subtracted above.
		setLeftMargin(typeLayout, SpeedTestApplication.dpToPx(20));

  		typeText = (TextView)v.findViewById(R.id.typeText);
  		typeText.setTextColor(INACTIVE_TAB_COLOR);
  		// Label and tab get the same width and left margin so the label sits exactly over its tab.
  		typeText.getLayoutParams().width = typeLayout.getLayoutParams().width;
  		setLeftMargin(typeText, SpeedTestApplication.dpToPx(20));
  		
  		typeIcon = (ImageView)v.findViewById(R.id.typeIcon);
 		// Centres a 30dp span inside the tab: (99-60)/2 = 19 in the example.
 		setLeftMargin(typeIcon, (typeLayout.getLayoutParams().width - SpeedTestApplication.dpToPx(30)) / 2);		    
		
 		timeLayout = (RelativeLayout)v.findViewById(R.id.timeLayout);
 		timeLayout.getLayoutParams().width = timeTabWidth + totalPadding;
  		timeLayout.setOnTouchListener(this);
		// Each tab starts at the 20dp inset plus all earlier tab widths plus 1dp per divider
		// passed, so 40+99+2 = 141 in the example.
		setLeftMargin(timeLayout, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + SpeedTestApplication.dpToPx(1));

  		timeText = (TextView)v.findViewById(R.id.timeText);
  		timeText.setTextColor(INACTIVE_TAB_COLOR);
  		timeText.getLayoutParams().width = timeLayout.getLayoutParams().width;
  		setLeftMargin(timeText, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + SpeedTestApplication.dpToPx(1));
 
		timeIcon = (ImageView)v.findViewById(R.id.timeIcon);
 		setLeftMargin(timeIcon, (timeLayout.getLayoutParams().width - SpeedTestApplication.dpToPx(30)) / 2);
 		
 		
 		downloadLayout = (RelativeLayout)v.findViewById(R.id.downloadLayout);
 		downloadLayout.getLayoutParams().width = downloadTabWidth + totalPadding;
 		downloadLayout.setOnTouchListener(this);
		setLeftMargin(downloadLayout, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + timeLayout.getLayoutParams().width + (SpeedTestApplication.dpToPx(1) * 2));
  		downloadText = (TextView)v.findViewById(R.id.downloadText);
  		downloadText.setTextColor(INACTIVE_TAB_COLOR);
  		downloadText.getLayoutParams().width = downloadLayout.getLayoutParams().width;
  		setLeftMargin(downloadText, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + timeLayout.getLayoutParams().width + (SpeedTestApplication.dpToPx(1) * 2));
		
		downloadIcon = (ImageView)v.findViewById(R.id.downloadIcon);
		// Same centring as the narrower tabs but over a 60dp span.
		setLeftMargin(downloadIcon, (downloadLayout.getLayoutParams().width - SpeedTestApplication.dpToPx(60)) / 2);		    
	    downloadUnitText = (TextView)v.findViewById(R.id.downloadUnitText);
  		downloadUnitText.setTextColor(INACTIVE_TAB_COLOR);
  		// The unit label is placed 26dp right of the icon's computed left edge, so it moves with
  		// the icon.
  		setLeftMargin(downloadUnitText, getLeftMargin(downloadIcon) + SpeedTestApplication.dpToPx(26));
  		
 		uploadLayout = (RelativeLayout)v.findViewById(R.id.uploadLayout);
 		uploadLayout.getLayoutParams().width = uploadTabWidth + totalPadding;
 		uploadLayout.setOnTouchListener(this);
		setLeftMargin(uploadLayout, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width)+ timeLayout.getLayoutParams().width + downloadLayout.getLayoutParams().width	+ (SpeedTestApplication.dpToPx(1) * 3));
  		uploadText = (TextView)v.findViewById(R.id.uploadText);
  		uploadText.setTextColor(INACTIVE_TAB_COLOR);
  		uploadText.getLayoutParams().width = uploadLayout.getLayoutParams().width;
  		setLeftMargin(uploadText, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + timeLayout.getLayoutParams().width + downloadLayout.getLayoutParams().width	+ (SpeedTestApplication.dpToPx(1) * 3));
 		
		uploadIcon = (ImageView)v.findViewById(R.id.uploadIcon);
		setLeftMargin(uploadIcon, (uploadLayout.getLayoutParams().width - SpeedTestApplication.dpToPx(60)) / 2);		    
	    uploadUnitText = (TextView)v.findViewById(R.id.uploadUnitText);
  		uploadUnitText.setTextColor(INACTIVE_TAB_COLOR);
  		setLeftMargin(uploadUnitText, getLeftMargin(uploadIcon) + SpeedTestApplication.dpToPx(26));
  		
 		pingLayout = (RelativeLayout)v.findViewById(R.id.pingLayout);

 		// The last tab also absorbs the division remainder, so the five tabs together fill the
 		// width exactly.
 		pingLayout.getLayoutParams().width = totalPadding + pingTabWidth + remainderWidth;
		pingLayout.setOnTouchListener(this);
		// Sum of four preceding tab widths plus four dividers: 40+99+99+159+135+8 = 540 in the
		// example.
		setLeftMargin(pingLayout, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + timeLayout.getLayoutParams().width + downloadLayout.getLayoutParams().width
				+ uploadLayout.getLayoutParams().width + (SpeedTestApplication.dpToPx(1) * 4));
  		pingText = (TextView)v.findViewById(R.id.pingText);
  		pingText.setTextColor(INACTIVE_TAB_COLOR);
  		pingText.getLayoutParams().width = pingLayout.getLayoutParams().width;
  		setLeftMargin(pingText, SpeedTestApplication.dpToPx(20) + (typeLayout.getLayoutParams().width) + timeLayout.getLayoutParams().width + downloadLayout.getLayoutParams().width
  				+ uploadLayout.getLayoutParams().width + (SpeedTestApplication.dpToPx(1) * 4));

		pingIcon = (ImageView)v.findViewById(R.id.pingIcon);
		setLeftMargin(pingIcon, (pingLayout.getLayoutParams().width - SpeedTestApplication.dpToPx(60)) / 2);		    
	    pingUnitText = (TextView)v.findViewById(R.id.pingUnitText);
  		pingUnitText.setTextColor(INACTIVE_TAB_COLOR);
  		setLeftMargin(pingUnitText, getLeftMargin(pingIcon) + SpeedTestApplication.dpToPx(25));
  		
  		topGlowView = (GlowView)v.findViewById(R.id.topGlowView);
  		// Both edge glows fade over 250, the same duration as the tab glow.
  		topGlowView.setDuration(250);
  		topGlowView.loadBitmaps(GlowView.GlowStyle.list);
  		topGlowView.setGlowWidth(SpeedTestApplication.instance.getDisplayWidth());
  		
  		bottomGlowView = (GlowView)v.findViewById(R.id.bottomGlowView);
  		bottomGlowView.setDuration(250);
  		bottomGlowView.loadBitmaps(GlowView.GlowStyle.listRotated);
  		bottomGlowView.setGlowWidth(SpeedTestApplication.instance.getDisplayWidth());
  		
		resultsList = (ListView)v.findViewById(R.id.resultsList);
		// resultsAdapter is never created here; a subclass must assign it before onCreateView,
		// because setColumnWidths below is called on it.
		resultsList.setAdapter(resultsAdapter);
		ViewCompat.setOverScrollMode(resultsList, 2);
		resultsList.setOnScrollListener(this);
		
		// Pass in the column widths so they can be aligned with the header
		int[] columnWidths = new int[] {
				typeLayout.getLayoutParams().width + SpeedTestApplication.dpToPx(1), 
				timeLayout.getLayoutParams().width + SpeedTestApplication.dpToPx(1), 
				downloadLayout.getLayoutParams().width + SpeedTestApplication.dpToPx(1),
  				uploadLayout.getLayoutParams().width + SpeedTestApplication.dpToPx(1), 
  				pingLayout.getLayoutParams().width + SpeedTestApplication.dpToPx(1) };
  		
		// Each width adds the 1dp divider that follows a tab, so 99 becomes 101 in the example and
		// the row cells start where each tab starts.
		resultsAdapter.setColumnWidths(columnWidths);
		resultsAdapter.setClickListener(this);

		tabGlowView = (GlowView)v.findViewById(R.id.tabGlowView);
  		tabGlowView.loadBitmaps(GlowView.GlowStyle.tab);
  		tabGlowView.setDuration(250);
  		
		// Only at exactly 0.75 density is the list's bottom margin raised by 2 pixels.
		if (this.getResources().getDisplayMetrics().density == .75) {
			((ViewGroup.MarginLayoutParams)resultsList.getLayoutParams()).bottomMargin += 2;
		}
		
		return v;
	}

	private View createDetailView() {
		
		// Inflated without a parent like the tabs view; onCreateView sets its layout params.
		View v = LayoutInflater.from(this.getActivity()).inflate(R.layout.result_detail, null);
 		resultDetailText = (TextView)v.findViewById(R.id.resultDetailText);
		backButton = (Button)v.findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		detailTypeIcon = (ImageView)v.findViewById(R.id.resultDetailTypeIcon);
		detailDownloadText = (TextView)v.findViewById(R.id.downloadText);
		downloadValueText = (TextView)v.findViewById(R.id.downloadValueText);
		downloadValueText.setTextColor(Color.rgb(126, 255, 0));
		downloadSpeedUnit = (TextView)v.findViewById(R.id.downloadSpeedUnit);
		downloadSpeedUnit.setTextColor(Color.rgb(126, 255, 0));
		downloadBytes = (TextView)v.findViewById(R.id.downloadBytes);
		detailUploadText = (TextView)v.findViewById(R.id.uploadText);
		uploadValueText = (TextView)v.findViewById(R.id.uploadValueText);
		uploadValueText.setTextColor(Color.rgb(126, 255, 0));
		uploadSpeedUnit = (TextView)v.findViewById(R.id.uploadSpeedUnit);
		uploadSpeedUnit.setTextColor(Color.rgb(126, 255, 0));
		uploadBytes = (TextView)v.findViewById(R.id.uploadBytes);
		detailPingText = (TextView)v.findViewById(R.id.pingText);
		pingValueText = (TextView)v.findViewById(R.id.pingValueText);
		pingValueText.setTextColor(Color.rgb(126, 255, 0));
		pingSpeedUnit = (TextView)v.findViewById(R.id.pingSpeedUnit);
		pingSpeedUnit.setTextColor(Color.rgb(126, 255, 0));
		dateText = (TextView)v.findViewById(R.id.dateText);
		dateText.setTextColor(Color.rgb(255, 255, 255));
		serverLocationText = (TextView)v.findViewById(R.id.serverLocationText);
		serverLocationText.setTextColor(Color.rgb(255, 255, 255));
		serverLocationValueText = (TextView)v.findViewById(R.id.serverLocationValueText);
		serverLocationValueText.setTextColor(Color.rgb(126, 255, 0));
		clientLocationText = (TextView)v.findViewById(R.id.clientLocationText);
		clientLocationText.setTextColor(Color.rgb(255, 255, 255));
		clientLocationValueText = (TextView)v.findViewById(R.id.clientLocationValueText);
		clientLocationValueText.setTextColor(Color.rgb(126, 255, 0));
		TextView externalIpText = (TextView)v.findViewById(R.id.externalIpText);
		externalIpText.setTextColor(Color.rgb(255, 255, 255));
		TextView internalIpText = (TextView)v.findViewById(R.id.internalIpText);
		internalIpText.setTextColor(Color.rgb(255, 255, 255));

		internalIpValueText = (TextView)v.findViewById(R.id.internalIpValueText);
		internalIpValueText.setTextColor(Color.rgb(255, 255, 255));
		// Shown until bindResult writes the result's addresses.
		internalIpValueText.setText("000.000.000.000");

		externalIpValueText = (TextView)v.findViewById(R.id.externalIpValueText);
		externalIpValueText.setTextColor(Color.rgb(255, 255, 255));
		externalIpValueText.setText("000.000.000.000");
		
		this.shareButton = (Button)v.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		this.deleteButton = (Button)v.findViewById(R.id.deleteButton);
		this.deleteButton.setOnClickListener(this);
		this.mapButton = (Button)v.findViewById(R.id.mapButton);
		this.mapButton.setOnClickListener(this);

		return v;
	}

	private int getLeftMargin(View view) {
		// Assumes the view's params are MarginLayoutParams; any other type throws
		// ClassCastException.
		return ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin;
	}
	
	/**
	 * Only mutates the params object without requesting layout; the callers here run before the
	 * view is attached, so the first layout uses the new margins.
	 */
	private void setLeftMargin(View view, int leftMargin) {
		((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = leftMargin;
	}
	
	protected void updateSelectedTab() {
		// Passes false so restoring the highlight from saved state does not report the column back
		// through onTabSelected; a column with no case here leaves the header unchanged.
		switch (this.tabState.getSortOrder().getColumn()) {
		case Type:
			this.selectTab(typeLayout, false);
			break;
		case Time:
			this.selectTab(timeLayout, false);
			break;
		case Download:
			this.selectTab(downloadLayout, false);
			break;
		case Upload:
			this.selectTab(uploadLayout, false);
			break;
		case Ping:
			this.selectTab(pingLayout, false);
			break;
		}
	}
	
	
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Every action returns true so the tab owns the whole gesture, but only the initial press
		// changes the selection, giving immediate feedback before release.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.selectTab(view, true);
			break;
		}
		return true;		
	}
	
	private void selectTab(View view, boolean withEvent) {
		View selectedLayout = null;
		ResultTabState.Column tab = null;
		// Resetting all five tabs first keeps at most one highlighted, whichever tab was active
		// before.
		this.typeText.setTextColor(INACTIVE_TAB_COLOR);
		this.typeIcon.setImageResource(R.drawable.results_tabbar_ic_type_default);
		this.timeText.setTextColor(INACTIVE_TAB_COLOR);
		this.timeIcon.setImageResource(R.drawable.results_tabbar_ic_time_default);
		this.downloadText.setTextColor(INACTIVE_TAB_COLOR);
		this.downloadIcon.setImageResource(R.drawable.results_tabbar_ic_download_default);
		this.downloadUnitText.setTextColor(INACTIVE_TAB_COLOR);
		this.uploadText.setTextColor(INACTIVE_TAB_COLOR);
		this.uploadIcon.setImageResource(R.drawable.results_tabbar_ic_upload_default);
		this.uploadUnitText.setTextColor(INACTIVE_TAB_COLOR);
		this.pingText.setTextColor(INACTIVE_TAB_COLOR);
		this.pingIcon.setImageResource(R.drawable.results_tabbar_ic_ping_default);
		this.pingUnitText.setTextColor(INACTIVE_TAB_COLOR);

		// Matched by identity against the five tab layouts; any other view leaves all tabs
		// inactive, the glow hidden and no event sent.
		if (view == this.typeLayout) {
			typeText.setTextColor(ACTIVE_TAB_COLOR);
			typeIcon.setImageResource(R.drawable.results_tabbar_ic_type_active);
			selectedLayout = this.typeLayout;
			tab = ResultTabState.Column.Type;
		} else if (view == this.timeLayout) {
			timeText.setTextColor(ACTIVE_TAB_COLOR);
			timeIcon.setImageResource(R.drawable.results_tabbar_ic_time_active);
			selectedLayout = this.timeLayout;
			tab = ResultTabState.Column.Time;
		} else if (view == this.downloadLayout) {
			downloadText.setTextColor(ACTIVE_TAB_COLOR);
			downloadIcon.setImageResource(R.drawable.results_tabbar_ic_download_active);
			downloadUnitText.setTextColor(ACTIVE_TAB_COLOR);
			selectedLayout = this.downloadLayout;
			tab = ResultTabState.Column.Download;
		} else if (view == this.uploadLayout) {
			uploadText.setTextColor(ACTIVE_TAB_COLOR);
			uploadIcon.setImageResource(R.drawable.results_tabbar_ic_upload_active);
			uploadUnitText.setTextColor(ACTIVE_TAB_COLOR);
			selectedLayout = this.uploadLayout;
			tab = ResultTabState.Column.Upload;
		} else if (view == this.pingLayout) {
			pingText.setTextColor(ACTIVE_TAB_COLOR);
			pingIcon.setImageResource(R.drawable.results_tabbar_ic_ping_active);
			pingUnitText.setTextColor(ACTIVE_TAB_COLOR);
			selectedLayout = this.pingLayout;
			tab = ResultTabState.Column.Ping;
		}

		// Hidden before repositioning so the glow never appears at the old tab's place.
		tabGlowView.setGlowVisible(false, false);
		if (null != selectedLayout) {
			// The glow is 40dp wider than the tab and starts 20dp left of it, overhanging 20dp
			// each side; a 99px tab at margin 40 gives width 139 and offset 0 in the example.
			tabGlowView.setGlowWidth(SpeedTestApplication.dpToPx(40) + selectedLayout.getLayoutParams().width);
			tabGlowView.setGlowLeftOffset(getLeftMargin(selectedLayout) - SpeedTestApplication.dpToPx(20));
			tabGlowView.setGlowVisible(true, true);
		}
		// Only touch-driven selections notify the subclass; updateSelectedTab suppresses the
		// event.
		if (withEvent && (null != tab)) {
			onTabSelected(tab);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A fling changes neither glow, so they keep the state set when touch scrolling began.
		switch (scrollState) {
			case SCROLL_STATE_IDLE: {
				topGlowView.fadeOut();
				bottomGlowView.fadeOut();
			}
			break;
			case SCROLL_STATE_TOUCH_SCROLL: {
				topGlowView.fadeIn();
				bottomGlowView.fadeIn();
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A direction of -1 asks whether content remains above, so the top glow shows only when
		// the list is not at its start; 1 does the same for the bottom.
		if (ViewCompat.canScrollVertically(view, -1)) {
			topGlowView.setGlowVisible(true, true);
		} else {
			topGlowView.setGlowVisible(false, true);
		}
		if (ViewCompat.canScrollVertically(view, 1)) {
			bottomGlowView.setGlowVisible(true, true);
		} else {
			bottomGlowView.setGlowVisible(false, true);
		}
	}
	
	protected void onBackClicked() {
		// Override in implementing fragment
	}
	
	protected void onToolsClicked() {
		// Override in implementing fragment
	}
	
	protected void onTabSelected(ResultTabState.Column selectedTab) {
		// Override in implementing fragment
	}
	
	protected void bindResult(TestResult testResult) {
		// Wifi gets its own icon; every other connection type shares the cellular icon.
		switch (testResult.getConnectionType()) {
			case Wifi:
				this.detailTypeIcon.setImageResource(R.drawable.result_ic_wifi);
				break;
			default:
				this.detailTypeIcon.setImageResource(R.drawable.result_ic_cell);
		}
		
		SpeedFormatter speedFormatter = new SpeedFormatter(getResources());
		IntegerFormatter integerFormatter = new IntegerFormatter();
		// Speeds and labels use currentUnits from onResume, matching the header labels.
		this.downloadValueText.setText(speedFormatter.formatSpeed(testResult.getDownload(), currentUnits));
		this.downloadSpeedUnit.setText(speedFormatter.unitLabel(currentUnits));
		setDataUsed(this.downloadBytes, testResult.getDownloadBytes());
		this.uploadValueText.setText(speedFormatter.formatSpeed(testResult.getUpload(), currentUnits));
		this.uploadSpeedUnit.setText(speedFormatter.unitLabel(currentUnits));
		setDataUsed(this.uploadBytes, testResult.getUploadBytes());
		this.pingValueText.setText(integerFormatter.format(testResult.getLatency()));

		// The separator is appended to the date part so it takes the date's styling in the spans
		// below.
		String dateString = DateFormat.getMediumDateFormat(this.getActivity()).format(testResult.getDate());
		dateString += " - ";
		// The time follows the adapter's time format, so the detail pane and list rows show times
		// the same way.
		String timeString = resultsAdapter.getTimeFormat().format(testResult.getDate());
		SpannableString ss = new SpannableString(dateString + timeString);
		// Span boundaries split at dateString.length(); with a 14-character date part and an
		// 8-character time, the spans cover 0 to 14 and 14 to 22, giving medium white 22dp text
		// and then light tinted 19dp text.
		ss.setSpan(new CustomTypefaceSpan(this.getActivity(), new FontRequest(DinFonts.dinMedium)), 0, dateString.length(), 0);
		ss.setSpan(new CustomTypefaceSpan(this.getActivity(), new FontRequest(DinFonts.dinLight)), dateString.length(),
				dateString.length() + timeString.length(), 0);
		ss.setSpan(new AbsoluteSizeSpan(SpeedTestApplication.dpToPx(22)), 0, dateString.length(), 0);
		ss.setSpan(new AbsoluteSizeSpan(SpeedTestApplication.dpToPx(19)), dateString.length(),
				dateString.length() + timeString.length(), 0);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(255, 255, 255)), 0, dateString.length(), 0);
		ss.setSpan(new ForegroundColorSpan(Color.rgb(209, 234, 243)), dateString.length(),
				dateString.length() + timeString.length(), 0);
		this.dateText.setText(ss);

		this.serverLocationValueText.setText(testResult.getServerName());
 		String clientLatitudeAbr = getResources().getString(R.string.result_latitude_abbreviation);
  		String clientLongitudeAbr = getResources().getString(R.string.result_longitude_abbreviation);
  		// Latitude and longitude get three decimals each through formatDecimal, so 12.34567
  		// appears as 12.346.
  		this.clientLocationValueText.setText(String.format("%s: %s - %s: %s", clientLatitudeAbr, ResultsTabFragment.formatDecimal(testResult.getLatitude()),
  				clientLongitudeAbr, ResultsTabFragment.formatDecimal(testResult.getLongitude())));
  		this.internalIpValueText.setText(testResult.getInternalIp());
  		this.externalIpValueText.setText(testResult.getExternalIp());
  	}

	private void setDataUsed(TextView tv, Long bytes) {
		// Test to see if data used info is available for the given Test Result.
		if (bytes == null) {
			// A result without a byte count hides the line instead of showing zero.
			tv.setVisibility(View.GONE);
			return;
		}
  	  	// Bytes become decimal megabytes before formatting: 2,500,000 becomes 2.5 and is then
  	  	// shaped by numberFormat's pattern.
  	  	String dataUsed =  numberFormat.format(bytes.doubleValue() / BYTES_PER_MEGABYTE);
  		tv.setVisibility(View.VISIBLE);
  		SpannableString ss = new SpannableString(getString(R.string.transfer_data_used, dataUsed));
  		// Boundary taken from the unformatted template: one character before the first '%',
  		// clamped at 0; a '%' at index 11 puts the split at 10, and a template with no '%' gives
  		// -2, clamped to 0, so the whole text is medium.
  		int firstPart = Math.max(getString(R.string.transfer_data_used).indexOf('%') - 1, 0);
  		// Text before the split is light and the rest, including the formatted number, is medium;
  		// this works because the prefix before the placeholder is the same length in the template
  		// and the formatted string.
  		ss.setSpan(new CustomTypefaceSpan(this.getActivity(), new FontRequest(DinFonts.dinLight)), 0, firstPart, 0);
  		ss.setSpan(new CustomTypefaceSpan(this.getActivity(), new FontRequest(DinFonts.dinMedium)), firstPart, ss.length(), 0);
  		tv.setText(ss);
  	}
	
	public static String formatDecimal(double d) {
 		// Uses the default locale, so the decimal separator follows the device setting.
 		return String.format("%.3f", d);
 	}
	
	@Override
	public void onClick(View view) {
		
		// Dispatch is by identity against the five buttons; clicks from any other view are
		// ignored.
		if (view == this.mapButton) {
			onMapClicked();
		} else if (view == this.shareButton) {
			onShareClicked();
		} else if (view == this.deleteButton) {
			onDeleteClicked();
		} else if (view == this.backButton) {
			onBackClicked();
		} else if (view == this.toolsButton) {
			onToolsClicked();
		}
	}
	
	/**
	 * The only required hook; every other click hook here does nothing unless overridden.
	 */
	protected abstract void onMapClicked();
	
	protected void onShareClicked() {
		// Override in implementing fragment
	}
	
	protected void onDeleteClicked() {
		// Override in implementing fragment
	}
	
}
