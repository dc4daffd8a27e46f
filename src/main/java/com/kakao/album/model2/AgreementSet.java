/*
 * Describes a user's agreement state from JSON: whether they are registered, whether they must
 * still agree, and the Agreements bundle listing the terms.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class AgreementSet extends BaseModel {
    public static final Parcelable.Creator<AgreementSet> CREATOR = createCreator(AgreementSet.class);

    /**
     * The JSON keys registered_user and agreement_required are snake_case while the fields are
     * camelCase.
     */
    @JsonProperty("registered_user")
    public boolean registeredUser;
    @JsonProperty("agreement_required")
    public boolean agreementRequired;
    @JsonProperty("agreements")
    public Agreements agreements;

    public AgreementSet() {
    }

    @Override
    public String toString() {
        return "AgreementSet { registered_user=" + registeredUser +
                ", agreement_required=" + agreementRequired +
                ", agreements=" + agreements + "}";
    }

}
