/*
 * Describes one request for DownloadManager: the URL and method type fixed at construction, plus
 * mutable settings such as JSON body, API type, multipart fields, timeouts and device details. Its
 * equals decides duplicates for DownloadManager's queue and in-flight checks, keyed on URL and
 * fileType. DownloadManager.deleteRequest also compares fileType with the response's integer
 * request type, so for an entry with a non-empty fileType to be cleared, it must equal that number
 * written in decimal.
 */
package com.torvonix.utility.downloadlib;

import android.text.TextUtils;

import java.util.Map;

public class RequestWrapper {
    private String TAG = "RequestWrapper";
    private String requestUrl;
    private MethodType requestType;
    String urlTo;
    Map<String, String> parmas;
    String filefield;
    String filepath;
    private int connetionTimeOut = 0;
    private int readTimeOut = 0;
    private String versionNo = "1";
    private String revisionNo = "1";
    private String phoneBrand;
    private String phoneModel;
    private String packageName;
    private int theme = -1;
    private RequestType userRequestType = RequestType.NOT_DEFINED;
    private String vendorId = "2001";
    /**
     * Defaults are 20 and 8; the fields are public and non-final, so any holder can change what
     * getHeaderChecksumByte and getHeaderFileSize return.
     */
    public int HEADER_FIELD_CHECKSUM_BYTE_COUNT = 20;
    public int HEADER_FIELD_FILE_SIZE = 8;
    public String screenResolution = "xhdpi";
    private String destinationPathToExtract;
    /**
     * DownloadManager sends this body only for POST_OTHERS requests.
     */
    String postJsonData = null;
    /**
     * Passed to the multipart and JSON calls; stays 0 when the two-argument constructor is used.
     */
    int apiType = 0;
    String postRequestType = null;
    /**
     * An empty or null value makes this request count as a duplicate of any request with the same
     * URL; see equals.
     */
    public String fileType;

    public RequestWrapper(String requestUrl, MethodType requestType) {
        this.requestUrl = requestUrl;
        this.requestType = requestType;
    }

    public RequestWrapper(String requestUrl, MethodType requestType, int apiType) {
        this.requestUrl = requestUrl;
        this.requestType = requestType;
        this.apiType = apiType;
    }

    /**
     * Compares by URL, treating the other request's empty or null fileType as a wildcard. Example:
     * with URL U and fileType "2", this equals another request with U and null, or U and "2", but
     * not one with U and "3". If this fileType is null and the other's is non-empty, the call
     * throws inside the try and the result is false; a null argument also gives false the same
     * way.
     */
    @Override
    public boolean equals(Object object) {
        RequestWrapper requestWrapper = (RequestWrapper) object;
        try {
            if (TextUtils.isEmpty(requestWrapper.getFileType()) && this.requestUrl.equals(requestWrapper.getRequestUrl())) {
                return true;
            }
            if (this.requestUrl.equals(requestWrapper.getRequestUrl()) && this.fileType.equals(requestWrapper.getFileType())) {
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    public int getApiType() {
        return this.apiType;
    }

    public String getPostJsonData() {
        return this.postJsonData;
    }

    public void setPostJsonData(String postJsonData) {
        this.postJsonData = postJsonData;
    }

    public String getPostRequestType() {
        return this.postRequestType;
    }

    public void setPostRequestType(String postRequestType) {
        this.postRequestType = postRequestType;
    }

    public int getReadTimeOut() {
        return this.readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getConnetionTimeOut() {
        return this.connetionTimeOut;
    }

    public void setConnetionTimeOut(int connetionTimeOut) {
        this.connetionTimeOut = connetionTimeOut;
    }

    public RequestType getUserRequestType() {
        return this.userRequestType;
    }

    public void setUserRequestType(RequestType requestType) {
        this.userRequestType = requestType;
    }

    public String getVersionNo() {
        return this.versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getRevisionNo() {
        return this.revisionNo;
    }

    public void setRevisionNo(String revisionNo) {
        this.revisionNo = revisionNo;
    }

    public String getPhoneBrand() {
        return this.phoneBrand;
    }

    public void setPhoneBrand(String phoneBrand) {
        this.phoneBrand = phoneBrand;
    }

    public String getPhoneModel() {
        return this.phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getTheme() {
        return this.theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public String getScreenResolution() {
        return this.screenResolution;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public String getVendorId() {
        return this.vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public int getHeaderChecksumByte() {
        return this.HEADER_FIELD_CHECKSUM_BYTE_COUNT;
    }

    public int getHeaderFileSize() {
        return this.HEADER_FIELD_FILE_SIZE;
    }

    public String getFilepath() {
        return this.filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getUrlTo() {
        return this.urlTo;
    }

    public void setUrlTo(String urlTo) {
        this.urlTo = urlTo;
    }

    public String getFileType() {
        return this.fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Map<String, String> getParmas() {
        return this.parmas;
    }

    public void setParmas(Map<String, String> parmas) {
        this.parmas = parmas;
    }

    public String getFilefield() {
        return this.filefield;
    }

    public void setFilefield(String filefield) {
        this.filefield = filefield;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public MethodType getRequestType() {
        return this.requestType;
    }

    public String setDestinationPathToExtract() {
        return this.destinationPathToExtract;
    }

    public void setDestinationPathToExtract(String destinationPathToExtract) {
        this.destinationPathToExtract = destinationPathToExtract;
    }

    public String getDestinationPathToExtract() {
        return this.destinationPathToExtract;
    }

    /**
     * Includes only URL, method, urlTo, params and JSON body; fileType and the other settings are
     * left out, so two logged requests can look alike yet differ under equals.
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("RequestWrapper{");
        stringBuffer.append("TAG='").append(this.TAG).append('\'');
        stringBuffer.append(", requestUrl='").append(this.requestUrl).append('\'');
        stringBuffer.append(", requestType=").append(this.requestType);
        stringBuffer.append(", urlTo='").append(this.urlTo).append('\'');
        stringBuffer.append(", parmas=").append(this.parmas);
        stringBuffer.append(", postJsonData='").append(this.postJsonData).append('\'');
        stringBuffer.append('}');
        return stringBuffer.toString();
    }
}
