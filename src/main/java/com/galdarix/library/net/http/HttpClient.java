package com.galdarix.library.net.http;

import android.os.Handler;
import android.os.Looper;

import com.galdarix.library.b.ac;
import com.galdarix.library.b.ad;
import com.galdarix.library.b.ae;
import com.galdarix.library.b.e_2;
import com.galdarix.library.b.f;
import com.galdarix.library.b.s;
import com.galdarix.library.b.u;
import com.galdarix.library.b.x;
import com.galdarix.library.b.z;
import com.galdarix.library.net.dns.HttpDns;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient {

  public static final x JSON_MEDIA_TYPE = x.a("application/json; charset=utf-8");

  public static HttpClient create(long timeout, TimeUnit unit) {
    return createWithHttpDns(timeout, unit, true);
  }

  public static HttpClient createWithHttpDns(long timeout, TimeUnit unit, boolean httpdns) {
    return new HttpClient(timeout, unit, httpdns);
  }

  private z client;
  private Handler handler;

  private HttpClient(long timeout, TimeUnit unit, boolean httpdns) {
    Tls12SocketFactory e1;
    SystemTrustManager trustManager;
    try {
      trustManager = new SystemTrustManager();
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
      SSLSocketFactory base = sc.getSocketFactory();
      e1 = base == null ? null : new Tls12SocketFactory(base);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }

    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
    z.a builder = new z.a()
            .a(e1, trustManager)
            .a(hostnameVerifier)
            .a(timeout, unit);
    if(httpdns){
    	builder.a(new HttpDns());
    }
    client = builder.c();
    handler = new Handler(Looper.getMainLooper());
  }

  public void get(String url, Map<String, String> header, ResponseCallback callback) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    enqueue(callback, request.d());
  }

  public void postJson(String url, Map<String, String> header, String body, ResponseCallback callback) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    if (body != null) {
      request.a(ad.a(JSON_MEDIA_TYPE, body));
    }
    enqueue(callback, request.d());
  }

  public void postForm(String url, Map<String, String> header, Map<String, String> body, ResponseCallback callback) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    if (body != null) {
      s.a requestBody = new s.a();
      for (Map.Entry<String, String> entry : body.entrySet()) {
        requestBody.a(entry.getKey(), entry.getValue());
      }
      request.a(requestBody.a());
    }
    enqueue(callback, request.d());
  }

  public void postBytes(String url, Map<String, String> header, byte[] body, x mediaType, ResponseCallback callback) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    if (body != null) {
      request.a(ad.a(mediaType, body));
    }
    enqueue(callback, request.d());
  }

  public ae postBytesSync(String url, Map<String, String> header, byte[] body, x mediaType) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    if (body != null) {
      request.a(ad.a(mediaType, body));
    }
    return execute(request.d());
  }

  public void putJson(String url, Map<String, String> header, String body, ResponseCallback callback) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    if (body != null) {
      request.b(ad.a(JSON_MEDIA_TYPE, body));
    }
    enqueue(callback, request.d());
  }

  public void putForm(String url, Map<String, String> header, Map<String, String> body, ResponseCallback callback) {
    ac.a request = new ac.a();
    request.a(url);
    if (header != null && !header.isEmpty()) {
      request.a(u.a(header));
    }
    if (body != null) {
      s.a requestBody = new s.a();
      for (Map.Entry<String, String> entry : body.entrySet()) {
        requestBody.a(entry.getKey(), entry.getValue());
      }
      request.b(requestBody.a());
    }
    enqueue(callback, request.d());
  }

  private void enqueue(final ResponseCallback callback, ac request) {
    f cb = new f() {
      @Override
      public void a(e_2 call, IOException exception) {
        notifyFailure(null, exception, callback);
      }

      @Override
      public void a(e_2 call, ae response) throws IOException {
        try {
          if(call.e()) {
            notifyFailure(response, new Exception("request canceled"), callback);
            return;
          }
          if (!response.d()) {
            int code = response.c();
            notifyFailure(response, new Exception("request failed,error code is " + code), callback);
            return;
          }
          if (callback == null) {
            return;
          }
          Object data = callback.parseResponse(response);
          notifySuccess(response, data, callback);
        } catch (Exception e1) {
          notifyFailure(response, e1, callback);
        }
        finally {
          if(response.h()!=null)
              response.h().close();
        }
      }
    };
    client.a(request).a(cb);
  }

  private ae execute(ac request) {
    ae response = null;
    try {
      response = client.a(request).b();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return response;
  }

  private void notifyFailure(final ae request, final Exception exception, final ResponseCallback callback) {
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onFailure(request, exception);
        }
      });
    }
  }

  private void notifySuccess(final ae response, final Object data, final ResponseCallback callback) {
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onSuccess(response, data);
        }
      });
    }
  }

  private static class DefaultHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
  }

  /**
   * Delegates certificate checks to the platform's default trust store.
   */
  private static class SystemTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;

    SystemTrustManager() throws GeneralSecurityException {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      X509TrustManager found = null;
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          found = (X509TrustManager) manager;
          break;
        }
      }
      if (found == null) {
        throw new GeneralSecurityException("no default X509TrustManager");
      }
      delegate = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
      delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
      delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return delegate.getAcceptedIssuers();
    }
  }

}
