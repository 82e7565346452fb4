/*
 * Converts temperatures between Celsius and Fahrenheit. It also reads a Measurement as Celsius,
 * using the unit type to decide whether conversion is needed.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import android.content.Context;

import com.talletia.weather.sdk.model.weather.Measurement;

public class TemperatureUtils {

  public static final int UNIT_TEMP_CELSIUS = 17;
  public static final int UNIT_TEMP_FAHRENHEIT = 18;

  public static float convertFahrenheitToCelsius(float fahrenheitTemperature) {
    return (float) ((fahrenheitTemperature - 32.0f) * (5.0f / 9.0f));
  }

  public static float convertCelsiusToFahrenheit(float celsiusTemperature) {
    return (float) (celsiusTemperature * (9.0f / 5.0f) + 32.0f);
  }

  /**
   * A null measurement or value gives null. Unit type 17 returns the value unchanged, and any
   * other unit type is treated as Fahrenheit, so 212 becomes (212 - 32) * 5 / 9 = 100.
   */
  public static Float getTemperatureOfCelsius(Context context, Measurement measurement) {
    Float result = null;
    if (measurement != null) {
      Double doubleValue = measurement.getValue();
      if (null == doubleValue) {
        return null;
      }
      result = (UNIT_TEMP_CELSIUS == measurement.getUnitType()) ? doubleValue.floatValue()
          : convertFahrenheitToCelsius(doubleValue.floatValue());
    }
    return result;
  }

}
