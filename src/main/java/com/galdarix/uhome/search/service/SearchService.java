/*
 * Singleton wrapping a SearchNative instance. The constructor routes native incoming packages to
 * the shared ResponseDispatcher, sendReq hands the request's JSON to searchNetworkChange, and
 * startSearch and stopSearch return the native call's integer result unchanged.
 */
package com.galdarix.uhome.search.service;

import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.json.BasicReq;

public class SearchService implements RequestSender
{
	public static SearchService getInstance() {
        return InstanceHolder.instance;
    }
	
	private SearchService() {
        nativeSearch = new SearchNative();
        nativeSearch.setUserPackageReceive(ResponseDispatcher.getInstance());
    }
	@Override
    public int sendReq(BasicReq request) {
        return nativeSearch.searchNetworkChange(request.buildJson());
    }
	public int startSearch(){
		return nativeSearch.searchStart();
	}
	public int stopSearch(){
		return nativeSearch.searchStop();
	}
	private static class InstanceHolder {
        private static SearchService instance = new SearchService();
    }
	private SearchNative nativeSearch;

}
