// Stand-in for the outside upload SDK, written for this project.
package com.funplus.sdk.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.funplus.sdk.upload.bean.FPUploadFile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FunUploadSDK {
    private static final FunUploadSDK INSTANCE = new FunUploadSDK();

    private Context context;
    private Builder builder;

    public static FunUploadSDK getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, Builder builder) {
        this.context = context != null ? context.getApplicationContext() : null;
        if (this.context == null) {
            this.context = context;
        }
        this.builder = builder;
    }

    public void uploadFilesByUri(final List<String> files, final FunUploadListener listener) {
        final Context ctx;
        final Builder b;
        synchronized (this) {
            ctx = context;
            b = builder;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (b == null || b.serverUrl == null || b.serverUrl.isEmpty()) {
                    listener.onFail("upload sdk not initialised: no server url");
                    return;
                }
                if (files == null || files.isEmpty()) {
                    listener.onFail("no files to upload");
                    return;
                }
                List<FPUploadFile> result = new ArrayList<>();
                int total = files.size();
                for (int i = 0; i < total; i++) {
                    try {
                        result.add(uploadOne(ctx, b, files.get(i)));
                    } catch (Exception e) {
                        listener.onFail("upload failed for " + files.get(i) + ": " + e.getMessage());
                        return;
                    }
                    listener.process((double) (i + 1) / total);
                }
                listener.onComplete(result);
            }
        }, "FunUploadSDK").start();
    }

    private static FPUploadFile uploadOne(Context ctx, Builder b, String path) throws Exception {
        if (path == null || path.isEmpty()) {
            throw new IOException("empty path");
        }
        String name;
        String type = null;
        InputStream in;
        if (path.startsWith("content://")) {
            if (ctx == null) {
                throw new IOException("no context for content uri");
            }
            Uri uri = Uri.parse(path);
            ContentResolver resolver = ctx.getContentResolver();
            name = queryName(resolver, uri);
            type = resolver.getType(uri);
            in = resolver.openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + path);
            }
        } else {
            File file = path.startsWith("file://") ? new File(Uri.parse(path).getPath()) : new File(path);
            name = file.getName();
            in = new FileInputStream(file);
        }
        byte[] data;
        try {
            data = readAll(in);
        } finally {
            in.close();
        }
        String guessed = URLConnection.guessContentTypeFromName(name);
        if (guessed != null) {
            type = guessed;
        }
        if (type == null || type.isEmpty()) {
            type = "application/octet-stream";
        }
        String url = post(b, name, type, data);
        int slash = type.indexOf('/');
        return new FPUploadFile(slash > 0 ? type.substring(0, slash) : type, url, name);
    }

    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "file";
    }

    private static String post(Builder b, String name, String type, byte[] data) throws Exception {
        String boundary = "----FunUpload" + UUID.randomUUID().toString().replace("-", "");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("app_id", b.appId);
        fields.put("api_key", b.apiKey);
        fields.put("fp_id", b.fpId);
        fields.put("storage", b.storage);
        fields.put("user_id", b.userId);
        fields.put("server_id", b.serverId);
        fields.put("game_id", b.gameId);
        fields.put("channel", b.channel);
        fields.put("lang", b.lang);

        HttpURLConnection conn = (HttpURLConnection) new URL(b.serverUrl).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            try {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    write(out, "--" + boundary + "\r\n");
                    write(out, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n");
                    write(out, (e.getValue() == null ? "" : e.getValue()) + "\r\n");
                }
                write(out, "--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + name.replace("\"", "_").replace("\r", "_").replace("\n", "_") + "\"\r\n");
                write(out, "Content-Type: " + type + "\r\n\r\n");
                out.write(data);
                write(out, "\r\n--" + boundary + "--\r\n");
                out.flush();
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("http status " + status);
            }
            InputStream in = conn.getInputStream();
            String body;
            try {
                body = new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject(body);
            int code = json.optInt("code", -1);
            if (code != 0) {
                throw new IOException("server code " + code + " " + json.optString("msg", ""));
            }
            JSONObject dataObj = json.optJSONObject("data");
            String url = dataObj != null ? dataObj.optString("url", "") : "";
            if (url.isEmpty()) {
                throw new IOException("no url in reply");
            }
            return url;
        } finally {
            conn.disconnect();
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    public static class Builder {
        private String appId;
        private String apiKey;
        private String serverUrl;
        private String fpId;
        private String storage;
        private String userId;
        private String serverId;
        private String gameId;
        private String channel;
        private String lang;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setFpId(String fpId) {
            this.fpId = fpId;
            return this;
        }

        public Builder setStorage(String storage) {
            this.storage = storage;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setServerId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setLang(String lang) {
            this.lang = lang;
            return this;
        }
    }
}
