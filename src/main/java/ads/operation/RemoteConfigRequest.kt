/*
 * Queries the remote config with required params and builds a ConfigWrapper, whose remoteConfig is
 * null when the data lacks that object.
 */
package ads.operation

import ads.model.ConfigRequest
import com.apollographql.apollo3.api.Query

class RemoteConfigRequest(val params: ConfigRequest) : Query<ConfigWrapper>, SdkOperation<ConfigWrapper>(
    "RemoteConfig", "Query", params.toMap(),
    "query RemoteConfig(\$params: ConfigRequest!) { remoteConfig(params: \$params) { displayTag displayTagMacro active timestamp } }"
) {
    override fun adapter() = DataAdapter { data ->
        ConfigWrapper(data.obj("remoteConfig")?.let {
            // A missing or null "active" counts as true, while the other fields stay null when
            // absent.
            ConfigWrapper.RemoteConfig(it.string("displayTag"), it.string("displayTagMacro"), it["active"] as Boolean? ?: true, it.long("timestamp"))
        })
    }
}

class ConfigWrapper(val remoteConfig: RemoteConfig?) : Query.Data {
    class RemoteConfig(val displayTag: String?, val displayTagMacro: String?, val active: Boolean, val timestamp: Long?)
}
