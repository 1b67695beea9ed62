/*
 * Uploads one local file plus a few form fields to an HTTP endpoint as a multipart/form-data POST
 * on a background thread, then hands the server's reply to a listener on the UI thread.
 * doInBackground unpacks five positional arguments into user_id, token and device_id fields and
 * calls uploadFile with the file field name "avatar". uploadFile writes each field part, then the
 * file part, then the closing boundary. It returns the trimmed response body, "error" on a socket
 * timeout, or the exception's text for any other failure. onPostExecute passes that string
 * unchanged to the listener if one was given.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UploadTask extends AsyncTask<Object, Integer, String> {
    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    public interface OnUploadTaskCompleteListener {
        // 当任务完成时调用
        void onComplete(String result);
    }

    // 保存appcontext，用于更新UI
    private Context m_context = null;
    /**
     * May be null, in which case onPostExecute drops the result.
     */
    private OnUploadTaskCompleteListener m_onTaskCompleteListener = null;

    public UploadTask(Context context, OnUploadTaskCompleteListener taskCompleteListener) {
        m_context = context;
        m_onTaskCompleteListener = taskCompleteListener;
    }

    @Override
    protected String doInBackground(Object... params) {
        // Arguments are positional: user id (an Integer), URL, file path, device id, token;
        // passing them in another order or type makes these casts throw ClassCastException.
        int user_id = (int) params[0];
        String connecturl = (String) params[1];
        String fullfileName = (String) params[2];
        String device_id = (String) params[3];
        String token = (String) params[4];
        List<Pair<String, String>> listParam = new ArrayList<Pair<String, String>>();
        listParam.add(new Pair<String, String>("user_id", String.valueOf(user_id)));
        listParam.add(new Pair<String, String>("token", token));
        listParam.add(new Pair<String, String>("device_id", device_id));
        return uploadFile(m_context, connecturl, fullfileName, "avatar", listParam);
    }

    @Override
    protected void onPostExecute(String strResult) {
        Log.d(LOG_TAG, "onPostExecute(Result result) called");
        if (m_onTaskCompleteListener != null) {
            m_onTaskCompleteListener.onComplete(strResult);
        }
    }

    /**
     * @param strURL       URL
     * @param strFileName  发送文件的路径
     * @param strFileTag   提交的文件名
     * @param listParam    参数列表
     */
    public String uploadFile(Context context, String strURL, String strFileName, String strFileTag,
                             List<Pair<String, String>> listParam) {
        // 定义数据分隔线
        String strNewLine = "\r\n";
        String strTwoHyphens = "--";
        String strBoundary = "a13asflad23fpo9fuaidsfjsd";
        // Each part opens with --boundary CRLF and the body ends with --boundary-- CRLF; the
        // boundary must match the one put in the Content-Type header below.
        String strStartFlagLine = strTwoHyphens + strBoundary + strNewLine;
        String strEndFlagLine = strTwoHyphens + strBoundary + strTwoHyphens + strNewLine;
        HttpURLConnection conn = null;
        try {
            // 创建一个URL对象
            URL url = new URL(strURL);
            // 创建一个HTTP连接
            conn = (HttpURLConnection) url.openConnection();
            // 设置连接的超时
            conn.setConnectTimeout(10 * 1000);
            // Both the connect and the read wait are capped at 10 s, and a SocketTimeoutException
            // from either comes back as "error".
            conn.setReadTimeout(10 * 1000);
            conn.setDoInput(true);
            // 允许写出
            conn.setDoOutput(true);
            // 不缓存
            conn.setUseCaches(false);
            // 指定POST的请求方式
            conn.setRequestMethod("POST");
            // 设置http header的其他信息
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + strBoundary);
            // 获取向服务器写出数据的输出流
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // 发送文件参数数据
            // 参数1，参数名，参数值；参数2.参数名，参数值；...；参数n，参数名，参数值
            if (listParam != null && listParam.size() > 0) {
                for (Pair<String, String> value : listParam) {
                    // Each field value is URL-encoded before it is written, so a token such as a+b
                    // arrives in the body as a%2Bb and the server has to decode it.
                    os.write(((strStartFlagLine + "Content-Disposition: form-data; name=\"" + value.first + "\""
                            + strNewLine + strNewLine + URLEncoder.encode(value.second, "UTF-8"))).getBytes("utf-8"));
                    os.write(strNewLine.getBytes("utf-8"));
                }
            }
            // 发送文件数据
            // 参数1，文件名；参数2，文件类型；参数3，文件数据
            os.writeBytes(strTwoHyphens + strBoundary + strNewLine);
            // The full local path, not just the file's name, is sent as the filename attribute;
            // writeBytes keeps only the low byte of each char, so these header lines go out intact
            // only for ASCII text.
            os.writeBytes("Content-Disposition: form-data; name=\"" + strFileTag + "\"; filename=\"" + strFileName
                    + "\"" + strNewLine);
            os.writeBytes("Content-Type: application/octet-stream");
            os.writeBytes(strNewLine + strNewLine);
            int nBufferSize = 1024;
            byte[] Buffer = new byte[nBufferSize];
            // A missing file throws FileNotFoundException here, after the field parts were already
            // written, and the catch below returns its text.
            FileInputStream fStream = new FileInputStream(strFileName);
            int nLen;
            try {
                /* 取得文件的FileInputStream 设置每次写入1024bytes */
                while ((nLen = fStream.read(Buffer)) != -1) {
                    /* 将资料写入DataOutputStream中 */
                    os.write(Buffer, 0, nLen);
                }
            } finally {
                fStream.close();
            }
            os.writeBytes(strNewLine);
            // 参数三，请求数据结束标记
            os.writeBytes(strEndFlagLine);
            os.flush();
            // 获取服务器的流并读取服务器传回的数据
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int ch;
            // Bytes are read one at a time until end of stream and decoded as UTF-8 only after all
            // have arrived, so multi-byte characters are never split.
            while ((ch = is.read()) != -1) {
                buffer.write(ch);
            }
            // 返回获取到的字符串 (UTF-8)
            return buffer.toString("UTF-8").trim();
        } catch (Exception e) {
            // Timeouts collapse to the fixed string "error"; any other failure, including an HTTP
            // error status that makes getInputStream throw, hands e.toString() to the listener.
            if (e instanceof SocketTimeoutException) {
                return "error";
            }
            e.printStackTrace();
            return e.toString();
        } finally {
            // Closes the connection and its streams, also after a failed write or read.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
