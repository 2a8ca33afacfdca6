/*
 * Base for services that keep one server-sent config. The constructor restores the last saved copy
 * from DataCenter. checkConfigUpdate posts the subclass's action; on a "0" reply it replaces,
 * saves and announces the config, and a failed attempt is retried. Requests run as JSON POSTs on a
 * shared pool, and every handler callback is posted back to the main looper. postRequest sends
 * other requests down the same path.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that talks to the game's server and keeps a config of type T. The last saved config
 * is loaded when the service is created; checkConfigUpdate fetches a new one.
 */
public abstract class BaseService<T> {
    /**
     * Three attempts in all, two seconds apart: counts 3, 2 and 1 are tried, and a failure at 1
     * ends the chain.
     */
    private static final int CONFIG_RETRY_COUNT = 3;
    private static final long CONFIG_RETRY_DELAY = 2 * 1000;
    private static final int TIMEOUT = 10 * 1000;
    private static final ExecutorService requestExecutor = Executors.newCachedThreadPool();

    protected T config;
    /**
     * Set when a chain starts and cleared on its success or final failure; only services that
     * block consult it.
     */
    private boolean updating;

    /**
     * Runs before subclass fields are set and reads the class name and type argument, so a service
     * must directly extend BaseService with its config type; a class named FooService is stored
     * under config_FooService.
     */
    public BaseService() {
        String saved = DataCenter.getString(getConfigKey(), null);
        if (!TextUtils.isEmpty(saved)) {
            try {
                config = JSON.parseObject(saved, getConfigType());
            } catch (Exception e) {
                // A saved copy that no longer parses leaves config null, so isExpired reports true
                // until a fetch succeeds.
                XSSDKDebug.onError("ERROR_CONFIG_RESTORE_" + getClass().getSimpleName());
            }
        }
    }

    protected abstract String getRequestAction();

    protected boolean isExpired() {
        return config == null;
    }

    protected void onUpdateConfigSuccess() {
    }

    protected void onUpdateConfigFailOver() {
        reportConfigError();
    }

    protected Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * A blocked service starts no second config update while one is running.
     */
    protected boolean isUpdateBlocked() {
        return false;
    }

    protected void reportConfigError() {
        XSSDKDebug.onError("ERROR_CONFIG_" + getClass().getSimpleName());
    }

    public void checkConfigUpdate() {
        // Services that don't block start a new chain even while one is running.
        if (isUpdateBlocked() && updating) {
            return;
        }
        updating = true;
        requestConfig(CONFIG_RETRY_COUNT);
    }

    private void requestConfig(final int count) {
        request(getRequestAction(), getRequestParams(), getConfigType(), new RequestHandler<T>() {
            @Override
            public void onPostRequestSuccess(String action, T data, String msg) {
                // Flag cleared, config swapped and saved, then the hook, so onUpdateConfigSuccess
                // sees the new config already stored.
                updating = false;
                config = data;
                restoreConfig();
                onUpdateConfigSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                // Transport failures and server codes other than "0" retry the same way.
                retry(count);
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                retry(count);
            }
        });
    }

    private void retry(final int count) {
        if (count - 1 > 0) {
            // Posted to the main looper, where these callbacks already run, so the next attempt
            // starts there after the delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> requestConfig(count - 1), CONFIG_RETRY_DELAY);
        } else {
            updating = false;
            onUpdateConfigFailOver();
        }
    }

    /**
     * Saves the current config, so a restart starts from it.
     */
    public void restoreConfig() {
        DataCenter.putString(getConfigKey(), JSON.toJSONString(config));
    }

    protected <R> void postRequest(String action, Map<String, Object> params, RequestHandler<R> handler) {
        // The reply type is read from the handler's generic superclass, so the handler must be an
        // anonymous subclass such as new RequestHandler<Foo>() {...}.
        request(action, params, ((ParameterizedType) handler.getClass().getGenericSuperclass()).getActualTypeArguments()[0], handler);
    }

    private <R> void request(final String action, Map<String, Object> params, final Type type, final RequestHandler<R> handler) {
        // A leading slash is dropped, so "/a/b" and "a/b" both end up as the base url resource
        // followed by a/b.
        final String url = XSBusi.context.getString(com.valrera.android.sdk.R.string.xs_server_url) + (action.startsWith("/") ? action.substring(1) : action);
        final byte[] body = JSON.toJSONString(params == null ? new HashMap<>() : params).getBytes(StandardCharsets.UTF_8);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        requestExecutor.execute(() -> {
            // Stays -1 for failures with no HTTP status, such as timeouts or a bad reply body; a
            // status other than 200 is reported as itself.
            int status = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = connection.getResponseCode();
                    throw new IOException("HTTP " + status);
                }
                String reply = read(connection.getInputStream());
                JSONObject json = JSON.parseObject(reply);
                // The timeStamp of every 200 reply reaches TimeService, server errors included; a
                // missing one is read as 0.
                ServiceManager.getService(TimeService.class).onServerTime(json.getLongValue("timeStamp"));
                final String code = json.getString("code");
                final String msg = json.getString("msg");
                if ("0".equals(code)) {
                    // The whole reply, envelope and data, is parsed into the given type, so that
                    // type must describe the envelope as the BaseRespBean subclasses do.
                    final R data = JSON.parseObject(reply, type);
                    mainHandler.post(() -> handler.onPostRequestSuccess(action, data, msg));
                } else {
                    mainHandler.post(() -> handler.onPostRequestServerError(action, code, msg));
                }
            } catch (Exception e) {
                final int code = status;
                // String.valueOf turns a null exception message into the text "null".
                final String msg = String.valueOf(e.getMessage());
                mainHandler.post(() -> handler.onPostRequestFail(action, code, msg));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded once after all bytes are in, so a UTF-8 character split across two 4096-byte
            // reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String getConfigKey() {
        return "config_" + getClass().getSimpleName();
    }

    private Type getConfigType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
