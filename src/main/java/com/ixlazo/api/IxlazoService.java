/*
 * Declares a Retrofit endpoint that fetches an app's latest configuration version; device type and
 * aspect ratio are fixed in the path, and the raw Response comes back unparsed.
 */
package com.ixlazo.api;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IxlazoService {

    @GET("/v4/api/applications/configuration/latest-version.json?device_type=android&aspect_ratio=wide")
    Response getLatestVersion(
            @Query("nid") long appId,
            @Query("version") int apiVersion,
            @Query("screen_density") String screenDensity,
            @Query("baseConfigurationId") long configurationId,
            @Query("bundleType") String bundleType
    );
}
