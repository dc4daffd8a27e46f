/*
 * Request body carrying only the agreement version, taken from an Agreements object and serialized
 * under agreementVersion.
 */
package com.kakao.album.api.request;

import com.kakao.album.model2.Agreements;

import org.codehaus.jackson.annotate.JsonProperty;

public final class AgreementRequest {
    @JsonProperty("agreementVersion")
    public String agreementVersion;

    public AgreementRequest(Agreements agreements) {
        // A null agreements argument throws NullPointerException here.
        this.agreementVersion = agreements.version;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("AgreementRequest {");
        sb.append("agreementVersion=").append(agreementVersion);
        sb.append(", ").append('}');
        return sb.toString();
    }
}
