// Stand-in for the Kakao SDK's com.kakao.ExecutionParamsBuilder, which no registry serves:
// collects the per-platform execution parameters of a link button.
package com.kakao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ExecutionParamsBuilder {

    private final List<Map<String, String>> params = new ArrayList<Map<String, String>>();

    public ExecutionParamsBuilder add(Map<String, String> param) {
        params.add(param);
        return this;
    }

    public List<Map<String, String>> build() {
        return new ArrayList<Map<String, String>>(params);
    }
}
