/*
 * Converts LoginResponse to and from a JSON object with thirteen keys. fromJson accepts keys in
 * any order, skips unknown ones and records in mask0 which keys appeared. When all thirteen
 * appeared it calls the primary constructor. Otherwise it calls a default-argument constructor,
 * found by reflection, that fills absent properties from LoginResponse's declared defaults. toJson
 * writes every key in a fixed order. The three delegate adapters are each shared by all fields of
 * their type.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginResponse>() {
  /**
   * The position of each name is both the index selectName returns and the bit its branch clears:
   * index n clears the bit of value 2^n.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "error",
      "token", "user_id", "plan", "plan_label", "plan_expires", "seconds_remaining",
      "is_subscribed", "is_blocked", "device_locked", "reason")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "success")

  /**
   * One instance serves every nullable String field, and unlike the Boolean adapter its null
   * results are kept.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  /**
   * The boxed Long can hold a JSON null, which is why the constructor lookup below names
   * java.lang.Long.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "secondsRemaining")

  @Volatile
  private var constructorRef: Constructor<LoginResponse>? = null
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("LoginResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): LoginResponse {
    // These Boolean starting values match the declared defaults of false, and they are never null
    // when the primary constructor's !! runs.
    var success: Boolean? = false
    var message: String? = null
    var error: String? = null
    var token: String? = null
    var userId: String? = null
    var plan: String? = null
    var planLabel: String? = null
    var planExpires: String? = null
    var secondsRemaining: Long? = null
    var isSubscribed: Boolean? = false
    var isBlocked: Boolean? = false
    var deviceLocked: Boolean? = false
    var reason: String? = null
    // Bits 0 through 12 stay set until their key is read. A key given as JSON null still clears
    // its bit, so an explicit null replaces the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Boolean keys reject a JSON null with an error that names both the property and the
          // JSON key.
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          userId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 16.inv()
        }
        5 -> {
          plan = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 32.inv()
        }
        6 -> {
          planLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 64.inv()
        }
        7 -> {
          planExpires = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 128.inv()
        }
        8 -> {
          secondsRemaining = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 256.inv()
        }
        9 -> {
          isSubscribed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSubscribed",
              "is_subscribed", reader)
          mask0 = mask0 and 512.inv()
        }
        10 -> {
          isBlocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBlocked",
              "is_blocked", reader)
          mask0 = mask0 and 1024.inv()
        }
        11 -> {
          deviceLocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceLocked",
              "device_locked", reader)
          mask0 = mask0 and 2048.inv()
        }
        12 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4096.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8192 is ~8191, meaning bits 0 through 12 are all cleared and every key was present. For
    // example, a body with only success and token gives -1 and ~1 and ~8 = -10, so the reflective
    // path runs.
    if (mask0 == -8192) {
      return LoginResponse(
        success = success!!,
        message = message,
        error = error,
        token = token,
        userId = userId,
        plan = plan,
        planLabel = planLabel,
        planExpires = planExpires,
        secondsRemaining = secondsRemaining,
        isSubscribed = isSubscribed!!,
        isBlocked = isBlocked!!,
        deviceLocked = deviceLocked!!,
        reason = reason
      )
    } else {
      // The parameter types must match the default-argument constructor exactly: a primitive
      // boolean for each of the four Booleans, then the Int mask and the marker type. The lookup
      // happens on the first partial body and is reused after that.
      val localConstructor: Constructor<LoginResponse> = this.constructorRef ?:
          LoginResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, java.lang.Long::class.java,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // For keys that were absent, the arguments are the starting values set above. The
      // constructor replaces them wherever the mask bit is set.
      return localConstructor.newInstance(
          success,
          message,
          error,
          token,
          userId,
          plan,
          planLabel,
          planExpires,
          secondsRemaining,
          isSubscribed,
          isBlocked,
          deviceLocked,
          reason,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: LoginResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as options, one per property.
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("token")
    nullableStringAdapter.toJson(writer, value_.token)
    writer.name("user_id")
    nullableStringAdapter.toJson(writer, value_.userId)
    writer.name("plan")
    nullableStringAdapter.toJson(writer, value_.plan)
    writer.name("plan_label")
    nullableStringAdapter.toJson(writer, value_.planLabel)
    writer.name("plan_expires")
    nullableStringAdapter.toJson(writer, value_.planExpires)
    writer.name("seconds_remaining")
    nullableLongAdapter.toJson(writer, value_.secondsRemaining)
    writer.name("is_subscribed")
    booleanAdapter.toJson(writer, value_.isSubscribed)
    writer.name("is_blocked")
    booleanAdapter.toJson(writer, value_.isBlocked)
    writer.name("device_locked")
    booleanAdapter.toJson(writer, value_.deviceLocked)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }
}
