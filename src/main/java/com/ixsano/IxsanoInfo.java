package com.ixsano;

/**
 * Data for one tour, custom tour or stop. The initial values -1, -999.0, -99999999 and null mean
 * "not set".
 */
public class IxsanoInfo {
	String title = null;
	String author = null;
	String imageURL = null;
	String format = null;
	boolean showAds = false;
	int TourID = -1;
	int CustomTourID = -1;
	int TourStopID = -1;
	int numRatings = -1;
	double rating = -1.0;
	double dlat = -999.0;
	double dlng = -999.0;
	int lat = -99999999;
	int lng = -99999999;
	String dist = null;
	String date = null;
	String totalTime = null;
	boolean completed = true;
	boolean banned = false;
	boolean inputProb = false;
	String reason = null;
	String URL2POI = null;
	String descr = null;
	int listPosition = -1;
	
	/**
	 * This declares a void return, so it is an ordinary method, not a constructor; new
	 * IxsanoInfo() keeps the defaults. rt is an int, so rating is a whole number here.
	 */
	public void IxsanoInfo(String ttl,String auth,String img,String fmat,boolean ads,int tid, int cid, int sid, int num, int rt, double dlatin, double dlngin, int nlat, int nlng, String nd, String dt, String ttime,String url,String desc) {
	title = ttl;
	author = auth;
	imageURL = img;
	format = fmat;
	showAds = ads;
	TourID = tid;
	CustomTourID = cid;
	TourStopID = sid;
	numRatings = num;
	rating = rt;
	dlat = dlatin;
	dlng = dlngin;
	lat = nlat;
	lng = nlng;
	dist = nd;
	date = dt;
	totalTime = ttime;
	URL2POI = url;
	descr = desc;
	} 

}
