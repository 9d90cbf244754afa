/*
 * Sends one EventRequest as the params of the Event mutation and reads back its status.
 */
package ads.operation

import ads.model.EventRequest
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Optional

/**
 * Absent params give null here, so the params variable is written as JSON null.
 */
class EventRequestWrapper(val params: Optional<EventRequest?> = Optional.Absent) : Mutation<EventResult>, SdkOperation<EventResult>(
    "Event", "Mutation", params.getOrNull()?.toMap(),
    "mutation Event(\$params: EventRequest) { event(params: \$params) { status } }"
) {
    /**
     * Data without an "event" object gives a result whose event is null.
     */
    override fun adapter() = DataAdapter { data ->
        EventResult(data.obj("event")?.let { EventResult.Event(it.string("status")) })
    }
}

class EventResult(val event: Event?) : Mutation.Data {
    class Event(val status: String?)
}
