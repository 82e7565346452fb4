/*
 * Lets Retrofit turn enum values in request parameters into the same strings Gson uses for them in
 * JSON, by reading each constant's SerializedName annotation.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import com.google.gson.annotations.SerializedName;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

public class EnumConverterFactory extends Converter.Factory {

  @Override
  public Converter<?, String> stringConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    if (type instanceof Class && ((Class<?>) type).isEnum()) {
      return new Converter<Enum, String>() {

        @Override
        public String convert(Enum value) {
          return getSerializedNameValue(value);
        }

      };
    }

    // Returning null for non-enum types lets Retrofit fall through to other factories or to its
    // default conversion.
    return null;
  }

  private static String getSerializedNameValue(Enum e) {
    String nameString;
    try {
      // Enum constants are public static fields named after name(), so this lookup finds the field
      // that carries the annotation.
      Field f = e.getClass().getField(e.name());
      SerializedName serializedName = f.getAnnotation(SerializedName.class);
      // constants without the annotation fall back to their plain name
      nameString = serializedName != null ? serializedName.value() : e.name();
    } catch (NoSuchFieldException ex) {
      nameString = e.name();
    }

    return nameString;

  }
}
