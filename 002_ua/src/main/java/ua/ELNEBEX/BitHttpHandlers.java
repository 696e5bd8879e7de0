/*
 * Runs a set of HTTPS endpoints that expose BIT_PKCS11Applet calls to browser pages as small JSON
 * replies. Each handler checks the request's Origin with originRefused first, answers an OPTIONS
 * preflight with 204 and CORS headers, and rejects any method other than GET with 400. It then
 * parses the raw query into a map with getQueryMap, reads values through the case-insensitive
 * getParam, and for some endpoints requires names via checkParameters, which reports each gap
 * through BIT_PKCS11CL3.SetError. Each request builds a new BIT_PKCS11Applet, wraps its result as
 * {"response": ...} and writes it with an exact Content-Length.
 */
package ua.ELNEBEX;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BitHttpHandlers {

    /**
     * Appends one pair as "key": "value", with a trailing comma, so the caller must drop the last
     * comma before closing the object; key and value go in as given.
     */
    static void appendJsonToBuilder(StringBuilder builder, String key, String value) {
        builder.append("\"" + key + "\": \"" + value + "\",");

    }

    /**
     * Splits on '&' and each pair on its first '=' only, so "a=b=c" maps a to "b=c". Only the
     * value is URL-decoded as UTF-8; the name is kept raw. Each pair needs an '=', since index [1]
     * throws ArrayIndexOutOfBoundsException otherwise. With a repeated name the later pair wins.
     */
    static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=", 2)[0];
            String value = URLDecoder.decode(param.split("=", 2)[1], StandardCharsets.UTF_8);
            map.put(name, value);
        }
        return map;
    }

    /**
     * Checks all needed names without stopping at the first gap, so each missing one gets its own
     * SetError entry tagged with methodName. Returns false if any is missing. Lookup goes through
     * getParam, so case does not matter.
     */
    static boolean checkParameters(ArrayList<String> neededParams, Map<String, String> queryParams, String methodName) {
        boolean result = true;
        String val;
        for (String ndParam : neededParams) {
            val = getParam(ndParam, queryParams);
            if (val == null) {
                BIT_PKCS11CL3.SetError("Parameter" + ndParam + " not found", methodName);
                result = false;
            }

        }
        return result;
    }

    /**
     * Linear scan that compares names ignoring case, so "strpin" in the query satisfies "strPIN".
     * If two keys differ only in case, the one met first in HashMap iteration order is returned.
     * Returns null when absent, which callers treat as missing or optional.
     */
    static String getParam(String name, Map<String, String> queryParams) {
        for (String quParam : queryParams.keySet()) {
            if (quParam.equalsIgnoreCase(name)) {
                return queryParams.get(quParam);
            }
        }
        return null;
    }

    // A page's request names its origin: only the origins of the setting origins.txt (one a line)
    // are served; other programs send no Origin. A refused request gets 403.
    static boolean originRefused(HttpExchange exchange) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin == null) {
            return false;
        }
        // The list is read anew on each call from a resource beside this class in its package. If
        // the resource is absent, is stays null and any request that carries an Origin is refused.
        // Matching is exact after trimming each line, so scheme, host and port must all agree.
        try (InputStream is = BitHttpHandlers.class.getResourceAsStream("origins.txt")) {
            if (is != null && new String(is.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::trim).anyMatch(origin::equals)) {
                return false;
            }
        }
        // A length of -1 sends the status with no body, and the response is then committed, so
        // each handler returns at once when this method yields true.
        exchange.sendResponseHeaders(403, -1);
        return true;
    }

    /**
     * Serves the result of the argument-free GetCertificateList. Double quotes in that result are
     * turned into single quotes rather than escaped.
     */
    static class GetSignMessageTestHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            // The cast requires the server to hand over HTTPS exchanges; a plain HttpExchange
            // throws ClassCastException here.
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            // The origin check runs before this step, so a preflight from an unlisted origin gets
            // 403, not 204. Allow-Private-Network answers a browser's private-network preflight so
            // the later GET may proceed.
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }
            // Anything other than GET or OPTIONS gets 400 with no body.
            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            StringBuilder builder = new StringBuilder();
            InputStream requestStream = exchange.getRequestBody();
            byte[] buffer = new byte[requestStream.available()];
            requestStream.read(buffer);
            String strRequest = new String(buffer, StandardCharsets.UTF_8);

            builder.append("{");
            appendJsonToBuilder(builder, "Request", strRequest);
            appendJsonToBuilder(builder, "URI", exchange.getRequestURI().toString());
            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<String, String>();
            if (query != null) {
                // The raw query is split before decoding, so an encoded '&' or '=' stays inside
                // its value. For example, strData=a%26b stays one pair and decodes to "a&b".
                // getQuery serves only as the null test.
                params = getQueryMap(exchange.getRequestURI().getRawQuery());
            }
            for (String key : params.keySet()) {
                appendJsonToBuilder(builder, key, params.get(key));

            }

            Headers headers = exchange.getRequestHeaders();
            for (String header : headers.keySet()) {
                appendJsonToBuilder(builder, header, headers.getFirst(header));
            }
            // Request and URI are always appended, so at least one trailing comma exists. Dropping
            // the last character turns {"URI": "/x", into {"URI": "/x" before the closing brace.
            builder = builder.delete(builder.length() - 1, builder.length());
            builder.append("}");

            String retData = new BIT_PKCS11Applet().GetCertificateList();
            // Quotes become single quotes and CR/LF are removed so the text fits inside a JSON
            // string. For example, a"b on two lines becomes a'b on one.
            retData = "{\"response\":\"" + retData.replaceAll("\"", "'").replaceAll("[\n\r]", "") + "\"}";
            byte[] bytes = retData.getBytes();
            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            // Content-Length must equal the length of the exact byte array written below, so it is
            // taken from bytes and not from the string.
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

    /**
     * Returns the certificate list for an optional strPIN and escapes the text for JSON.
     */
    static class GetCertificateListHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }

            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<String, String>();
            if (query != null) {
                params = getQueryMap(exchange.getRequestURI().getRawQuery());
            }
            // With no strPIN in the query this is null, and null is passed on to
            // GetCertificateList.
            String pin = getParam("strPIN", params);

            String retData = new BIT_PKCS11Applet().GetCertificateList(pin);
            // Backslashes are doubled before quotes get their backslash. In the other order, each
            // added backslash would be doubled again. Example: a"b\c becomes a\"b\\c. Line breaks
            // are removed, not escaped.
            retData = "{\"response\":\"" + retData.replace("\\", "\\\\").replaceAll("\"", "\\\\\\\"").replaceAll("[\n\r]", "") + "\"}";
            byte[] bytes = retData.getBytes(StandardCharsets.UTF_8);
            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

    /**
     * Checks a PIN for a slot. nSlotID, strType and strPIN are required; strDeviceName is
     * optional.
     */
    static class CheckPinHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            // The headers are set before the parameter check, so a 400 for missing parameters also
            // carries the CORS header.
            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<String, String>();
            if (query != null) {
                params = getQueryMap(exchange.getRequestURI().getRawQuery());
            }
            ArrayList<String> neededParams = new ArrayList<String>();
            neededParams.add("nSlotID");
            neededParams.add("strType");
            neededParams.add("strPIN");
            // The reply carries no body. The reasons are only recorded through SetError and can be
            // read back from the errors endpoint.
            if (!checkParameters(neededParams, params, "CheckPin")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            // nSlotID must be a decimal long; anything else makes Long.valueOf throw
            // NumberFormatException.
            long nSlotID = Long.valueOf(getParam("nSlotID", params));
            // strDeviceName is not in the required list, so it may be passed as null.
            int result = new BIT_PKCS11Applet().CheckPin(nSlotID, getParam("strType", params), getParam("strPIN", params), getParam("strDeviceName", params));
            // The integer is written unquoted, e.g. {"response":0}, so clients receive a JSON
            // number.
            String retData = "{\"response\":" + result + "}";
            byte[] bytes = retData.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

    /**
     * Returns the text of GetLastErrors, escaped the same way as the certificate list.
     */
    static class GetLastErrorsHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String retData = new BIT_PKCS11Applet().GetLastErrors();
            // Same order as for the certificate list: backslashes are doubled first, then quotes
            // are escaped, then CR/LF are dropped.
            retData = "{\"response\":\"" + retData.replace("\\", "\\\\").replaceAll("\"", "\\\\\\\"").replaceAll("[\n\r]", "") + "\"}";
            byte[] bytes = retData.getBytes(StandardCharsets.UTF_8);
            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

    /**
     * Calls BITeWebCrypt.setVisibleMain and replies with a fixed success flag.
     */
    static class FocusHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            BITeWebCrypt.setVisibleMain();
            String retData = new BIT_PKCS11Applet().GetLastErrors();
            // The reply is this constant whatever happened earlier in the handler.
            retData = "{\"response\":true}";
            byte[] bytes = retData.getBytes(StandardCharsets.UTF_8);
            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

    /**
     * Signs strData with the certificate in crtBase64 on the given slot. Five parameters are
     * required, and strDeviceName is optional.
     */
    static class GetSignMessageHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getQuery();
            Map<String, String> params = new HashMap<String, String>();
            if (query != null) {
                params = getQueryMap(exchange.getRequestURI().getRawQuery());
            }
            ArrayList<String> neededParams = new ArrayList<String>();
            neededParams.add("nSlotID");
            neededParams.add("strType");
            neededParams.add("strPIN");
            neededParams.add("strData");
            neededParams.add("crtBase64");
            // If any of the five is missing, the reply is 400 with no body, and each absent name
            // is recorded through SetError.
            if (!checkParameters(neededParams, params, "GetSignMessage")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            long nSlotID = Long.valueOf(getParam("nSlotID", params));
            
            String result = new BIT_PKCS11Applet().GetSignMessage(getParam("strData", params), getParam("crtBase64", params), nSlotID, getParam("strPIN", params), getParam("strType", params), getParam("strDeviceName", params));
            
            // A null result is sent as an empty string, giving {"response":""} instead of the text
            // null inside quotes.
            if (result == null) {
                result = "";
            }
            
            String retData = "{\"response\":\"" +  result  + "\"}";
            byte[] bytes = retData.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

    /**
     * Reports a fixed version number.
     */
    static class GetVersionHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange exch) throws IOException {
            HttpsExchange exchange = (HttpsExchange) exch;
            if (originRefused(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equalsIgnoreCase("OPTIONS")) {
                Headers head = exchange.getResponseHeaders();
                head.set("Access-Control-Allow-Origin", "*");
                head.set("Access-Control-Allow-Private-Network", "true");
                    exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!method.equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            // Concatenating the double 1.4 gives {"response":1.4}, so the version arrives as a
            // JSON number, not a string.
            String retData = "{\"response\":" + 1.4 + "}";
            byte[] bytes = retData.getBytes(StandardCharsets.UTF_8);

            Headers head = exchange.getResponseHeaders();
            head.set("Access-Control-Allow-Origin", "*");
            head.set("Accept", "json");
            head.set("Content-Type", String.format("application/json; charset=%s", StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }

    }

}
