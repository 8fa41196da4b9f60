/*
 * Pairs an HTTPResult with its ETag; either may be null.
 */
package httpcache

data class HTTPResultWithETag(val eTag: String?, val httpResult: HTTPResult?) {

}
