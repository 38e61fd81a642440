/*
 * Wraps a replaceable InputStream and counts the bytes its reads pass through, so a caller who
 * sets the expected total can ask how many bytes, and what percentage, have gone by. Every read
 * returns -1 while no stream is set.
 */
package com.ixsano;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWCounter extends InputStream {
	@SuppressWarnings("unused")
	private static final String TAG = "InputStreamWCounter";
	
    private InputStream in;
    private int count = 0;
    private int totalCount = 0;
    
    public InputStreamWCounter(){
    }
    
    public void setInputStream(InputStream stream){
    	in = stream;
    	// Only the running count restarts with a new stream. The expected total keeps its value
    	// until setTotalCount is called.
    	count = 0;
    }
        
    public int getTotalCount(){
    	return totalCount;
    }
    
    public void setTotalCount(int numBytes){
    	totalCount = numBytes;
    }
    
    public int getTotalUploaded(){
    	return count;
    }

    public int getPercentUploaded(){
    	// Float division keeps the fraction. For example, 512 of 2048 bytes gives 0.25, which
    	// times 100 rounds to 25.
    	return Math.round((count / (float) totalCount) * 100);
    }

    @Override
    public int read() throws IOException {
    	int temp;
    	
    	if(in == null){
    		temp = -1;
    	} else {
    		temp = in.read();
    		if(temp != -1){
    			count++;
    		}
    	}
        return temp;
    }
    
    @Override
    public int read(byte[] dest) throws IOException {
    	int temp;
    	
    	if(in == null){
    		temp = -1;
    	} else {
     		temp = in.read(dest);
    		if(temp != -1){
    			// A zero-byte read adds nothing; only -1 is left out of the count.
    			count+=temp;
    		}
    	}
        return temp;
    }
    
    @Override
    public int read(byte[] dest, int off, int len) throws IOException {
    	int temp;
    	
    	if(in == null){
    		temp = -1;
    	} else {
    		temp = in.read(dest, off, len);
    		if(temp != -1){
    			count += temp;
    		}
    	}
        return temp;
    }
    
}
