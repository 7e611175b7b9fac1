/*
 * Result of one request as delivered to ResponseCallback: success flag, URL, status code, body
 * text, and request and API types. DownloadManager.deleteRequest reads the URL and request type to
 * clear the in-flight entry, so both must match the originating RequestWrapper. For a request with
 * no method type, DownloadManager builds one itself with code 400, the request URL and an error
 * text, leaving the success flag false.
 */
package com.torvonix.utility.downloadlib;

public class ResponseWrapper {
    private boolean status = false;
    private String Url;
    private int code;
    private String response;
    /**
     * Defaults to -1, which matches a RequestWrapper fileType only if that is "-1"; entries with
     * an empty fileType match by URL alone.
     */
    private int mRequestType = -1;
    private int mRevisioNo;
    private int apiType;

    public int getApiType() {
        return this.apiType;
    }

    public void setApiType(int apiType) {
        this.apiType = apiType;
    }

    public boolean isSuccess() {
        return this.status;
    }

    public void setSuccess(boolean status) {
        this.status = status;
    }

    public int getRequestType() {
        return this.mRequestType;
    }

    public void setRequestType(int requestType) {
        this.mRequestType = requestType;
    }

    public int getRevisioNo() {
        return this.mRevisioNo;
    }

    public void setRevisioNo(int revisioNo) {
        this.mRevisioNo = revisioNo;
    }

    public String getUrl() {
        return this.Url;
    }

    public void setUrl(String url) {
        this.Url = url;
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResponse() {
        return this.response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("ResponseWrapper{");
        stringBuffer.append("status=").append(this.status);
        stringBuffer.append(", Url='").append(this.Url).append('\'');
        stringBuffer.append(", code=").append(this.code);
        stringBuffer.append(", response='").append(this.response).append('\'');
        stringBuffer.append(", mRequestType=").append(this.mRequestType);
        stringBuffer.append(", mRevisioNo=").append(this.mRevisioNo);
        stringBuffer.append(", apiType=").append(this.apiType);
        stringBuffer.append('}');
        return stringBuffer.toString();
    }
}
