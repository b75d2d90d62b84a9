/*
 * Builds an HTTP DELETE with no body, so getStringParams are URL-encoded as UTF-8 into the query
 * string instead.
 */
package com.dalrivik.goldcoupon.http;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;

public class Delete extends HttpMethod {

    public Delete(String url)
    {
        super(url);
    }

    @Override
    protected HttpUriRequest createRequest() {
        String query = URLEncodedUtils.format(getStringParams(), "UTF-8");

        String url = this.url;
        // An empty parameter list formats to an empty string, and the URL is then sent unchanged.
        if (!query.equals(""))
        {
            url += ("?" + query);
        }
        return new HttpDelete(url);
    }

}
