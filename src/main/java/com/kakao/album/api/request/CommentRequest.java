/*
 * Request body holding a single comment string.
 */
package com.kakao.album.api.request;

import org.codehaus.jackson.annotate.JsonProperty;

public class CommentRequest {
    @JsonProperty("comment")
    public String comment;

    public CommentRequest(String comment) {
        this.comment = comment;
    }

    /**
     * Leaves comment null, which is still serialized because this class has no NON_NULL inclusion.
     */
    public CommentRequest() {
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CommentRequest {");
        sb.append("comment=").append(comment);
        sb.append('}');
        return sb.toString();
    }
}
