/*
 * Runs requests one at a time on a single background thread and hands each result to the
 * registered listeners. Callers get the shared instance from createInstance, register listeners
 * with setCallback and submit work with addRequest, which drops a request equal to one already
 * queued or in flight. The worker blocks on a bounded queue, moves each request into the in-flight
 * list, runs it through RequestHandler according to its method type and passes the response to
 * broadcastResult. Broadcasting then removes matching in-flight entries, so a request equal to a
 * finished one can be queued again.
 */
package com.torvonix.utility.downloadlib;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class DownloadManager {
    public static final int API_GET_OTP = 1001;
    public static final int API_AUTHE_USER = 1002;
    public static final int API_REGISTER_USER = 1003;
    public static final int API_UPDATE_USER = 1004;
    public static final int API_MSG_CONTACT_SYNC = 1005;
    public static final int API_MSG_CONTACT_GET_CB_CONTACTS = 1006;
    public static final int API_MSG_CREATE_GAME_ROOM = 1007;
    public static final int API_MSG_MNF = 1008;
    private static DownloadManager instance;
    private Context context;
    private String LOG_TAG = "DownloadUtility";
    /**
     * Holds at most 100 pending requests; the worker blocks in take() until one arrives.
     */
    private final ArrayBlockingQueue<RequestWrapper> requestQueue = new ArrayBlockingQueue<>(100);
    /**
     * Listeners keyed by caller-chosen strings. Access is synchronized on the map itself because
     * the worker thread reads it while other threads may register.
     */
    private HashMap<String, ResponseCallback> callbackListener = new HashMap();
    /**
     * Requests now being executed, guarded by lockObj: the worker adds to it, checkRequest reads
     * it and deleteRequest removes from it.
     */
    private List<RequestWrapper> processingList = new ArrayList();
    private Object lockObj = new Object();
    private Thread requestThread = null;

    /**
     * The worker starts at once, so requests added right after createInstance are picked up.
     */
    private DownloadManager(Context context) {
        this.context = context;
        this.startRequestProcessThread();
    }

    /**
     * Reports whether an equal request is already in flight. contains calls requestWrapper.equals
     * on each entry, so a new request with the same URL matches an entry whose fileType is empty,
     * or one whose fileType equals its own. Returns false on an empty list or on any exception.
     */
    private boolean checkRequest(RequestWrapper requestWrapper) {
        try {
            Object object = this.lockObj;
            synchronized (object) {
                if (this.processingList == null || this.processingList.isEmpty()) return false;
                if (!this.processingList.contains(requestWrapper)) return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lazily creates the single instance; the context from the first call is kept and later
     * contexts are ignored.
     */
    public static DownloadManager createInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * An existing worker would be interrupted and its pending requests discarded first; when
     * called from the constructor the field is still null.
     */
    private void startRequestProcessThread() {
        if (this.requestThread != null) {
            this.requestThread.interrupt();
            this.requestThread = null;
            if (this.requestQueue != null) {
                this.requestQueue.clear();
            }
        }
        try {
            this.requestThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    RequestHandler requestExecutor = new RequestHandler();
                    // Takes queued requests one at a time and broadcasts each result to all listeners
                    do {
                        try {
                            ResponseWrapper responseWrapper;
                            RequestWrapper requestWrapper = DownloadManager.this.requestQueue.take();
                            // A request with no method type is not executed; listeners get a 400
                            // response carrying its URL instead.
                            if (requestWrapper.getRequestType() == null) {
                                ResponseWrapper invalidResponse = new ResponseWrapper();
                                invalidResponse.setCode(400);
                                invalidResponse.setUrl(requestWrapper.getRequestUrl());
                                invalidResponse.setResponse("Invalid request method!");
                                DownloadManager.this.broadcastResult(invalidResponse);
                                continue;
                            }
                            // Each request enters the in-flight list before it runs, so addRequest
                            // rejects duplicates during execution; GET, POST, multipart and JSON
                            // post each map to a different RequestHandler call.
                            if (requestWrapper.getRequestType().equals(MethodType.GET)) {
                                DownloadManager.this.addReuestInProcessingList(requestWrapper);
                                responseWrapper = requestExecutor.getRequest(DownloadManager.this.context, requestWrapper);
                            } else if (requestWrapper.getRequestType().equals(MethodType.POST)) {
                                DownloadManager.this.addReuestInProcessingList(requestWrapper);
                                responseWrapper = requestExecutor.downloadFile(DownloadManager.this.context, requestWrapper);
                            } else if (requestWrapper.getRequestType().equals(MethodType.POST_MULTIPART)) {
                                DownloadManager.this.addReuestInProcessingList(requestWrapper);
                                responseWrapper = requestExecutor.uploadMultipart(DownloadManager.this.context, requestWrapper, requestWrapper.getApiType());
                            } else {
                                if (!requestWrapper.getRequestType().equals(MethodType.POST_OTHERS))
                                    continue;
                                DownloadManager.this.addReuestInProcessingList(requestWrapper);
                                responseWrapper = requestExecutor.postJson(DownloadManager.this.context, requestWrapper.getRequestUrl(), requestWrapper.getPostJsonData(), requestWrapper.getApiType());
                            }
                            // Broadcasting also clears the matching in-flight entry.
                            DownloadManager.this.broadcastResult(responseWrapper);
                        } catch (InterruptedException interruptedException) {
                            DownloadManager.this.broadcastResult(null);
                            interruptedException.printStackTrace();
                        }
                    }
                    while (true);
                }
            });
            this.requestThread.start();
        } catch (Exception exception) {
            // If the thread cannot be created, listeners get a null response.
            this.broadcastResult(null);
            exception.printStackTrace();
        }
    }

    /**
     * Queues a request unless an equal one is waiting or running. offer returns false without
     * waiting when 100 requests are already queued, so such a request is dropped silently.
     */
    public void addRequest(RequestWrapper requestWrapper) {
        if (!this.requestQueue.contains(requestWrapper) && !this.checkRequest(requestWrapper)) {
            this.requestQueue.offer(requestWrapper);
        }
    }

    /**
     * Registering with an existing key replaces that listener; a null listener is stored but
     * skipped when broadcasting.
     */
    public void setCallback(String key, ResponseCallback responseCallback) {
        synchronized (this.callbackListener) {
            this.callbackListener.put(key, responseCallback);
        }
    }

    /**
     * Copies the listeners under the lock and calls them outside it, on the worker thread, so
     * other threads can register while callbacks run. An exception from one listener stops the
     * remaining ones, but deleteRequest still runs afterwards.
     */
    private void broadcastResult(ResponseWrapper responseWrapper) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            List<ResponseCallback> callbacks;
            synchronized (this.callbackListener) {
                stringBuilder.append("Listener count::").append(this.callbackListener.size());
                callbacks = new ArrayList<>(this.callbackListener.values());
            }
            for (ResponseCallback responseCallback : callbacks) {
                if (responseCallback == null) continue;
                responseCallback.onResponse(responseWrapper);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.deleteRequest(responseWrapper);
    }

    private void addReuestInProcessingList(RequestWrapper requestWrapper) {
        try {
            Object object = this.lockObj;
            synchronized (object) {
                if (this.processingList != null) {
                    this.processingList.add(requestWrapper);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removes in-flight entries that match the finished response by URL. An entry with an empty
     * fileType matches on URL alone; otherwise its fileType must equal the response's request type
     * in decimal, e.g. fileType "1" matches getRequestType() 1 but not the default -1. A null
     * response makes the first loop step throw, and the catch leaves the list unchanged.
     */
    private void deleteRequest(ResponseWrapper responseWrapper) {
        try {
            Object object = this.lockObj;
            synchronized (object) {
                if (this.processingList != null && !this.processingList.isEmpty()) {
                    Iterator<RequestWrapper> iterator = this.processingList.iterator();
                    while (iterator.hasNext()) {
                        RequestWrapper requestWrapper = iterator.next();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Request deleted in process :: ").append(responseWrapper.getRequestType());
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("Request deleted in process :: ").append(responseWrapper.getUrl());
                        if (TextUtils.isEmpty(requestWrapper.getFileType()) && requestWrapper.getRequestUrl().equals(responseWrapper.getUrl())) {
                            iterator.remove();
                            continue;
                        }
                        if (!requestWrapper.getFileType().equals(Integer.toString(responseWrapper.getRequestType())) || !requestWrapper.getRequestUrl().equals(responseWrapper.getUrl()))
                            continue;
                        iterator.remove();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
