/*
 * Binds a list of weather provider choices to the rows of a single-choice dialog. Each row shows
 * the provider's name and a selector that is activated on the row at the chosen index. When
 * weather display is on, a row also shows a temperature and icon, or a progress spinner while its
 * data is missing. Rows are matched by position: names[i], providers.get(i) and the weatherInfos
 * entry at key i all describe the same row. The caller fills weatherInfos over time and calls
 * notifyDataSetChanged so that rows redraw as results arrive.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import yo.app.R;

class ProviderListAdapter extends BaseAdapter {

    private final String[] names;
    private final List<String> providers;
    /**
     * -1 means no row is selected, which is what indexOf yields for a value that is absent from
     * the list.
     */
    private int selectedIndex = -1;
    private View selectedView;
    /**
     * Keyed by row position, not by provider id. It may be null, in which case no weather is
     * shown.
     */
    private final SparseArray<ProviderWeather> weatherInfos;
    private boolean showWeather;
    private Activity activity;

    public ProviderListAdapter(Activity activity, String[] names, List<String> providers, int selectedIndex, @Nullable SparseArray<ProviderWeather> weatherInfos) {
        this.activity = activity;
        this.names = names;
        this.providers = providers;
        this.selectedIndex = selectedIndex;
        this.weatherInfos = weatherInfos;
    }

    @Override
    public int getCount() {
        // The row count comes from the id list, so names must hold at least this many entries or
        // getView throws ArrayIndexOutOfBoundsException.
        return providers.size();
    }

    @Override
    public Object getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.current_provider_item_layout, parent, false);
        }

        String name = names[position];

        TextView titleLabel = convertView.findViewById(R.id.title);
        titleLabel.setText(name);

        View selector = convertView.findViewById(R.id.selector);
        // Set on every call, so a recycled view does not keep the previous row's activated state.
        boolean isSelected = position == selectedIndex;
        selector.setActivated(isSelected);

        if (isSelected) {
            selectedView = convertView;
        }

        TextView summaryLabel = convertView.findViewById(R.id.summary);
        summaryLabel.setVisibility(View.GONE);

        TextView temperatureLabel = convertView.findViewById(R.id.temperature);
        ImageView weatherIcon = convertView.findViewById(R.id.weather_icon);

        // With weather off or no map, the temperature, icon and progress views are not touched, so
        // they keep whatever state the layout or a recycled row left them in.
        if (showWeather && weatherInfos != null) {
            ProviderWeather weatherInfo = weatherInfos.get(position);
            // No entry for this row means no result has been stored yet. The spinner shows until
            // the caller stores an entry and refreshes.
            if (weatherInfo == null) {
                temperatureLabel.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
            else {
                // A failed load stores an entry with a null temperature but still an icon, so the
                // icon shows alone.
                if (weatherInfo.temperature == null) {
                    temperatureLabel.setVisibility(View.GONE);
                }
                else {
                    temperatureLabel.setVisibility(View.VISIBLE);
                    temperatureLabel.setText(weatherInfo.temperature);
                }
                weatherIcon.setVisibility(View.VISIBLE);
                weatherIcon.setImageResource(weatherInfo.iconRes);
                convertView.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public static class ProviderWeather {
        public String temperature;
        public int iconRes;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            selectedView = view;
            view.setSelected(true);
        }
    };
}
