/*
 * Collects positive channel ids from account-prefixed channel-list preference documents and from a
 * raw reminders string into one set. Each document is parsed with Gson and walked through small
 * require/optional helpers. These helpers throw IllegalStateException through error() on any wrong
 * type, missing key or bad number. Reminder records are split by newline and then by pipe, and the
 * first field is taken as the id. Any failure aborts the whole read, so callers get either every
 * id or an exception.
 */
package com.velmevik.main.playlist

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * Проверяемый in-memory reader внешних исторических id.
 *
 * Читаются идентификаторы каналов из Account-настроек списков (участники списков, очередь
 * операций и локальные участники), а также идентификаторы каналов из записей напоминаний.
 * Некорректные данные приводят к исключению, а не к частичному результату.
 */
public object SourceExternalHistory {
    /** Читает внешние идентификаторы каналов из настроек списков и строки напоминаний. */
    @JvmStatic
    public fun read(
        channelListPreferences: Map<String, *>,
        remindersRaw: String?,
    ): Set<Int> {
        val externalIds = mutableSetOf<Int>()
        // Keys without the account_ prefix are ignored, but a matching key whose value is not a
        // String throws instead of being skipped.
        for ((key, raw) in channelListPreferences) {
            if (!key.startsWith(ACCOUNT_KEY_PREFIX)) continue
            val document = raw as? String
                ?: error(ERROR_WRONG_PREF_TYPE)
            // Blank documents such as "" or "   " add nothing and are never parsed.
            if (document.isBlank()) continue
            readAccountJson(document, externalIds)
        }
        readReminderChannelIds(remindersRaw, externalIds)
        // The result is a new set built from the accumulator, so the caller does not receive the
        // mutable working set.
        return externalIds.toSet()
    }

    private fun readAccountJson(json: String, into: MutableSet<Int>) {
        val root = try {
            JsonParser.parseString(json)
        } catch (ex: JsonParseException) {
            error(ERROR_MALFORMED_ACCOUNT_JSON)
        }
        val document = root.requireObject()
        val schema = document.requiredInteger("schema")
        // Only schema 1 is accepted; a document with schema 2 fails the whole read rather than
        // being skipped.
        if (schema != 1) error(ERROR_MALFORMED_ACCOUNT_JSON)

        val base = document.required("base").requireObject()
        base.required("lists").requireArray().forEach { listElement ->
            listElement.requireObject().required("channelIds").collectIdArray(into)
        }
        for (operationElement in document.required("outbox").requireArray()) {
            val operation = operationElement.requireObject()
            // In outbox entries, channelId and channelIds may each be absent or JSON null, but a
            // value that is present must be valid.
            operation.optionalPositiveInt("channelId")?.let(into::add)
            operation.optionalNullable("channelIds")?.collectIdArray(into)
        }
        document.optionalNullable("localMembersByList")?.requireObject()?.entrySet()?.forEach { entry ->
            entry.value.requireArray().forEach { memberElement ->
                val member = memberElement.requireObject()
                // Local members must carry a positive channelId, while afterLegacyId is optional
                // and is collected when present.
                into.add(member.requiredIdInteger("channelId"))
                member.optionalPositiveInt("afterLegacyId")?.let(into::add)
            }
        }
    }

    private fun JsonElement.requireObject(): JsonObject {
        if (!isJsonObject) error(ERROR_MALFORMED_ACCOUNT_JSON)
        return asJsonObject
    }

    private fun JsonElement.requireArray(): JsonArray {
        if (!isJsonArray) error(ERROR_MALFORMED_ACCOUNT_JSON)
        return asJsonArray
    }

    private fun JsonObject.required(name: String): JsonElement {
        return get(name) ?: error(ERROR_MALFORMED_ACCOUNT_JSON)
    }

    private fun JsonObject.optionalNullable(name: String): JsonElement? {
        val value = get(name) ?: return null
        // A JSON null is treated the same as a missing key by every optional helper.
        return if (value.isJsonNull) null else value
    }

    private fun JsonObject.optionalPositiveInt(name: String): Int? {
        val value = optionalNullable(name) ?: return null
        return value.requirePositiveInt()
    }

    private fun JsonObject.requiredInteger(name: String): Int {
        return required(name).requireIntegerPrimitive()
    }

    private fun JsonObject.requiredIdInteger(name: String): Int {
        val value = requiredInteger(name)
        if (value <= 0) error(ERROR_MALFORMED_ACCOUNT_JSON)
        return value
    }

    private fun JsonElement.requireIntegerPrimitive(): Int {
        if (!isJsonPrimitive) error(ERROR_MALFORMED_ACCOUNT_JSON)
        val primitive = asJsonPrimitive
        // A fractional number such as 3.0 passes this check, but its text "3.0" is not an Int, so
        // the next line rejects it as well.
        if (!primitive.isNumber) error(ERROR_MALFORMED_ACCOUNT_JSON)

        // Число, не умещающееся в Int, не усекается, а считается ошибкой.
        return primitive.asString.toIntOrNull() ?: error(ERROR_MALFORMED_ACCOUNT_JSON)
    }

    private fun JsonElement.requirePositiveInt(): Int {
        val value = requireIntegerPrimitive()
        if (value <= 0) error(ERROR_MALFORMED_ACCOUNT_JSON)
        return value
    }

    private fun JsonElement.collectIdArray(into: MutableSet<Int>) {
        // A required channelIds that is JSON null reaches this point and fails here, because only
        // optional lookups turn null into absence.
        if (!isJsonArray) error(ERROR_MALFORMED_ACCOUNT_JSON)
        asJsonArray.forEach { idElement ->
            into.add(idElement.requirePositiveInt())
        }
    }

    private fun readReminderChannelIds(raw: String?, into: MutableSet<Int>) {
        // A null or empty string means there are no reminders, and no error is raised.
        if (raw.isNullOrEmpty()) return
        raw.split(RECORD_SEP).forEach { record ->
            if (record.isEmpty()) return@forEach
            val fields = record.split(FIELD_SEP)
            // Each record needs exactly five pipe-separated fields, and only the first is checked;
            // "12|a|b|c|d" yields 12, while a record with four fields throws.
            if (fields.size != REMINDER_FIELDS) error(ERROR_MALFORMED_REMINDER)
            val channelId = fields[0].toIntOrNull() ?: error(ERROR_MALFORMED_REMINDER)
            if (channelId <= 0) error(ERROR_MALFORMED_REMINDER)
            into.add(channelId)
        }
    }

    private const val RECORD_SEP: Char = '\n'
    private const val FIELD_SEP: Char = '|'
    private const val REMINDER_FIELDS: Int = 5
    private const val ACCOUNT_KEY_PREFIX: String = "account_"
    private const val ERROR_MALFORMED_REMINDER: String =
        "reminders string contains a malformed record"
    private const val ERROR_MALFORMED_ACCOUNT_JSON: String =
        "account channel-list JSON is malformed"
    private const val ERROR_WRONG_PREF_TYPE: String =
        "account channel-list preference is not a String"
}
