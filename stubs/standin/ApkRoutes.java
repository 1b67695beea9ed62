// Stand-in for the app-update server (www.downloads.example): answers the version check
// (dialogdemo Constant.APK) from the APKs held in <data>/apk, named <package>-<versionCode>-<versionName>.apk,
// and serves those files under Constant.DOWNLOAD_APK + "/" + file name.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

class ApkRoutes {
    static void register(HttpServer server) {
        server.createContext("/UpdateStoreAPk/checkupdate", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String pkg = query.substring(query.indexOf("packageName=") + 12).split("&")[0];
            int newest = 0;
            String json = "{\"versionCode\":0}";
            File[] apks = new File(HttpStandIn.dataDir, "apk").listFiles();
            for (File apk : apks == null ? new File[0] : apks) {
                String[] parts = apk.getName().split("-", 3); // package, versionCode, versionName.apk
                if (parts.length == 3 && parts[0].equals(pkg) && Integer.parseInt(parts[1]) > newest) {
                    newest = Integer.parseInt(parts[1]);
                    json = "{\"versionCode\":" + newest + ",\"versionName\":\"" + parts[2].replace(".apk", "")
                            + "\",\"apkName\":\"" + apk.getName() + "\"}";
                }
            }
            HttpStandIn.replyJson(exchange, json);
        });
        server.createContext("/application/views/app/checkedapp/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File apk = new File(new File(HttpStandIn.dataDir, "apk"), path.substring(path.lastIndexOf('/') + 1));
            if (apk.isFile()) {
                HttpStandIn.reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                HttpStandIn.reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }
}
