/*
 * Converts CreateOrderRequest to and from a JSON object keyed plan, amount, days and user_id.
 * fromJson requires the first three and throws when one is missing or null. It tracks only user_id
 * in a mask, since that is the only property with a default. If user_id appeared, the constructor
 * is called directly; otherwise the cached synthetic constructor fills in the default.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CreateOrderRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CreateOrderRequest>() {
  /**
   * Indices 0 to 3 in this list map to the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("plan", "amount", "days",
      "user_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "plan")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "amount")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "days")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "userId")

  @Volatile
  private var constructorRef: Constructor<CreateOrderRequest>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CreateOrderRequest").append(')') }

  override fun fromJson(reader: JsonReader): CreateOrderRequest {
    var plan: String? = null
    var amount: Double? = null
    var days: Int? = null
    var userId: String? = null

    // Only bit 3, for the fourth parameter userId, is ever cleared; the required properties need
    // no bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a required key throws at once; an absent key is caught later by
        // missingProperty.
        0 -> plan = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("plan", "plan",
            reader)
        1 -> amount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount",
            reader)
        2 -> days = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("days", "days", reader)
        3 -> {
          userId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff7 is -1 with bit 3 cleared, so user_id was present.
    // {"plan":"basic","amount":99.0,"days":30} keeps the mask at -1 and takes the reflective
    // branch.
    if (mask0 == 0xfffffff7.toInt()) {
      return CreateOrderRequest(
          plan = plan ?: throw Util.missingProperty("plan", "plan", reader),
          amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
          days = days ?: throw Util.missingProperty("days", "days", reader),
          userId = userId
      )
    } else {
      // The parameters are the four property types, then the Int mask and the marker, matching
      // Kotlin's synthetic defaults constructor. The lookup is cached after its first use.
      val localConstructor: Constructor<CreateOrderRequest> = this.constructorRef ?:
          CreateOrderRequest::class.java.getDeclaredConstructor(String::class.java,
          Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      // Required values are checked here too, so a missing plan, amount or days throws in both
      // branches.
      return localConstructor.newInstance(
          plan ?: throw Util.missingProperty("plan", "plan", reader),
          amount ?: throw Util.missingProperty("amount", "amount", reader),
          days ?: throw Util.missingProperty("days", "days", reader),
          userId,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CreateOrderRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All four keys are written in a fixed order; a null user_id follows the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("plan")
    stringAdapter.toJson(writer, value_.plan)
    writer.name("amount")
    doubleAdapter.toJson(writer, value_.amount)
    writer.name("days")
    intAdapter.toJson(writer, value_.days)
    writer.name("user_id")
    nullableStringAdapter.toJson(writer, value_.userId)
    writer.endObject()
  }
}
