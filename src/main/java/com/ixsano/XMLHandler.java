package com.ixsano;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns the tour XML into tStops and tNode arrays. Nodes are linked to their stop
 * by index, so element order in the XML matters.
 */
public class XMLHandler extends DefaultHandler {
     
	// ===========================================================
    // Fields
    // ===========================================================
    private tStops tempts = null;
    private int nodeCount = 0;
    private int tsCount = 0;				//Counts the number of tourStops we've found in the XML
    private int numSecs = 0;
    private tNode thisNode = null;
    private String tag = "some text";		//Used to track the current place in the tag. Starts with some filler text.
    private String text = "";				//The text of the open tag so far, as it may come in several chunks
    private ArrayList<tStops> arTS = new ArrayList<tStops>(); 
    private ArrayList<tNode> arMedia = new ArrayList<tNode>(); 
    private ParsedDataSet myParsedDataSet = new ParsedDataSet();
    
    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public ParsedDataSet getParsedData() {
            // This is null when the Tours element closed before any node had closed, so callers
            // must check for null.
            return this.myParsedDataSet;
    }
    
    // ===========================================================
    // Methods
    // ===========================================================
    //-------------------------
    @Override
    public void startDocument() throws SAXException {
            // Each parse gets a new dataset. The lists and counters are not reset here.
            this.myParsedDataSet = new ParsedDataSet();
    }
    @Override
    public void endDocument() throws SAXException {
            // Nothing to do
    }
    /** Gets be called on opening tags like:
    * <tag>
    * Can provide attribute(s), when xml was like:
    * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName,
                                    String qName, Attributes atts)
                                    throws SAXException {
            this.text = "";
            if (localName.equals("Tours")) {
                    //Extract Stream ID attribute
                    String attrValue = atts.getValue("stid");
                    // The stid attribute must be present and an integer, otherwise parseInt
                    // throws.
                    int i = Integer.parseInt(attrValue);
                    this.myParsedDataSet.setStreamID(i);
                    
            } else if (localName.equals("tourStop")) {
         		//Create a new node
         		this.tempts = new tStops();
         		// This is the index in the media list of this stop's first node. For stops with 3
         		// and then 2 nodes, the second stop gets start = 3.
         		this.tempts.start = this.nodeCount;	//This is how many media items we've seen so far
         		// Resetting this makes secNum restart at 1 for each stop.
         		numSecs = 0;											//This is a new TS, so we haven't seen secs for it yet
         		//Check for attributes
         		int length = atts.getLength();
         		for (int i=0; i<length; i++) {
         		      String name = atts.getLocalName(i);
         		      String attrValue = atts.getValue(i);
         		      
         		      //Get individual values
         		      if (name.equals("lat")) {
         		    	  this.tempts.lat = Float.parseFloat(attrValue);
         		      } else if  (name.equals("lon")) {
         		    	  this.tempts.lon = Float.parseFloat(attrValue);
         		      } else if  (name.equals("jpgURL")) {
         		    	  this.tempts.jpg = attrValue;
         		      } else if  (name.equals("titleInfo")) {
         		    	  this.tempts.title = attrValue;
         		      } else if  (name.equals("tID")) {
         		    	  this.tempts.tID = Integer.parseInt(attrValue);
         		      } else if  (name.equals("ctID")) {
         		    	  this.tempts.ctID = Integer.parseInt(attrValue);
         		      } else if  (name.equals("tsID")) {
         		    	  this.tempts.tsID = Integer.parseInt(attrValue);
         		      } else if  (name.equals("adID")) {
         		    	  // Any adID attribute also turns on the ad flag for the stop.
         		    	  this.tempts.adID = Integer.parseInt(attrValue);
         		    	  //If we have an adID, assume we want to display an ad
         		    	  this.tempts.ad = true;
         		      }
         		}
                    
            } else if (localName.equals("tourNode")) {
            	//New node
            	this.thisNode = new tNode();
            	// tsCount only goes up when a tourStop closes, so it equals the index this node's
            	// stop will take in the stop array.
            	this.thisNode.tsCount = this.tsCount;
            	
            } else if (localName.equals("adNode")) {
            	//New node
            	this.thisNode = new tNode();
            	this.thisNode.tsCount = this.tsCount;
            	
            	//Also get extra attributes
            	this.thisNode.adURL=atts.getValue("adURL");
            	this.thisNode.click2URL=atts.getValue("click2URL");
            	String attrValue = atts.getValue("adID"); 
            	// An adNode must carry a numeric adID, otherwise parseInt throws.
            	this.thisNode.adID = Integer.parseInt(attrValue);
            	this.thisNode.ad= true;
            	
            }else if (localName.equals("adIntro")) {
             	//New node which is the ad intro (which doesn't have any extra attributes)
            	this.thisNode = new tNode();
             	this.thisNode.tsCount = this.tsCount;
             	
            } else if (localName.equals("adExit")) {
              	//New node which is the ad exit (which doesn't have any extra attributes)
            	this.thisNode = new tNode();
              	this.thisNode.tsCount = this.tsCount;
              	
            } else if (localName.equals("imageInfo")) {
            	//We have some text in this tag, and we need to find out which tag is associated with it
            	this.tag = "imageInfo";
             	
             	//Picture width and height is embedded in the attributes for this node
             	String attrValue = atts.getValue("picwidth");
             	// This writes to thisNode, so imageInfo is only valid inside a node element. It
             	// must carry integer picwidth and picheight attributes.
             	this.thisNode.picwidth = Integer.parseInt(attrValue);
             	attrValue = atts.getValue("picheight");
             	this.thisNode.picheight = Integer.parseInt(attrValue);
             	
            } else if (localName.equals("MP3Info")) {
            	//We have some text in this tag, and we need to find out which tag is associated with it
            	this.tag = "MP3Info";
             	
            } else if (localName.equals("VideoInfo")) {
            	//We have some text in this tag, and we need to find out which tag is associated with it
            	this.tag = "VideoInfo";
             	
            } else if (localName.equals("duration")) {
            	//We have some text in this tag, and we need to find out which tag is associated with it
            	this.tag = "duration";
             	
            }
    } 
    
    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
                    throws SAXException {
            this.tag = "some text";
            if (localName.equals("tourStop")) {
            	//XML for this tourStop is complete, save and get ready for work
            	this.tempts.totalSecs = this.numSecs;
            	this.arTS.add(this.tempts);
            	this.tempts = null;
            	this.tsCount++;
            	this.numSecs = 0;
            	
            } else if (localName.equals("tourNode")) {
            	//XML for this tourNode is complete, save and get ready for work
            	this.thisNode.secNum = ++this.numSecs;
            	this.arMedia.add(this.thisNode);
            	this.thisNode = null;
            	this.nodeCount++;
            	
            } else if (localName.equals("adNode")) {
            	//XML for this adNode is complete, save and get ready for work
            	this.thisNode.secNum = ++this.numSecs;
            	this.arMedia.add(this.thisNode);
            	this.thisNode = null;
            	this.nodeCount++;
            	
            } else if (localName.equals("adIntro")) {
            	//XML for this adIntro node is complete, save and get ready for work
            	this.thisNode.secNum = ++this.numSecs;
            	this.arMedia.add(this.thisNode);
            	this.thisNode = null;
            	this.nodeCount++;
            	
            } else if (localName.equals("adExit")) {
            	//XML for this adExit node is complete, save and get ready for work
            	this.thisNode.secNum = ++this.numSecs;
            	this.arMedia.add(this.thisNode);
            	this.thisNode = null;
            	this.nodeCount++;
            	
            } else if (localName.equals("Tours")) {
            	//All the data is now in memory, so pass our array lists over to the arrays in a dataset
            	if (nodeCount >= 1) {
            		//Convert TS ArrayList to Array and pass to dataset
	        	    int length = this.arTS.size();
	        	    // This is only reached when at least one node was closed. The array order is
	        	    // the XML order, which the tsCount and start indexes rely on.
	        	    tStops[] stopArray = new tStops[length];
	        	    for (int i=0; i<length; i++) {
	        	    	stopArray[i] = this.arTS.get(i);
	        	    }
	        	    
	        	    //Convert Media ArrayList to Array and pass to dataset
	        	    length = this.arMedia.size();
	        	    tNode[] mediaArray = new tNode[length];
	        	    for (int i=0; i<length; i++) {
	        	    	mediaArray[i] = this.arMedia.get(i);
	        	    }
	        	    
	                // The dataset only receives arrays once the closing Tours tag is seen.
	                this.myParsedDataSet.setTS(stopArray);
	                this.myParsedDataSet.setMedia(mediaArray);
            	} else {
            		//XML Parsing failed, so despit all our work...
            		this.myParsedDataSet = null;
            	}
            	
            }
         }
    
     /** Gets be called on the following structure:
      * <tag>characters</tag> */
     @Override
     public void characters(char ch[], int start, int length) {
    	 //Now we need to work out which XML tag we are parsing, and save this value to the correct location
    	 this.text = this.text + new String(ch, start, length);
    	 if (this.tag.equals("imageInfo")) {
    		 // Which field gets the text depends on the open info tag held in tag.
    		 this.thisNode.image = this.text;
    		 
    	 } else if (this.tag.equals("MP3Info")) {
    		 // This writes to the open tourStop, so MP3Info is only valid inside one. If a stop
    		 // holds both audio and video, the last one seen sets the format.
    		 this.tempts.format = "Audio";		//We were told that we were going to get a MP3, so mark the TS as Audio
    		 this.thisNode.mp3 = this.text;
    		 
    	 } else if (this.tag.equals("duration")) {
    		 //Convert the duration text to an int and save it
    		 // Duration text must be a plain integer, otherwise parseInt throws.
    		 this.thisNode.duration = Integer.parseInt(this.text);
    		 
    	 } else if (this.tag.equals("VideoInfo")) {
    		 // This writes to the open tourStop as well, so VideoInfo must also appear inside one.
    		 this.tempts.format = "Video";		//We were told that we were going to get a video file, so mark the TS as Video
    		 this.thisNode.video = this.text;
    		 
    	 } else if (this.tag.equals("duration")) {
    		 //Convert the duration text to an int and save it
    		 String temp = new String(ch, start, length);
    		 this.thisNode.duration = Integer.parseInt(temp);
    		 
    	 }
    	 
     } 

}
