/*
 * Builds an HTTP GET with its parameters URL-encoded as UTF-8 into the query string, and logs the
 * full URL before sending.
 */
package com.dalrivik.goldcoupon.http;

import com.dalrivik.goldcoupon.utils.AzkHelper;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

public class Get extends HttpMethod {

    public Get(String url)
    {
        super(url);
    }

    @Override
    protected HttpUriRequest createRequest() {        
        String query = URLEncodedUtils.format(getStringParams(), "UTF-8");

        String url = this.url;
        // With no parameters the URL stays as given; otherwise pairs are joined, e.g.
        // page=2&per_page=20.
        if (!query.equals(""))
        {
            url += ("?" + query);
        }
        AzkHelper.showLog("get: " + url);
        return new HttpGet(url);
    }
}
