package ads.operation

import ads.model.ConfigRequest
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter

class RemoteConfigRequest(val params: ConfigRequest) : Query<ConfigWrapper> {
    override fun id() = "RemoteConfig"
    override fun name() = "RemoteConfig"
    override fun document() =
        "query RemoteConfig(\$params: ConfigRequest!) { remoteConfig(params: \$params) { displayTag displayTagMacro active timestamp } }"

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writer.variable("params", params.toMap())

    override fun adapter() = DataAdapter { data ->
        ConfigWrapper(data.obj("remoteConfig")?.let {
            ConfigWrapper.RemoteConfig(it.string("displayTag"), it.string("displayTagMacro"), it["active"] as Boolean? ?: true, it.long("timestamp"))
        })
    }

    override fun rootField() = rootField("Query")
}

class ConfigWrapper(val remoteConfig: RemoteConfig?) : Query.Data {
    class RemoteConfig(val displayTag: String?, val displayTagMacro: String?, val active: Boolean, val timestamp: Long?)
}
