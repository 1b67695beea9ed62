package com.dalmelia.apdemo.control;

import android.os.AsyncTask;

import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Sends a file on TCP_FILE_PORT, one connection per file. Frames have cmd1 01 and data starting
 * with the two file type bytes (index 10, 11):
 * cmd2 01 start (then file length, 4 bytes big-endian, then the server path in UTF-8),
 * cmd2 02 a chunk of the file (frames of at most TCP_BAG_MAX_SIZE bytes),
 * cmd2 03 end. The robot answers each with A0 and the same cmd2; the last reply is A0 03 when it
 * stored the whole file (A0 04 when not). Failures: 1 = no such file, 2 = link error.
 */
public class SendFileAsyncTask extends AsyncTask<Void, Float, byte[]> {

    public static final int CMD_FILE = GlobalConfig.CMMD_OX01;
    private String ip;
    private byte b10;
    private byte b11;
    private String filePath;
    private String serverPath;
    private SendFileCallBack callBack;
    private int errorNo;
    private String errorMsg;

    public SendFileAsyncTask(String ip, byte b10, byte b11, String filePath, String serverPath,
                             SendFileCallBack callBack) {
        this.ip = ip;
        this.b10 = b10;
        this.b11 = b11;
        this.filePath = filePath;
        this.serverPath = serverPath;
        this.callBack = callBack;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        File file = new File(filePath);
        if (!file.isFile()) {
            errorNo = 1;
            errorMsg = "no file " + filePath;
            return null;
        }
        byte[] path = serverPath.getBytes(java.nio.charset.Charset.forName("UTF-8"));
        Socket socket = new Socket();
        InputStream in = null;
        try {
            socket.connect(new InetSocketAddress(ip, GlobalConfig.TCP_FILE_PORT), 3000);
            socket.setSoTimeout(10000);
            in = new FileInputStream(file);
            long length = file.length();
            send(socket, 1, ByteBuffer.allocate(6 + path.length).put(b10).put(b11)
                    .putInt((int) length).put(path).array());
            byte[] buffer = new byte[GlobalConfig.TCP_BAG_MAX_SIZE - GlobalConfig.PROTOCOL_MIN_LENGTH - 2];
            long sent = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                send(socket, 2, ByteBuffer.allocate(2 + read).put(b10).put(b11).put(buffer, 0, read).array());
                sent += read;
                publishProgress((float) sent / length);
            }
            return send(socket, 3, new byte[]{b10, b11});
        } catch (IOException e) {
            LogMgr.e(">>>> send file failed: " + e);
            errorNo = 2;
            errorMsg = String.valueOf(e.getMessage());
            return null;
        } finally {
            try {
                socket.close();
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 发送一帧，返回机器人的回复 */
    private byte[] send(Socket socket, int cmd2, byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(DataProcess.buildProtocol((byte) GlobalConfig.BRAIN_TYPE, (byte) CMD_FILE, (byte) cmd2, data));
        out.flush();
        byte[] reply = DataProcess.readFrame(socket.getInputStream());
        if (reply == null) {
            throw new IOException("link closed");
        }
        return reply;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        callBack.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        if (result != null) {
            callBack.onSuccess(result);
        } else {
            callBack.onFailure(errorNo, errorMsg);
        }
    }

    public interface SendFileCallBack {
        /** 0..1 */
        void updateProgress(float percentage);

        /** the robot's last reply, A0 03 when the file arrived whole */
        void onSuccess(byte[] msg);

        void onFailure(int errorNo, String strMsg);
    }
}
