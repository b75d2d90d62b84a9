package com.dalrivik.goldcoupon.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public final class StringUtils 
{    
    /**
     *Output text, improved treatment for multibyte
     * @param text string for truncateText
     * @param maxlen maximum byte length
     */
    public static String truncateText(String text, int maxlen)
    {
        try
        {
            // Width is counted in GBK bytes. At maxlen or more, characters are dropped until the
            // width is at most maxlen-3, then dots are padded up to maxlen. For example, with
            // maxlen 10, "abcdefghij" becomes "abcdefg...".
            if (byteLength(text) >= maxlen)
            {
            	int breakLen = maxlen-3;
            	
            	while (byteLength(text) > (breakLen)) 
                {
                	text = text.substring(0, text.length() - 1);
                }                
                while(byteLength(text)<maxlen){
                	text+=".";
                }
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        return text;
    }

    public static int byteLength(String str) 
    {
    	try{
    		// Re-decoding the GBK bytes as ISO-8859-1 yields one char per byte, so a Chinese
    		// character counts 2.
    		return new String(str.getBytes("GBK"), "ISO8859_1").length();
    	}catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	return str.length();
    }
    
	public static boolean isEmpty(String text) {
		// A string of only whitespace also counts as empty.
		return TextUtils.isEmpty(text) || text.trim().equals("");
	}
	
	public static String getCity(String text){
		// Null or empty input gives "". A trailing "市" is removed, and 香港/澳门 lose what follows
		// them (特别行政区).
		return TextUtils.isEmpty(text) ? "" : text.replaceFirst("市$","").replaceFirst("香港.*","香港").replaceFirst("澳门.*","澳门");
	}

}
