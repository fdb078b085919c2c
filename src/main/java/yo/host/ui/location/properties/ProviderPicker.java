/*
 * Builds the provider choices for a location's current-weather and forecast settings and shows
 * them in a single-choice dialog. The constructor fills parallel id and name lists, with an empty
 * id at index 0 standing for Auto, and resolves the starting provider ids from the activity.
 * showProviderDialog picks a list by the item's key. For the current list it also starts a
 * parallel group of weather loads, whose results pass through taskFinishListener into
 * storeWeatherInfo; that fills the shared weatherInfos map and refreshes the dialog adapter. A tap
 * goes to onProviderSelected, which writes the choice back to the item and the location and then
 * notifies the SelectionListener.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translator;
import rs.lib.task.Task;
import rs.lib.task.TaskGroup;
import rs.lib.ui.PropertyItem;
import rs.lib.util.StringUtil;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;

public class ProviderPicker {

    private EventListener taskFinishListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The listener removes itself from each task it handles. Weather is read back from the
            // manager's cache, not from the task, and only on success. A failed task passes null,
            // which storeWeatherInfo turns into an unsupported icon with no temperature.
            final WeatherLoadTask task = (WeatherLoadTask) ((Task)e).getTask();
            task.onFinishSignal.remove(this);

            WeatherRequest request = task.getRequest();

            JSONObject weatherJson = null;
            if (task.isSuccess()) {
                weatherJson = WeatherManager.geti().getCache().getRequestNode(request.locationId, request.requestId, request.providerId, false);
            }

            storeWeatherInfo(request.providerId, weatherJson);
        }
    };

    private final WeakReference<Activity> activityRef;
    private Weather weather = new Weather();
    private final List<PropertyItem> items;
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    private List<String> currentProviderIds;
    private List<String> forecastProviderIds;
    private String[] currentProviderNames;
    private String[] forecastProviderNames;
    private EventListener groupFinishListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Only the group currently held is cleared. A cancelled earlier group that finishes
            // later leaves a newer group in place.
            if (requestGroup == e) {
                requestGroup.onFinishSignal.remove(groupFinishListener);
                requestGroup = null;
            }
        }
    };
    /**
     * Rebuilt for every dialog and handed to that dialog's adapter. Its keys are row indexes into
     * currentProviderIds.
     */
    private SparseArray<ProviderListAdapter.ProviderWeather> weatherInfos;
    private TaskGroup requestGroup;
    private ProviderListAdapter dialogAdapter;
    private SelectionListener selectionListener;
    private LocationPropertiesActivity activity;
    private String currentProviderId;
    private String forecastProviderId;

    public ProviderPicker(LocationPropertiesActivity activity, List<PropertyItem> items) {
        this.activity = activity;
        activityRef = new WeakReference<Activity>(activity);
        this.items = items;

        String[] values;

        // When AppLog.isDebug is set, a separate debug provider list replaces this one. Either way
        // the Auto entry goes first.
        values = WeatherManager.CURRENT_PROVIDERS;

        if (AppLog.isDebug) {
            values = WeatherManager.DEBUG_CURRENT_PROVIDERS;
        }
        currentProviderIds = new ArrayList<String>();
        currentProviderIds.add("");//Auto
        currentProviderIds.addAll(Arrays.asList(values));

        // Names run parallel to ids: currentProviderNames[i] labels currentProviderIds.get(i). The
        // loop starts at 1 because slot 0 holds the translated Auto label.
        currentProviderNames = new String[currentProviderIds.size()];
        currentProviderNames[0] = Translator.translate("Auto");
        int n = currentProviderIds.size();

        for(int i = 1; i < n; i++) {
            String value = currentProviderIds.get(i);
            String label = WeatherManager.getProviderName(value);
            currentProviderNames[i] = label;
        }

        forecastProviderIds = new ArrayList<String>();
        forecastProviderIds.add("");//Auto
        LocationInfo info = activity.getLocationInfo();
        // For a USA location "nws" goes in at index 1, ahead of the configured forecast providers,
        // so every later forecast row shifts down by one compared with other locations.
        if (info != null && info.isUsa()) {
            forecastProviderIds.add("nws");
        }
        values = WeatherManager.FORECAST_PROVIDERS;
        if (AppLog.isDebug) {
            values = WeatherManager.DEBUG_FORECAST_PROVIDERS;
        }
        forecastProviderIds.addAll(Arrays.asList(values));

        forecastProviderNames = new String[forecastProviderIds.size()];
        forecastProviderNames[0] = Translator.translate("Auto");
        n = forecastProviderIds.size();

        for(int i = 1; i < n; i++) {
            String value = forecastProviderIds.get(i);
            String label = WeatherManager.getProviderName(value);
            forecastProviderNames[i] = label;
        }


        // Both ids come from the activity's geo info when it has one, otherwise from its location
        // info.
        currentProviderId = resolveCurrentProvider();
        forecastProviderId = resolveForecastProvider();
    }

    public void showProviderDialog(final PropertyItem item) {
        String key = item.key;
        final String value = item.value;

        final List<String> providers;
        final String[] names;
        final boolean showWeather;
        // Only the "current" key gets weather beside each row and "forecast" shows names alone.
        // Any other key is logged and no dialog opens.
        boolean isCurrent = StringUtil.isEqual(key, "current");

        // A group still loading for an earlier dialog is cancelled, so it can't be orphaned.
        if (requestGroup != null) {
            requestGroup.cancel();
        }
        weatherInfos = new SparseArray<ProviderListAdapter.ProviderWeather>();
        if (isCurrent) {
            showWeather = true;
            providers = this.currentProviderIds;
            names = this.currentProviderNames;
        }
        else if (StringUtil.isEqual(key, "forecast")) {
            showWeather = false;
            providers = this.forecastProviderIds;
            names = this.forecastProviderNames;
        }
        else {
            //unexpected
            AppLog.severe("Unexpected item selected, value=" + value);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        // The item's value is a provider id, with "" for Auto. A value not in the list gives -1,
        // so no row starts out checked.
        int selectedIndex = providers.indexOf(value);

        final ProviderListAdapter adapter = new ProviderListAdapter(activityRef.get(), names, providers, selectedIndex, weatherInfos);
        adapter.setShowWeather(showWeather);
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                onProviderSelected(item, index);
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        dialog.show();

        if (isCurrent) {
            // The adapter is stored before loading starts because loadAllWeather can call
            // storeWeatherInfo synchronously for cached providers, and that calls
            // notifyDataSetChanged on dialogAdapter.
            dialogAdapter = adapter;
            loadAllWeather();
        }
    }

    private void loadAllWeather() {
        requestGroup = new TaskGroup();
        Host host = Host.getInstance();
        LocationManager lm = host.getDataManager().getLocationManager();
        // Makes one request per id, Auto included. For the empty id no provider id is set on the
        // request, and storeWeatherInfo maps a null provider id to row 0.
        for(String providerId : currentProviderIds) {
            String requestLocationId = lm.resolveId(activity.getLocationInfo().getId());
            WeatherRequest request = new WeatherRequest(requestLocationId, "current");
            if (!"".equals(providerId)) {
                request.providerId = providerId;
            }
            // Fresh cached weather is stored at once. A load task is still queued for every
            // provider, and when it finishes it stores its result over the cached entry.
            if (!WeatherManager.geti().needWeatherUpdate(request.locationId, request.requestId, request.providerId)) {
                JSONObject weatherJson = WeatherManager.geti().getCache().getRequestNode(request.locationId, request.requestId, request.providerId, false);
                storeWeatherInfo(request.providerId, weatherJson);
            }

            WeatherLoadTask task = new WeatherLoadTask(request);
            task.onFinishSignal.add(taskFinishListener);
            requestGroup.add(task, true, "parallel");
        }
        requestGroup.onFinishSignal.add(groupFinishListener);
        requestGroup.start();
    }

    private void storeWeatherInfo(String providerId, JSONObject weatherJson) {
        // Requests without a provider id belong to row 0, the Auto row; all others are found by
        // id. For example, with ids "", "a" and "b", provider "b" maps to row 2.
        int index = providerId == null ? 0 : currentProviderIds.indexOf(providerId);
        ProviderListAdapter.ProviderWeather weatherInfo = new ProviderListAdapter.ProviderWeather();
        // The icon resource is a base id plus an offset. With no weather the offset is
        // WeatherIcon.UNSUPPORTED; otherwise it is the value picked for the weather and the
        // activity's night state, so base B and pick k give B + k.
        int imageIndex = yo.widget.IconResources.getBaseId(null);
        weatherInfo.temperature = null;
        weatherInfo.iconRes = WeatherIcon.UNSUPPORTED + imageIndex;

        if (weatherJson != null) {
            weather.reflectJson(weatherJson);
            weatherInfo.temperature = WeatherUtil.formatTemperature(weather, false);
            imageIndex += iconPicker.pickForDayTime(weather, activity.isNight());
            weatherInfo.iconRes = imageIndex;
        }
        weatherInfos.put(index, weatherInfo);
        dialogAdapter.notifyDataSetChanged();
    }

    private void onProviderSelected(PropertyItem item, int index) {

        String key = item.key;
        boolean isCurrent = StringUtil.isEqual(key, "current");
        boolean isForecast = StringUtil.isEqual(key, "forecast");

        String value;
        List<String> providers;
        if (isCurrent) {
            providers = this.currentProviderIds;
        }
        else if (isForecast) {
            providers = forecastProviderIds;
        }
        else {
            //unexpected
            AppLog.severe("Unexpected item selected, value=" + item.value);
            return;
        }

        value = providers.get(index);
        item.value = value;

        // The item keeps "" for Auto, while the stored provider id and the location info use null.
        if ("".equals(value)) {
            //auto
            value = null;
        }


        if (isCurrent) {
            currentProviderId = value;
            // Changing the current provider drops any chosen station and applies the location
            // info. It then refreshes, via describeStation, the summary of the item at position 1
            // of items, which is treated as the station row.
            PropertyItem stationItem = items.get(1);
            LocationInfo info = activity.getLocationInfo();
            if (info != null) {
                info.setCurrentProviderId(value);
                info.setStationInfo(null);
                info.apply();
            }

            String text = describeStation();
            stationItem.summary = text;
        } else if (isForecast) {
            forecastProviderId = value;
        }

        // Reached only for the two known keys. After cancelLoading the listener is null, so later
        // selections notify no one.
        if (selectionListener != null) {
            selectionListener.onItemSelected(item);
        }
    }

    private String resolveCurrentProvider() {
        GeoLocationInfo geoInfo = activity.getGeoLocationInfo();
        return geoInfo != null ? geoInfo.getCurrentProviderId() : activity.getLocationInfo().getCurrentProviderId();
    }

    private String resolveForecastProvider() {
        GeoLocationInfo geoInfo = activity.getGeoLocationInfo();
        return geoInfo != null ? geoInfo.getForecastProviderId() : activity.getLocationInfo().getForecastProviderId();
    }


    /**
     * Returns weather station description
     */
    public String describeStation() {
        // isAuto marks that no station was chosen by hand. In that case the server's station is
        // used only when the server's current provider equals the picker's current provider id.
        boolean isAuto = false;
        LocationInfo info = activity.getLocationInfo();
        StationInfo stationInfo = null;
        if (info != null) {
            stationInfo = info.getStationInfo();
            if (stationInfo == null) {
                isAuto = true;
                ServerLocationInfo si = info.getServerInfo();
                if (StringUtil.isEqual(si.getCurrentProviderId(), getCurrentProviderId())) {
                    stationInfo = si.getStationInfo();
                }
            }
        }
        String name;
        // Example: clean id "X1" and name "Park" give "<b>X1</b> Park", and when automatic this
        // becomes "Auto: <b>X1</b> Park" with Auto translated. With no station at all, the result
        // is just the translated Auto.
        if (stationInfo == null) {
            name = Translator.translate("Auto");
        }
        else {
            name = stationInfo.getName();
            String id = stationInfo.getCleanId();
            if (id != null) {
                name = "<b>" + id + "</b>" + (name != null ? " " + name : "");
            }
            if (isAuto) {
                if (name == null) {
                    name = Translator.translate("Auto");
                } else {
                    name = Translator.translate("Auto") + ": " + name;
                }
            }
        }
        return name;
    }


    /**
     * Current provider id
     */
    public String getCurrentProviderId() {
        return this.currentProviderId;
    }

    public void setCurrentProviderId(String id) {
        currentProviderId = id;
    }

    public String getForecastProviderId() {
        return forecastProviderId;
    }

    public interface SelectionListener {
        void onItemSelected(PropertyItem item);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void cancelLoading() {
        // A group that is no longer running is left for groupFinishListener to clear. The
        // selection listener is dropped in every case.
        if (requestGroup != null && requestGroup.isRunning()) {
            requestGroup.cancel();
            requestGroup = null;
        }
        selectionListener = null;
    }
}
