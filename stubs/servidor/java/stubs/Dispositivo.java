/*
 * Stand-in for the phone under Robolectric (the device is not rebuilt): it makes the Robolectric
 * device an arm64 phone on the internet that grants the app's normal permissions, installs the Android Keystore
 * stand-in, starts the mod site's server stand-in and, unless asked not to, installs a stand-in of
 * the game package: a version name, a native library folder holding libil2cpp.so and libunity.so,
 * and an APK holding a plain (not encrypted) global-metadata.dat. Used by the start and the tests.
 */
package stubs;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.privinia.fusioncore.BuildConfig;
import stubs.servidor.ServidorDoSite;

import static org.robolectric.Shadows.shadowOf;

public final class Dispositivo {
    public static final String VERSAO_DO_JOGO = "16.0.5";
    /** IL2CPP metadata magic 0xFAB11BAF, little endian. */
    public static final byte[] MAGICA = {(byte) 0xAF, 0x1B, (byte) 0xB1, (byte) 0xFA};

    private Dispositivo() {}

    public static void preparar(boolean comJogo) throws IOException {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[] {"arm64-v8a"});
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE);
        ConnectivityManager rede = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(rede).setNetworkCapabilities(rede.getActiveNetwork(), internet);
        ChaveiroAndroid.instalar();
        ServidorDoSite.iniciar();
        if (comJogo) instalarJogo(true, MAGICA);
    }

    /** Installs the game package; metadata starts with the given bytes. */
    public static PackageInfo instalarJogo(boolean comLibunity, byte[] inicioDoMetadata) throws IOException {
        File pasta = Files.createTempDirectory("jogo").toFile();
        File nativo = new File(pasta, "lib/arm64");
        nativo.mkdirs();
        Files.write(new File(nativo, "libil2cpp.so").toPath(), "stand-in libil2cpp".getBytes());
        if (comLibunity) Files.write(new File(nativo, "libunity.so").toPath(), "stand-in libunity".getBytes());
        File apk = new File(pasta, "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            zip.putNextEntry(new ZipEntry("assets/bin/Data/Managed/Metadata/global-metadata.dat"));
            zip.write(inicioDoMetadata);
            zip.write("stand-in metadata".getBytes());
            zip.closeEntry();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = BuildConfig.TARGET_PACKAGE;
        info.versionName = VERSAO_DO_JOGO;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.nativeLibraryDir = nativo.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }
}
