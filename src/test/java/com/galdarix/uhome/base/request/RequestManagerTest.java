/*
 * Checks how RequestManager pairs requests with responses by sequence number, and how
 * ProtocolProcessor reads and writes packages. Each request's native sender records the request in
 * sent and returns refusal. Responses enter as JSON through module.callback, which reaches
 * ResponseDispatcher as set in setUp. In these tests a request ends once: with the response
 * carrying its sn, with a timeout error, or with an error when the sender refuses.
 */
package com.galdarix.uhome.base.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.config.json.ApInfo;
import com.galdarix.uhome.config.json.ConfigProtocol;
import com.galdarix.uhome.config.json.req.SoftapAplistGetReq;
import com.galdarix.uhome.config.json.resp.SoftapAplistGetResp;
import com.galdarix.uhome.config.service.ConfigNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    /** The packages come up as the native core sends them: through a module's BaseNative. */
    private final ConfigNative module = new ConfigNative();
    /**
     * Requests in the order they were handed to the sender. Copy-on-write, so the test's reads
     * never race the adds.
     */
    private final List<BasicReq> sent = new CopyOnWriteArrayList<>();
    /**
     * What the sender returns: 0 until the second test sets an error id.
     */
    private int refusal;

    @Before
    public void setUp() {
        // Registers the soft AP packages, so their names parse into their classes.
        ConfigProtocol.registerSoftAP();
        module.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    private SoftapAplistGetReq request() {
        SoftapAplistGetReq req = new SoftapAplistGetReq();
        req.setNativeSender(r -> {
            sent.add(r);
            return refusal;
        });
        return req;
    }

    private static class Answers implements ResponseCallback {
        final List<BasicResp> responses = new CopyOnWriteArrayList<>();
        final List<BasicResp> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onResponse(BasicResp resp) {
            responses.add(resp);
        }

        @Override
        public void onError(BasicResp resp) {
            errors.add(resp);
        }
    }

    /**
     * A successful aplist response, with errNo 0, the given sn and the given mac.
     */
    private static String aplist(int sn, String mac) {
        return "{\"softap_aplist_get_resp\":{\"sn\":" + sn + ",\"errNo\":0,\"mac\":\"" + mac + "\"}}";
    }

    @Test
    public void answersEachRequestWithTheResponseOfItsSequenceNumber() {
        Answers first = new Answers();
        Answers second = new Answers();
        // Timeout 5. Both requests are sent before any answer arrives.
        RequestManager.getInstance().sendRequest(request(), 5, first);
        RequestManager.getInstance().sendRequest(request(), 5, second);
        int sn1 = sent.get(0).getSn();
        int sn2 = sent.get(1).getSn();
        assertTrue(sn1 != sn2);

        // The second request is answered first: only the sn decides the pairing, not the order of
        // replies.
        module.callback(aplist(sn2, "B2"));
        // sn1 + sn2 + 1000 belongs to no request, so this reaches no one.
        module.callback(aplist(sn2 + sn1 + 1000, "XX"));
        // A config response with sn1 does not end the aplist request with sn1; the package type
        // must match as well.
        module.callback("{\"softap_config_resp\":{\"sn\":" + sn1 + ",\"errNo\":0}}");
        module.callback(aplist(sn1, "A1"));
        Phone.waitFor(() -> first.responses.size() == 1 && second.responses.size() == 1);
        assertEquals("A1", ((SoftapAplistGetResp) first.responses.get(0)).getMac());
        assertEquals("B2", ((SoftapAplistGetResp) second.responses.get(0)).getMac());

        // A repeat answer to an ended request is dropped, so first still has one response.
        module.callback(aplist(sn1, "A1 again"));
        Answers third = new Answers();
        // A fresh request is still matched after these stray replies.
        RequestManager.getInstance().sendRequest(request(), 5, third);
        module.callback(aplist(sent.get(2).getSn(), "C3"));
        Phone.waitFor(() -> third.responses.size() == 1);
        assertEquals(1, first.responses.size());
        assertTrue(first.errors.isEmpty() && second.errors.isEmpty());
    }

    @Test
    public void endsARequestWithAnErrorResponseOnTimeoutOrNativeRefusal() throws InterruptedException {
        Answers late = new Answers();
        // With a timeout of 1 and no answer, the error carries ERR_USDK_TIMEOUT and is an instance
        // of the response class, with the request's sn.
        RequestManager.getInstance().sendRequest(request(), 1, late);
        Phone.waitFor(() -> !late.errors.isEmpty());
        assertEquals(ErrorConst.ERR_USDK_TIMEOUT.getErrorId(), late.errors.get(0).getErrNo());
        assertTrue(late.errors.get(0) instanceof SoftapAplistGetResp);
        // A reply after the timeout reaches no one.
        module.callback(aplist(late.errors.get(0).getSn(), "too late"));

        refusal = ErrorConst.ERR_USDK_NOT_SUPPORT.getErrorId();
        Answers refused = new Answers();
        // sendRequest returns the sender's refusal code and reports an error with that errNo.
        assertEquals(refusal, RequestManager.getInstance().sendRequest(request(), 1, refused));
        Phone.waitFor(() -> !refused.errors.isEmpty());
        assertEquals(refusal, refused.errors.get(0).getErrNo());
        // After 1.5 s the refused request still has one error, so no timeout error follows the
        // refusal.
        Thread.sleep(1500);
        assertEquals(1, refused.errors.size());
        assertTrue(late.responses.isEmpty() && refused.responses.isEmpty());
    }

    @Test
    public void readsAndWritesTheRegisteredPackages() {
        // The outer key names the package. Its fields map onto the response, and the apList items
        // become ApInfo.
        Object parsed = ProtocolProcessor.parse("{\"softap_aplist_get_resp\":{\"sn\":7,\"errNo\":-10009,\"typeId\":\"0301\","
                + "\"apList\":[{\"ssid\":\"Home-WiFi\",\"power\":-48,\"encryptionType\":3}]}}");
        SoftapAplistGetResp resp = (SoftapAplistGetResp) parsed;
        assertEquals(7, resp.getSn());
        assertEquals(-10009, resp.getErrNo());
        assertEquals("0301", resp.getTypeId());
        ApInfo ap = resp.getApList().get(0);
        assertEquals("Home-WiFi", ap.getSsid());
        assertEquals(-48, ap.getPower());
        assertEquals(3, ap.getEncryptionType());
        // An unregistered package name and text that isn't JSON both parse to null.
        assertNull(ProtocolProcessor.parse("{\"no_such_package\":{\"sn\":7}}"));
        assertNull(ProtocolProcessor.parse("not json"));
        assertEquals(SoftapAplistGetResp.class, ProtocolProcessor.getResponseClass(SoftapAplistGetReq.class));

        SoftapAplistGetReq req = new SoftapAplistGetReq();
        req.setSn(12);
        req.setTraceId("t-1");
        // buildJson wraps the fields under the package name, with traceId before sn.
        assertEquals("{\"softap_aplist_get_req\":{\"traceId\":\"t-1\",\"sn\":12}}", req.buildJson());
    }
}
