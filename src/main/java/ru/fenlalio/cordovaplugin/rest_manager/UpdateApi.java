/*
 * Retrofit endpoints relative to the update base URL: update.json is parsed into a Version, and
 * the per-ABI MD5 text is streamed as a raw body.
 */
package ru.fenlalio.cordovaplugin.rest_manager;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import ru.fenlalio.cordovaplugin.update_manager.Version;

public interface UpdateApi {
    @GET("update.json")
    Observable<Version> getVersion();

    @Streaming
    @GET("{abi}/myposoid-android-{abi}.md5")
    Observable<ResponseBody> getMd5File(@Path("abi") String abi);
}
