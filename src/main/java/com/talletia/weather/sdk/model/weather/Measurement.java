package com.talletia.weather.sdk.model.weather;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 单位属性，用于保存属性的值，单位等信息
 */
public class Measurement {
    /**
     * The JSON keys are capitalised (Value, Unit, UnitType). JSON using other casing leaves these
     * fields unset.
     */
    @SerializedName("Value")
    private Double value;
    @SerializedName("Unit")
    private String unit;
    @SerializedName("UnitType")
    private int unitType;

    /**
     * Copies the three fields one by one. A null source throws NullPointerException.
     */
    public Measurement(Measurement sourceMeasurement) {
        this.value = sourceMeasurement.value;
        this.unit = sourceMeasurement.unit;
        this.unitType = sourceMeasurement.unitType;
    }

    public Measurement(Double value, String unit, int unitType) {
        this.value = value;
        this.unit = unit;
        this.unitType = unitType;
    }

    /**
     * Copies only valid measurements. A null source, a null value or an empty unit gives null
     * rather than a partial copy.
     */
    public static Measurement newMeasurement(Measurement measurement) {

        if (measurement == null || !measurement.isValid()) {
            return null;
        }

        return new Measurement(measurement);
    }

    /**
     * getUnit  get unit
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * @return the unitType
     */
    public int getUnitType() {
        return unitType;
    }

    /**
     * getValue  get value
     * @return the value
     */
    public Double getValue() {
        return value;
    }

    /**
     * Valid means a non-null value and a non-empty unit. unitType is not checked, so 0 passes.
     */
    public boolean isValid() {
        return value != null && !TextUtils.isEmpty(unit);
    }

    /**
     * setUnit  set unit
     * @param unit the unit to set
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * @param unitType the unitType to set
     */
    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    /**
     * setValue  set value
     * @param value the value to set
     */
    public void setValue(Double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Measurement{" +
                "value=" + value +
                ", unit=" + unit +
                ", unitType=" + unitType +
                '}';
    }
}
