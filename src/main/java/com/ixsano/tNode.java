package com.ixsano;

//This holds information for a single node
//---------------------------------------------
class tNode {
	/**
	 * This is the index of the owning stop in the stop array.
	 */
	int tsCount = 0;
	/**
	 * This is the 1-based position of the node within its stop.
	 */
	int secNum = 0;
	int picwidth = 0;
	int picheight = 0;
	String image = null;
	String mp3 = null;
	String video = null;
	int duration = -1;
	
	//Tags for ads
	boolean ad = false;
	int adID = -1;
	String click2URL = null;
	String adURL = null;
	
	String format = null;
	
	//Optional file location
	String extFile = null;
}//End class definition
