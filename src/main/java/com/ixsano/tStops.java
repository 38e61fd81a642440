package com.ixsano;

//This holds information for a single tourStop
//---------------------------------------------
class tStops {
	/**
	 * A value of -999 means the coordinate was not given.
	 */
	float lat = -999;
	float lon = -999;
	String jpg = null;
	String title = null;
	boolean ad = false;
	int adID = -1;
	int tID = -1;
	int ctID = -1;
	int tsID = -1;
	int start = 0;		// The number of nodes before this TS (i.e. this TSs position in the ArrayList of Nodes)
	/**
	 * This stays -1 until the stop's closing tag is seen.
	 */
	int totalSecs = -1;
	String format = null;
	
	
}//End class definition
