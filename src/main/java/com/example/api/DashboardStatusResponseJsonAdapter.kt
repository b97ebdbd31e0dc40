/*
 * Converts a dashboard status JSON object to and from DashboardStatusResponse using Moshi. Reading
 * walks the object's keys and matches each one against a fixed name table. It decodes each value
 * with an adapter shared by every field of that type, and clears one bit of a mask for each field
 * it sees. When the object ends, the mask decides how to construct the result: if all seventeen
 * fields were present, the constructor is called directly. Otherwise a Kotlin default-argument
 * constructor, found by reflection, receives the mask so that absent fields take their declared
 * defaults. Writing emits all seventeen fields in the same order as the name table.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(kotlin.ExperimentalStdlibApi::class) class DashboardStatusResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DashboardStatusResponse>() {
  /**
   * The position of a name here is the index that selectName returns, and index i owns bit i of
   * the mask in fromJson, so reordering this list means renumbering both the when branches and the
   * mask constants.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "success", "user_id", "plan",
      "plan_label", "plan_days", "plan_expires", "seconds_remaining", "is_subscribed", "is_blocked",
      "force_logout", "device_locked", "last_login", "last_ip", "renewal_count", "reason", "error")

  /**
   * One adapter serves all six Boolean fields; the field name passed here is used only in Moshi's
   * error messages. The same sharing applies to the String, Int and Long adapters below.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "userId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "planDays")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "secondsRemaining")

  /**
   * This caches the reflective constructor after the first lookup. If two threads make their first
   * call at the same moment, each may look it up, and either result is stored; volatile makes the
   * stored reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<DashboardStatusResponse>? = null

  /**
   * The capacity of 45 is the exact length of the result: 21 characters for the prefix, 23 for the
   * class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("DashboardStatusResponse").append(')')
    }

  /**
   * The Boolean locals start as false so that the non-null assertions below hold. A local whose
   * key never appeared is still passed to the reflective constructor, but its mask bit stays set,
   * so the constructor uses the declared default instead of that value.
   */
  override fun fromJson(reader: JsonReader): DashboardStatusResponse {
    var ok: Boolean? = false
    var success: Boolean? = false
    var userId: String? = null
    var plan: String? = null
    var planLabel: String? = null
    var planDays: Int? = null
    var planExpires: String? = null
    var secondsRemaining: Long? = null
    var isSubscribed: Boolean? = false
    var isBlocked: Boolean? = false
    var forceLogout: Boolean? = false
    var deviceLocked: Boolean? = false
    var lastLogin: String? = null
    var lastIp: String? = null
    var renewalCount: Int? = null
    var reason: String? = null
    var error: String? = null
    // The mask starts with all 32 bits set. Reading field i clears bit i, so bits 0 to 16 end up
    // set only for keys that were absent. A repeated key overwrites the local value, and its bit
    // stays cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // For the Boolean fields, an explicit JSON null throws, naming both the property and the
          // JSON key. A missing key is not an error and falls through to the default path.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // For a nullable field, an explicit JSON null still clears the bit. The result then
          // holds null rather than the declared default.
          userId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          plan = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          planLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          planDays = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          planExpires = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          secondsRemaining = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          isSubscribed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSubscribed",
              "is_subscribed", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          isBlocked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBlocked",
              "is_blocked", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          forceLogout = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("forceLogout", "force_logout", reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          deviceLocked = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("deviceLocked", "device_locked", reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          lastLogin = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          lastIp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          renewalCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          reason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        -1 -> {
          // selectName returns -1 without consuming an unknown name, so the name and its value
          // must both be skipped before the loop reads the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This value means that bits 0 to 16 are all cleared and only the 15 unused high bits remain,
    // that is, every key was read. If only ok and success arrive, the mask is 0xfffffffc, and the
    // reflective path below runs with bits 2 to 16 set.
    if (mask0 == 0xfffe0000.toInt()) {
      return DashboardStatusResponse(
        ok = ok!!,
        success = success!!,
        userId = userId,
        plan = plan,
        planLabel = planLabel,
        planDays = planDays,
        planExpires = planExpires,
        secondsRemaining = secondsRemaining,
        isSubscribed = isSubscribed!!,
        isBlocked = isBlocked!!,
        forceLogout = forceLogout!!,
        deviceLocked = deviceLocked!!,
        lastLogin = lastLogin,
        lastIp = lastIp,
        renewalCount = renewalCount,
        reason = reason,
        error = error,
      )
    } else {
      // The parameter list mirrors the synthetic default-argument constructor: the 17 property
      // types in declaration order, then an Int mask and the marker class. Boolean properties are
      // primitive, and the nullable Int and Long properties use boxed types.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<DashboardStatusResponse> =
          this.constructorRef ?:
          DashboardStatusResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, Int::class.javaObjectType, String::class.java,
          Long::class.javaObjectType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaObjectType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Reflection unboxes the Boolean locals into the primitive parameters. The mask tells the
      // constructor which arguments to ignore in favour of defaults, and the marker slot is passed
      // as null.
      return localConstructor.newInstance(
          ok,
          success,
          userId,
          plan,
          planLabel,
          planDays,
          planExpires,
          secondsRemaining,
          isSubscribed,
          isBlocked,
          forceLogout,
          deviceLocked,
          lastLogin,
          lastIp,
          renewalCount,
          reason,
          error,
          mask0,
          null
      )
    }
  }

  /**
   * Every property is written under its snake_case key, including null ones, which the nullable
   * adapters hand to the writer as JSON null.
   */
  override fun toJson(writer: JsonWriter, value: DashboardStatusResponse?) {
    if (value == null) {
      // A null top-level value is refused here, because only a nullSafe() wrapper may turn it into
      // a JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("success")
    booleanAdapter.toJson(writer, value.success)
    writer.name("user_id")
    nullableStringAdapter.toJson(writer, value.userId)
    writer.name("plan")
    nullableStringAdapter.toJson(writer, value.plan)
    writer.name("plan_label")
    nullableStringAdapter.toJson(writer, value.planLabel)
    writer.name("plan_days")
    nullableIntAdapter.toJson(writer, value.planDays)
    writer.name("plan_expires")
    nullableStringAdapter.toJson(writer, value.planExpires)
    writer.name("seconds_remaining")
    nullableLongAdapter.toJson(writer, value.secondsRemaining)
    writer.name("is_subscribed")
    booleanAdapter.toJson(writer, value.isSubscribed)
    writer.name("is_blocked")
    booleanAdapter.toJson(writer, value.isBlocked)
    writer.name("force_logout")
    booleanAdapter.toJson(writer, value.forceLogout)
    writer.name("device_locked")
    booleanAdapter.toJson(writer, value.deviceLocked)
    writer.name("last_login")
    nullableStringAdapter.toJson(writer, value.lastLogin)
    writer.name("last_ip")
    nullableStringAdapter.toJson(writer, value.lastIp)
    writer.name("renewal_count")
    nullableIntAdapter.toJson(writer, value.renewalCount)
    writer.name("reason")
    nullableStringAdapter.toJson(writer, value.reason)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}
