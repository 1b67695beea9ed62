package com.example.demotest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start (not a test): boots the app under Robolectric from its manifest, with Wi-Fi settings that
 * point at this machine (127.0.0.1/255.0.0.0) and its external storage mounted, as a device has it,
 * starts the launcher activity and plays the game's part:
 * RobotManager.Init(activity), then one RobotManager call per line of standard input, e.g.
 * "Scan 8 0 1.0", "Send 1 2 3 AQID" (byte[] as Base64), "GetRobotIP". The host's part: "screen" prints
 * the foreground screen's visible texts, "tap id_name [item]" clicks a view or a list item (button1 and
 * button2 are the system dialogs' buttons), "type id_name text" fills a field,
 * "open uri" hands the launcher a deep link, "wait seconds" idles. The main looper idles all the time.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        private static final String END = "\u0004";
        private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private Application app;

        @Test
        public void play() throws Exception {
            app = RuntimeEnvironment.getApplication();
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = 0x0100007F;
            dhcp.netmask = 0x000000FF;
            shadowOf(wifi).setDhcpInfo(dhcp);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("LoopbackWifi");
            shadowOf(wifi).setConnectionInfo(info);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            RobotManager.Init(foreground());
            System.out.println("ready: " + foreground().getClass().getSimpleName());

            final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            reader.start();
            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                step();
                if (END.equals(line)) {
                    break;
                }
                if (line != null && !line.trim().isEmpty()) {
                    try {
                        handle(line.trim().split("\\s+"));
                    } catch (Exception e) {
                        System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
                    }
                    step();
                }
            }
        }

        private void handle(String[] words) throws Exception {
            String[] rest = Arrays.copyOfRange(words, 1, words.length);
            switch (words[0]) {
                case "screen":
                    printScreen();
                    break;
                case "tap":
                    View view = find(rest[0]);
                    if (rest.length > 1) {
                        AdapterView<?> list = (AdapterView<?>) view;
                        int position = Integer.parseInt(rest[1]);
                        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                    } else {
                        view.performClick();
                    }
                    break;
                case "type":
                    ((TextView) find(rest[0])).setText(String.join(" ", Arrays.copyOfRange(rest, 1, rest.length)));
                    break;
                case "open":
                    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest[0]))
                            .setClass(app, Unity3DActivity.class));
                    break;
                case "wait":
                    for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest[0]) * 1000);
                         System.currentTimeMillis() < end; ) {
                        Thread.sleep(50);
                        step();
                    }
                    break;
                default:
                    call(words[0], rest);
            }
        }

        /** One RobotManager call, the arguments converted to the method's parameter types. */
        private void call(String name, String[] args) throws Exception {
            for (Method method : RobotManager.class.getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = types[i] == int.class ? Integer.decode(args[i])
                            : types[i] == byte.class ? (byte) (int) Integer.decode(args[i])
                            : types[i] == byte[].class ? Base64.decode(args[i], Base64.DEFAULT)
                            : Context.class.isAssignableFrom(types[i]) ? foreground() : args[i];
                }
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " -> " + (result instanceof byte[]
                            ? new String((byte[]) result, "UTF-8") : result));
                }
                return;
            }
            System.out.println("no such call: " + name + " with " + args.length + " arguments");
        }

        /** Idles the main looper, starts what the app started and closes what it finished. */
        private void step() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() == null) {
                    System.out.println("intent: " + intent + " " + intent.getData());
                } else {
                    launch(intent);
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                startService(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> screen = screens.get(i);
                if (screen.get().isFinishing()) {
                    screens.remove(i);
                    screen.pause().stop().destroy();
                    if (i == screens.size() && i > 0) {
                        screens.get(i - 1).resume();
                    }
                }
            }
        }

        /** Creates a started service once and hands its binder to those who bind it. */
        @SuppressWarnings("unchecked")
        private void startService(Intent intent) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    ServiceController<? extends Service> service = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
                } catch (ClassNotFoundException e) {
                    System.out.println("service: " + intent);
                }
            }
            services.get(name).startCommand(0, 1);
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                for (ActivityController<? extends Activity> screen : screens) {
                    if (screen.get().getClass() == type && type == Unity3DActivity.class) {
                        screen.newIntent(intent);
                        return;
                    }
                }
                if (!screens.isEmpty()) {
                    screens.get(screens.size() - 1).pause();
                }
                screens.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("intent: " + intent);
            }
        }

        private Activity foreground() {
            return screens.get(screens.size() - 1).get();
        }

        private View find(String idName) {
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            if (id == 0) {
                // the system dialogs' buttons: button1, button2
                id = app.getResources().getIdentifier(idName, "id", "android");
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            return view != null ? view : foreground().findViewById(id);
        }

        private void printScreen() {
            System.out.println("screen: " + foreground().getClass().getSimpleName());
            printTexts(foreground().getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                if (toast.getView() != null) {
                    printTexts(toast.getView());
                }
            }
        }

        private void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                String id = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId());
                System.out.println("  [" + id + "] " + ((TextView) view).getText());
            }
            if (view instanceof AdapterView) {
                Adapter adapter = ((AdapterView<?>) view).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    System.out.println("    " + i + ": " + adapter.getItem(i));
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
