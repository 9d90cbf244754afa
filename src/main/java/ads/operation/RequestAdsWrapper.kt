/*
 * Requests a single ad and builds an AdData from its fields, or a null ad when the data has no
 * "ad" object.
 */
package ads.operation

import ads.model.AdRequest
import com.apollographql.apollo3.api.Query
import model.AdData

class RequestAdsWrapper(val params: AdRequest) : Query<RequestAdsResult>, SdkOperation<RequestAdsResult>(
    "RequestAds", "Query", params.toMap(),
    "query RequestAds(\$params: AdRequest!) { ad: requestAds(params: \$params) { adId url status landingUrl iconUrl profile { logoUrl linkUrl } } }"
) {
    override fun adapter() = DataAdapter { data ->
        RequestAdsResult(data.obj("ad")?.let {
            // A missing profile gives a null profile, while a present profile with missing URLs
            // gets empty strings.
            AdData(
                it.string("adId"), it.string("url"), it.int("status"), it.string("landingUrl"), it.string("iconUrl"),
                it.obj("profile")?.let { p -> AdData.Profile(p.string("logoUrl").orEmpty(), p.string("linkUrl").orEmpty()) }
            )
        })
    }
}

class RequestAdsResult(val ad: AdData?) : Query.Data
