/*
 * Lazily builds one shared OkHttp client with 30-second connect, write and read timeouts and, when
 * its cache directory exists or can be created, a disk response cache. getInstance creates the
 * holder on its first call and returns that same holder afterwards, and getClient hands out its
 * single client.
 */
package ro.talnotix.net;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

class OkHttpClientSingleton {
    private final OkHttpClient client;
    private static OkHttpClientSingleton mInstance;

    static OkHttpClientSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpClientSingleton();
        }
        return mInstance;
    }

    private OkHttpClientSingleton() {
        File cacheDirectory =
                new File(Environment.getDataDirectory().getPath() + "/cache/");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Given in milliseconds: 30000 ms is 30 seconds, applied alike to connect, write and read.
        final long REQUEST_TIMEOUT = 30000;
        // mkdirs() returns false when the directory already exists, so the cache is used whenever
        // the directory is there afterwards; only when it cannot be created is there no cache.
        if (cacheDirectory.mkdirs() || cacheDirectory.isDirectory()) {
            // Caps the cache at 10 * 1024 * 1024 = 10,485,760 bytes.
            Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024L);
            client = builder
                    .connectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .cache(cache)
                    .build();
        } else {
            // Same timeouts without a cache, reached only when the directory neither exists nor
            // can be made.
            client = builder
                    .connectTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    OkHttpClient getClient() {
        return client;
    }
}
