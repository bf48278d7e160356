/*
 * Sends one file as an HTTP multipart/form-data POST to a fixed upload url and returns the
 * response body as text. upload runs three steps in order on shared instance fields:
 * openConnection sets up the connection and headers, writeBody writes the file part, the device
 * and account fields and the closing boundary, and readResponse reads the reply and disconnects. A
 * failure while writing sets bodyFailed so upload returns null, and a failure while reading also
 * yields null. Because each call's state lives in fields, one instance handles one upload at a
 * time.
 */
package cn.sylatec.medicinehelper.common.network;

import android.os.Build;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.FileBytesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultipartUploader {
    private static final String uploadUrl = ApiUrls.getIDxyUrl() + "snsapi/home/images/private/upload";
    private String twoHyphens = "--";
    /**
     * Must match the boundary named in the Content-Type header: each part opens with "--" plus
     * this value, and the body ends with "--*****--".
     */
    private String boundary = "*****";
    private String lineEnd = "\r\n";
    private HttpURLConnection connection;
    private DataOutputStream outputStream;
    private String filePath;

    private boolean isSource;
    private boolean bodyFailed;

    /**
     * Returns the response text, or null when writing or reading failed; isSource adds a "source"
     * field set to "1".
     */
    public String upload(String filePath, boolean isSource) {
        this.isSource = isSource;
        this.filePath = filePath;
        openConnection();
        writeBody();
        if (bodyFailed) {
            return null;
        }
        return readResponse();

    }

    private void openConnection() {
        // Reset first, so if opening fails connection stays null; writeBody then throws on it, its
        // catch sets bodyFailed, and upload returns null.
        connection = null;
        try {
            URL url = new URL(uploadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // needing a Content-Length in advance.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("DXY-AUTH-TOKEN", CommonApplication.ssoAccessToken);
            connection.setRequestProperty("Referer", ApiUrls.getIDxyUrl());
        } catch (IOException e) {
        }

    }

    private void writeBody() {
        // Reset on every call so an earlier failure does not make a later upload return null.
        bodyFailed = false;
        try {
            outputStream = new DataOutputStream(connection.getOutputStream());
            // The file part goes first, followed by the plain fields.
            writeFile(filePath);
            writeField("ac", CommonApplication.encryptionKey);
            writeField("mc", CommonApplication.deviceId);
            writeField("u", CommonApplication.ssoUserId);
            writeField("vs", Build.VERSION.RELEASE);
            writeField("vc", CommonApplication.versionCode);
            writeField("hardName", Build.MODEL);
            if (isSource) {
                writeField("source", "1");
            }
            // The closing delimiter, with trailing "--", ends the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        } catch (Exception e) {
            e.printStackTrace();
            bodyFailed = true;
            // On failure the connection is dropped here and readResponse is never reached.
            if (connection != null) {
                connection.disconnect();
            }
        } finally {
            try {
                // Flushing and closing the stream completes the request body before the response
                // is read.
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // A non-empty filePath writes the file at this.filePath as the part's content instead of value.
    private void writeFormPart(String name, String value, String filePath) throws IOException {
        // Each part is a boundary line, a header, a blank line, the content and a line end; e.g.
        // field "u" with value "42" becomes "--*****\r\nContent-Disposition: form-data;
        // name=\"u\"\r\n\r\n42\r\n".
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        if (TextUtils.isEmpty(filePath)) {
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // writeBytes keeps only the low eight bits of each char, so the value is sent as one
            // byte per character.
            outputStream.writeBytes(value);
        } else {
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + this.filePath + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.write(FileBytesUtils.readFileBytes(this.filePath));
        }
        outputStream.writeBytes(lineEnd);
    }

    private void writeField(String name, String value) throws IOException {
        writeFormPart(name, value, null);
    }

    private void writeFile(String filePath) throws IOException {
        writeFormPart("uploadFile", null, filePath);
    }

    /**
     * Reads the reply with the platform default charset, appending "\n" to every line, so a
     * one-line reply "ok" returns "ok\n"; the connection is disconnected in finally on both
     * success and failure.
     */
    private String readResponse() {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
