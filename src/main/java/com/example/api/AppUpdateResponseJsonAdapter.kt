/*
 * Converts AppUpdateResponse to and from a JSON object with ten snake_case keys: six nullable
 * strings and four booleans. fromJson matches each key by its index in options, keeps the value in
 * a local and clears that key's bit in a mask. If any key was absent, the mask goes to Kotlin's
 * synthetic defaults constructor, which is fetched by reflection once and cached in
 * constructorRef. toJson writes all ten keys in a fixed order.
 */
package com.example.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppUpdateResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AppUpdateResponse>() {
  /**
   * selectName returns the index in this list, so reordering or adding a key means moving the when
   * branches and mask bits with it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("latest_version", "minimum_version",
      "update_title", "update_message", "download_url", "package_name", "force_update",
      "popup_enabled", "maintenance_mode", "is_active")

  /**
   * Serves all six string properties; an explicit JSON null is stored as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "latestVersion")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "forceUpdate")

  /**
   * Filled on the first lookup with no lock, so threads racing on the first call may each look it
   * up.
   */
  @Volatile
  private var constructorRef: Constructor<AppUpdateResponse>? = null

  /**
   * 39 is the exact length of the resulting text.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AppUpdateResponse").append(')') }

  override fun fromJson(reader: JsonReader): AppUpdateResponse {
    var latestVersion: String? = null
    var minimumVersion: String? = null
    var updateTitle: String? = null
    var updateMessage: String? = null
    var downloadUrl: String? = null
    var packageName: String? = null
    var forceUpdate = false
    var popupEnabled = false
    var maintenanceMode = false
    var isActive = false

    // Starts with every bit set; reading key n clears bit n, and only the low ten bits matter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          latestVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          minimumVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          updateTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          updateMessage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          downloadUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          packageName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          // A JSON null for a boolean throws here rather than falling back to false.
          forceUpdate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("forceUpdate",
              "force_update", reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          popupEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("popupEnabled",
              "popup_enabled", reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          maintenanceMode = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("maintenanceMode", "maintenance_mode", reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
              "is_active", reader)
          mask0 = mask0 and 0x200.inv()
        }
        -1 -> {
          // Unknown keys are skipped, name and value, without raising an error.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 is -1 with the low ten bits cleared, meaning all ten keys appeared. Input holding
    // only latest_version and force_update leaves 0xffffffbe, so the reflective branch runs.
    if (mask0 == 0xfffffc00.toInt()) {
      return AppUpdateResponse(
          latestVersion = latestVersion,
          minimumVersion = minimumVersion,
          updateTitle = updateTitle,
          updateMessage = updateMessage,
          downloadUrl = downloadUrl,
          packageName = packageName,
          forceUpdate = forceUpdate,
          popupEnabled = popupEnabled,
          maintenanceMode = maintenanceMode,
          isActive = isActive
      )
    } else {
      // The parameters are the ten property types, then an Int mask and the marker. They must
      // match the synthetic constructor of AppUpdateResponse, or getDeclaredConstructor throws.
      val localConstructor: Constructor<AppUpdateResponse> = constructorRef ?:
          AppUpdateResponse::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, String::class.java, String::class.java,
              String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // A bit still set makes the constructor ignore that argument and use the property's default;
      // the trailing null fills the marker slot.
      return localConstructor.newInstance(
          latestVersion,
          minimumVersion,
          updateTitle,
          updateMessage,
          downloadUrl,
          packageName,
          forceUpdate,
          popupEnabled,
          maintenanceMode,
          isActive,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AppUpdateResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written even when its value is null; whether a null key survives depends on the
    // writer's serializeNulls setting.
    writer.name("latest_version")
    nullableStringAdapter.toJson(writer, value_.latestVersion)
    writer.name("minimum_version")
    nullableStringAdapter.toJson(writer, value_.minimumVersion)
    writer.name("update_title")
    nullableStringAdapter.toJson(writer, value_.updateTitle)
    writer.name("update_message")
    nullableStringAdapter.toJson(writer, value_.updateMessage)
    writer.name("download_url")
    nullableStringAdapter.toJson(writer, value_.downloadUrl)
    writer.name("package_name")
    nullableStringAdapter.toJson(writer, value_.packageName)
    writer.name("force_update")
    booleanAdapter.toJson(writer, value_.forceUpdate)
    writer.name("popup_enabled")
    booleanAdapter.toJson(writer, value_.popupEnabled)
    writer.name("maintenance_mode")
    booleanAdapter.toJson(writer, value_.maintenanceMode)
    writer.name("is_active")
    booleanAdapter.toJson(writer, value_.isActive)
    writer.endObject()
  }
}
