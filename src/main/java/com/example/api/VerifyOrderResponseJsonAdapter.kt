/*
 * Moshi adapter for VerifyOrderResponse. fromJson reads the object once, keeps each known value in
 * a local and clears that key's bit in a mask. The mask then picks either the plain constructor or
 * Kotlin's synthetic defaults constructor, which is looked up by reflection and cached. toJson
 * writes the five keys in a fixed order.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VerifyOrderResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyOrderResponse>() {
  /**
   * This order fixes the index selectName returns, 0 for success through 4 for message, and the
   * when branches and mask bits depend on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "success", 
      "order_id", 
      "amount", 
      "status", 
      "message")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "orderId")

  /**
   * Untyped, so amount keeps whatever JSON shape arrived; Moshi reads JSON numbers here as Double.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java,
      emptySet(), "amount")

  @Volatile
  private var constructorRef: Constructor<VerifyOrderResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"VerifyOrderResponse"})"

  override fun fromJson(reader: JsonReader): VerifyOrderResponse {
    var success = false
    var orderId: String? = null
    var amount: Any? = null
    var status: String? = null
    var message: String? = null
    // Bits 0 to 4 stand for success through message. All bits start set, and each key that is read
    // clears its own bit.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null is rejected only for success; nulls for the other keys are
          // stored.
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          orderId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          amount = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        else -> 
        {
          // Unknown name, skip.
        }
      }
    }
    reader.endObject()
    // This value means bits 0 to 4 are all cleared, so every key was present.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters have defaults, invoke the constructor directly.
      @Suppress("UNCHECKED_CAST")
      return VerifyOrderResponse(
          success = success,
          orderId = orderId,
          amount = amount,
          status = status,
          message = message
      )
    } else {
      // Here some key was missing. The defaults constructor fills each parameter whose bit is
      // still set: with only success and amount read, mask 0xfffffffa leaves orderId, status and
      // message at their defaults.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<VerifyOrderResponse> =
          this.constructorRef ?: VerifyOrderResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, Any::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // The cache is not synchronized, so concurrent first calls may each look up the
        // constructor, but they store equivalent results.
        this.constructorRef = it
      }
      return localConstructor.newInstance(
          success,
          orderId,
          amount,
          status,
          message,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: VerifyOrderResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written even when its value is null; whether null values appear depends on the
    // writer's serializeNulls setting.
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("order_id")
    nullableStringAdapter.toJson(writer, value_.orderId)
    writer.name("amount")
    nullableAnyAdapter.toJson(writer, value_.amount)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
