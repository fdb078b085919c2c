/*
 * Lists the weather stations near a location and returns the one the user picks. onCreate reads
 * the location id, server script URL and coordinates from the intent and adds an Auto row. Only
 * when both coordinates are present does it download the station list, which stationsListener
 * turns into rows, checking the current station. Each row's weather loads lazily: when
 * StationAdapter draws a row that has no temperature, loadWeather starts a task tracked in
 * weatherLoadTasks, and weatherListener passes the result to applyWeather, which fills the row and
 * refreshes the list. Tapping a row puts its provider, station id and station JSON into a result
 * intent and finishes the activity.
 */
package yo.host.ui.location.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Translator;
import rs.lib.task.Task;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;

public class StationListActivity extends AppCompatActivity {

    private StationAdapter adapter;
    private JsonDownloadTask loadTask;
    private EventListener stationsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // On error the listener stays attached and loadTask is kept, so a later finish of the
            // same task comes back here. preventDefault is called on the task, and the retry
            // button restores the progress view and hands the error to the task's error handler
            // with true.
            final Task task = (Task)event;
            JsonDownloadTask loadTask = StationListActivity.this.loadTask;
            progressContainer.setVisibility(View.GONE);
            final Exception error = loadTask.getError();
            if (error != null) {
                AppLog.log("onLoadFinish(), error...\n" + error.getMessage());
                task.preventDefault();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressContainer.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        task.errorHandler.handleError(error, true);
                    }
                });
                return;
            }

            loadTask.onFinishSignal.remove(this);
            StationListActivity.this.loadTask = null;
            // A cancelled task still clears the field and the listener, but it adds no rows.
            if (loadTask.isCancelled()) return;

            JSONObject response = loadTask.getJson();
            int selectedStationIndex = -1;
            // The current station id is compared with each row's uid, which carries the "pws:"
            // prefix for personal stations. A stored id must use that same form to be checked.
            StationInfo currentStationInfo = locationInfo.getStationInfo();
            String currentStationId = currentStationInfo != null ? currentStationInfo.getId() : null;
            HashSet<String> set = new HashSet<String>();
            JSONArray list = JsonUtil.getArray(response, "station");

            if (list != null) {
                JSONException jsonError = null;
                int n = list.length();
                for (int i = 0; i < n; i++) {
                    try {
                        JSONObject item = (JSONObject) list.get(i);
                        String id = item.getString("id");
                        // Duplicate ids in the response are skipped after the first one. The check
                        // uses the raw id, before any prefix is added.
                        if (set.contains(id)) continue;
                        set.add(id);

                        String name = item.getString("name");
                        String type = item.getString("type");
                        boolean pws = StringUtil.isEqual(type, "pws");
                        String uid;
                        // Personal stations get a "pws:" uid prefix and keep their name. Every
                        // other type keeps its plain id as uid and gets a translated "Airport"
                        // before its name. For example, id "X1" of type "pws" becomes uid
                        // "pws:X1".
                        if (pws) {
                            uid = "pws:" + id;
                        }
                        else {
                            uid = id;
                            name = Translator.translate("Airport") + " " + name;
                        }

                        if (currentStationId != null && StringUtil.isEqual(currentStationId, uid)) {
                            // Read before the add, so with Auto already in the adapter, the count
                            // minus one is this station's zero-based position among the stations.
                            selectedStationIndex = adapter.getCount() - 1;
                        }

                        StationItem stationItem = new StationItem(uid, name);
                        stationItem.summary = id;
                        stationItem.stationJson = item;
                        adapter.add(stationItem);
                    }
                    catch (JSONException e) {
                        // A malformed entry stops parsing. Rows added before it stay, and the
                        // error is logged once after the loop.
                        jsonError = e;
                        break;
                    }
                }

                if (jsonError != null) {
                    AppLog.logException(jsonError);
                }
            }
            showStationList();

            // Row 0 is Auto, so the k-th station added sits at row k + 1. With no match, -1 becomes 0 and Auto
            // is checked.
            final int index = selectedStationIndex + 1; //plus auto
            // Checking is posted to the list's message queue, so it runs after this callback
            // returns rather than at once.
            stationList.post(new Runnable() {
                @Override
                public void run() {
                    if (index != -1) {
                        stationList.setItemChecked(index, true);
                    }
                }
            });
        }
    };

    private EventListener weatherListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Task task = (Task)event;
            WeatherLoadTask loadTask = (WeatherLoadTask) task.getTask();

            WeatherRequest request = loadTask.getRequest();
            // The key must match the one loadWeather built. For Auto both parts are null, and Java
            // string concatenation turns that into "null_null". Results for tasks no longer in the
            // map, such as after onDestroy clears it, are ignored.
            String taskKey = request.providerId + "_" + request.stationId;
            if (weatherLoadTasks.containsKey(taskKey)) {
                weatherLoadTasks.remove(taskKey);
                // Only the response's "weather" node is handed on to applyWeather.
                JSONObject resp = JsonUtil.getObject(loadTask.getJson(), "weather");
                applyWeather(request.providerId, request.stationId, resp);
            }
        }
    };

    private ListView stationList;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StationItem item = adapter.getItem(position);
            selectStation(item);
        }
    };
    private Weather wmodel = new Weather();
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * NaN marks a coordinate the intent did not carry. Either one being NaN skips the station
     * download.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private boolean isNight;
    private String serverScriptUrl;
    private LinearLayout progressContainer;
    private Button retryButton;
    private View errorView;
    /**
     * Maps provider_station keys to started weather tasks. It keeps a second load for the same key
     * from starting and lets onDestroy cancel them all.
     */
    private Map<String, WeatherLoadTask> weatherLoadTasks = new HashMap<String, WeatherLoadTask>();
    private LocationInfo locationInfo;
    private String locationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_list);
        isNight = getIntent().getBooleanExtra("extraIsNight", false);
        this.latitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
        this.longitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);
        locationId = getIntent().getStringExtra("extraLocationId");
        // The location id and server script URL are required extras, and without either one the
        // activity fails with a RuntimeException.
        if (locationId == null) {
            throw new RuntimeException("locationId missing");
        }
        locationInfo = LocationInfoCollection.geti().get(locationId);
        serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");

        if (serverScriptUrl == null) {
            throw new RuntimeException("myServerScriptUrl is null");
        }

        setTitle(locationInfo.getName() + " / " + Translator.translate("Weather station"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<StationItem> list = new ArrayList<StationItem>();
        adapter = new StationAdapter(this, R.layout.station_item_layout, list);
        stationList = findViewById(R.id.station_list);
        stationList.setAdapter(adapter);
        stationList.setOnItemClickListener(itemClickListener);

        progressContainer = findViewById(R.id.progress_container);

        errorView = findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        TextView errorLabel = errorView.findViewById(R.id.label);
        errorLabel.setText(Translator.translate("Error"));

        retryButton = findViewById(R.id.retryButton);
        retryButton.setText(Translator.translate("Retry"));

        //"Auto" element
        StationItem auto = new StationItem("", Translator.translate("Auto"));
        auto.summary = Translator.translate("We recommend");
        adapter.add(auto);

        // Without both coordinates only the Auto row is shown, and its weather still loads when
        // the list draws it.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            loadStations();
        }
    }

    @Override
    protected void onDestroy() {
        for(String key: weatherLoadTasks.keySet()) {
            WeatherLoadTask task = weatherLoadTasks.get(key);
            // Each listener is removed before its task is cancelled, so any finish signalled by
            // the cancel does not reach this destroyed activity.
            task.onFinishSignal.remove(this.weatherListener);
            task.cancel();
        }
        weatherLoadTasks.clear();
        if (loadTask != null) {
            loadTask.onFinishSignal.remove(stationsListener);
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // before Honeycomb its ok...
            return null;
        }
        // after Honeycomb pass the call to our super
        return super.onCreateView(parent, name, context, attrs);
    }

    private void loadStations() {
        if (loadTask != null) {
            AppLog.severe("myLoadTask is not null");
            loadTask.cancel();
        }

        // Coordinates are appended as Java doubles. For example, latitude 51.5 and longitude -0.1
        // give "&lat=51.5&lon=-0.1".
        String url = serverScriptUrl + "?request=station_list&lat=" + latitude + "&lon=" + longitude;
        // The list stays hidden behind the progress view until stationsListener shows it.
        hideStationList();
        progressContainer.setVisibility(View.VISIBLE);
        loadTask = new JsonDownloadTask(url);
        loadTask.onFinishSignal.add(stationsListener);
        loadTask.start();
    }

    private void loadWeather(StationItem item) {
        AppLog.info("StationListActivity", "loadWeather: item=%s", item.name);
        String stationId = null;
        String providerId = null;
        // The provider follows the station id: an id containing "pws:" uses "wunderground" and any
        // other non-empty id uses "metar". The Auto row's empty id leaves both null, so the
        // request names neither.
        if (!StringUtil.isEqual(item.id, "")) {
            stationId = item.id;
            providerId = "metar";
            if(stationId.indexOf("pws:")!= -1) {
                providerId = "wunderground";
            }
        }

        String taskKey = providerId + "_" + stationId;

        if (weatherLoadTasks.containsKey(taskKey)) return;

        WeatherRequest request = new WeatherRequest(locationId, "current");
        if (!TextUtils.isEmpty(providerId)) {
            request.providerId = providerId;
        }
        if (!TextUtils.isEmpty(stationId)) {
            request.stationId = stationId;
        }
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.standalone = true;
        task.onFinishSignal.add(weatherListener);
        weatherLoadTasks.put(taskKey, task);
        // Marked before the task starts, so a redraw of this row does not call loadWeather again.
        item.weatherRequested = true;

        task.start();
    }


    private void applyWeather(String providerId, String stationId, JSONObject json) {

        AppLog.info("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, json != null);

        // An empty provider id targets row 0, Auto. Otherwise rows from 1 onward are searched by
        // station id, and if none matches, the result still lands on row 0.
        StationItem item = adapter.getItem(0);
        if(!TextUtils.isEmpty(providerId)) {
            int count = adapter.getCount();
            for(int i = 1; i < count; i++) {
                StationItem existing = adapter.getItem(i);
                if(existing.id.equals(stationId)) {
                    item = adapter.getItem(i);
                    break;
                }
            }
        }
        // Set even when the load failed, which hides the row's spinner. A failed row then shows
        // neither icon nor temperature, because their visibility depends on the temperature being
        // non-empty.
        item.hasWeather = true;

        int imageIndex = yo.widget.IconResources.getBaseId(null);
        item.temperature = null;
        // The icon is a base id plus an offset: WeatherIcon.UNSUPPORTED when there is no data,
        // otherwise the icon picked for the weather and isNight. Base B and pick k give B + k.
        item.iconRes = WeatherIcon.UNSUPPORTED + imageIndex;

        if (json != null) {
            wmodel.reflectJson(json);
            item.temperature = WeatherUtil.formatTemperature(wmodel, false);
            imageIndex += iconPicker.pickForDayTime(wmodel, isNight);
            item.iconRes = imageIndex;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Mutable row state. stationsListener and applyWeather fill it, and StationAdapter.getView
     * reads it.
     */
    private static class StationItem {
        public String id;
        public String name;
        public String summary;
        public String temperature;
        public int iconRes;
        public boolean weatherRequested;
        public JSONObject stationJson;
        public boolean hasWeather;

        public StationItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private class StationAdapter extends ArrayAdapter<StationItem> {

        private int layoutResId;
        private LayoutInflater inflater;

        public StationAdapter(Context context, int resource, List<StationItem> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            StationItem item = getItem(position);
            TextView titleLabel = convertView.findViewById(R.id.title);
            titleLabel.setText(item.name);

            TextView summaryLabel = convertView.findViewById(R.id.summary);
            boolean summaryVisible = item.summary != null;
            summaryLabel.setVisibility(summaryVisible ? View.VISIBLE : View.GONE);
            if (summaryVisible) {
                summaryLabel.setText(item.summary);
            }

            ImageView weatherIcon = convertView.findViewById(R.id.weather_icon);
            TextView temperature = convertView.findViewById(R.id.temperature);
            ProgressBar progressBar = convertView.findViewById(R.id.progress);
            // The spinner shows until applyWeather has run for this row.
            progressBar.setVisibility(item.hasWeather ? View.GONE : View.VISIBLE);
            boolean weatherVisible = !TextUtils.isEmpty(item.temperature);
            temperature.setVisibility(weatherVisible ? View.VISIBLE: View.GONE);
            weatherIcon.setVisibility(weatherVisible ? View.VISIBLE: View.GONE);

            if (weatherVisible) {
                temperature.setText(item.temperature);
                weatherIcon.setImageResource(item.iconRes);
            }
            else {
                // Drawing a row is what starts its weather load. weatherRequested and the task map
                // keep it to one request per row.
                if (!item.weatherRequested) {
                    loadWeather(item);
                }
            }

            convertView.setTag(item);
            return convertView;
        }
    }

    private void selectStation(StationItem item) {
        String providerId = null;
        String stationId = null;

        Intent intent = new Intent();
        intent.setClass(StationListActivity.this, StationListActivity.class);

        // Uses the same provider rule as loadWeather, so for Auto the provider and station extras
        // are null.
        if (!StringUtil.isEqual(item.id, "")) {
            stationId = item.id;
            providerId = "metar";
            if(stationId.indexOf("pws:")!= -1) {
                providerId = "wunderground";
            }
        }

        intent.putExtra("extraProviderId", providerId);
        intent.putExtra("extraStationId", stationId);
        intent.putExtra("extraStationJson", JsonUtil.stringify(item.stationJson));
        // The result intent carries extraProviderId, extraStationId and extraStationJson.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void hideStationList() {
        stationList.setVisibility(View.GONE);
    }

    private void showStationList() {
        stationList.setVisibility(View.VISIBLE);
    }
}
