/*
 * Builds requests to the after-sales API at BaseParameter.NewBaseHost, choosing the operation
 * through the method header and sending fixed version and app key headers. Responses go straight
 * to the caller's StringCallback.
 */
package com.seldavia.sell.aftersalesregister.utils;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;

import java.util.HashMap;
import java.util.Map;

public class GetRSListUtils {
    public static void getRegionList(StringCallback callback){
        // GET with no parameters; the region list operation is selected by headers alone.
        GetRequest getRequest = OkHttpUtils.get(BaseParameter.NewBaseHost);

        getRequest.headers("method", "after-sales.regionList")
                .headers("v", "1.0")
                .headers("appKey", "00001")
                .headers("Content-type","application/x-www-form-urlencoded")
        .execute(callback);
    }

    /**
     * The region name is sent in a form field named region; a null name is put into the map
     * unchanged.
     */
    public static void getStationList(String Region, StringCallback callback){
        Map<String, String> par=new HashMap<>();
        // region: 区域名称
        par.put("region", Region );

        PostRequest request = OkHttpUtils.post(BaseParameter.NewBaseHost);
        request.headers("method", "after-sales.stationListByRegion")
                .headers("v", "1.0")
                .headers("appKey", "00001")
                .headers("Content-type", "application/x-www-form-urlencoded")
                .params(par).execute(callback);
    }
}
