package ru.fenlalio.myposoid_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.JavascriptInterface;

import com.dtr.zbar.build.CameraPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mdm.location.LocationApp;
import com.pos.sdk.utils.PosByteArray;
import com.pos.service.ScanService;
import com.pos.service.Terminal;
import com.tormerix.services.PosWebView;
import com.tormerix.services.ServiceManager;
import com.tormerix.zbar.ZbarScanActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A page in a PosWebView on a screen of its own, as the program that shows the terminal SDK's page has it: the SDK
 * initialised (unless asked not to), the view resumed, and the object that the view registered for the page's
 * JavaScript as "ServiceManager". Calls go to it as the page's JavaScript makes them. The camera of a scan screen
 * sees the barcode shown, and the location app and scan service stand-ins answer.
 */
public class PosPage {
    private static final Object NO_FIT = new Object();
    public final Object bridge;
    /** What the listeners heard, as they print it. */
    public final List<String> heard = new ArrayList<>();
    private String barcode = "";

    public PosPage(boolean initialise) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PosWebView view = new PosWebView(screen, null);
        screen.setContentView(view);
        if (initialise) ServiceManager.getInstence().init(screen.getApplicationContext());
        LocationApp.install(screen.getApplicationContext());
        ScanService.install(screen.getApplicationContext());
        view.onResume();
        bridge = shadowOf(view).getJavascriptInterface("ServiceManager");
    }

    /** The barcode in front of the terminal: what the scan screen's camera and the system scan service see. */
    public void show(String code) {
        barcode = code;
        ScanService.aim(code);
    }

    /**
     * getter().method(args), with JSON numbers, strings, booleans and arrays of numbers as JavaScript passes them; a
     * listener, which JavaScript can't pass, is one that prints what it hears. The answer as text, or "error" and the
     * binder's message.
     */
    public String call(String getter, String method, JSONArray args) throws Exception {
        try {
            Object binder = bridge.getClass().getMethod(getter).invoke(bridge);
            for (Method candidate : binder.getClass().getMethods()) {
                if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length()
                        || !candidate.isAnnotationPresent(JavascriptInterface.class)) continue;
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) values[i] = convert(args.opt(i), candidate.getParameterTypes()[i]);
                if (Arrays.asList(values).contains(NO_FIT)) continue;
                Object answer = candidate.invoke(binder, values);
                settle();
                return candidate.getReturnType() == void.class ? "done" : describe(answer);
            }
            return "error no " + method + " takes these arguments";
        } catch (InvocationTargetException e) {
            settle();
            return "error " + e.getCause().getMessage();
        }
    }

    private Object convert(Object value, Class<?> type) {
        if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (listener, event, args) -> {
                if (event.getDeclaringClass() == Object.class) return event.getName().equals("equals") ? listener == args[0] : 0;
                heard.add(event.getName() + " " + (args == null ? "" : describe(Arrays.asList(args))));
                System.out.println("  <- " + heard.get(heard.size() - 1));
                return null;
            });
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class) return number.intValue();
            if (type == long.class) return number.longValue();
            if (type == byte.class) return number.byteValue();
            if (type == double.class) return number.doubleValue();
        }
        if (value instanceof Boolean && type == boolean.class) return value;
        if (value instanceof String && type == String.class) return value;
        if (value instanceof JSONArray && type == byte[].class) {
            JSONArray array = (JSONArray) value;
            byte[] bytes = new byte[array.length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.optInt(i);
            return bytes;
        }
        return NO_FIT;
    }

    /** Byte arrays in hex, lists item by item, the SDK's objects by their getters. */
    static String describe(Object answer) {
        if (answer == null || answer instanceof String || answer instanceof Number || answer instanceof Boolean) return String.valueOf(answer);
        if (answer instanceof byte[]) return hex((byte[]) answer, ((byte[]) answer).length);
        if (answer instanceof PosByteArray) return hex(((PosByteArray) answer).buffer, ((PosByteArray) answer).len);
        if (answer instanceof Iterable) {
            StringBuilder items = new StringBuilder();
            for (Object item : (Iterable<?>) answer) items.append(items.length() == 0 ? "" : " ").append(describe(item));
            return items.toString();
        }
        Map<String, String> fields = new TreeMap<>();
        for (Method getter : answer.getClass().getMethods()) {
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getDeclaringClass() != Object.class) {
                try {
                    fields.put(getter.getName().substring(3), describe(getter.invoke(answer)));
                } catch (ReflectiveOperationException e) {
                    fields.put(getter.getName().substring(3), "?");
                }
            }
        }
        return fields.toString();
    }

    private static String hex(byte[] bytes, int length) {
        return bytes == null ? "" : Terminal.hex(Arrays.copyOf(bytes, length));
    }

    /** The main looper runs what the call posted; a scan screen that it started shows its camera the barcode. */
    private void settle() throws WriterException, ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && ZbarScanActivity.class.isAssignableFrom(Class.forName(started.getComponent().getClassName()))) {
            @SuppressWarnings("unchecked")
            Class<? extends ZbarScanActivity> kind = (Class<? extends ZbarScanActivity>) Class.forName(started.getComponent().getClassName());
            ZbarScanActivity screen = Robolectric.buildActivity(kind, started).setup().get();
            Camera camera = ReflectionHelpers.getField(screen, "mCamera");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(240, 240);
            camera.setParameters(parameters);
            CameraPreview preview = ReflectionHelpers.getField(screen, "mPreview");
            preview.surfaceChanged(preview.getHolder(), 0, 240, 240);
            shadowOf(camera).invokePreviewCallback(frame(barcode, 240));
            ShadowLooper.idleMainLooper();
        }
    }

    /** A camera frame (NV21) of the barcode as a QR code: its luminance, black on white, then neutral colour. */
    private static byte[] frame(String text, int size) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        return frame;
    }
}
