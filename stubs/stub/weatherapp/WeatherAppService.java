/*
 * Stand-in for the IWeather service of the maker's weather app (package
 * com.talletia.mifavor.weather, action com.talletia.mifavor.weather.ACTION_GET_WEATHER), which
 * WeatherManager binds. It answers from the cities and weather stored in the weather app's
 * providers (see WeatherAppProvider): request type 0 with the default city, type 1 (Bundle
 * LATITUDE, LONGITUDE) with the stored city nearest to the point. The answer, sent to the
 * callback as onResult(0, type, json), is the city's WeatherInfo in JSON; with no such city it is
 * onResult(5, type, null). Other request types are refused with 6.
 */
package stub.weatherapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.talletia.weather.sdk.model.api.IWeather;
import com.talletia.weather.sdk.model.api.IWeatherCallback;
import com.talletia.weather.sdk.model.api.WeatherContract;
import com.talletia.weather.sdk.model.api.WeatherInfo;
import com.talletia.weather.sdk.model.city.City;
import com.talletia.weather.sdk.model.city.CityDataRepo;

import java.util.List;

public class WeatherAppService extends Service {

    private final IWeather.Stub binder = new IWeather.Stub() {
        @Override
        public int request(int requestType, Bundle data, IWeatherCallback callback) throws RemoteException {
            WeatherInfo info;
            if (requestType == 0) {
                info = WeatherContract.getDefaultCityWeatherInfo(WeatherAppService.this);
            } else if (requestType == 1 && data != null) {
                info = nearest(Double.parseDouble(data.getString("LATITUDE")), Double.parseDouble(data.getString("LONGITUDE")));
            } else {
                return 6;
            }
            callback.onResult(info == null ? 5 : 0, requestType, info == null ? null : new Gson().toJson(info));
            return 0;
        }
    };

    private WeatherInfo nearest(double lat, double lon) {
        List<City> cities = CityDataRepo.queryAllCities(this);
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City city : cities == null ? List.<City>of() : cities) {
            if (city.getLatitude() == null || city.getLongitude() == null) {
                continue;
            }
            double d = Math.hypot(Double.parseDouble(city.getLatitude()) - lat, Double.parseDouble(city.getLongitude()) - lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = city;
            }
        }
        if (best == null) {
            return null;
        }
        WeatherInfo info = new WeatherInfo();
        WeatherContract.addCityInfo(info, best);
        WeatherContract.addWeatherInfo(info, this, best.getWeathers());
        return info;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
