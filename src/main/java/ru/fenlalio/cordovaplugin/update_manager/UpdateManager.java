/*
 * Downloads the APK for the device's CPU ABI, checks its MD5 and opens the system installer on it.
 * The base URL comes from the app's BuildConfig, and a stored preference can override it.
 * downloadUpdate streams the file to external storage, pushes progress into a subject that
 * getDownloadProgress exposes, and compares the digest with the server's MD5 file. Call
 * updateApplication only after a download has succeeded, because it opens that same file.
 */
package ru.fenlalio.cordovaplugin.update_manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.fenlalio.cordovaplugin.rest_manager.UpdateApi;
import ru.fenlalio.cordovaplugin.service_locator.Service;

public class UpdateManager implements Service {
    /** The setting that points the updates at another server than BuildConfig's. */
    public static final String PREFERENCES = "update_manager", PREF_UPDATE_URL = "update_url";
    private String TAG = UpdateManager.class.getSimpleName();
    private Subject<DownloadStatus> donwnloadPipe = PublishSubject.create();
    private final String fileName = "myposoid-android";
    private String baseUrl = "";
    private Context context = null;

    public UpdateManager(Context _context) {
        this.context = _context;

        // Reads the static MYPOS_UPDATE_URL from the app's generated BuildConfig by reflection.
        // Any failure is printed and leaves the empty default.
        try {
            Class buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field buildConfigField = buildConfigClass.getField("MYPOS_UPDATE_URL");
            Object buildConfigObject = buildConfigClass.newInstance();
            this.baseUrl = (String) buildConfigField.get(buildConfigObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A stored update_url wins over BuildConfig. The value must end in "/", because Retrofit
        // rejects a base URL without it and the APK URL is built by plain concatenation.
        this.baseUrl = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREF_UPDATE_URL, baseUrl);
    }


    public String getServiceName() {
        return "update_manager";
    }
    public Context getContext() {
        return this.context;
    }

    public Observable<DownloadStatus> getDownloadProgress() {
        // Emits only the newest status in each 500 ms window. Subscribe before the download
        // starts, because the PublishSubject drops earlier statuses; hide stops callers from
        // pushing into it.
        return donwnloadPipe.throttleLast(500, TimeUnit.MILLISECONDS).hide();
    }

    private UpdateApi getRetrofit() {
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(UpdateApi.class);
    }

    public Observable<Version> getVersionObservable() {
        return getRetrofit().getVersion();
    }

    public Observable<Boolean> downloadUpdate() {
        return getVersionObservable()
                .flatMap(version -> Observable.fromCallable(this::downloadLatestFile))
                .zipWith(getRetrofit().getMd5File(getCpuAbi()), (s, responseBody) -> {
                    return s.equalsIgnoreCase(responseBody.string());
                });
    }

    public void updateApplication() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(Environment.getExternalStorageDirectory(), fileName+".apk");
        // From Android 7 a file: URI can't leave the app; the installer reads the apk through the manifest's FileProvider
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
        intent.setDataAndType(uri,"application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(intent);
    }

    private String downloadLatestFile() throws IOException, NoSuchAlgorithmException {
        Log.d(TAG,"->start download");

        final char[] hexDigits = "0123456789abcdef".toCharArray();

        File file = new File(Environment.getExternalStorageDirectory(), fileName+".apk");

        if (file.exists()) {
            file.delete();
        }

        // For example, an arm64-v8a device gives baseUrl + "arm64/" + fileName + "-arm64.apk".
        String fileUrl = String.format(Locale.ENGLISH,"%s%s/%s-%s.apk", baseUrl, getCpuAbi(), fileName, getCpuAbi());

        URL u = new URL(fileUrl);
        URLConnection conn = u.openConnection();
        InputStream inputStream = new DataInputStream(u.openStream());
        DataOutputStream fos = null;
        MessageDigest md;
        try {
            fos = new DataOutputStream(new FileOutputStream(file));

            md = MessageDigest.getInstance("MD5");
            // Each byte read through this wrapper updates the MD5, so the digest covers exactly
            // the bytes written to the file.
            inputStream = new DigestInputStream(inputStream, md);



            byte[] data = new byte[2048];
            int count;

            double bps = 0f;
            long total = conn.getContentLength();
            long transferred = 0;

            long startedAt = System.currentTimeMillis();

            while ((count = inputStream.read(data)) != -1) {
                transferred+= count;
                long currenTime = System.currentTimeMillis();
                // For example, 1024 of 4096 bytes gives 25.0. With 2048 bytes after 500 ms, bps is
                // 4096.
                double percent = total > 0 ? 100f * transferred/total : 0;
                if (currenTime-startedAt>0) {
                    bps = 1000f * transferred/(currenTime-startedAt);
                }
                Log.d(TAG, String.format("->bps=%f, percent=%f, total=%d, transferred=%d", bps, percent, total, transferred));
                donwnloadPipe.onNext(new DownloadStatus(bps,percent,total,transferred));
                fos.write(data, 0, count);
            }

            // send info about 100%
            Log.d(TAG,"->downloaded");
            // The final status reports 100, with total set to the bytes actually received.
            donwnloadPipe.onNext(new DownloadStatus(0,100,transferred,transferred));

            fos.flush();
        } finally {
            inputStream.close();
            if (fos != null) {
                fos.close();
            }
        }

        byte[] bytes = md.digest();

        StringBuilder sb = new StringBuilder(32);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, and masking drops sign extension, so
            // 0xA3 gives "a3". The 16 MD5 bytes give 32 characters.
            sb.append(hexDigits[(b >> 4) & 0x0f]).append(hexDigits[b & 0x0f]);
        }

        return sb.toString();
    }

    /**
     * Maps the primary ABI to the server's folder name. Unknown ABIs give "no_abi", which is used
     * for both the APK and the MD5 paths.
     */
    private String getCpuAbi() {
        String abi = "no_abi";

        switch (Build.CPU_ABI) {
            case "armeabi-v7a":
                abi = "armv7";
                break;
            case "arm64-v8a":
                abi = "arm64";
                break;
            case "x86":
                abi = "x86";
                break;
            case "x86_64":
                abi = "x86_64";
                break;
        }

        return abi;
    }
}
