package ads.operation

import ads.model.EventRequest
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonWriter

class EventRequestWrapper(val params: Optional<EventRequest?> = Optional.Absent) : Mutation<EventResult> {
    override fun id() = "Event"
    override fun name() = "Event"
    override fun document() =
        "mutation Event(\$params: EventRequest) { event(params: \$params) { status } }"

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writer.variable("params", params.getOrNull()?.toMap())

    override fun adapter() = DataAdapter { data ->
        EventResult(data.obj("event")?.let { EventResult.Event(it.string("status")) })
    }

    override fun rootField() = rootField("Mutation")
}

class EventResult(val event: Event?) : Mutation.Data {
    class Event(val status: String?)
}
