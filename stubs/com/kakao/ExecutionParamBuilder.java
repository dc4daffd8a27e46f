// Stand-in for the Kakao SDK's com.kakao.ExecutionParamBuilder, which no registry serves:
// builds the parameters one platform's app is started with when the link's button is tapped.
package com.kakao;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ExecutionParamBuilder {

    private final Map<String, String> param = new LinkedHashMap<String, String>();

    private ExecutionParamBuilder(String os) {
        param.put("os", os);
    }

    public static ExecutionParamBuilder ios() {
        return new ExecutionParamBuilder("ios");
    }

    public static ExecutionParamBuilder android() {
        return new ExecutionParamBuilder("android");
    }

    /** Query string the app is started with, e.g. "type=friendInvite&albumId=1". */
    public ExecutionParamBuilder setExecuteUrl(String executeUrl) {
        param.put("executeUrl", executeUrl);
        return this;
    }

    /** Referrer handed to the market when the app is not installed. */
    public ExecutionParamBuilder setMarketParam(String marketParam) {
        param.put("marketParam", marketParam);
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(param);
    }
}
