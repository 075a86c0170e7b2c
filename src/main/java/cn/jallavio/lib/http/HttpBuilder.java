/*
 * Assembles a Retrofit service proxy on top of an OkHttp client. The constructor sets the base
 * URL, 10-second connect, read and write timeouts, and optional logging. The chained setters add
 * interceptors and store TLS settings, which are applied only later. build runs three protected
 * hooks in a fixed order: client settings, then the Retrofit adapter and converter setup, then the
 * built Retrofit. It then creates the service, so a subclass can change any stage by overriding
 * its hook.
 */
package cn.jallavio.lib.http;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.Root;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class HttpBuilder {

    private Retrofit.Builder retrofitBuilder;
    private OkHttpClient.Builder clientBuilder;

    private CertificatePinner pinner;
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;

    public HttpBuilder(String baseUrl, HttpLoggingInterceptor.Level logLevel) {
        retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(baseUrl);

        clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        // With Level.NONE no logging interceptor is added at all, so it costs nothing per request.
        if (logLevel != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(logLevel);
            clientBuilder.addInterceptor(loggingInterceptor);
        }
    }

    public HttpBuilder(String baseUrl) {
        this(baseUrl, HttpLoggingInterceptor.Level.NONE);
    }

    public HttpBuilder addInterceptor(Interceptor interceptor) {
        // A null interceptor is ignored, so callers can pass optional ones without checking.
        if (null != interceptor) {
            clientBuilder.addInterceptor(interceptor);
        }
        return this;
    }

    public HttpBuilder addNetworkInterceptor(Interceptor interceptor) {
        if (null != interceptor) {
            clientBuilder.addNetworkInterceptor(interceptor);
        }
        return this;
    }

    public HttpBuilder certificatePinner(CertificatePinner pinner) {
        // Only stored here; beforeClientBuild applies it when build runs.
        this.pinner = pinner;
        return this;
    }

    public HttpBuilder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
        this.sslSocketFactory = sslSocketFactory;
        this.trustManager = trustManager;
        return this;
    }

    public HttpBuilder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
        // Stores a null trust manager, so beforeClientBuild falls back to OkHttp's single-argument
        // sslSocketFactory.
        return sslSocketFactory(sslSocketFactory, null);
    }

    protected OkHttpClient.Builder beforeClientBuild(OkHttpClient.Builder builder) {
        if (null != pinner) {
            builder.certificatePinner(pinner);
        }
        // The factory and trust manager are applied together when both are set; a trust manager
        // without a factory is ignored.
        if (null != sslSocketFactory && null != trustManager) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        } else if (null != sslSocketFactory) {
            builder.sslSocketFactory(sslSocketFactory);
        }
        return builder;
    }

    protected Retrofit.Builder beforeBuild(Retrofit.Builder builder) {
        // Retrofit consults converters in the order they were added, and Gson and SimpleXml each
        // take any type, so types annotated with SimpleXml's @Root go to SimpleXml first.
        final Converter.Factory xml = SimpleXmlConverterFactory.create();
        // The RxJava2 adapter lets service methods return RxJava types such as Observable.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                            Retrofit retrofit) {
                        // Returning null tells Retrofit to move on to the next factory, so non-XML
                        // types reach Gson.
                        return isXml(type) ? xml.responseBodyConverter(type, annotations, retrofit) : null;
                    }

                    @Override
                    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
                        return isXml(type) ? xml.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit) : null;
                    }

                    private boolean isXml(Type type) {
                        // Only raw classes can match, so a parameterized type such as a List of
                        // @Root objects is not routed to SimpleXml here.
                        return type instanceof Class && ((Class<?>) type).isAnnotationPresent(Root.class);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(xml);
        return builder;
    }

    protected Retrofit beforeCreate(Retrofit retrofit) {
        return retrofit;
    }

    public <T> T build(Class<T> clz) {
        // The client must be configured and built before it is handed to the Retrofit builder,
        // because Retrofit keeps the built client, not the builder.
        clientBuilder = beforeClientBuild(clientBuilder);

        retrofitBuilder.client(clientBuilder.build());
        retrofitBuilder = beforeBuild(retrofitBuilder);

        // beforeCreate sees the finished Retrofit, so an override can swap or wrap it before the
        // service proxy is made.
        return beforeCreate(retrofitBuilder.build()).create(clz);
    }

}
