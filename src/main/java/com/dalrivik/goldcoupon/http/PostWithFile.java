/*
 * Builds a POST that is multipart when fileHashMap is set and plain form-encoded otherwise. In
 * multipart mode, each map entry becomes a file part named by its key, and each string parameter
 * is then added as a UTF-8 text part. Without files, the request matches the one Post builds.
 */
package com.dalrivik.goldcoupon.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class PostWithFile extends HttpMethod {

    public PostWithFile(String url)
    {
        super(url);
    }

    @Override
    public HttpUriRequest createRequest() throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(url);
       
        // A null map means no files; an empty but non-null map still produces a multipart body,
        // holding only the text parts.
        if(fileHashMap != null) {
  
            // BROWSER_COMPATIBLE mode writes the parts in the form browsers use for uploads.
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            
            // add every file as an image part
            Set<Map.Entry<String, File>> set = fileHashMap.entrySet();
            Iterator<Map.Entry<String, File>> iterator = set.iterator();
             
            while(iterator.hasNext())
            {
            Map.Entry<String, File> entry = iterator.next();
                    String partName = entry.getKey();
                    File file = entry.getValue();
                    // Every file is labelled image/jpg, whatever its actual content, and its file
                    // name is sent along with the part.
                    FileBody fileBody = new FileBody(file, "image/jpg");
                    multipartEntity.addPart(partName, fileBody); 
            }
            
            // Without an explicit charset, non-ASCII text values would not be encoded as UTF-8 in
            // their parts.
            Charset charset = Charset.forName("UTF-8");
            
            List<BasicNameValuePair> listParams = getStringParams();
       
            for (BasicNameValuePair basicNameValuePair : listParams) {
                multipartEntity.addPart(basicNameValuePair.getName(), 
                    new StringBody(basicNameValuePair.getValue(), charset));
            }
            
            post.setEntity( multipartEntity );
        }
        else {
        // With no files this is the same form-encoded body that Post builds.
        post.setEntity(new UrlEncodedFormEntity(getStringParams(), "UTF-8"));
        }
        return post;
    }
}
