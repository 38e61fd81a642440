/*
 * Holds one upload's title, file name, URL and parameters, status and thread.
 */
package com.ixsano;

public class UploadData {
	
	String title = null;
	String filename = null;
	
    String URLStr = null;
    String URLParams = null;
    
    String status = "Not Started";
	Thread mUploadTask = null;

}
