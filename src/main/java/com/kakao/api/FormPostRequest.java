/*
 * Collects form fields in insertion order and sends them as a UTF-8 URL-encoded POST body to url.
 */
package com.kakao.api;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Basic form 방식으로 API를 호출하는 요청
 */
class FormPostRequest extends BaseRequest {

  private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

  public FormPostRequest(ApiResponseHandler responseHandler) {
    super(responseHandler);
  }

  @Override
  public void addParam(String name, String value) {
    // Duplicate names are kept: addParam("q", "a b") then addParam("q", "c") encodes as q=a+b&q=c.
    this.params.add(new BasicNameValuePair(name, value));
  }

  @Override
  protected final HttpUriRequest createRequest() throws Exception {
    HttpPost postReq = new HttpPost(this.url);
    // The body is encoded when the request is created, so params added afterwards are not sent.
    postReq.setEntity(new UrlEncodedFormEntity(this.params, "UTF-8"));
    return postReq;
  }

}
