/*
 * Loads one WeatherRequest as a task bound to the main thread. When an equal load is already
 * running and this task is not standalone, it follows that task (the slave) and reuses its JSON;
 * otherwise it downloads JSON from a URL built from the request. The slave's progress is relayed,
 * and on the slave's finish a missing JSON, or an "error" node in it, ends the task with an
 * AppException, while anything else completes it. An optional timeout cancels the task, and only
 * tasks that did their own non-standalone download register with WeatherManager at launch and
 * report to it at finish.
 */
package yo.lib.model.weather;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.KeyValueMap;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.AppLog;
import rs.lib.AppException;
import rs.lib.AppHost;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Translator;
import rs.lib.task.BaseTask;
import rs.lib.task.Task;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.lib.model.server.YoServer;

public class WeatherLoadTask extends BaseTask {
	private Timer myTimeoutTimer;
    private BaseTask mySlaveTask;
    private long myTimeoutMs;
    private String myUrl;
    private EventListener onSlaveProgress = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Task task = (Task)e;
            progress(task.loaded, task.total);
        }
    };
    /**
     * A cancelled slave with no error counts as error-free here and goes on to the JSON checks.
     * Any error that is not an AppException, including server-side errors, is replaced by a
     * generic "loadError", so the task only ever fails with an AppException. A JSONException while
     * scanning for a server error is logged and the task completes normally.
     */
    private EventListener onSlaveFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Exception error = null;
            if(mySlaveTask.getError() != null || mySlaveTask.isCancelled()) {
                error = mySlaveTask.getError();
            }
            if(error == null) {
                JSONObject json = getJson();
                if(json == null) {
                    String message = "json is null, mySlaveTask="+ mySlaveTask;
                    if(mySlaveTask != null) {
                        if (mySlaveTask instanceof JsonDownloadTask) {
                            message += ", url=" + ((JsonDownloadTask) mySlaveTask).getUrl();
                        }
                    }
                    if(mySlaveTask != null) {
                        if (mySlaveTask instanceof WeatherLoadTask) {
                            message += ", url=" + ((WeatherLoadTask) mySlaveTask).getUrl();
                        }
                    }
                    // Sends the debug message to the app's analytics tracker before failing.
                    AppHost.geti().tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("debug")
                        .setAction("WeatherLoadTask.onSlaveFinish(), json is null")
                        .setLabel(message)
                        .build());
                    errorFinish(new AppException("loadError", "Update error"));
                    return;
                }
                try {
                    error = findServerSideError(json);
                }
                catch (JSONException e1) {
                    AppLog.logException(e1);
                }
            }
            
            if(error != null) {
                if(!(error instanceof AppException)) {
                    error = new AppException("loadError", "Update error");
                }
                errorFinish((AppException)error);
                return;
            }

            done();
        }
    };
    /**
     * Cancels only a task that is still running, so a late tick after finishing has no effect.
     */
    private EventListener onTimeout = new EventListener() {
        @Override
        public void onEvent(Event e) {
            AppLog.log("WeatherLoadTask.onTimeout()");
            if(isRunning()) cancel();
        }
    };
    /**
     * When true, the task never follows another load, always counts as needed, and is neither
     * registered with nor reported to WeatherManager.
     */
    public boolean standalone = false;
    private boolean myIsForce = false;
    private WeatherRequest myRequest;


    public WeatherLoadTask(WeatherRequest request) {
        // Binds the task to the main thread, where WeatherCache.update also insists on running.
        setThread(AppHost.geti().mainThreadController.getThread());
        myName = "WeatherLoadTask"+", request="+request.requestId;
        myLabel = Translator.translate("Updating weather");
        myRequest = request;
    }

    @Override
    protected void doStart() {
        // The timer is set from myTimeoutMs, so setTimeoutMs must be called before start; a delay
        // of 0, the default, means no timeout.
        if(myTimeoutTimer == null) {
            myTimeoutTimer = new Timer(0, 1);
            myTimeoutTimer.setDelay(myTimeoutMs);
        }
        if (myTimeoutTimer.getDelay() != 0) {
            myTimeoutTimer.onTick.add(onTimeout);
            myTimeoutTimer.start();
        }
        String url;
        // An equal running load shares location, request and provider ids.
        WeatherLoadTask task = WeatherManager.geti().findLoadTask(myRequest.locationId, myRequest.requestId, myRequest.providerId);
        if(task != null && !standalone) {
            mySlaveTask = task;
            mySlaveTask.onProgressSignal.add(onSlaveProgress);
            mySlaveTask.onFinishSignal.add(onSlaveFinish);
        }
        else {
            url = createUrl(myRequest);
            myUrl = url;
            if(AppLog.logLoadUrl) {
                AppLog.log("WeatherLoadTask, before load, url: " + url);
            }
            mySlaveTask = new JsonDownloadTask(url);
            mySlaveTask.onProgressSignal.add(onSlaveProgress);
            mySlaveTask.onFinishSignal.add(onSlaveFinish);
            // Registering this task lets later equal tasks find and follow it.
            if(!standalone) {
                WeatherManager.geti().onLoadTaskLaunch(this);
            }
            mySlaveTask.start();
        }
    }
    
	@Override
	protected boolean doNeed() {
        // Any of standalone, force or ignoreLocalCacheRead forces a load; otherwise WeatherManager
        // decides from the cache.
        return standalone || myIsForce || myRequest.ignoreLocalCacheRead || WeatherManager.geti().needWeatherUpdate(myRequest.locationId, myRequest.requestId, myRequest.providerId);
	}

    @Override
    protected void doFinish(Task e) {
        if(myTimeoutTimer != null) {
            myTimeoutTimer.onTick.remove(onTimeout);
            myTimeoutTimer.stop();
            myTimeoutTimer = null;
        }
        
        if(!standalone && !(mySlaveTask instanceof WeatherLoadTask)) {
            WeatherManager.geti().onWeatherLoadFinish(this);
        }
        mySlaveTask.onProgressSignal.remove(onSlaveProgress);
        mySlaveTask.onFinishSignal.remove(onSlaveFinish);
    }

    /**
     * Example: requestId "current", locationId "123" and no provider or station give "<script
     * url>?request=current&location=123", followed by the request params, server params, version
     * and background flag. Request params are copied into a new map, so adding force_update and
     * no_cache leaves request.params unchanged; a forced update always gets a fresh no_cache value
     * too.
     */
    private static String createUrl(WeatherRequest request){
        YoServer server = YoServer.geti();

        String result = server.getServerScriptUrl();
        result += "?";

        result += "request=" + request.requestId;

        result += "&location=" + request.locationId;

        if (request.providerId != null) {
            result += "&provider=" + request.providerId;
        }

        if (request.stationId != null) {
            result += "&station=" + request.stationId;
        }

        Map<String, String> params = new HashMap<>();
        params.putAll(request.params);

        if (request.getForceUpdate()) {
            params.put("force_update", "true");
        }

        if (request.getForceUpdate() || request.getNoCache()) {
            params.put("no_cache", StringUtil.uniqueString());
        }

        for(Map.Entry<String, String> entry: params.entrySet()){
            result += "&"+entry.getKey()+"="+entry.getValue();
        }

        KeyValueMap serverParams = server.getParams();
        for(Object key: serverParams.keys()){
            result += "&"+key+"="+serverParams.get(key);
        }

        int appVersion = YoServer.geti().version;
        if (appVersion != 0) {
            result+="&version="+appVersion;
        }

        if(request.background){
            result += "&background";
        }

        if(AppLog.logDownloadUrl) {
            AppLog.log("Download weather, url=" + result);
        }
        return result;
    }


    /**
     * Returns null when there is no "error" node. Otherwise the "$t" text is cut to 2000
     * characters, with the cut text written back into the node under "text", and wrapped in a
     * plain Exception, which onSlaveFinish turns into the generic "loadError".
     */
    private Exception findServerSideError(JSONObject json) throws JSONException {
        if(json == null) {
            throw new RuntimeException("json is null");
        }
        Exception result = null;
        if(json.has("error")) {
            JSONObject errorNode = json.getJSONObject("error");
            String text = JsonUtil.getString(errorNode, "$t");
            if(text != null && text.length() > 2000) {
                AppLog.warning("Too many characters in the error text");
                text = text.substring(0, 2000);
                JsonUtil.setString(errorNode, "text", text);
            }
            result = new Exception("id=" + JsonUtil.getString(errorNode, "id") + ", " + text);
        }
        return result;
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    public void setForce(boolean value) {
        myIsForce = value;
    }

    public void setTimeoutMs(long value) {
        myTimeoutMs = value;
    }

    @Override
    public String toString() {
        String result = "[WeatherLoadTask] ";
        result += myRequest.toString() + ", uin=" + getUin();
        return result;
    }

    /**
     * Follows the chain of followed tasks down to the JsonDownloadTask that holds the downloaded
     * data.
     */
    public JSONObject getJson() {
        if(mySlaveTask == null) {
            throw new RuntimeException("mySlaveTask is null");
        }
        return mySlaveTask instanceof JsonDownloadTask ? ((JsonDownloadTask)mySlaveTask).getJson() : ((WeatherLoadTask)mySlaveTask).getJson();
    }

    public String getUrl() {
        return myUrl;
    }
}
