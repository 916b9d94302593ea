package ru.fenlalio.cordovaplugin.update_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;
import ru.fenlalio.cordovaplugin.AppManager;
import ru.fenlalio.cordovaplugin.service_locator.ServiceLocator;
import ru.fenlalio.myposoid_android.CordovaHost;
import ru.fenlalio.myposoid_android.MainActivity;
import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] apk = new byte[200_000];
    private File apkFile;
    private UpdateServer server;
    private UpdateManager manager;

    @Before
    public void serveAnUpdate() throws Exception {
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        Files.write(folder.newFile("update.json").toPath(),
                "{\"name\":\"2.0.35\",\"code\":20035004,\"date\":\"2026-12-16\",\"releaseNotes\":\"Fixes\"}".getBytes());
        folder.newFolder("armv7"); // the ABI folder of Robolectric's armeabi-v7a device
        apkFile = new File(folder.getRoot(), "armv7/myposoid-android-armv7.apk");
        Files.write(apkFile.toPath(), apk);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        Files.write(new File(folder.getRoot(), "armv7/myposoid-android-armv7.md5").toPath(), md5.getBytes());
        CordovaHost host = new CordovaHost();
        server = host.startUpdates(folder.getRoot());
        manager = (UpdateManager) ServiceLocator.getService("update_manager");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void checksTheVersion() {
        Version version = manager.getVersionObservable().blockingFirst();
        assertEquals("2.0.35", version.getName());
        assertEquals(20035004, (int) version.getCode());
        assertTrue(ServiceLocator.getService("app_manager") instanceof AppManager);
    }

    @Test
    public void downloadsWithItsProgressAndChecksTheMd5() throws Exception {
        List<DownloadStatus> progress = new CopyOnWriteArrayList<>();
        Disposable watching = manager.getDownloadProgress().subscribe(progress::add);
        assertTrue(manager.downloadUpdate().blockingFirst());
        Thread.sleep(700);
        watching.dispose();
        assertEquals(100, progress.get(progress.size() - 1).getPercent(), 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "myposoid-android.apk").toPath()));

        apk[1000] ^= 1;
        Files.write(apkFile.toPath(), apk);
        assertFalse(manager.downloadUpdate().blockingFirst());
    }

    @Test
    public void opensTheInstaller() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "myposoid-android.apk").toPath(), apk);
        manager.updateApplication();
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/myposoid-android.apk"));
        // From Android 7 the installer reads the apk through a content: URI that it is granted
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("myposoid-android.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void relaunchesAfterBootAndUpdate() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(action, MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
