/*
 * Loads one page of technician view models for the manager view, filtered by type and an optional
 * constraint. It stores them along with the total count and the link to the next page.
 * getRequestUrl either builds a first-page URL or reuses the next-page link saved by the previous
 * run. processStartTag and processEndTag fill the technician map and pick out that link from the
 * reply's Rel and Href elements. processResponse writes the technicians and saves the new link for
 * the next request.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.TechViewModelTable;
import com.melbeno.forza.model.TechViewModel;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TechViewModelHandler extends AbstractHandler {
	
	public static final String FILTER_TYPE_ALL = "all";
	public static final String FILTER_TYPE_YOUR = "ofmanager";
	
	private static final String CURRENT_PAGE_TAG = "currentPage";
	private static final String NEXT_PAGE_TAG = "nextPage";
	private static final String PREVIOUS_PAGE_TAG = "previousPage";	
	
    private static final String WEB_SERVICE = "/managerview/technicians/";
    
    private static final String PAGENUMBER_PARAM = "PageNumber";
    private static final String PAGESIZE_PARAM = "PageSize";
    
    private static final String RESULT_NODE = "PagedResponseOfTechnicianViewModel";
    private static final String TOTAL_COUNT_NODE = "TotalCount";
    private static final String TECH_LIST_NODE = "Items";
    private static final String TECH_NODE = "TechnicianViewModel";
    private static final String REL_NODE = "Rel";
    private static final String HREF_NODE = "Href";
	
    private String constraint;
    private String filterType;
    
	private String pageSize;
	private HashMap<String, TechViewModel> mTechs;
	PreferenceHelper mPrefs;
	
	private TechViewModel mCurTech;
	private String recordedHRef;
	private String previousRecordedHRef;
	/**
	 * Set when a Rel element reads nextPage and cleared by any other Rel, so only an Href that
	 * follows a nextPage Rel is recorded.
	 */
	private boolean isWithinNextPageNode = false;

    public TechViewModelHandler(Activity activity, String filterType, String constraint) {
        super(activity);
        setResultNode(RESULT_NODE);
        hasDataInfo = false;

        this.filterType = filterType;
		mTechs = new HashMap<String, TechViewModel>();
		// A non-empty constraint becomes an extra path segment, so abc gives /abc.
		this.constraint = TextUtils.isEmpty(constraint) ? constraint : ("/" + constraint);
		mPrefs = new PreferenceHelper(ForzaApp.getCurrentActivity());
		pageSize = String.valueOf(mPrefs.getManageTechniciansTechsPerPage());
		// Next-page link saved by the previous response, if any; recordedHRef collects the link
		// from this response.
		previousRecordedHRef = mPrefs.getManageTechRecordedHref();
		recordedHRef = null;
    }

	@Override
	public String getRequestUrl() {
	    Map<String, String> params = new HashMap<String, String>();

		params.put(PAGESIZE_PARAM, pageSize);
		String sourceUrl = buildSourceRequestURL(WEB_SERVICE + filterType + constraint, params);
		// The saved link is reused only when it has the same scheme, host and port as the freshly
		// built URL; the URL-encoded user name and the token are then appended to it.
		if(TextUtils.isEmpty(previousRecordedHRef) || !isSameOrigin(previousRecordedHRef, sourceUrl)) {
			return sourceUrl;
		} else {
			return (previousRecordedHRef + "&user=" + Uri.encode(mPrefs.getUserName()) + "&source=" + mPrefs.getUserToken());
		}
	}

	private static boolean isSameOrigin(String url, String sourceUrl) {
		try {
			URL target = new URL(url);
			URL source = new URL(sourceUrl);
			int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
			int sourcePort = source.getPort() == -1 ? source.getDefaultPort() : source.getPort();
			return target.getProtocol().equalsIgnoreCase(source.getProtocol())
					&& target.getHost().equalsIgnoreCase(source.getHost())
					&& targetPort == sourcePort;
		} catch (MalformedURLException e) {
			// A link that cannot be parsed is never treated as the same origin, so the built URL
			// is used.
			return false;
		}
	}
	
	@Override
	protected void processStartTag(String tagname, XmlPullParser parser) {
        super.processStartTag(tagname, parser);
        if (tagname.equalsIgnoreCase(TECH_NODE)) {
        	mCurTech = new TechViewModel();
        }
	}
	
	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(TECH_NODE)) {
            // Keyed by technician ID as text, so a repeated ID keeps the later model.
            mTechs.put(String.valueOf(mCurTech.getId()), mCurTech);
			mCurTech = null;
			
		} else if (tagname.equalsIgnoreCase(TOTAL_COUNT_NODE)) {
		    // The total is stored in preferences as soon as it is parsed; a non-numeric value
		    // throws NumberFormatException here.
		    int totalCount = Integer.parseInt(text);
		    prefHelper.setManageTechniciansTotalCount(totalCount);
		
		} else if (tagname.equalsIgnoreCase(REL_NODE)) { //xml node contains rel=<nextPage/previousPage/firstPage/curretnPage/...?>
		    if(text.equalsIgnoreCase(NEXT_PAGE_TAG)) {
		    	isWithinNextPageNode = true;
		    } else {
		    	isWithinNextPageNode = false;
		    }
		} else if (tagname.equalsIgnoreCase(HREF_NODE)) { //xml node contains href=<URL=""
		    if(isWithinNextPageNode) {
		    	recordedHRef = text;
		    }
		} else if (mCurTech != null) {
		    mCurTech.parseData(tagname, text);
		}
		
		text = "";
	}
	
    @Override
    public boolean processResponse() {
    	// The reply carries no Code, so a page counts as received only with HTTP 200; a failed
    	// request keeps the table and the stored next-page link.
    	if (getHttpResponseCode() != 200) {
    		return false;
    	}
    	try {
    		TechViewModelTable.updateTable(mTechs);
			// When this reply has no next-page link, the saved link is cleared so the next request
			// starts from the built URL.
			if(TextUtils.isEmpty(recordedHRef)) {
				mPrefs.setManageTechRecordedHref(null);
			} else {
				mPrefs.setManageTechRecordedHref(recordedHRef);
			}
    		return true;
		} catch (Exception e) {
			SystemLog.LogException("Manage Tech Handler", "Unable to update TechViewModel table!", e);
			return false;
		}
    }

}
