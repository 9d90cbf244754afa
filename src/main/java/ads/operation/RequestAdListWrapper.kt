/*
 * Requests a list of ads. A null list stays null and null items stay null entries, so callers must
 * skip both.
 */
package ads.operation

import ads.model.AdRequest
import com.apollographql.apollo3.api.Query

class RequestAdListWrapper(val params: AdRequest) : Query<RequestAdListResult>, SdkOperation<RequestAdListResult>(
    "RequestAdList", "Query", params.toMap(),
    "query RequestAdList(\$params: AdRequest!) { ads: requestAdList(params: \$params) { txId creative startTime endTime closeTime } }"
) {
    /**
     * A missing txId becomes an empty string. For example, {"creative":"x"} gives Ad("", "x",
     * null, null, null).
     */
    @Suppress("UNCHECKED_CAST")
    override fun adapter() = DataAdapter { data ->
        RequestAdListResult((data["ads"] as List<Map<String, Any?>?>?)?.map { item ->
            item?.let { RequestAdListResult.Ad(it.string("txId").orEmpty(), it.string("creative"), it.long("startTime"), it.long("endTime"), it.int("closeTime")) }
        })
    }
}

class RequestAdListResult(val ads: List<Ad?>?) : Query.Data {
    class Ad(val txId: String, val creative: String?, val startTime: Long?, val endTime: Long?, val closeTime: Int?)
}
