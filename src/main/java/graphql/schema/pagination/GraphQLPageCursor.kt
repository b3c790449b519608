/*
 * Defines a GraphQL scalar whose values are Page.Info objects, sent over the wire as
 * Base64-encoded JSON strings. Serializing turns a Page.Info into JSON with Gson and then encodes
 * it as Base64. Parsing reverses both steps and rebuilds an instance of the class given to the
 * constructor. Literals written inline in a query are unwrapped from StringValue and passed to the
 * same parsing path, so both input routes share one decoding.
 */
package graphql.schema.pagination

import com.google.gson.Gson
import graphql.language.StringValue
import graphql.schema.Coercing
import graphql.schema.CoercingParseLiteralException
import graphql.schema.CoercingParseValueException
import graphql.schema.CoercingSerializeException
import graphql.schema.GraphQLScalarType
import java.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GraphQLPageCursor<T: Identifiable, I: Page.Info<T>>(name: String, clazz: Class<I>) :
    GraphQLScalarType(name, "A string allowing clients to resume pagination",
        object : Coercing<Any?, Any?> {

            private val logger: Logger = LoggerFactory.getLogger(GraphQLPageCursor::class.java)
            private val gson = Gson()

            override fun serialize(dataFetcherResult: Any?): String {
                return if (dataFetcherResult is Page.Info<*>) {
                    val jsonString: String = gson.toJson(dataFetcherResult)
                    logger.debug("Serializing $name as $jsonString")
                    // For example, the JSON text {} is encoded as e30=.
                    Base64.getEncoder().encodeToString(jsonString.toByteArray())
                } else throw CoercingSerializeException("$name field cannot serialize '${dataFetcherResult?.javaClass?.simpleName}'.")
            }

            override fun parseValue(input: Any?): I {
                return if (input is String) {
                    // Input that isn't valid Base64 or JSON is refused as an invalid value.
                    try {
                        val jsonString: String = String(Base64.getDecoder().decode(input.toByteArray()))
                            .also { logger.debug("Parsing (deserializing) $name from $it") }
                        gson.fromJson<I>(jsonString, clazz)
                    } catch (e: RuntimeException) {
                        throw CoercingParseValueException("$name field cannot deserialize '$input'.", e)
                    }
                } else throw CoercingSerializeException("$name field cannot deserialize '${input?.javaClass?.simpleName}'.")
            }

            override fun parseLiteral(input: Any?): I {
                return if (input is StringValue) {
                    try {
                        // A failure from parseValue is rethrown as a literal parse error that
                        // keeps the original message and cause.
                        parseValue(input.value)
                    } catch (e: CoercingParseValueException) {
                        throw CoercingParseLiteralException(e.message, e)
                    }
                } else throw CoercingParseLiteralException("$name field cannot deserialize '${input?.javaClass?.simpleName}'.")
            }
        })
