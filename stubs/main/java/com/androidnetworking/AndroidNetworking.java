/*
 * Replacement for Fast Android Networking, which no registry here serves: only the members that
 * LocationWorker calls, handing the real POST on to OkHttp.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
