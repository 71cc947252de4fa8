package ro.talnotix.net;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for handling REST requests. Supports the following methods:
 * GET, POST, PUT, DELETE.
 */
public class Network<T> {
    /**
     * When true, every request logs its URL, headers, parameters, timing and the full response
     * body at info level under the "Network" tag. Off by default, because those lines hold header
     * values such as credentials.
     */
    public static boolean DEBUG = false;
    
    /**
     * Accepted values for the method argument. analyzeRequest treats any other value as GET.
     */
    public final static int GET = 1;
    public final static int POST = 2;
    public final static int PUT = 3;
    public final static int DELETE = 4;
    
    /**
     * Content type for raw JSON bodies. Form bodies get their own content type from FormBody.
     */
    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final int method;
    private final String URL;
    private final ArrayList<Pair<String, String>> headers;
    private final ArrayList<Pair<String, String>> parameters;
    private final OnComplete<T> result;
    private final boolean sendRawJSON;

    /**
     * This constructor allows for creation of headers for the communication.
     * Should be used for: GET, POST, PUT, and DELETE requests.
     *
     * @param method used connection method: {@link Network#GET}, {@link Network#POST},
     *               {@link Network#PUT}, and {@link Network#DELETE}
     * @param URL the targeted URL
     * @param headers to be send as headers
     * @param parameters to be send as JSON raw - for POST, and PUT requests.
     *                   For GET and DELETE requests, it is ignored.
     */
    public Network(int method, String URL, ArrayList<Pair<String, String>> headers, JSONObject parameters, OnComplete<T> result) {
        this.method = method;
        this.URL = URL;
        this.headers = headers;
        this.parameters = new ArrayList<>();
        // The JSON is kept as one pair, and only its value (parameters.get(0).second) is ever
        // sent; the "JSON" key is not used. The parameters argument must be non-null because
        // toString() is called on it here.
        Pair<String, String> data = new Pair<>("JSON", parameters.toString());
        this.parameters.add(data);
        this.result = result;
        this.sendRawJSON = true;
        // This call must stay last. The background task reads these fields, so they all have to be
        // assigned before it starts, and constructing a Network sends the request at once.
        analyzeRequest();
    }

    /**
     * This constructor allows for creation of headers and data for the communication.
     * Should be used for: GET, POST, PUT, and DELETE requests.
     *
     * @param method used connection method: {@link Network#GET}, {@link Network#POST},
     *               {@link Network#PUT}, and {@link Network#DELETE}
     * @param URL the targeted URL
     * @param headers to be send as headers
     * @param parameters to be send as FORM data - for POST, and PUT requests.
     *                   For GET and DELETE requests, it is ignored
     */
    public Network(int method, String URL, ArrayList<Pair<String, String>> headers, ArrayList<Pair<String, String>> parameters, OnComplete<T> result) {
        this.method = method;
        this.URL = URL;
        this.headers = headers;
        this.parameters = parameters;
        this.result = result;
        this.sendRawJSON = false;
        analyzeRequest();
    }

    /**
     * This constructor allows for parameters creation for the communication.
     * Should be used for: GET, POST, PUT, and DELETE requests.
     *
     * @param method used connection method: {@link Network#GET}, {@link Network#POST},
     *               {@link Network#PUT}, and {@link Network#DELETE}
     * @param URL the targeted URL
     * @param parameters to be send as raw JSON data - for POST, and PUT requests.
     *                   For GET and DELETE requests, it is ignored.
     */
    public Network(int method, String URL, JSONObject parameters, OnComplete<T> result) {
        this.method = method;
        this.URL = URL;
        this.headers = null;
        this.parameters = new ArrayList<>();
        // This uses the same single-pair layout as the constructor with headers, and parameters
        // must be non-null for the same reason.
        Pair<String, String> data = new Pair<>("JSON", parameters.toString());
        this.parameters.add(data);
        this.result = result;
        this.sendRawJSON = true;
        analyzeRequest();
    }

    /**
     * This constructor allows for parameters creation for the communication.
     * Should be used for: GET, POST, PUT, and DELETE requests.
     *
     * @param method used connection method: {@link Network#GET}, {@link Network#POST},
     *               {@link Network#PUT}, and {@link Network#DELETE}
     * @param URL the targeted URL
     * @param parameters to be send as FORM data - for POST, and PUT requests.
     *                   For GET and DELETE requests, it is ignored
     */
    public Network(int method, String URL, ArrayList<Pair<String, String>> parameters, OnComplete<T> result) {
        this.method = method;
        this.URL = URL;
        this.headers = null;
        this.parameters = parameters;
        this.result = result;
        this.sendRawJSON = false;
        analyzeRequest();
    }

    /**
     * This constructor sends neither headers nor parameters.
     *
     * @param method used connection method: {@link Network#GET}, {@link Network#POST},
     *               {@link Network#PUT}, and {@link Network#DELETE}
     * @param URL the targeted URL
     */
    public Network(int method, String URL, OnComplete<T> result) {
        this.method = method;
        this.URL = URL;
        this.headers = null;
        // With null parameters, POST and PUT send an empty form body.
        this.parameters = null;
        this.result = result;
        this.sendRawJSON = false;
        analyzeRequest();
    }


    /**
     * <p/>Calls {@link AsyncTask#execute(Object[])} based on the selected type to process
     * the request</p>
     */
    private void analyzeRequest(){
        switch (method){
            case GET: {
                new ExecutorGET().execute();
                break;
            }
            case POST: {
                new ExecutorPOST().execute();
                break;
            }
            case PUT: {
                new ExecutorPUT().execute();
                break;
            }
            case DELETE: {
                new ExecutorDELETE().execute();
                break;
            }

            // Unknown method codes fall back to GET.
            default:
                new ExecutorGET().execute();
                break;
        }
    }

    /**
     * <p/> Process the response sent from the server. A successful (2xx) response is reported
     * with status 200, and everything else with its own code as a failure
     *
     * @param response data received from server
     * @return {"status":404, "body":"The requested page doesn't exist!"} where the first param
     * represents the error code, and the second one represents the subsequent error message
     * @throws IOException if the response body can't be read
     */
    private String onResult(Response response) throws IOException {
        try {
            JSONObject resp = new JSONObject();
            // Any 2xx code is reported as 200, because processResponse treats only exactly 200 as
            // success. For example, 201 or 204 is passed on as status 200.
            if(response.isSuccessful()){
                resp.put("status", 200);
                // string() consumes the body, so it can be read only once per response.
                resp.put("body", response.body().string());
                writeLog("response is: " + resp.toString());
                response.body().close();
                return resp.toString();
            }

            resp.put("status", response.code());
            // This default keeps "body" present even when the error response has none, so
            // getString in processResponse does not throw.
            resp.put("body", "");
            if(response.body() != null){
                String body = response.body().string();
                resp.put("body", body);
                response.body().close();
            }

            writeLog("error is: " + resp.toString());
            return resp.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is reached only if building the JSON fails. The empty string then makes
        // processResponse report onError(-1, "").
        return "";
    }

    /**
     * <p/> Extracts the status code, and the body of the response, and calls via
     * {@link OnComplete#onComplete(Object)} or {@link OnComplete#onError(int, String)} accordingly,
     * the callbacks that are implemented by the caller
     *
     * @param data JSON object
     */
    private void processResponse(String data){
        if(this.result != null){
            // The expected result type comes from the first interface of the callback's class. For
            // example, an anonymous new OnComplete<JSONArray>() {...} yields JSONArray.
            Type[] genericInterfaces = this.result.getClass().getGenericInterfaces();
            // If that interface carries no type argument, neither onComplete nor onError is
            // called.
            if(genericInterfaces[0] instanceof ParameterizedType){
                Type[] genericTypes = ((ParameterizedType) genericInterfaces[0]).getActualTypeArguments();
                try {
                    JSONObject response = new JSONObject(data);
                    int status = response.getInt("status");
                    String body = response.getString("body");

                    if(status == 200){
                        // The type name is matched by case-insensitive substring: "class
                        // org.json.JSONObject" contains "jsonobject". Any other type receives the
                        // body as a plain String. An empty body, as with 204, gives an empty
                        // JSONObject or JSONArray.
                        if(genericTypes[0].toString().toLowerCase().contains("jsonobject")){
                            this.result.onComplete((T) new JSONObject(body.isEmpty() ? "{}" : body));
                        } else if(genericTypes[0].toString().toLowerCase().contains("jsonarray")){
                            this.result.onComplete((T) new JSONArray(body.isEmpty() ? "[]" : body));
                        } else {
                            this.result.onComplete((T) body);
                        }
                    } else {
                        this.result.onError(status, body);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.result.onError(-1, "");
                }
            }
        }
    }

    /**
     * Called via {@link AsyncTask#execute(Object[])}<br/>
     * Implements GET requests
     */
    private class ExecutorGET extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The reported time also includes building the headers, not only the network call.
            long time1 = System.currentTimeMillis();
            try {
                Request.Builder requestBuilder = new Request.Builder().url(URL);
                writeLog("[GET]request started: " + URL);

                if (headers != null && headers.size() > 0) {
                    // addHeader appends, so a header name listed twice is sent twice rather than
                    // replaced.
                    for(Pair<String, String> header: headers){
                        requestBuilder.addHeader(header.first, header.second);
                        writeLog("[GET]request header: " + header.first + "=" + header.second);
                    }
                }

                Request request = requestBuilder.get().build();
                // execute() blocks, so it is called only from doInBackground, off the main thread.
                // Timeouts come from the shared client.
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                writeLog("[GET]request finished in: " + (System.currentTimeMillis() - time1) + " ms");
                return onResult(response);
            } catch (Exception e) {
                // Any failure, including timeouts and I/O errors, returns "", which reaches the
                // callback as onError(-1, "").
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the caller's callbacks also run there.
            processResponse(result);
        }
    }

    /**
     * Called via {@link AsyncTask#execute(Object[])}<br/>
     * Implements POST requests
     */
    private class ExecutorPOST extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                long time1 = System.currentTimeMillis();
                FormBody.Builder builder = new FormBody.Builder();
                RequestBody requestBody;
                writeLog("[POST]request started: " + URL);

                // prepare the parameters based on the selected techniques
                if(parameters != null && parameters.size() != 0 && !sendRawJSON){
                    // Pairs are added only in form mode. A null or empty list in form mode still
                    // produces an empty form body below.
                    for(Pair<String, String> nvp: parameters){
                        builder.add(nvp.first, nvp.second);
                        writeLog("[POST]request parameter: " + nvp.first + "=" + nvp.second);
                    }
                }

                if(!sendRawJSON){
                    requestBody = builder.build();
                } else if(parameters != null && parameters.size() != 0) {
                    // In raw JSON mode, the body is the value of the single pair stored by the
                    // constructor.
                    requestBody = RequestBody.create(JSON, parameters.get(0).second);
                    writeLog("[POST]request parameter: " + parameters.get(0).second);
                } else {
                    // Raw JSON mode with no stored parameters sends "{}".
                    requestBody = RequestBody.create(JSON, new JSONObject().toString());
                }

                Request.Builder requestBuilder = new Request.Builder().url(URL);
                if (headers != null && headers.size() > 0) {
                    for(Pair<String, String> header: headers){
                        requestBuilder.addHeader(header.first, header.second);
                        writeLog("[POST]request header: " + header.first + "=" + header.second);
                    }
                }

                Request request = requestBuilder.post(requestBody).build();
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                writeLog("[POST]request finished in: " + (System.currentTimeMillis() - time1) + " ms");
                return onResult(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            processResponse(result);
        }
    }

    /**
     * Called via {@link AsyncTask#execute(Object[])}<br/>
     * Implements PUT requests
     */
    private class ExecutorPUT extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                long time1 = System.currentTimeMillis();
                FormBody.Builder builder = new FormBody.Builder();
                RequestBody requestBody;
                writeLog("[PUT]request started: " + URL);

                // prepare the parameters based on the selected techniques
                if(parameters != null && parameters.size() != 0 && !sendRawJSON){
                    for(Pair<String, String> nvp: parameters){
                        builder.add(nvp.first, nvp.second);
                        writeLog("[PUT]request parameter: " + nvp.first + "=" + nvp.second);
                    }
                }

                // The body is chosen the same way as in ExecutorPOST: form fields, the stored JSON
                // string, or "{}".
                if(!sendRawJSON){
                    requestBody = builder.build();
                } else if(parameters != null && parameters.size() != 0) {
                    requestBody = RequestBody.create(JSON, parameters.get(0).second);
                    writeLog("[PUT]request parameter: " + parameters.get(0).second);
                } else {
                    requestBody = RequestBody.create(JSON, new JSONObject().toString());
                }

                Request.Builder requestBuilder = new Request.Builder().url(URL);
                if (headers != null && headers.size() > 0) {
                    for(Pair<String, String> header: headers){
                        requestBuilder.addHeader(header.first, header.second);
                        writeLog("[PUT]request header: " + header.first + "=" + header.second);
                    }
                }
                Request request = requestBuilder.put(requestBody).build();
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                writeLog("[PUT]request finished in: " + (System.currentTimeMillis() - time1) + " ms");
                return onResult(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            processResponse(result);
        }
    }

    /**
     * Called via {@link AsyncTask#execute(Object[])}<br/>
     * Implements DELETE requests
     */
    private class ExecutorDELETE extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                long time1 = System.currentTimeMillis();
                Request.Builder requestBuilder = new Request.Builder().url(URL);
                writeLog("[DELETE]request started: " + URL);

                if (headers != null && headers.size() > 0) {
                    for(Pair<String, String> header: headers){
                        requestBuilder.addHeader(header.first, header.second);
                        writeLog("[DELETE]request header: " + header.first + "=" + header.second);
                    }
                }
                // DELETE carries no body, and any parameters are ignored.
                Request request = requestBuilder.delete().build();
                Response response = OkHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                writeLog("[DELETE]request finished in: " + (System.currentTimeMillis() - time1) + " ms");
                return onResult(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            processResponse(result);
        }
    }

    private String logPrefix(){
        // The hex hash code prefix, such as "[1b6d3586] ", tells apart the log lines of different
        // Network instances running at the same time.
        return "[" + Integer.toHexString(hashCode()) + "] ";
    }

    private void writeLog(String string){
        if(DEBUG){
            Log.i("Network", logPrefix() + string);
        }
    }

    /**
     * interface used for handling the data received from target URL
     *
     * @param <T> one of {@link JSONObject}, {@link JSONArray}, {@link String}
     */
    public interface OnComplete<T>{
        void onComplete(T data);
        void onError(int error, String data);
    }
}
