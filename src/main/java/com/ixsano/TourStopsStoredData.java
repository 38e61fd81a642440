package com.ixsano;

import java.util.List;

//store data so that we can retrieve it later
class TourStopsStoredData {
	/**
	 * Retained across configuration changes; pageNum and searchTerms decide whether ts is reused.
	 */
	List<IxsanoInfo> ts = null;
	int totalCount = 0;
	int offset = 0;
	int pageNum = 0;
	String searchTerms = null;
	boolean[] isChecked = null;
}
