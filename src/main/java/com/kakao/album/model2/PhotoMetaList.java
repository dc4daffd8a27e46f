package com.kakao.album.model2;

import android.os.Parcelable;

import com.kakao.album.database.Meta;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A list of database.Meta that can travel in an Intent or a saved state. The metas are held as
 * MetaRecords, so getMetas returns new Meta objects, not the ones given to of().
 */
public class PhotoMetaList extends BaseModel {
    public static final Parcelable.Creator<PhotoMetaList> CREATOR = createCreator(PhotoMetaList.class);

    @JsonProperty("metas")
    public List<MetaRecord> metas;

    public PhotoMetaList() {
    }

    public static PhotoMetaList of(List<Meta> metas) {
        PhotoMetaList list = new PhotoMetaList();
        list.metas = new ArrayList<MetaRecord>(metas.size());
        for (Meta meta : metas) {
            list.metas.add(MetaRecord.fromMeta(meta));
        }
        return list;
    }

    @JsonIgnore
    public List<Meta> getMetas() {
        List<Meta> result = new ArrayList<Meta>();
        if (metas != null) {
            for (MetaRecord record : metas) {
                result.add(Meta.fromMetaRecord(record));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "PhotoMetaList { metas=" + metas + "}";
    }
}
