package ads.operation

import ads.model.AdRequest
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import model.AdData

class RequestAdsWrapper(val params: AdRequest) : Query<RequestAdsResult> {
    override fun id() = "RequestAds"
    override fun name() = "RequestAds"
    override fun document() =
        "query RequestAds(\$params: AdRequest!) { ad: requestAds(params: \$params) { adId url status landingUrl iconUrl profile { logoUrl linkUrl } } }"

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writer.variable("params", params.toMap())

    override fun adapter() = DataAdapter { data ->
        RequestAdsResult(data.obj("ad")?.let {
            AdData(
                it.string("adId"), it.string("url"), it.int("status"), it.string("landingUrl"), it.string("iconUrl"),
                it.obj("profile")?.let { p -> AdData.Profile(p.string("logoUrl").orEmpty(), p.string("linkUrl").orEmpty()) }
            )
        })
    }

    override fun rootField() = rootField("Query")
}

class RequestAdsResult(val ad: AdData?) : Query.Data
