/*
 * Builds an HTTP POST whose parameters are sent as a UTF-8 form-encoded body rather than in the
 * URL, logging the URL first.
 */
package com.dalrivik.goldcoupon.http;

import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class Post extends HttpMethod {

    public Post(String url)
    {
        super(url);
    }

    @Override
    protected HttpUriRequest createRequest() throws UnsupportedEncodingException {
    	AzkHelper.showLog("post: " + url);
        HttpPost post = new HttpPost(url);
        // The form entity's constructor declares UnsupportedEncodingException, which is why
        // createRequest declares it too.
        post.setEntity(new UrlEncodedFormEntity(getStringParams(), "UTF-8"));
        return post;
    }
}
