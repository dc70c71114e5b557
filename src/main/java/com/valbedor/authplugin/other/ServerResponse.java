/*
 * Posts a request body to a URL as a BaseTask run on TaskExecutor's pool. The result goes back
 * through shared state rather than the return value. A non-empty reply is stored in
 * CPGlobaInfo.responseXml. An empty reply or a failed call sets both responseXml and
 * CPGlobaInfo.serverResponse to null, which AuthTask's polling loop watches. Afterwards the
 * session cookie is saved into CPGlobaInfo.cookie, so the next request sends it in its cookie
 * header.
 */
package com.valbedor.authplugin.other;

import com.valbedor.authplugin.util.CPGlobaInfo;

import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ServerResponse extends BaseTask {

    /**
     * 请求URL
     */
    private String url;

    /**
     * 请求Body
     */
    private String body;

    /**
     * 请求是否已取消
     */
    public boolean cancelRequest;


    /**
     * cancelRequest starts false and is never read in this class.
     */
    public ServerResponse(AuthContext authContext, String url, String body) {
        super(authContext);
        this.url = url;
        this.body = body;
        cancelRequest = false;
    }

    /**
     * Returns 0 whenever it reaches the end, including after a failed request. Callers learn the
     * outcome only through CPGlobaInfo.
     */
    @Override
    public Integer compute() {
        // Cleared first so that a poller cannot take an earlier reply for this one.
        CPGlobaInfo.responseXml = null;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sf, 443));
            // A new client and connection manager are built on every call.
            ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schReg);

            HttpClient httpClient = new DefaultHttpClient(conManager, params);
            // Connect and read timeouts are each 60 s. AuthTask stops polling after about 90 s
            // regardless.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
            HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 4096);
            HttpPost httpPost = new HttpPost(url.trim());
            // 携带会话标识与Cookie
            httpPost.setHeader("sessionId", CPGlobaInfo.sessionId);
            httpPost.setHeader("cookie", CPGlobaInfo.cookie);
            StringContentProducer stringContentProducer = new StringContentProducer(this);
            stringContentProducer.content = body;
            stringContentProducer.encoding = "utf-8";
            httpPost.setEntity(new EntityTemplate(stringContentProducer));

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String result = null;
            try {
                // BasicResponseHandler returns the body for a 2xx status and throws for 300 and
                // above. Such a status therefore takes the catch path and counts as a failure.
                result = httpClient.execute(httpPost, responseHandler);
                if (result != null && !result.equals("")) {
                    CPGlobaInfo.responseXml = result;
                } else {
                    CPGlobaInfo.responseXml = null;
                    CPGlobaInfo.serverResponse = null;
                }
            } catch (Exception e1) {
                CPGlobaInfo.responseXml = null;
                CPGlobaInfo.serverResponse = null;
                e1.printStackTrace();
            }
            // 取当前CookieStore
            List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                if ("JSESSIONID".equals(cookies.get(i).getName())) {
                    CPGlobaInfo.cookie = "JSESSIONID=" + cookies.get(i).getValue();
                    break;
                }
            }
            return 0;
        } catch (Exception e) {
            // Setup failures are rethrown unchanged. On this path serverResponse is not cleared,
            // so a waiting AuthTask polls until its own limit.
            throw sneakyThrow(e);
        }
    }

    // 原样抛出受检异常，无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
