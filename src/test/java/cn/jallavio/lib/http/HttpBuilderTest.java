/*
 * Exercises HttpBuilder against a local MockWebServer. It covers JSON and XML parsing of one
 * endpoint, Observable return types, interceptor order, logging at a chosen level, the order of
 * the subclass hooks, and HTTPS with certificate pinning. Each test enqueues one response per
 * call, since the server hands out queued responses in order.
 */
package cn.jallavio.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class HttpBuilderTest {

    /**
     * Filled from the JSON body; the field name matches the key.
     */
    static class Item {
        String name;
    }

    /**
     * The test expects an XML body to be parsed into this type, so HttpBuilder must choose XML
     * parsing for it.
     */
    @Root(name = "item")
    static class XmlItem {
        @Element
        String name;
    }

    /**
     * All three methods hit the same path and differ only in return type, which decides how the
     * call is adapted and the body parsed.
     */
    interface Api {
        @GET("item")
        Call<Item> item();

        @GET("item")
        Observable<Item> itemRx();

        @GET("item")
        Call<XmlItem> xmlItem();
    }

    /**
     * The rule starts the server before each test and shuts it down afterward.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private MockResponse json() {
        // The X-Kind header gives the logging test something to find in the headers while the body
        // must stay out of the log.
        return new MockResponse().setHeader("X-Kind", "item").setBody("{\"name\":\"pen\"}");
    }

    @Test
    public void jsonAndRx() throws Exception {
        server.enqueue(json());
        server.enqueue(json());
        List<String> seen = new ArrayList<>();
        // A null interceptor must be skipped without breaking the chain; both real interceptors
        // still run.
        Api api = new HttpBuilder(server.url("/").toString())
                .addInterceptor(chain -> {
                    seen.add("app " + chain.request().url().encodedPath());
                    return chain.proceed(chain.request());
                })
                .addInterceptor(null)
                .addNetworkInterceptor(chain -> {
                    seen.add("network " + chain.request().url().encodedPath());
                    return chain.proceed(chain.request());
                })
                .build(Api.class);

        assertEquals("pen", api.item().execute().body().name);
        assertEquals("pen", api.itemRx().blockingFirst().name);
        // For each call the application interceptor runs before the network one, and both calls
        // pass through both.
        assertEquals(List.of("app /item", "network /item", "app /item", "network /item"), seen);
    }

    @Test
    public void xmlForRootTypes() throws Exception {
        server.enqueue(new MockResponse().setBody("<item><name>pen</name></item>"));
        assertEquals("pen", new HttpBuilder(server.url("/").toString()).build(Api.class).xmlItem().execute().body().name);
    }

    @Test
    public void logsWhatItsLevelShows() throws Exception {
        server.enqueue(json());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Handler handler = new StreamHandler(log, new SimpleFormatter());
        // HttpLoggingInterceptor's output is captured through the java.util.logging logger named
        // after OkHttpClient.
        Logger logger = Logger.getLogger(OkHttpClient.class.getName());
        logger.addHandler(handler);
        try {
            new HttpBuilder(server.url("/").toString(), HttpLoggingInterceptor.Level.HEADERS).build(Api.class).item().execute();
        } finally {
            // StreamHandler buffers, so it is flushed before reading; removing it keeps later
            // tests from writing into it.
            handler.flush();
            logger.removeHandler(handler);
        }

        // HEADERS level logs headers but no body, so the JSON value must be absent.
        assertTrue(log.toString(), log.toString().contains("X-Kind: item"));
        assertFalse(log.toString(), log.toString().contains("pen"));
    }

    @Test
    public void subclassHooks() throws Exception {
        server.enqueue(json());
        List<String> hooks = new ArrayList<>();
        // Each hook records its name, calls super and returns the result, so the build carries on.
        Api api = new HttpBuilder(server.url("/").toString()) {
            @Override
            protected OkHttpClient.Builder beforeClientBuild(OkHttpClient.Builder builder) {
                hooks.add("client");
                // The added interceptor sets X-Hook on every request; the server-side check proves
                // the hooked client was used.
                return super.beforeClientBuild(builder).addInterceptor(chain ->
                        chain.proceed(chain.request().newBuilder().header("X-Hook", "yes").build()));
            }

            @Override
            protected Retrofit.Builder beforeBuild(Retrofit.Builder builder) {
                hooks.add("retrofit");
                return super.beforeBuild(builder);
            }

            @Override
            protected Retrofit beforeCreate(Retrofit retrofit) {
                hooks.add("create");
                return super.beforeCreate(retrofit);
            }
        }.build(Api.class);

        assertEquals("pen", api.item().execute().body().name);
        assertEquals("yes", server.takeRequest().getHeader("X-Hook"));
        // The client is built first, then Retrofit, then the service is created.
        assertEquals(List.of("client", "retrofit", "create"), hooks);
    }

    @Test
    public void httpsWithPinning() throws Exception {
        // Putting the host name in as a subject alternative name lets host name verification pass.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.enqueue(json());
        server.enqueue(json());
        // The client trusts only this certificate, so the pin is the only thing that differs
        // between the two calls.
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        String url = server.url("/").toString();

        CertificatePinner pinner = new CertificatePinner.Builder().add(server.getHostName(), CertificatePinner.pin(cert.certificate())).build();
        assertEquals("pen", new HttpBuilder(url).sslSocketFactory(client.sslSocketFactory(), client.trustManager())
                .certificatePinner(pinner).build(Api.class).item().execute().body().name);

        // A pin of an unrelated certificate fails after trust succeeds and raises
        // SSLPeerUnverifiedException; fail() runs only if the call returns.
        CertificatePinner other = new CertificatePinner.Builder()
                .add(server.getHostName(), CertificatePinner.pin(new HeldCertificate.Builder().build().certificate())).build();
        try {
            new HttpBuilder(url).sslSocketFactory(client.sslSocketFactory(), client.trustManager())
                    .certificatePinner(other).build(Api.class).item().execute();
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
    }
}
