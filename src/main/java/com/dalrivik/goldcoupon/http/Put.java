/*
 * Builds an HTTP PUT with no body, so its parameters are URL-encoded as UTF-8 into the query
 * string, just as Delete does.
 */
package com.dalrivik.goldcoupon.http;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

public class Put extends HttpMethod {

    public Put(String url)
    {
        super(url);
    }

    @Override
    protected HttpUriRequest createRequest() {
        String query = URLEncodedUtils.format(getStringParams(), "UTF-8");

        String url = this.url;
        // An empty query leaves the URL as given; otherwise it is appended after a question mark.
        if (!query.equals(""))
        {
            url += ("?" + query);
        }

        return new HttpPut(url);
    }

}
