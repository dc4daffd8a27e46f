/*
 * Groups Agreement items under a shared locale and version, as nested in AgreementSet's agreements
 * field.
 */
package com.kakao.album.model2;

import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Agreements extends BaseModel {
    public static final Parcelable.Creator<Agreements> CREATOR = createCreator(Agreements.class);

    @JsonProperty("locale")
    public String locale;
    @JsonProperty("version")
    public String version;
    /**
     * Left null when the JSON has no items key, and toString then prints items=null.
     */
    @JsonProperty("items")
    public List<Agreement> items;

    public Agreements() {
    }

    @Override
    public String toString() {
        return "Agreements { locale=" + locale +
                ", version=" + version +
                ", items=" + items + "}";
    }

}
