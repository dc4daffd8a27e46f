// Stand-in for the Kakao auth SDK's com.kakao.SdkType, which no registry serves:
// the Kakao app an authorization goes through.
package com.kakao;

public enum SdkType {
    KAKAO_TALK(1),
    KAKAO_STORY(2);

    private final int code;

    SdkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
