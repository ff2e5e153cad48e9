// Stand-in for GCM's HTTP server: GCM's JSON protocol at /gcm/send, over HTTPS on 127.0.0.1:443 (stubs/hosts
// and stubs/gcm.p12 lead the library here). An id GCMRegistrar issued gets the data in a RECEIVE intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GcmServerStandIn {
    private static HttpsServer server;
    private static long lastId;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gcm/send", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String key = exchange.getRequestHeaders().getFirst("Authorization");
                int status = 401;
                String answer = "Unauthorized";
                // Any key beginning with key= is accepted here, whereas GCM's server answers 401
                // to a key it does not recognize.
                if (key != null && key.startsWith("key=")) {
                    try {
                        answer = send(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                        status = 200;
                    } catch (JSONException e) {
                        status = 400;
                        answer = e.getMessage();
                    }
                }
                Log.d("GcmServerStandIn", status + " " + answer);
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    static synchronized String send(JSONObject request) throws JSONException {
        JSONArray ids = request.optJSONArray("registration_ids");
        if (ids == null) {
            ids = new JSONArray().put(request.getString("to"));
        }
        JSONObject data = request.has("data") ? request.getJSONObject("data") : new JSONObject();
        JSONArray results = new JSONArray();
        int success = 0;
        for (int i = 0; i < ids.length(); i++) {
            Context app = GCMRegistrar.issued.get(ids.getString(i));
            if (app == null) {
                results.put(new JSONObject().put("error", "InvalidRegistration"));
                continue;
            }
            Intent intent = GCMRegistrar.intent(app, "RECEIVE");
            for (Iterator<String> names = data.keys(); names.hasNext();) {
                String name = names.next();
                intent.putExtra(name, data.getString(name));
            }
            app.startService(intent);
            results.put(new JSONObject().put("message_id", "0:" + ++lastId));
            success++;
        }
        // canonical_ids is always 0 here, whereas GCM's server counts the results that carry a
        // newer registration id.
        return new JSONObject().put("multicast_id", ++lastId).put("success", success)
                .put("failure", ids.length() - success).put("canonical_ids", 0).put("results", results).toString();
    }
}
