/*
 * Wraps one OkHttp client whose TLS socket factory is built on the platform's default trust store,
 * whose hostname checks use the platform default verifier, whose connect, read and write timeouts
 * all share one value, and which can resolve hosts through HttpDns. Each request method builds a
 * Request from a URL, optional headers and an optional body. Asynchronous calls go through
 * enqueue: the callback parses the response on OkHttp's thread, and the result or error is then
 * posted to the main looper. Only postBytesSync blocks the calling thread and returns the raw
 * Response.
 */
package com.galdarix.library.net.http;

import android.os.Handler;
import android.os.Looper;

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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

  /**
   * Content type for the string bodies sent by postJson and putJson, which are encoded as UTF-8.
   */
  public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

  /**
   * Always enables HttpDns. The single timeout value is applied to connecting, reading and writing
   * alike.
   */
  public static HttpClient create(long timeout, TimeUnit unit) {
    return createWithHttpDns(timeout, unit, true);
  }

  public static HttpClient createWithHttpDns(long timeout, TimeUnit unit, boolean httpdns) {
    return new HttpClient(timeout, unit, httpdns);
  }

  /**
   * Shared by every request this instance sends, so all requests use the same TLS, DNS and timeout
   * settings.
   */
  private OkHttpClient client;
  /**
   * Bound to the main looper, so onSuccess and onFailure always run on the main thread, whatever
   * thread the request was started from.
   */
  private Handler handler;

  /**
   * SSLContext.init gets null key managers, so no client certificate is offered. Trust decisions
   * come from SystemTrustManager. The GeneralSecurityException is rethrown unchecked so that the
   * static factory methods declare no checked exception.
   */
  private HttpClient(long timeout, TimeUnit unit, boolean httpdns) {
    Tls12SocketFactory socketFactory;
    SystemTrustManager trustManager;
    try {
      trustManager = new SystemTrustManager();
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
      SSLSocketFactory base = sc.getSocketFactory();
      // The base factory is wrapped so that every socket OkHttp opens has its protocol list set by
      // Tls12SocketFactory.
      socketFactory = base == null ? null : new Tls12SocketFactory(base);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }

    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .sslSocketFactory(socketFactory, trustManager)
            .hostnameVerifier(hostnameVerifier)
            .connectTimeout(timeout, unit).readTimeout(timeout, unit).writeTimeout(timeout, unit);
    // When the flag is false, OkHttp keeps its default system resolver.
    if(httpdns){
    	builder.dns(new HttpDns());
    }
    client = builder.build();
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * With no body, the builder keeps its default GET method. Headers.of replaces the builder's
   * headers with the map's entries; a null or empty map leaves them unset.
   */
  public void get(String url, Map<String, String> header, ResponseCallback callback) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    enqueue(callback, request.build());
  }

  public void postJson(String url, Map<String, String> header, String body, ResponseCallback callback) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    // A null body skips post(), so the request goes out as a GET rather than a POST with an empty
    // body.
    if (body != null) {
      request.post(RequestBody.create(body, JSON_MEDIA_TYPE));
    }
    enqueue(callback, request.build());
  }

  public void postForm(String url, Map<String, String> header, Map<String, String> body, ResponseCallback callback) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    if (body != null) {
      // Each map entry becomes one form field, in the map's iteration order.
      FormBody.Builder requestBody = new FormBody.Builder();
      for (Map.Entry<String, String> entry : body.entrySet()) {
        requestBody.add(entry.getKey(), entry.getValue());
      }
      request.post(requestBody.build());
    }
    enqueue(callback, request.build());
  }

  public void postBytes(String url, Map<String, String> header, byte[] body, MediaType mediaType, ResponseCallback callback) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    if (body != null) {
      request.post(RequestBody.create(body, mediaType));
    }
    enqueue(callback, request.build());
  }

  /**
   * Runs on the calling thread and must not be called from the main thread. It returns null when
   * the call throws IOException. The Response is not closed here, so the caller must close it.
   */
  public Response postBytesSync(String url, Map<String, String> header, byte[] body, MediaType mediaType) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    if (body != null) {
      request.post(RequestBody.create(body, mediaType));
    }
    return execute(request.build());
  }

  public void putJson(String url, Map<String, String> header, String body, ResponseCallback callback) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    if (body != null) {
      request.put(RequestBody.create(body, JSON_MEDIA_TYPE));
    }
    enqueue(callback, request.build());
  }

  public void putForm(String url, Map<String, String> header, Map<String, String> body, ResponseCallback callback) {
    Request.Builder request = new Request.Builder();
    request.url(url);
    if (header != null && !header.isEmpty()) {
      request.headers(Headers.of(header));
    }
    if (body != null) {
      FormBody.Builder requestBody = new FormBody.Builder();
      for (Map.Entry<String, String> entry : body.entrySet()) {
        requestBody.add(entry.getKey(), entry.getValue());
      }
      request.put(requestBody.build());
    }
    enqueue(callback, request.build());
  }

  /**
   * OkHttp invokes this Callback on its own worker thread, so parseResponse runs off the main
   * thread. Only the outcome is handed to the Handler.
   */
  private void enqueue(final ResponseCallback callback, Request request) {
    Callback cb = new Callback() {
      @Override
      public void onFailure(Call call, IOException exception) {
        notifyFailure(null, exception, callback);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          // A cancelled call is reported as a failure even if the server answered, and its body is
          // not parsed.
          if(call.isCanceled()) {
            notifyFailure(response, new Exception("request canceled"), callback);
            return;
          }
          // Any non-2xx status is a failure; for example, a 404 yields the message "request
          // failed,error code is 404".
          if (!response.isSuccessful()) {
            int code = response.code();
            notifyFailure(response, new Exception("request failed,error code is " + code), callback);
            return;
          }
          // With no callback the body is not read, but finally still closes it.
          if (callback == null) {
            return;
          }
          // The body must be read here: finally closes it before the posted onSuccess can run, so
          // callbacks must not read response.body() themselves.
          Object data = callback.parseResponse(response);
          notifySuccess(response, data, callback);
        } catch (Exception e) {
          // Errors thrown by a subclass's parseResponse reach the caller through onFailure,
          // together with the response.
          notifyFailure(response, e, callback);
        }
        finally {
          // Runs on every path, including cancel, error status and parse failure, so each
          // connection is released.
          if(response.body()!=null)
              response.body().close();
        }
      }
    };
    client.newCall(request).enqueue(cb);
  }

  private Response execute(Request request) {
    Response response = null;
    try {
      response = client.newCall(request).execute();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return response;
  }

  /**
   * For transport errors, response is null, because onFailure passes null. A null callback drops
   * the result without posting anything.
   */
  private void notifyFailure(final Response response, final Exception exception, final ResponseCallback callback) {
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onFailure(response, exception);
        }
      });
    }
  }

  private void notifySuccess(final Response response, final Object data, final ResponseCallback callback) {
    if (callback != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callback.onSuccess(response, data);
        }
      });
    }
  }

  /**
   * Fetches the platform default verifier on every call and delegates to it, so certificate
   * hostname rules match HttpsURLConnection.
   */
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

    /**
     * Initialising with a null KeyStore loads the system's default CA set. The first
     * X509TrustManager is kept. If there is none, the exception propagates to the HttpClient
     * constructor and becomes a RuntimeException there.
     */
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
