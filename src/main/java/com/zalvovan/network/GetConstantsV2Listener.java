package com.zalvovan.network;

import com.zalvovan.Result;

import java.util.Map;

public interface GetConstantsV2Listener {
    void onGet(Result result, Map<String, String> urls);

    void onRefreshed(Result result, Map<String, String> urls);
}
