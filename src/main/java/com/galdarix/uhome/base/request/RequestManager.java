package com.galdarix.uhome.base.request;

import android.os.Handler;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.base.sequence.SequenceGenerator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends requests to the native core and matches the answers: each request gets a sequence number
 * and waits under it for the response of its registered class. A refusal by the native sender or
 * the end of the timeout answers it instead, through onError, with an error response.
 * Callbacks run on ResponseDispatcher's thread.
 */
public class RequestManager {
    public static final int DEFAULT_TIMEOUT_SECONDS = 15;

    private final ConcurrentHashMap<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
    private final Handler handler = ResponseDispatcher.getInstance().getHandler();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "uSDK-request-timer");
            t.setDaemon(true);
            return t;
        }
    });

    public static RequestManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final RequestManager instance = new RequestManager();
    }

    private class Pending implements Runnable {
        final BasicReq req;
        final ResponseCallback callback;
        volatile ScheduledFuture<?> timeout;

        Pending(BasicReq req, ResponseCallback callback) {
            this.req = req;
            this.callback = callback;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail(req.getSn(), ErrorConst.ERR_USDK_TIMEOUT.getErrorId());
                }
            });
        }
    }

    public int sendRequest(BasicReq req, ResponseCallback callback) {
        return sendRequest(req, DEFAULT_TIMEOUT_SECONDS, callback);
    }

    /**
     * The native sender's answer: 0 when the request went out.
     */
    public int sendRequest(BasicReq req, int timeoutSeconds, ResponseCallback callback) {
        final int sn = SequenceGenerator.getInstance().next();
        req.setSn(sn);
        Pending p = new Pending(req, callback);
        pending.put(sn, p);
        p.timeout = timer.schedule(p, timeoutSeconds, TimeUnit.SECONDS);
        int ret;
        if (req.getNativeSender() == null) {
            ret = ErrorConst.ERR_INTERNAL.getErrorId();
        } else {
            ret = req.getNativeSender().sendReq(req);
        }
        Logger.debug("send %s ret %d", req, ret);
        if (ret != 0) {
            final int error = ret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fail(sn, error);
                }
            });
        }
        return ret;
    }

    /**
     * A response from the native core: it answers the request of its sn when it is of the class
     * registered for that request; any other is dropped.
     */
    public void onResponse(BasicResp resp) {
        Pending p = pending.get(resp.getSn());
        if (p == null || !ProtocolProcessor.getResponseClass(p.req.getClass()).isInstance(resp)) {
            Logger.warning("no request waits for <%s %s>", resp.getClass().getSimpleName(), resp);
            return;
        }
        if (pending.remove(resp.getSn(), p)) {
            cancel(p);
            if (p.callback != null) {
                p.callback.onResponse(resp);
            }
        }
    }

    private static void cancel(Pending p) {
        if (p.timeout != null) {
            p.timeout.cancel(false);
        }
    }

    private void fail(int sn, int errorId) {
        Pending p = pending.remove(sn);
        if (p == null) {
            return;
        }
        cancel(p);
        BasicResp resp;
        try {
            resp = ProtocolProcessor.getResponseClass(p.req.getClass()).newInstance();
        } catch (ReflectiveOperationException e) {
            resp = new BasicResp();
        }
        resp.setSn(sn);
        resp.setErrNo(errorId);
        Logger.warning("request %s failed: %d", p.req, errorId);
        if (p.callback != null) {
            p.callback.onError(resp);
        }
    }
}
