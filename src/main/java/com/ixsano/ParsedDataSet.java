/*
 * Holds a stream ID, which is -1 until set, and arrays of tStops and tNode; the setters keep the
 * arrays by reference.
 */
package com.ixsano;

public class ParsedDataSet {

	private int StreamID = -1;
	private tNode media[] = null;
	private tStops tourstops[] = null;

	public void setStreamID(int streamID) {
		StreamID = streamID;
	}
	
	public int getStreamID() {
		return StreamID;
	}
	
	public void setTS(tStops ts[]) {
		tourstops = ts;
	}
	
	public tStops[] getTS() {
		return tourstops;
	}
	
	public void setMedia(tNode m[]) {
		media = m;
	}
	
	public tNode[] getMedia() {
		return media;
	}

}
