package ads.operation

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * Reads an operation's data object as a map and builds the result from it.
 */
class DataAdapter<D>(private val build: (Map<String, Any?>) -> D) : Adapter<D> {
    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): D =
        build(AnyAdapter.fromJson(reader, customScalarAdapters) as Map<String, Any?>)

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: D) =
        throw UnsupportedOperationException("results are never written")
}

internal fun rootField(type: String): CompiledField =
    CompiledField.Builder("data", ObjectType.Builder(type).build()).build()

/**
 * Writes one variable; absent optional fields are left out and present ones unwrapped.
 */
internal fun JsonWriter.variable(name: String, value: Any?) {
    name(name)
    NullableAnyAdapter.toJson(this, CustomScalarAdapters.Empty, plain(value))
}

private fun plain(value: Any?): Any? = when (value) {
    is Optional.Present<*> -> plain(value.value)
    is Map<*, *> -> value.filterValues { it !is Optional.Absent }.mapValues { plain(it.value) }
    else -> value
}

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.obj(name: String) = this[name] as Map<String, Any?>?

internal fun Map<String, Any?>.string(name: String) = this[name] as String?

internal fun Map<String, Any?>.long(name: String) = (this[name] as Number?)?.toLong()

internal fun Map<String, Any?>.int(name: String) = (this[name] as Number?)?.toInt()
