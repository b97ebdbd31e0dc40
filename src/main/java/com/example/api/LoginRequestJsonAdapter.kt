/*
 * Converts LoginRequest to and from a JSON object with the keys user_id, password and device_fp,
 * plus an optional remember_me. fromJson reads keys in any order and requires the three strings.
 * It then picks a constructor from a bit mask that records whether remember_me was present. toJson
 * writes all four keys in a fixed order. The constructor for the absent-key case is found by
 * reflection once and kept in constructorRef.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginRequest>() {
  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson must follow the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "password", "device_fp",
      "remember_me")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "rememberMe")

  /**
   * Holds the cached default-argument constructor. Concurrent first calls may each look it up, and
   * the last write wins with an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<LoginRequest>? = null
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LoginRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): LoginRequest {
    var userId: String? = null
    var password: String? = null
    var deviceFp: String? = null
    var rememberMe: Boolean? = false
    // Starts with all bits set. Bit 3 (value 8) is cleared only when remember_me is read, so a
    // final value of -9 means the key was present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws here, while a missing key is reported only after the object ends. A
          // repeated key overwrites the earlier value.
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
        }
        1 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
        }
        2 -> {
          deviceFp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceFp",
              "device_fp", reader)
        }
        3 -> {
          rememberMe = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rememberMe",
              "remember_me", reader)
          mask0 = mask0 and 8.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == -9) {
      return LoginRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        deviceFp = deviceFp ?: throw Util.missingProperty("deviceFp", "device_fp", reader),
        rememberMe = rememberMe!!
      )
    } else {
      // Reached when remember_me is absent. The Kotlin default-argument constructor takes mask0 as
      // its extra Int, and a set bit tells it to use the declared default instead of the false
      // passed in.
      val localConstructor: Constructor<LoginRequest> = this.constructorRef ?:
          LoginRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          password ?: throw Util.missingProperty("password", "password", reader),
          deviceFp ?: throw Util.missingProperty("deviceFp", "device_fp", reader),
          rememberMe,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: LoginRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("device_fp")
    stringAdapter.toJson(writer, value_.deviceFp)
    writer.name("remember_me")
    booleanAdapter.toJson(writer, value_.rememberMe)
    writer.endObject()
  }
}
