/*
 * Supplies the shared pieces of the hand-written Apollo operations. SdkOperation provides the
 * name, the document and a single variable called "params". DataAdapter parses the response data
 * into a generic map and passes it to each operation's builder lambda. The map extensions then
 * read typed fields from that map. Variables pass through plain(), which unwraps Present values
 * and recursively drops Absent map entries.
 */
package ads.operation

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Operation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * Reads an operation's data object as a map and builds the result from it.
 */
class DataAdapter<D>(private val build: (Map<String, Any?>) -> D) : Adapter<D> {
    /**
     * AnyAdapter reads the data object as a map; a root that is not an object fails the cast with
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): D =
        build(AnyAdapter.fromJson(reader, customScalarAdapters) as Map<String, Any?>)

    /**
     * The adapter only reads; writing a result always throws.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: D) =
        throw UnsupportedOperationException("results are never written")
}

/**
 * One hand-written operation: its name, params variable and document; the subclass reads the data.
 */
abstract class SdkOperation<D : Operation.Data>(
    private val name: String,
    private val rootType: String,
    private val params: Any?,
    private val document: String
) : Operation<D> {
    /**
     * The operation name doubles as its id.
     */
    override fun id() = name
    override fun name() = name
    override fun document() = document

    /**
     * Every operation writes exactly one variable, named params.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writer.variable("params", params)

    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder(rootType).build()).build()
}

/**
 * Writes one variable; absent optional fields are left out and present ones unwrapped.
 */
private fun JsonWriter.variable(name: String, value: Any?) {
    name(name)
    // Values are written as plain JSON, with no custom scalar adapters.
    NullableAnyAdapter.toJson(this, CustomScalarAdapters.Empty, plain(value))
}

/**
 * For example, {a=Present(1), b=Absent, c={d=Absent}} becomes {a=1, c={}}, and Present(null)
 * becomes null and is kept.
 */
private fun plain(value: Any?): Any? = when (value) {
    is Optional.Present<*> -> plain(value.value)
    is Map<*, *> -> value.filterValues { it !is Optional.Absent }.mapValues { plain(it.value) }
    else -> value
}

/**
 * These casts are unchecked at the call, so a field of another type throws ClassCastException
 * where the value is used.
 */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.obj(name: String) = this[name] as Map<String, Any?>?

internal fun Map<String, Any?>.string(name: String) = this[name] as String?

internal fun Map<String, Any?>.long(name: String) = (this[name] as Number?)?.toLong()

/**
 * long and int accept any Number the reader produced, converting with toLong and toInt, so 3.0
 * reads as 3.
 */
internal fun Map<String, Any?>.int(name: String) = (this[name] as Number?)?.toInt()
