/*
 * Keeps a JSON tree of downloaded weather per location and request, and writes it to disk when the
 * model validates. update() takes a finished WeatherLoadTask, refreshes the location's server info
 * and the GMT correction, then stores either the weather payload or an error node under
 * locations/<normalized id>/weather/<requestId>[_<providerId>] and calls invalidate(). The save
 * path purges expired requests and runs at most one JsonSaveTask at a time; a save asked for
 * meanwhile is flagged and started when the running task finishes. init() must come first, since
 * most public methods throw until it has run, and saving also requires the main thread.
 */
package yo.lib.model.weather;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonModel;
import rs.lib.json.JsonSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.AppLog;
import rs.lib.AppException;
import rs.lib.AppHost;
import rs.lib.time.TimeUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;

public class WeatherCache extends JsonModel{
    private static final String LOG_TAG = "WeatherCache";

    /**
     * Supplies the set of location ids that purge() reads; while usedLocationIdsProvider is null,
     * purge() logs a warning and removes nothing.
     */
    public static abstract class UsedLocationIdsProvider{
        public abstract Set<String> provideUsedLocationIds();
    }

    /**
     * The one in-flight save; while it is non-null, save() only sets myIsSavePending.
     */
    private JsonSaveTask myRunningSaveTask;
    /**
     * However many save() calls arrive during a running save, they collapse into this one flag and
     * so into a single follow-up save of the then-current myJson.
     */
    private boolean myIsSavePending;
    /**
     * True only while setJson runs, so validation caused by loading a tree does not write that
     * tree straight back.
     */
    private boolean mySaveLock;
    /**
     * Runs when a save task ends: detaches and drops it, then, if a save was requested meanwhile,
     * starts a new JsonSaveTask over the current myJson. Unlike save(), this follow-up does not
     * purge first. An out-of-memory error on start is reported through onOutOfMemoryError, posted
     * to the main thread rather than dispatched inline.
     */
    private EventListener onSaveTaskFinish = new EventListener() {
        @Override
        @MainThread
        public void onEvent(Event e) {
            myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
            myRunningSaveTask = null;
            if (myIsSavePending) {
                myIsSavePending = false;
                myRunningSaveTask = new JsonSaveTask(path, myJson);
                myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError e1) {
                    AppHost.geti().mainThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            onOutOfMemoryError.dispatch(null);
                        }
                    });
                }
            }
        }
    };
    public UsedLocationIdsProvider usedLocationIdsProvider;
    /**
     * With a null path, save() logs a warning and writes nothing.
     */
    public String path = null;
    /**
     * Dispatched with a null event when starting a save task runs out of memory.
     */
    public Signal onOutOfMemoryError = new Signal();
    /**
     * purge() drops current-weather requests older than one day (86,400,000 ms); requests whose id
     * starts with "forecast" get three days (259,200,000 ms).
     */
    private static long CURRENT_WEATHER_EXPIRATION_MS = 86400 * 1000;
    private static long FORECAST_WEATHER_EXPIRATION_MS = 3 * 86400 * 1000;

    private boolean myIsInitialised = false;

    public WeatherCache() {

    }

    /**
     * Must run before any other use; setJson also notifies WeatherManager that the cache has
     * loaded.
     */
    public void init(JSONObject cache){
        myIsInitialised = true;
        setJson(cache);
    }

    @Override
    @MainThread
    protected void doValidate() {
        if(!myIsInitialised){
            throw new RuntimeException("Not initialised");
        }
        super.doValidate();
        if(!mySaveLock) save();
    }

    @MainThread
    private void save() {
        if(!myIsInitialised){
            throw new RuntimeException("Not initialised");
        }
        AppLog.log(LOG_TAG, "save");
        if(Thread.currentThread() != AppHost.geti().mainThreadController.getThread()){
            throw new RuntimeException("Not main thread");
        }
        if(path == null){
            AppLog.warning("WeatherCache.save(), path missing, skipped");
            return;
        }
        if(myRunningSaveTask != null){
            AppLog.log(LOG_TAG, "save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }
        purge();

        myRunningSaveTask = new JsonSaveTask(path, myJson);
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        }
        catch (OutOfMemoryError e1){
            myRunningSaveTask = null;
            AppHost.geti().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    onOutOfMemoryError.dispatch(null);
                }
            });
        }
    }

    @Override
    public void setJson(JSONObject json) {
        mySaveLock = true;
        super.setJson(json);
        mySaveLock = false;
        WeatherManager.geti().onWeatherCacheLoad();
    }

    /**
     * Stores the outcome of one load task on the main thread. A failed task keeps the existing
     * node and only sets its "error"; a successful one replaces the node with a copy of the
     * weather object. Both paths then stamp downloadTime and providerId, and the model is
     * invalidated.
     */
    public void update(WeatherLoadTask task) {
        if(!myIsInitialised){
            throw new RuntimeException("Not initialised");
        }
        if(Thread.currentThread() != AppHost.geti().mainThreadController.getThread()){
            throw new RuntimeException("Not main thread");
        }
        
        JSONObject requestResponse = null;
        // One timestamp serves both successfulDownloadTime and downloadTime, so on success the two
        // are equal.
        String timestamp = TimeUtil.format(TimeUtil.now(), Float.NaN);

        WeatherRequest request = task.getRequest();
        String locationId = request.locationId;
        String requestId = request.requestId;
        String providerId = request.providerId;
        
        JSONObject response = task.getJson();
        
        // Runs before the error check, so server info is updated for failed tasks too.
        updateServerLocationInfo(request, response);

        // Only the "current" response is used to adjust the GMT correction.
        if(StringUtil.isEqual(requestId, "current")) {
            updateLocalGmtCorrection(response);
        }
        
        Exception exception = task.getError();
        try {
            // The node is created if missing, and any earlier weather fields in it are kept, so a
            // failed refresh leaves the last good data cached next to the error.
            if(exception != null) {
                requestResponse = getRequestNode(locationId, requestId, providerId, true);
                JSONObject error = createErrorNode(exception);
                requestResponse.put("error", error);
            }
            else {
                if(response == null) {
                    throw new RuntimeException("response is null");
                }
                JSONObject weather = JsonUtil.getObject(response, "weather");
                // Debug builds throw with the response and URL; other builds log and return
                // without storing anything or invalidating.
                if(weather == null) {
                    if(AppLog.isDebug) {
                        throw new RuntimeException("weather is null, response...\n" + response.toString() + ", url=" + task.getUrl());
                    }
                    else {
                        AppLog.error("weather is null, response...\n" + response.toString());
                        return;
                    }
                }

                
                // Debug-only check of forecast intervals: any cloud value outside the five listed,
                // or any precipitation intensity outside the four listed, throws with the URL. If
                // an interval item cannot be read, the check stops there.
                if(AppLog.isDebug && StringUtil.isEqual(requestId, "forecast")) {
                    JSONObject intervals = JsonUtil.getObject(weather, "intervals", false);
                    JSONArray items = JsonUtil.getArray(intervals, "interval", false);
                    if(items != null) {
                        int length = items.length();
                        JSONObject item;
                        for(int i = 0; i < length; i++) {
                            try {
                                item = (JSONObject)items.get(i);
                            } catch (JSONException e2) {
                                AppLog.logException(e2);
                                break;
                            }
                            
                            JSONObject sky = JsonUtil.getObject(item, "sky/clouds", false);
                            String value = JsonUtil.getString(sky, "value");
                            if(   value != null 
                               && !StringUtil.isEqual(value, "clear") 
                               && !StringUtil.isEqual(value, "fair") 
                               && !StringUtil.isEqual(value, "partlyCloudy") 
                               && !StringUtil.isEqual(value, "mostlyCloudy") 
                               && !StringUtil.isEqual(value, "overcast")) {
                                throw new RuntimeException("unexpected cloud value, value=\""+value+"\"\nurl="+task.getUrl());
                            }
                            sky = JsonUtil.getObject(item, "sky/precipitation", false);
                            if(sky != null) {
                                value = JsonUtil.getString(sky, "intensity");
                                if(   value != null 
                                   && !StringUtil.isEqual(value, "unknown") 
                                   && !StringUtil.isEqual(value, "heavy") 
                                   && !StringUtil.isEqual(value, "regular") 
                                   && !StringUtil.isEqual(value, "light")) {
                                    throw new RuntimeException("unexpected intensity value, value=\""+value+"\"\nurl="+task.getUrl());
                                }
                            }
                        }
                    }
                }
                // successfulDownloadTime is what purge() measures expiry from; nextUpdateSec is
                // read from the response top level, and a missing one raises JSONException,
                // handled below.
                requestResponse = JsonUtil.copy(weather);
                requestResponse.put("successfulDownloadTime", timestamp);
                requestResponse.put("nextUpdateSec", response.getString("nextUpdateSec"));
                setNode(locationId, requestId, providerId, requestResponse);
                
                JSONObject httpHeaders = JsonUtil.getObject(response, "httpHeaders");
                // Returning here leaves the node stored without httpHeaders, noCache,
                // downloadTime, providerId or stationId, and skips invalidate().
                if(httpHeaders == null) {
                    AppLog.warning("WeatherCache.this.fillResponse(), httpHeaders missing");
                    return;
                }
                requestResponse.put("httpHeaders", JsonUtil.copy(httpHeaders));
            }
            // The old value is removed first, so a request without no_cache does not keep the
            // marker from an earlier request.
            requestResponse.remove("noCache");
            String noCache = (String)request.params.get("no_cache");
            if(noCache != null) {
                requestResponse.put("noCache", noCache);
            }
        } catch (JSONException e) {
            AppLog.logException(e);
            try {
                requestResponse.put("error", createErrorNode(e));
            } catch (JSONException e1) {
                throw new RuntimeException(e1);
            }
        }
        // Written on success and on error alike, unlike successfulDownloadTime.
        try {
            requestResponse.put("downloadTime", timestamp);
            requestResponse.put("providerId", providerId);
            if(request.stationId != null) {
                requestResponse.put("stationId", request.stationId);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        
        // Marks the model changed; writing to disk is left to doValidate.
        invalidate();
    }
    
    /**
     * Replaces the whole request node. Key example: requestId "forecast" with providerId "p" is
     * stored as "forecast_p"; with a null providerId as plain "forecast".
     */
    public void setNode(String locationId, String requestId, String providerId, JSONObject node) {
        if(!myIsInitialised){
            throw new RuntimeException("Not initialised");
        }
        JSONObject requestsNode = getLocationNode(LocationUtil.normalizeId(locationId), true);
        requestsNode = JsonUtil.getObject(requestsNode, "weather", true);
        if(providerId != null) {
            requestId = requestId + "_" + providerId;
        }
        try {
            requestsNode.put(requestId, node);
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        invalidate();
    }

    /**
     * Records in the location's server info the provider id the response names at
     * weather/provider/id. For "current" the provider is taken only when the request did not fix
     * one, and the station only when the request did not fix a station; for "forecast" the
     * provider is always taken. Changes are applied, and the location is marked with a server
     * delta, only when the server info reports itself invalid.
     */
    private void updateServerLocationInfo(WeatherRequest request, JSONObject response) {
        String locationId = request.locationId;
        String requestId = request.requestId;
        LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
        if(locationInfo == null) {
            AppLog.error("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
            return;
        }
        ServerLocationInfo serverInfo = locationInfo.getServerInfo();
        JSONObject jsonProvider = JsonUtil.getObject(response, "weather/provider");
        String providerId = JsonUtil.getString(jsonProvider, "id");
        if(StringUtil.isEqual("current", requestId)) {
            if(request.providerId == null) {
                serverInfo.setCurrentProviderId(providerId);
            }
            if(request.stationId == null) {
                JSONObject jsonStation = JsonUtil.getObject(response, "weather/station");
                StationInfo station = StationInfo.fromJson(jsonStation);
                serverInfo.setStationInfo(station);
            }
        }
        else if(StringUtil.isEqual("forecast", requestId)) {
            serverInfo.setForecastProviderId(providerId);
        }
        if(serverInfo.isInvalid()) {
            serverInfo.apply();
            locationInfo.requestDelta().server = true;
            locationInfo.apply();
        }
    }

    /**
     * The id is the AppException id, else the exception's class name, e.g.
     * "org.json.JSONException"; the message is getMessage().
     */
    private JSONObject createErrorNode(Exception e) {
        JSONObject result = new JSONObject();
        try {
            String message = e.getClass().getName();
            if(e instanceof  AppException){
                message = ((AppException) e).getId();
            }
            result.put("id", message);
            result.put("message", e.getMessage());
        } catch (Exception e2) {
            throw new RuntimeException(e2);
        }
        return result;
    }

    /**
     * Uses the same key scheme as setNode; with create true, missing levels along the path are
     * built.
     */
    public JSONObject getRequestNode(String locationId, String requestId, String providerId, boolean create) {
        if(!myIsInitialised){
            throw new RuntimeException("Not initialised");
        }
        JSONObject locationNode = getLocationNode(locationId, create);
        JSONObject requestsNode = (JSONObject) JsonUtil.getChild(locationNode, "weather", create);
        if(providerId != null) {
            requestId = requestId + "_" + providerId;
        }
        JSONObject requestNode = (JSONObject) JsonUtil.getChild(requestsNode, requestId, create);
        return requestNode;
    }

    private JSONObject getLocationNode(String locationId, boolean create) {
        // Normalized here, so callers may pass raw ids.
        locationId = LocationUtil.normalizeId(locationId);
        JSONObject locationsNode = JsonUtil.getObject(myJson, "locations", create);
        JSONObject locationNode = (JSONObject) JsonUtil.getChild(locationsNode, locationId, create);
        return locationNode;
    }

    @Override
    public JSONObject getJson() {
        if(!myIsInitialised){
            throw new RuntimeException("Not initialised");
        }
        return myJson;
    }

    /**
     * Walks every location's weather requests and deletes those with no parsable
     * successfulDownloadTime, which includes nodes that only ever held an error, and those past
     * their expiry. Example: a "current" request fetched 25 hours ago is 90,000,000 ms old, which
     * is more than 86,400,000, so it is removed; a forecast of the same age is kept. Location
     * nodes themselves are never removed.
     */
    private void purge() {
        Date currentDate = TimeUtil.now();
        if(usedLocationIdsProvider == null){
            AppLog.warning("WeatherCache.purge() skippe, usedLocationIdsProvider missing");
            return;
        }
        Set<String> usedLocIds = usedLocationIdsProvider.provideUsedLocationIds();

        JSONObject locationsNode = JsonUtil.getObject(myJson, "locations");
        Iterator<String> locIter = locationsNode.keys();
        while(locIter.hasNext()) {
            String locationId = locIter.next();
            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            String locationName = info != null ? info.getName() : null;
            JSONObject locationNode = JsonUtil.getObject(locationsNode, locationId);
            JSONObject weatherNode = JsonUtil.getObject(locationNode, "weather");
            boolean hasAnyRequest = false;
            Iterator<String> requestIdIterator = weatherNode.keys();
            while (requestIdIterator.hasNext()) {
                String requestId = requestIdIterator.next();
                JSONObject requestNode = JsonUtil.getObject(weatherNode, requestId);
                if(requestNode == null) continue;
                long expire = CURRENT_WEATHER_EXPIRATION_MS;
                // Matches provider-suffixed ids too, e.g. "forecast_p" gets the three-day limit.
                if(requestId.indexOf("forecast") == 0) {
                    expire = FORECAST_WEATHER_EXPIRATION_MS;
                }
                
                String requestTimestamp = JsonUtil.getString(requestNode, "successfulDownloadTime");
                Date requestDate = TimeUtil.parse(requestTimestamp);
                if(requestDate == null) {
                    requestIdIterator.remove();
                }
                else {
                    if((currentDate.getTime() - requestDate.getTime()) > expire){
                        AppLog.log("WeatherCache.purge(), Weather request removed because it is expired, locationId=" + locationId + ", requestId=" + requestId + ", locationName=" + locationName);
                        requestIdIterator.remove();
                    } else {
                        hasAnyRequest = true;
                    }
                }
            }

            // Unused locations without weather are currently kept
            if(!usedLocIds.contains(locationId) && !hasAnyRequest) {
            }
        }
    }


    /**
     * Compares the server time in the response with this device's GMT and stores the difference,
     * rounded to whole half hours, as the GMT correction. Example: a 44 minute gap gives 44/30 =
     * 1.47, rounded to 1, so 30; a 46 minute gap gives 2, so 60; anything under 15 minutes rounds
     * to 0. The correction is logged and set only when the rounded value differs from the current
     * one.
     */
    @UiThread
    private void updateLocalGmtCorrection(JSONObject jsonResponse) {
        if(Thread.currentThread() != AppHost.geti().mainThreadController.getThread()){
            throw new RuntimeException("Not main thread");
        }
        if(jsonResponse != null) {
            String serverTimestamp = JsonUtil.getString(jsonResponse, "serverTime");
            Date serverGmt = TimeUtil.parse(serverTimestamp);
            if(serverGmt != null) {
                Date localGmt = new Date();
                localGmt.setTime(localGmt.getTime() + 60000L * localGmt.getTimezoneOffset());
                long deltaL = TimeUtil.toMinutes(serverGmt) - TimeUtil.toMinutes(localGmt);
                int delta = (int)deltaL;
                float halfHours = delta / 30f;
                delta = Math.round(halfHours) * 30;
                if(TimeUtil.getGmtCorrection() != delta) {
                    String s = "Significant GMT difference between this computer and Skyline server.\n";
                    s += "delta: " + delta + " min, gmt correction: " + delta + " min\n";
                    s += "serverGmt=" + serverGmt + "\nlocalGmt=" + localGmt;

                    AppLog.warning(s);
                    TimeUtil.setGmtCorrection(delta);
                }
            }
        }
    }
}
