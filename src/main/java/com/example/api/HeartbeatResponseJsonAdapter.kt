/*
 * Converts heartbeat JSON to and from HeartbeatResponse with Moshi. fromJson reads known keys into
 * locals, clears one mask bit per key seen, and skips unknown keys. It then calls the constructor
 * directly when all five keys arrived, or calls a cached reflective default-argument constructor
 * so that missing keys take the data class defaults. toJson writes all five keys in name-table
 * order.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(kotlin.ExperimentalStdlibApi::class) class HeartbeatResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HeartbeatResponse>() {
  /**
   * Each name's index matches both its when branch and mask bit in fromJson: ok is bit 0 and error
   * is bit 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "seconds_left", "plan_state",
      "reason", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "secondsLeft")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "planState")

  @Volatile
  private var constructorRef: Constructor<HeartbeatResponse>? = null

  /**
   * The capacity of 39 is 21 characters for the prefix, 17 for the class name and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("HeartbeatResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): HeartbeatResponse {
    var ok: Boolean? = false
    var secondsLeft: Long? = null
    var planState: String? = null
    var reason: String? = null
    var error: String? = null
    // Each key read clears its own bit. For {"seconds_left": 30}, the mask becomes 0xfffffffd. Bit
    // 0 is still set, so ok comes out as the default true rather than the local false, and bits 2
    // to 4 give null for the three strings.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null ok is rejected; only an absent ok falls back to its default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          secondsLeft = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          planState = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask reaches 0xffffffe0 only when bits 0 to 4 are all cleared, meaning every key was
    // present, so no default is needed.
    if (mask0 == 0xffffffe0.toInt()) {
      return HeartbeatResponse(
        ok = ok!!,
        secondsLeft = secondsLeft,
        planState = planState,
        reason = reason,
        error = error,
      )
    } else {
      // The constructor is looked up once and cached in the volatile field. Its parameters are the
      // five property types, the Int mask and the marker class, and newInstance passes null for
      // the marker.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<HeartbeatResponse> =
          this.constructorRef ?: HeartbeatResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      return localConstructor.newInstance(
          ok,
          secondsLeft,
          planState,
          reason,
          error,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws unless the adapter is wrapped with nullSafe(). Nullable properties are
   * written through their adapters even when they are null.
   */
  override fun toJson(writer: JsonWriter, value: HeartbeatResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("seconds_left")
    nullableLongAdapter.toJson(writer, value.secondsLeft)
    writer.name("plan_state")
    nullableStringAdapter.toJson(writer, value.planState)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value.reason)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}
