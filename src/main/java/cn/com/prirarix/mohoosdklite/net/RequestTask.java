/*
 * Base AsyncTask that posts the first execute argument as a string to a fixed URL through
 * HttpPoster on the background thread, then classifies the reply on the main thread.
 * handleResponse dismisses any progress dialog a subclass set. It then calls onSuccess for a body
 * that parses to a JSON object, and onNullResponse for an empty, null or unusable body, with
 * optional toasts.
 */
package cn.com.prirarix.mohoosdklite.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

/**
 * 异步访问网络，并进行错误处理。
 */
public abstract class RequestTask<Progress> extends AsyncTask {

    private final Context context;
    private final String url;
    protected ProgressDialog progressDialog;
    protected boolean forwardInvalid = false;
    private boolean showErrorToast = false;
    private String logTag = "Mohoo";

    /**
     * Both checks throw IllegalArgumentException at construction, before the task can be executed.
     */
    public RequestTask(Context context, String url, boolean showErrorToast) {
        Preconditions.checkNotNull(context, "context is null");
        Preconditions.checkNotEmpty(url, "url is null or empty");
        this.context = context;
        this.url = url;
        this.showErrorToast = showErrorToast;
    }

    protected String fetch(Object... params) {
        String param = (String) params[0];
        return new HttpPoster(context).post(url, param);
    }

    /**
     * response is null
     */
    protected void onNullResponse() {
    }

    protected void handleResponse(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (response != null && !response.isEmpty()) {
            // 数据解析异常
            JSONObject json = null;
            try {
                json = new JSONObject();
                // A body that parses to something other than an object, such as [1], fails the
                // cast and takes the catch path like malformed text.
                json = (JSONObject) JSONObject.parse(response);
            } catch (Exception e) {
                e.printStackTrace();
                // For an unparseable body, forwardInvalid passes the raw text to onSuccess.
                // Otherwise onNullResponse runs, with a toast when showErrorToast is set.
                if (!forwardInvalid) {
                    onNullResponse();
                    if (showErrorToast) {
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    onSuccess(response);
                }
                return;
            }
            // A body that parses to null, such as the text null, is reported through
            // onNullResponse without reaching onSuccess.
            if (json == null) {
                onNullResponse();
                if (showErrorToast) {
                    Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
                }
            } else {
                onSuccess(response);
            }
        } else {
            if (showErrorToast) {
                Toast.makeText(context, "与服务端通信失败", Toast.LENGTH_SHORT).show();
            }
            onNullResponse();
        }
    }

    /**
     * fetch data success
     */
    protected abstract void onSuccess(String response);

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetch(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast relies on doInBackground returning the String produced by fetch.
        handleResponse((String) o);
    }
}
