package reflect

import com.google.gson.reflect.TypeToken

/**
 * The JSON adapters' name for Gson's type token: `TypeAdapterFactory.create` receives one, and
 * `TypeRef(Foo::class.java)` builds one for a plain class.
 */
typealias TypeRef<T> = TypeToken<T>

/**
 * Shares the alias's name, so the call reads like a constructor.
 */
fun <T> TypeRef(type: Class<T>): TypeRef<T> = TypeToken.get(type)
