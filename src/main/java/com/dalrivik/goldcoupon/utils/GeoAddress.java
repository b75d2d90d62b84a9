/*
 * Turns a latitude and longitude into a one-line address by calling one of two reverse-geocoding
 * JSON endpoints over HttpURLConnection. Both methods build the query URL, read the whole body as
 * UTF-8 and take formatted_address from the response. Any failure, whether network, non-200
 * status, missing key or bad JSON, is caught and logged, and null is returned. Both calls block on
 * network I/O.
 */
package com.dalrivik.goldcoupon.utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.dalrivik.goldcoupon.config.Api;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoAddress {

    /**
     * 将经纬度解析成地址，该地址为谷歌地址中formatted_address属性
     * 
     * @param lat
     * @param lng
     * @return
     */
    public static String getAddress(Double lat, Double lng) {
        AzkHelper.showLog("开始反解析纠经度-----");
        // Stays null unless every step succeeds; it is the value returned on any failure.
        String address = null;
        // Coordinates are appended through Double's string form, and Chinese-language results are
        // requested. A null Double would appear as the text null.
        String geocodeUrl = Api.BASE_URL + "/maps/api/geocode/json?language=zh-CN&latlng=" + lat + "," + lng
            + "&sensor=true";
        AzkHelper.showLog("url:" + geocodeUrl);
        try {
            URL url = new URL(geocodeUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // A 10-second limit applies to establishing the connection.
            urlConnection.setConnectTimeout(10000);
            InputStream is = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("谷歌反解析错误");
            }
            // The body is collected one byte at a time; 500 is only the starting capacity, and the
            // buffer grows as needed.
            ByteArrayBuffer baf = new ByteArrayBuffer(500);

            int current = 0;
            while ((current = is.read()) != -1) {
                baf.append(current);
            }
            is.close();
            String encoding = "utf-8";
            String data = EncodingUtils.getString(baf.toByteArray(), encoding);
            JSONObject object = new JSONObject(data);
            // Only the first result is used. An empty array is turned into an exception so it
            // reaches the same catch and yields null.
            JSONArray resultsArr = (JSONArray) object.get("results");
            if (resultsArr == null || resultsArr.length() <= 0) {
                throw new Exception("没有数据");
            }
            
            object = (JSONObject) resultsArr.get(0);
            address = object.getString("formatted_address");
            AzkHelper.showLog("得到数据:" + address);
        } catch (Exception e) {
            AzkHelper.showErrorLog("出错了：" + e.getMessage());
        } finally {
            AzkHelper.showLog("---结束解析");
        }
        return address;
    }

    /**
     * 将经纬度解析成地址,该地址为百度json格式中的formatted_address属性
     * 
     * @param lat
     * @param lng
     * @return
     */
    public static String getBaiduAddress(Double lat, Double lng) {
        AzkHelper.showLog("开始反解析纠经度-----");
        String address = null;
        // Same flow as getAddress, but the response holds a single result object rather than an
        // array.
        String baiduUrl = "http://api.map.baidu.com/geocoder?output=json&location=" + lat + "," + lng
            + "&key=" + "YOUR_BAIDU_MAP_KEY";
        AzkHelper.showLog("url:" + baiduUrl);
        try {
            URL url = new URL(baiduUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            InputStream is = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("谷歌反解析错误");
            }
            
            ByteArrayBuffer baf = new ByteArrayBuffer(500);

            int current = 0;
            while ((current = is.read()) != -1) {
                baf.append(current);
            }
            is.close();
            String encoding = "utf-8";
            String data = EncodingUtils.getString(baf.toByteArray(), encoding);
            JSONObject object = new JSONObject(data);
            // getJSONObject and getString throw when the key is absent, and the catch turns that
            // into a null return.
            object = object.getJSONObject("result");
            address = object.getString("formatted_address");
            AzkHelper.showLog("得到数据:" + address);
        } catch (Exception e) {
            AzkHelper.showErrorLog("出错了：" + e.getMessage());
        } finally {
            AzkHelper.showLog("---结束解析");
        }
        return address;
    }

}
