/*
 * Converts between an order-creation JSON object and CreateOrderResponse using Moshi. fromJson
 * reads keys in any order, matches each against options by index, reads its value with one of
 * three shared adapters and clears one bit of a mask per field seen. The mask then picks either
 * the plain constructor or a cached Kotlin defaults constructor. toJson writes the same seven keys
 * back in a fixed order.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CreateOrderResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CreateOrderResponse>() {
  /**
   * The position of each name is the index selectName returns, so it must match the when branches
   * in fromJson (0 = success through 6 = error).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "order_id",
      "qr_image_url", "upi_uri", "amount", "plan", "error")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "orderId")

  /**
   * amount accepts any JSON value, so its runtime type depends on the payload, for example a
   * Double for a number or a String for a quoted value.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "amount")

  /**
   * Filled lazily on first use. Concurrent callers may each look up the constructor, but they
   * resolve the same one.
   */
  @Volatile
  private var constructorRef: Constructor<CreateOrderResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("CreateOrderResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): CreateOrderResponse {
    var success: Boolean? = false
    var orderId: String? = null
    var qrImageUrl: String? = null
    var upiUri: String? = null
    var amount: Any? = null
    var plan: String? = null
    var error: String? = null
    // Starts with all bits set. Bit n is cleared once the key at options index n is read, so a set
    // bit marks an absent field.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A missing success keeps its bit set, but an explicit null is rejected with an exception.
        0 -> {
          // success
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // order_id
          orderId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // qr_image_url
          qrImageUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // upi_uri
          upiUri = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // amount
          amount = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // plan
          plan = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // error
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 means all seven low bits are clear, so every key was present. With only success
    // and order_id present, the mask is 0xfffffffc and parsing takes the defaults path instead.
    if (mask0 == 0xffffff80.toInt()) {
      return CreateOrderResponse(
        success = success!!,
        orderId = orderId,
        qrImageUrl = qrImageUrl,
        upiUri = upiUri,
        amount = amount,
        plan = plan,
        error = error
      )
    }
    var localConstructorRef = constructorRef
    if (localConstructorRef == null) {
      localConstructorRef = CreateOrderResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Any::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      constructorRef = localConstructorRef
    }
    // Kotlin's defaults constructor takes the mask so that each set bit makes that parameter use
    // its declared default. The trailing null fills the marker parameter.
    return localConstructorRef.newInstance(
      success,
      orderId,
      qrImageUrl,
      upiUri,
      amount,
      plan,
      error,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CreateOrderResponse?) {
    if (value_ == null) {
      // A null response cannot be written by this adapter alone.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("order_id")
    nullableStringAdapter.toJson(writer, value_.orderId)
    writer.name("qr_image_url")
    nullableStringAdapter.toJson(writer, value_.qrImageUrl)
    writer.name("upi_uri")
    nullableStringAdapter.toJson(writer, value_.upiUri)
    writer.name("amount")
    nullableAnyAdapter.toJson(writer, value_.amount)
    writer.name("plan")
    nullableStringAdapter.toJson(writer, value_.plan)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
