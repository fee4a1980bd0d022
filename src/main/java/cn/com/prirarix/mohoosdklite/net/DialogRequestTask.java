/*
 * AsyncTask request to the server base URL that can show a cancelable progress dialog and then
 * routes parsed replies by their status_code. RequestTask performs the post and calls onSuccess
 * only with a body it could parse as a JSON object, or with any body when forwardInvalid is set.
 * This class then calls onResponseOk or onResponseError, which subclasses override. The same
 * showDialog flag controls the dialog, the status toasts and the base class error toasts.
 */
package cn.com.prirarix.mohoosdklite.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

/**
 * 异步线程访问网络，并将后台状态码进行进一步判断。
 */
public class DialogRequestTask extends RequestTask {

    private final String tag = DialogRequestTask.class.getName();

    private boolean showDialog = false;
    private Context context = null;

    public DialogRequestTask(String url, Context context, boolean showDialog) {
        super(context, ServerConfig.getBaseUrl() + url, showDialog);
        this.context = context;
        this.showDialog = showDialog;
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {

            // Cancelling the dialog cancels the task with interrupt, so AsyncTask skips
            // onPostExecute and none of the response callbacks run.
            DialogRequestTask.this.cancel(true);
        }
    };

    @Override
    protected void onPreExecute() {

        showProgress();
        super.onPreExecute();
    }

    private void showProgress() {

        if (showDialog) {
            progressDialog = createProgressDialog("连接服务器中...");
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private ProgressDialog createProgressDialog(String text) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(TextUtils.isEmpty(text) ? "努力进行中..." : text);
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    @Override
    protected String fetch(Object... params) {
        String param = (String) params[0];
        return super.fetch(param);
    }

    @Override
    protected void onNullResponse() {

        Log.d(tag, "dealwithResposeNull");
        dismissProgress();
        super.onNullResponse();
    }

    @Override
    protected void onSuccess(String response) {

        dismissProgress();
        try {
            JSONObject json = JSONObject.parseObject(response);
            // fastjson getIntValue yields 0 when status_code is absent, so a reply such as
            // {"status_msg":"ok"} counts as success.
            int status_code = json.getIntValue("status_code");
            String status_msg = json.getString("status_msg");
            if (status_code == 0) {
                onResponseOk(response);
                // A success toast needs a non-blank status_msg; for example, "  " shows nothing.
                if (showDialog && !(TextUtils.isEmpty(status_msg) || TextUtils.isEmpty(status_msg.trim()))) {
                    Toast.makeText(context, status_msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (showDialog) {
                    Toast.makeText(context, status_msg, Toast.LENGTH_SHORT).show();
                }
                // Example: {"status_code":3,"status_msg":"x"} toasts x when showDialog is set and
                // then calls onResponseError.
                onResponseError(response);
            }
        } catch (Exception e) {
            Log.e(tag, "parse error " + e.getMessage());
            // 解析数据异常
            if (showDialog && !forwardInvalid) {
                Toast.makeText(context, "解析数据异常", Toast.LENGTH_SHORT).show();
            } else if (forwardInvalid) {
                onResponseOk(response);
                return; // 不再运行onResponseError
            }
            onResponseError(response);
        }
    }

    protected void onResponseOk(String response) {
    }

    protected void onResponseError(String response) {

    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetch(objects);
    }
}
