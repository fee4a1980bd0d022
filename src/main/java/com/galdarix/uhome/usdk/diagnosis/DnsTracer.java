/*
 * Resolves every host name in the app's hostname string-array resource and passes the resulting
 * name-to-address map to the trace manager as a DNS node. One lazily created instance, held by a
 * nested holder class, carries an atomic flag that starts true; traceDns returns at once when the
 * flag is off.
 */
package com.galdarix.uhome.usdk.diagnosis;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.util.NetworkUtil;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.trace.internal.TraceManager;
import com.galdarix.uhome.usdk.api.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DnsTracer  {

    private AtomicBoolean enabled = new AtomicBoolean(true);

    private DnsTracer() {
    }

    public static DnsTracer getInstance() {
        return DnsTracer.DnsTracerHolder.instance;
    }

    public void setEnabled(boolean enable) {
        enabled.set(enable);
    }

    public void traceDns() {
        Logger.debug("DNSTrace enable = %s", enabled);
        if(!enabled.get()) {
            return;
        }
        Logger.debug("parseDNS-->");
        String[] hostname = ServiceContext.getInstance().getContext().getResources().getStringArray(R.array.hostname);
        HashMap<String, String> dns = new HashMap<>();
        for (String s : hostname) {
            // Each name maps to whatever resolveIpByName returns for it. A name listed twice keeps
            // only one entry.
            dns.put(s, NetworkUtil.resolveIpByName(s));
        }
        TraceManager.getInstance().addDnsNode(dns);
    }

    private static class DnsTracerHolder {
        private static DnsTracer instance = new DnsTracer();
    }

}
