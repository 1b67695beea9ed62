// Stand-in for the robot firmware server (admin.robotstore.example: version check,
// file.robotstore.example: downloads). Firmware files sit flat in <data>/stm/ named
// <series>-<verName>.bin (series as the app sends it: C0, M0, M1_1, ...). The newest file of a
// series is offered when it is newer than the verName asked about: versions compare by their
// number groups left to right ("1.2.10" > "1.2.9", "V2" > "1.9"), other characters are ignored.
// FileCrc is the CRC32 of the file, unless <series>-<verName>.bin.crc (decimal) says otherwise.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class FirmwareRoutes {

    public static void register(HttpServer server) {
        server.createContext("/api/stm/", exchange -> {
            String series = "", verName = "";
            String query = exchange.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("series")) series = kv[1];
                if (kv.length == 2 && kv[0].equals("verName")) verName = kv[1];
            }
            File newest = null;
            String newestVer = verName;
            File[] files = new File(HttpStandIn.dataDir, "stm").listFiles();
            for (File f : files == null ? new File[0] : files) {
                String name = f.getName();
                if (name.startsWith(series + "-") && name.endsWith(".bin")) {
                    String ver = name.substring(series.length() + 1, name.length() - 4);
                    if (compare(ver, newestVer) > 0) {
                        newest = f;
                        newestVer = ver;
                    }
                }
            }
            String data = "{\"code\":\"0\",\"FileName\":\"\",\"verName\":\"" + verName + "\",\"FileLen\":0,\"FileCrc\":0}";
            if (newest != null) {
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(newest.toPath()));
                File crcFile = new File(newest.getPath() + ".crc");
                String fileCrc = crcFile.exists() ? new String(Files.readAllBytes(crcFile.toPath())).trim() : "" + crc.getValue();
                data = "{\"code\":\"1\",\"FileName\":\"" + newest.getName() + "\",\"verName\":\"" + newestVer
                        + "\",\"FileLen\":" + newest.length() + ",\"FileCrc\":" + fileCrc + "}";
            }
            HttpStandIn.replyJson(exchange, "{\"code\":false,\"data\":" + data + "}");
        });
        server.createContext("/stmfile/", exchange -> {
            File file = new File(new File(HttpStandIn.dataDir, "stm"),
                    new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                HttpStandIn.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                HttpStandIn.reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Compares the number groups of two versions left to right; a missing group counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9]+", " ").trim().split(" ");
        String[] y = b.replaceAll("[^0-9]+", " ").trim().split(" ");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
